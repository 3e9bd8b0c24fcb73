/*
 * Holds the app's shared state and helpers as static members. These cover the SQLite schema for
 * the settings and ID tables, cached settings with open database handles, in-memory organization
 * lists, a login marker file, blocking dialogs and small validators. initSettings must succeed
 * before any method that uses ourSettings.db or rdb, because it opens those handles once and keeps
 * them. It also reloads g_orgNames and g_theOrgs, which stay index-aligned. createSettings writes
 * the first settings row and the matching ID row through its own short-lived helper, and the login
 * marker is resolved against g_directory_files, which the caller must set first.
 */
package com.qualeno.mymobileid;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;

public class LibMyID {

    public static final String DATABASE_NAME = "myid.db";
    /**
     * Written by the showYesNo button handlers and read after the loop ends. Because it is static,
     * it keeps the previous answer between calls.
     */
    private static int showOkNo = 0;
    public static final String THEAMAKA_SVR = "http://portal.example";
    /**
     * Base address for the password-resend request that MainActivity builds.
     */
    public static final String IVERIFY = "http://codecheck.example/cgi-bin/codecheck.cgi";
    public static String serverName = "https://portal.example/cgi-bin/getMsg.cgi";

    /**
     * Private app directories set by MainActivity.onCreate. The login-marker methods resolve their
     * file against g_directory_files.
     */
    public static File g_directory_images;
    public static File g_directory_temp;
    public static File g_directory_files;

    public static long DOWNLOAD_TIMEOUT = 5000;



    /**
     * Parallel lists: entry i of g_orgNames is the name of entry i of g_theOrgs, because
     * getAllOrgs and createSettings append to both together.
     */
    public static ArrayList<String> g_orgNames = new ArrayList<String>();
    public static ArrayList<Orgs> g_theOrgs = new ArrayList<Orgs>();

    public static OurSettings ourSettings = null;
    /**
     * Created when the class loads. Its constructor fills ourSettings, which needs an outer
     * instance because OurSettings is an inner class.
     */
    public static LibMyID myLib = new LibMyID();

    public LibMyID () {

        if (ourSettings == null)
            ourSettings = new OurSettings();
    }

    /**
     * Returns null on success or the stack trace text on failure. It needs ourSettings.db opened
     * by initSettings; otherwise the failure is returned rather than thrown. Values go in MyIDSTB
     * column order: myID, pwd, organization.
     */
    public static String addMyID ( String myID, String org, String pwd) {
        String error = null;
        try {
            String sql = "insert into MyIDSTB values(null,?,?,?);";
            ourSettings.db.execSQL(sql, new Object[]{myID, pwd, org});
        } catch (Exception xx) {
            error = getExceptionString(xx);
        }
        return error;
    }

    public static boolean DBexists(Context context)
    {
        // Checks only that the file exists, not that its tables or rows do; initDB is what creates
        // the file.
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        return dbFile.exists();
    }


    /**
     * The title is fixed, and every occurrence of Error: is removed from the message, so callers
     * can pass raw error strings.
     */
    public static void showOKonly(String message, Context context) {

        // The no-argument Handler binds to the calling thread's looper, so this must run on a
        // thread that has one, normally the UI thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };


        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Error Message");
        alert.setMessage(message.replace("Error:",""));
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.sendMessage(handler.obtainMessage());
            }
        });
        alert.show();
        // Blocks until the button is pressed; the handler ends the loop by throwing.
        try {
            Looper.loop();
        } catch(RuntimeException e2) {}


    }


    /**
     * Uses the same blocking loop as showOKonly and passes the choice back through the static
     * showOkNo.
     */
    public static int showYesNo(String title, String message, Context context) {

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showOkNo = 0;
                handler.sendMessage(handler.obtainMessage());
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showOkNo = 1;
                handler.sendMessage(handler.obtainMessage());
            }
        });
        alert.show();
        // Blocks until a button is pressed; returns 0 for YES and 1 for NO.
        try {
            Looper.loop();
        } catch(RuntimeException e2) {}
        return showOkNo;
    }

    /**
     * Same as the other showOKonly, but with a title chosen by the caller and the message shown
     * unchanged.
     */
    public static void showOKonly(String title, String message, Context context)
    {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };

           AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.sendMessage(handler.obtainMessage());
            }
        });
        alert.show();
        try {
            Looper.loop();
        } catch(RuntimeException e2) {}

    }



    /**
     * Returns the full stack trace as text; the methods that return a String use it as their error
     * value.
     */
    public static String getExceptionString(Exception xx) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        xx.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Replaces any existing marker with a file holding two colons. Returns false if creating or
     * writing the file throws. wasLoggedIn checks only whether the file exists.
     */
    public static boolean createLoginFile() {
        boolean res = false;

        try {
            File f = new File(g_directory_files, ".myid.login");
            String fVal = "::";
            if (f.exists())
                f.delete();
            PrintStream out = new PrintStream(new FileOutputStream(f));
            out.print(fVal);
            out.close();
            res = true;
        } catch (Exception xx) {}
        return res;
    }

    public static boolean wasLoggedIn() {
        try {
            File f = new File(g_directory_files, ".myid.login");
            if (f.exists()) {
                return true;
            }

        } catch (Exception xx) {}
        return false;


    }

    /**
     * The whole string must match Android's email pattern; a partial match returns false.
     */
    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * An empty string returns true because the loop never runs. Character.isDigit also accepts
     * non-ASCII digits.
     */
    public static boolean isNumeric(String theVal) {
        for (char c : theVal.toCharArray())
        {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    /**
     * One row of MyIDSTB. Its pwd field is read directly by password checks in this package.
     */
    public class Orgs {
        String orgName, imiID, pwd;

        public Orgs(String inName, String inID, String inPwd) {
            orgName = inName;
            imiID = inID;
            pwd = inPwd;
        }

        public String getOrg() {
            return orgName;
        }
    }


    /**
     * In-memory copy of the SettingsTB row loaded by initSettings, plus the write and read handles
     * that stay open for later queries.
     */
    public class OurSettings {
        public static final String DB_NAME = "myid.db";
        private String uid = "";
        private String pwd = "";
        private String org = "";
        private DBwrapper dbWrapper = null;
        private SQLiteDatabase rdb = null;
        private SQLiteDatabase db = null;

        public void doQuery(String sql) {
            db.execSQL(sql);
        }

        /**
         * This method and the two update methods below change the cached value and every row of
         * SettingsTB, since their statements have no WHERE clause.
         */
        public void setPWD(String pwd) {
            this.pwd = pwd;
            String query= "Update SettingsTB set pwd = ?;";
            db.execSQL(query, new Object[]{this.pwd});
        }

        public void updateUID(String inUid) {
            uid = inUid;
            String query= "Update SettingsTB set uid = ?;";
            db.execSQL(query, new Object[]{inUid});
        }

        public void updateOrg(String inOrg) {
            org = inOrg;
            String query= "Update SettingsTB set organization = ?;";
            db.execSQL(query, new Object[]{inOrg});
        }

        public String getPWD() {
            return this.pwd;
        }

        /**
         * Unlike updateUID, this changes only the cached value and writes nothing to the database.
         */
        public void setUID(String uid) {
            this.uid = uid;
        }


        public String getUID() {
            return this.uid;
        }

        public String getOrg() {
            return this.org;
        }

    }




    /**
     * SQLiteOpenHelper calls onCreate only when the database file is first created, so both tables
     * are made on first open.
     */
    public class DBwrapper extends SQLiteOpenHelper {


        private static final int DATABASE_VERSION = 1;


        /**
         * Column order is _id, uid, organization, pwd. This matters because inserts use positional
         * VALUES.
         */
        private static final String CREATE_SETTINGSTB =
                "create table if not exists SettingsTB(_id integer PRIMARY KEY AUTOINCREMENT NOT NULL, uid varchar(100) default '', organization  varchar(200) default '', pwd  varchar(50) default '');";

        /**
         * Column order is _id, myID, pwd, organization; inserts into this table pass values in
         * that order.
         */
        private static final String CREATE_MYIDSTB =
                "create table if not exists MyIDSTB(_id integer PRIMARY KEY AUTOINCREMENT NOT NULL, myID varchar(100) default '', pwd varchar(50) default '', organization  varchar(200) default '');";

        public DBwrapper( Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

              db.execSQL(CREATE_SETTINGSTB);
            db.execSQL(CREATE_MYIDSTB);
         }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {



        }

    }




    /**
     * Opening for writing forces file creation and onCreate. Returns null on success or the stack
     * trace text on failure; after a success, DBexists returns true.
     */
    public String initDB(Context context) {
        String error = null;
        try {
            DBwrapper dbWrapper = new DBwrapper(context);
            dbWrapper.getWritableDatabase();
            dbWrapper.close();

        } catch (Exception xx) {
            error = getExceptionString(xx);
        }
        return error;
    }

    /**
     * Writes one SettingsTB row and one MyIDSTB row for the same identity, then appends it to the
     * in-memory lists. It does not fill ourSettings; initSettings reads that from the table later.
     */
    public String createSettings( String uid, String pwd, String org, Context context) {
        String error = null;

        try {

            DBwrapper dbWrapper = new DBwrapper(context);
            SQLiteDatabase db = dbWrapper.getWritableDatabase();
            String sql = "INSERT INTO SettingsTB VALUES (null, ?,?,?);";
            // The order uid, org, pwd follows the SettingsTB columns, unlike the MyIDSTB insert
            // below.
            db.execSQL(sql, new Object[]{uid, org, pwd});

            sql = "insert into MyIDSTB values(null,?,?,?);";
            db.execSQL(sql, new Object[]{uid, pwd, org});
            dbWrapper.close();

            // Orgs is an inner class, so the static myLib supplies the outer instance.
            Orgs dorg = myLib.new Orgs(org, uid, pwd);
            g_theOrgs.add(dorg);
            g_orgNames.add(org);

        } catch (Exception xx) {
            error = getExceptionString(xx);
        }
        return error;

    }


    /**
     * Removes only one trailing newline. For example, abc plus a newline gives abc, a lone newline
     * gives an empty string, and a plus two newlines keeps one newline.
     */
    public static String removeLastCharIfNewline(String inVal) {
        String outVal = inVal;
        if (!inVal.isEmpty()) {
            int len = inVal.length();
            if (inVal.charAt(len-1) == '\n') {
                if (len == 1)
                    outVal = "";
                else
                    outVal = inVal.substring(0,inVal.length()-1);
            }
        }
        return outVal;
    }






    /**
     * Returns false if the password contains a backtick, a double or single quote, a slash, a
     * question mark or an angle bracket. For example, ab/c fails and abc passes.
     */
    public static boolean isValidPWD(String pwd) {
        String[] illegals = { "`", "\"", "/", "?", ">", "<", "\'"};
        boolean res = true;
        for (int i = 0; i < illegals.length; i++) {
            if (pwd.contains(illegals[i])) {
                res = false;
                break;
            }
        }
        return res;
    }


    /**
     * Returns milliseconds since the Unix epoch.
     */
    public static long myGetTimeStamp () {
        return new Date().getTime();
    }

    /**
     * Both sides are lowercased, so ABC matches a stored abc. Returns true if at least one MyIDSTB
     * row matches.
     */
    public static boolean checkOrg(String inOrg) {
        String sql =
                "select * from MyIDSTB where lower(organization) = ?";
        Cursor rs = ourSettings.rdb.rawQuery(sql, new String[]{inOrg.toLowerCase()});
        boolean found = rs.moveToFirst();
        rs.close();
        return found;

    }

    /**
     * Appends one entry per MyIDSTB row, sorted by organization, to both lists without clearing
     * them first; initSettings clears them before calling this. Any failure is swallowed.
     */
    public void getAllOrgs() {
        try {
            String sql = "select * from MyIDSTB order by organization";
            Cursor rs = ourSettings.rdb.rawQuery(sql, null);
            if (rs.moveToFirst()) {
                do {

                    String id = rs.getString(rs.getColumnIndex("myID"));
                    String pwd = rs.getString(rs.getColumnIndex("pwd"));
                    String org = rs.getString(rs.getColumnIndex("organization"));
                    Orgs theOrg = new Orgs(org,id,pwd);
                    g_orgNames.add(org);
                    g_theOrgs.add(theOrg);

                } while (rs.moveToNext());
            }
            rs.close();

        } catch (Exception xx) {
        }

    }

    /**
     * Returns false with a reason in theError[0] when the database file is missing, SettingsTB has
     * no rows, or an exception occurs, so theError needs at least one slot. On success it caches
     * the first settings row and rebuilds the organization lists.
     */
    public boolean initSettings(Context context, String[] theError) {
        boolean res = false;
        try {
            if (!DBexists(context)) {
                theError[0] = "DBexists returned false";
                return false;
            }

            if (ourSettings == null)
                ourSettings = new OurSettings();

            // The handles are opened only on the first call and then reused for the rest of the
            // process.
            if (ourSettings.dbWrapper == null) {
                ourSettings.dbWrapper = new DBwrapper(context);
                ourSettings.db = ourSettings.dbWrapper.getWritableDatabase();
                ourSettings.rdb = ourSettings.dbWrapper.getReadableDatabase();
            }

            String sql = "SELECT * FROM SettingsTB;";
            Cursor rs = ourSettings.rdb.rawQuery(sql, null);
            if (!rs.moveToFirst()) {
                rs.close();
                theError[0] = "SettingsTB is empty";
                res = false;
            }
            else {
                ourSettings.pwd = rs.getString(rs.getColumnIndex("pwd"));
                ourSettings.uid = rs.getString(rs.getColumnIndex("uid"));
                ourSettings.org = rs.getString(rs.getColumnIndex("organization"));
                rs.close();
                g_orgNames.clear();
                g_theOrgs.clear();
                getAllOrgs();
                res = true;
            }

        } catch (Exception xx) {
            theError[0] = getExceptionString(xx);
        }
        return res;
    }
    /**
     * Throws RuntimeException if the source is missing, replaces any existing destination, and
     * copies source.size() bytes through file channels. Both channels are closed even if the copy
     * throws.
     */
    public static void copyFile(File sourceFile, File destFile)
            throws IOException {

        if(!sourceFile.exists()) {
            throw new RuntimeException(
                    "Copy file failed - src file does not exist.");
        }


        if(destFile.exists()) {
            destFile.delete();
        }

        // Opened before the try so that the finally block can close it if opening the destination
        // fails.
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = null;
        try {
            destination = new FileOutputStream(destFile).getChannel();

            if (destination != null && source != null) {
                destination.transferFrom(source, 0, source.size());
            }
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }

    }


    public static void deleteLoginFile(Context context) {
        try {
            File f = new File(g_directory_files, ".myid.login");
            if (f.exists()) {
                f.delete();
            }

        } catch (Exception xx) {
        }

    }


    /**
     * Returns null when the file is missing, and BitmapFactory also returns null for data it
     * cannot decode. The stream is closed in every case.
     */
    public static Bitmap readImageFile( File fpath) {
        Bitmap bitmap;
        FileInputStream streamIn = null;
        try {
            streamIn = new FileInputStream(fpath);
            bitmap = BitmapFactory.decodeStream(streamIn); //This gets the image
            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (streamIn != null) {
                try {
                    streamIn.close();
                } catch (IOException e) {
                }
            }
        }

    }


    /**
     * Returns true when pwd equals the settings password or matches no stored organization
     * password. It returns false only when pwd differs from the settings password but equals an
     * organization password. With settings password a and one organization password b, a gives
     * true, b gives false and c gives true.
     */
    public static boolean isAcceptablePwd(String pwd) {
        boolean res = true;
        String rpwd = ourSettings.getPWD();

            if (!rpwd.equals(pwd)) {
                boolean fnd = false;
                for (int i = 0; i < g_theOrgs.size(); i++) {
                    Orgs org = g_theOrgs.get(i);
                    if (org.pwd.equals(pwd)) {
                        fnd = true;
                        break;
                    }
                }
                res = !fnd;
            }

        return res;
    }

}
