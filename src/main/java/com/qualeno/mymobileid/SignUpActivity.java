/*
 * Registers the app: it checks the entered ID and matching passwords, sends a verify request in a
 * background task, and parses a reply of the form organization:tag-file. It then downloads the tag
 * image through DownloadManager to Downloads/imi.png, copies it into the app's image directory,
 * creates the database and settings, and restarts the app. mUid, mPwd, mOrg, cgiCmd and g_url are
 * fields so the click handler, the task, the permission callback and the download receiver can
 * pass data along that chain. While the download runs, downloadRunnable shows periodic reminder
 * toasts until onComplete or onDestroy removes its callbacks.
 */
package com.qualeno.mymobileid;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SignUpActivity extends AppCompatActivity implements View.OnClickListener  {
    Button btnCont;
    Button btnCancel;
    EditText euid;
    EditText epwd1;
    EditText epwd2;
    String mUid;
    String mPwd;
    ProgressDialog progressBar;
    private int progressBarStatus = 0;
    private Handler progressBarHandler = new Handler();
    /**
     * Tells onPostExecute how to read the server reply; 1, the verify request, is the only case
     * handled.
     */
    int cgiCmd;
    private DownloadManager mgr=null;
    Handler downloadHandler = null;
    /**
     * Id returned by DownloadManager.enqueue for the latest download, -1 before any download
     * starts.
     */
    private long lastDownload=-1L;
    /**
     * Time of the last "Downloading" reminder; downloadRunnable measures LibMyID.DOWNLOAD_TIMEOUT
     * from it.
     */
    long timeStarted;
    long curTime;
    /**
     * Kept so onRequestPermissionsResult can start the same download after the user grants
     * permissions.
     */
    String g_url;
    String g_fileName;
    String g_fname;
    String mOrg;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * All six permissions are asked for together whenever write permission is missing;
     * REQUEST_EXTERNAL_STORAGE marks that request so the result callback can recognize it.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);
        euid = findViewById(R.id.imi_id);
        epwd1 = findViewById(R.id.password_edit);
        epwd2 = findViewById(R.id.password_edit2);
        btnCont = findViewById(R.id.pers_btn_continue);
        btnCancel = findViewById(R.id.pers_btn_cancel);
        btnCancel.setOnClickListener(this);
        btnCont.setOnClickListener(this);
        mgr=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);


        // Both receivers stay registered for the activity's whole life and are unregistered in
        // onDestroy.
        registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        registerReceiver(onNotificationClick,
                new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * The target name is fixed to imi.png whatever the arguments, so onComplete can look for the
     * file at a known path in Downloads.
     */
    public void startDownload(String url, String fname) {
        try {
            Uri uri=Uri.parse(url);
            File downloadsDir  = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            // Creates the public Downloads directory if it is missing, so the request below has a
            // parent folder to write into.
            downloadsDir.mkdirs();
            File dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            String fpath = dir.getAbsolutePath()+"/imi.png";
            File temp = new File (fpath);
            // An older imi.png is deleted first so the new download is saved under that exact name
            // rather than a renamed copy, and onComplete does not copy a stale file.
            if(temp.exists()) {
                temp.delete();
            }
            String outFile = "imi.png";
            // The transfer is allowed over mobile or Wi-Fi but not while roaming; the returned id
            // is stored in lastDownload.
            lastDownload=
                    mgr.enqueue(new DownloadManager.Request(uri)
                            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                                    DownloadManager.Request.NETWORK_WIFI)
                            .setAllowedOverRoaming(false)
                            .setTitle("IMI Download")
                            .setDescription("IMI Tag Download")
                           .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, outFile));
        }
        catch(Exception xx) {
            Toast.makeText(this, LibMyID.getExceptionString(xx),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Handles each download-complete broadcast it receives: it stops the reminders, copies
     * Downloads/imi.png into LibMyID.g_directory_images, then runs initDB and createSettings in
     * that order. Both report failure by returning a non-null string, and the app restarts only
     * when both return null.
     */
    BroadcastReceiver onComplete=new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            try {
                File dir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);

                String fpath = dir.getAbsolutePath() + "/imi.png";
                File out = new File(fpath);
                // Stops and drops the reminder loop before the result is handled, so no further
                // "Downloading" toasts appear.
                if (downloadHandler != null) {
                    downloadHandler.removeMessages(0);
                    downloadHandler.removeCallbacks(downloadRunnable);
                    downloadHandler.removeCallbacksAndMessages(downloadRunnable);
                    downloadHandler = null;
                }

                if (out.exists() == false) {
                    Toast.makeText(SignUpActivity.this, "Error: Unable to download file.",
                            Toast.LENGTH_LONG).show();
                } else {
                    // The copy is named after the lower-cased ID, e.g. ID "AB123" gives
                    // "ab123.png".
                    String fdest = mUid.toLowerCase() + ".png";
                    File dest = new File(LibMyID.g_directory_images, fdest);
                    try {
                        LibMyID.copyFile(out, dest);
                    } catch (Exception e) {
                        LibMyID.showOKonly("Unable to copy file.", SignUpActivity.this);
                        return;
                    }


                    String temp = LibMyID.myLib.initDB(SignUpActivity.this);
                    if(temp != null) {
                        progressBar.dismiss();
                        LibMyID.showOKonly( "Unable to create DB.", SignUpActivity.this);
                    } else {
                        // mUid and mPwd come from the form in onClick, and mOrg from the server's
                        // verify reply.
                        String result = LibMyID.myLib.createSettings(mUid, mPwd, mOrg, SignUpActivity.this);
                        if (result != null) {
                            LibMyID.showOKonly("Unable to initialize settings.", SignUpActivity.this);
                        } else {
                            LibMyID.showOKonly("Confirmation", "Congratulations! You've successfully registered your My Mobile ID App." , SignUpActivity.this);
                            restartApp();
                        }
                    }

                }
            }
            catch(Exception xx) {
                Toast.makeText(SignUpActivity.this, LibMyID.getExceptionString(xx),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Runs every 1000 ms while a download is pending. A reminder toast appears only when more than
     * LibMyID.DOWNLOAD_TIMEOUT has passed since timeStarted, which is then reset, so reminders are
     * spaced by that interval and not shown every second.
     */
    private Runnable downloadRunnable = new Runnable() {
        public void run() {
            try {
                curTime = LibMyID.myGetTimeStamp();
                long diff = curTime - timeStarted;
                if (diff > LibMyID.DOWNLOAD_TIMEOUT) {
                    timeStarted = curTime;
                    Toast toast = Toast.makeText(SignUpActivity.this, "Wait ... Downloading...", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
                // Re-posting keeps the loop running until onComplete, onDestroy or a new download
                // removes the callbacks.
                downloadHandler.postDelayed(this, 1000);
            }catch(Exception xx) {
                Toast.makeText(SignUpActivity.this, LibMyID.getExceptionString(xx),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Registered for download-notification clicks but takes no action on them.
     */
    BroadcastReceiver onNotificationClick=new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pers_btn_cancel:
                // A reply of 0 is taken as "yes": every activity in the task is finished and the
                // process exits.
                int ans = LibMyID.showYesNo("Confirmation", "Cancel registration?", this);
                if (ans == 0) {
                    finishAffinity();
                    System.exit(0);
                }
                break;
            case R.id.pers_btn_continue:
                // The text is trimmed, so input made only of spaces counts as empty, and leading
                // or trailing spaces are dropped from the password too.
                String suid = euid.getText().toString().trim();
                String spwd1 = epwd1.getText().toString().trim();
                String spwd2 = epwd2.getText().toString().trim();

                if ( (suid != null && suid.isEmpty() != true) &&
                        (spwd1 != null && spwd1.isEmpty() != true) &&
                        (spwd2 != null && spwd2.isEmpty() != true)
                        ) {
                    // Checks run in order: all fields filled, passwords equal, then
                    // LibMyID.isValidPWD. Each failure shows a dialog and breaks out before any
                    // network work starts.
                    if(spwd1.equals(spwd2) == false) {
                        LibMyID.showOKonly("Passords do not match.", this);
                        break;
                    }
  if(LibMyID.isValidPWD(spwd1) == false) {
      LibMyID.showOKonly("Password contains invalid character.", this);
      break;
  }
                    mPwd = spwd1;
                    // The dialog cannot be cancelled by the user; onPostExecute or the
                    // network-error branch below dismisses it.
                    progressBar = new ProgressDialog(v.getContext());
                    progressBar.setCancelable(false);
                    progressBar.setMessage("Wait ... completing registration ...");
                    progressBar.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
                    progressBar.setProgress(0);
                    progressBar.setMax(100);
                    progressBar.show();
                    progressBarStatus = 0;
                    String epwd = "";
                    String eid = "";
                    try {
                        // Encoding keeps characters such as spaces or & from breaking the query,
                        // e.g. "a b&c" becomes "a+b%26c"; if encoding throws, both values stay
                        // empty strings.
                        epwd = URLEncoder.encode(spwd1, "UTF-8");
                        eid = URLEncoder.encode(suid, "UTF-8");
                    }
                    catch(Exception xx) {

                    }
                    if(isNetworkAvailable() == false) {
                        progressBar.dismiss();
                        LibMyID.showOKonly("Status Message", "Error: Network connectivity not available.", SignUpActivity.this);
                        break;
                    } else {
                        String url1 = "http://registry.example/cgi-bin/service.cgi?cmd=verifyIMI&uid=" + eid + "&pwd=" + epwd;
                        // cgiCmd and mUid are set before the task starts so onPostExecute and the
                        // later download steps can read them.
                        cgiCmd = 1;
                        mUid = suid;
                        DownloadWebpageTask task = new DownloadWebpageTask();
                        // From Honeycomb on, the thread pool lets this task run alongside other
                        // AsyncTasks instead of queuing on the default serial executor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
                        }
                        else {
                            task.execute(url1);
                        }
                    }
                }
                else {
                    LibMyID.showOKonly("Missing either your Mobile ID Number or passwords.", this);
                }
                break;
        }
    }

    /**
     * Fetches the URL off the UI thread and handles the reply back on the UI thread.
     */
    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            String s = "";
            try {
                s = downloadUrl(urls[0]);
            } catch (IOException e) {
                // A network failure becomes an "Error:" string, so onPostExecute's single error
                // check also covers it.
                s = "Error: Unable to reach the server.";
            }
            return s;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // downloadUrl ends every line with '\n', the last one included, so the reply goes
            // through LibMyID.removeLastCharIfNewline before it is parsed.
            String s = LibMyID.removeLastCharIfNewline(result);
            // Any reply that contains "Error:" anywhere, from the server or from doInBackground,
            // is shown to the user as it is.
            if (s.contains("Error:")) {
                progressBar.dismiss();
                LibMyID.showOKonly("Status Message", s, SignUpActivity.this);
            } else {
                switch (cgiCmd) {
                    case 1:
                        progressBar.dismiss();
                        // response is "<organization>:<tag file name>"
                        String parts[] = s.split(":");
                        // E.g. "Org1:tag7.png" splits into "Org1" and "tag7.png". A reply with no
                        // colon gives one part and is rejected; with extra colons, only the first
                        // two parts are used.
                        if (parts.length < 2) {
                            LibMyID.showOKonly("Status Message", "Error: Invalid server response.", SignUpActivity.this);
                            break;
                        }
                        mOrg = parts[0];
                        getIMItag(mUid, parts[1]);
                        break;
                }
            }
        }


    }

    /**
     * Sends a GET request with a 15 s connect and 10 s read timeout and returns the whole body,
     * each line ending in '\n'. getInputStream throws IOException for HTTP error statuses, and the
     * finally block closes the stream and connection on every path.
     */
    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(myurl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // Reading the status code makes the request complete before the body is read.
            conn.getResponseCode();

            is = conn.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            return total.toString();
        } finally {
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Unregisters both receivers and stops the reminder loop; any exception raised here is
     * swallowed.
     */
    public void onDestroy() {
        try {
            unregisterReceiver(onComplete);
            unregisterReceiver(onNotificationClick);
            if (downloadHandler != null) {
                downloadHandler.removeMessages(0);
                downloadHandler.removeCallbacks(downloadRunnable);
                downloadHandler.removeCallbacksAndMessages(downloadRunnable);
            }
            super.onDestroy();

        } catch(Exception xx) {

        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED, and false if there is no
     * ConnectivityManager or no connected network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    public static boolean isDownloadManagerAvailable() {
        // DownloadManager is available from API level 9, Gingerbread.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
    /**
     * Checks if the app has permission to write to device storage
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        boolean ret = false;
        // Returns true only when write permission is already granted. Otherwise it starts the
        // asynchronous permission request and returns false, which leaves the download to
        // onRequestPermissionsResult.
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );

        }
        else {
            ret = true;
        }
        return ret;
    }

    /**
     * Only grantResults[0] is checked; it belongs to the first requested permission,
     * READ_EXTERNAL_STORAGE in PERMISSIONS_STORAGE. If it is denied or the request was cancelled,
     * nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    {
                        // Earlier callbacks are removed before the handler is replaced, so two
                        // reminder loops never run at once.
                        if (downloadHandler != null) {
                            downloadHandler.removeMessages(0);
                            downloadHandler.removeCallbacks(downloadRunnable);
                            downloadHandler.removeCallbacksAndMessages(downloadRunnable);
                        }
                        downloadHandler = new Handler();
                        downloadHandler.postDelayed(downloadRunnable, 1000);
                        timeStarted = LibMyID.myGetTimeStamp();
                        Toast toast = Toast.makeText(SignUpActivity.this, "Wait ... Downloading...", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                                // Resumes with the URL and file name that getIMItag saved before
                                // asking for permission.
                                startDownload( g_url, g_fileName);

                    }

                }
            }
        }
    }

    /**
     * Builds the tag URL from the first two characters of the ID, lower-cased, as a folder, e.g.
     * ID "AB123" and file "t.png" give the path tags/images/ab/t.png. An ID shorter than two
     * characters throws, and the catch below shows that as a toast.
     */
    private void getIMItag(String uid, String fileName) {
        try {
            if (isDownloadManagerAvailable()) {

                String prefix = uid.substring(0, 2).toLowerCase();
                String url = "http://images.example/tags/images/" + prefix + "/" + fileName;
                // Saved before the permission check so a later grant can start the same download.
                g_url = url;
                g_fileName = fileName;
                boolean bret = verifyStoragePermissions(this);
                if(bret) {
                    g_fname = fileName;
                    if (downloadHandler != null) {
                        downloadHandler.removeMessages(0);
                        downloadHandler.removeCallbacks(downloadRunnable);
                        downloadHandler.removeCallbacksAndMessages(downloadRunnable);
                    }
                    downloadHandler = new Handler();
                    downloadHandler.postDelayed(downloadRunnable, 1000);
                    timeStarted = LibMyID.myGetTimeStamp();
                    Toast toast = Toast.makeText(this, "Wait ... Downloading...", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    startDownload(url, fileName);
                }
            }
        }
        catch(Exception xx) {
            Toast.makeText(this, LibMyID.getExceptionString(xx),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Relaunches the app through its launch intent. CLEAR_TOP and NEW_TASK make it start fresh at
     * the entry activity, and finish() removes this registration screen.
     */
    private void restartApp() {
        Intent i = getBaseContext().getPackageManager().
                getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
