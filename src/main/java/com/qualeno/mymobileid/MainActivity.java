/*
 * Entry screen that decides where the user goes and checks the password. onCreate sets the shared
 * LibMyID directories and then loads settings. With no usable settings, it sends a connected user
 * to the agreement screen; with a login marker, it jumps to the organization list; otherwise it
 * waits for the password. Button clicks log in, exit, or request the password by email. The email
 * request runs in a background download task, and its response is shown in a blocking LibMyID
 * dialog.
 */
package com.qualeno.mymobileid;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    Button btnLogin, btnCancel, btnResend;
    EditText pwd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // When the activity is brought to the front of an existing task, the app is relaunched
        // through its launch intent instead of rebuilding this screen.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            restartApp();
            return;

        }




        pwd = findViewById(R.id.password_edit);
        btnLogin = findViewById(R.id.pers_btn_continue);
        btnCancel = findViewById(R.id.pers_btn_cancel);
        btnResend = findViewById(R.id.btn_resend);
        btnLogin.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnResend.setOnClickListener(this);



        // These directories must be set before LibMyID's login-marker methods run.
        ContextWrapper cw = new ContextWrapper(this);
        LibMyID.g_directory_images = cw.getDir("images", Context.MODE_PRIVATE);
        LibMyID.g_directory_temp = cw.getDir("temp", Context.MODE_PRIVATE);
        LibMyID.g_directory_files = cw.getDir("files", Context.MODE_PRIVATE);

        // initSettings writes only index 0.
        String[] theError = new String[2];
        boolean res = LibMyID.myLib.initSettings(getApplicationContext(), theError);
        if (!res) { //The app has never been used before.
            //check if there is a network connection
            if (!isNetworkAvailable()) {
                // showOKonly blocks, so the exit below happens only after the message is
                // dismissed.
                LibMyID.showOKonly("Status Message", "Error: Network connectivity not available.", this);
                finishAffinity();
                System.exit( 0 );
            }
            Intent intent = new Intent(this, EULAactivity.class);
            startActivity(intent);
        }

        else if (LibMyID.wasLoggedIn()) {

            // A marker from an earlier login skips the password screen.
            Intent intent = new Intent(this, MyOrgsListActivity.class);
            startActivity(intent);
        }


    }

    /**
     * Returns true if any network reports the CONNECTED state.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.pers_btn_continue:
                //Check the password.

                String rpwd = LibMyID.ourSettings.getPWD();
                // The entry is accepted when it equals the settings password or any stored
                // organization password. A failed match shows a message and stays on this screen.
                if (!rpwd.equals(pwd.getText().toString())) {
                    boolean fnd = false;
                    for (int i=0;i < LibMyID.g_theOrgs.size();i++) {
                        LibMyID.Orgs org = LibMyID.g_theOrgs.get(i);
                        if (org.pwd.equals(pwd.getText().toString())) {
                            fnd = true;
                            break;
                        }
                    }
                    if (!fnd) {
                        LibMyID.showOKonly("Incorrect password.", this);
                        break;
                    }
                }


                // Writes the marker that lets onCreate skip this screen next time.
                LibMyID.createLoginFile();
                Intent intent = new Intent(this, MyOrgsListActivity.class);
                startActivity(intent);

                break;

            case R.id.pers_btn_cancel:

                int ans = LibMyID.showYesNo("Confirmation", "Cancel login?",this);

                // 0 means the user chose YES.
                if (ans == 0) {
                    finishAffinity();
                    System.exit( 0 );
                }
                break;



            case R.id.btn_resend: {
                try {
                    // This reuses the ans variable declared in the cancel case, which is still in
                    // scope across the switch.
                    ans = LibMyID.showYesNo("Confirmation", "Send your password to your email address?",this);
                    if (ans == 0) {

                        // The uid and password are URL-encoded as UTF-8 query parameters.
                        String url1 = LibMyID.IVERIFY + "?cmd=resendIMIpwd&uid="
                                + URLEncoder.encode(LibMyID.ourSettings.getUID(), "UTF-8") +"&pwd="+ URLEncoder.encode(LibMyID.ourSettings.getPWD(), "UTF-8");
                        DownloadWebpageTask task = new DownloadWebpageTask();
                        // From API 11, AsyncTasks run serially by default, so the thread-pool
                        // executor is chosen to run this task in parallel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
                        } else {
                            task.execute(url1);
                        }



                    }
                } catch (Exception xx) {
                }
            }
            break;
        }
    }





    /**
     * Waits up to 15 s to connect and 10 s per read. Returns the whole body with a newline after
     * each line, and closes the stream and connection in every case. For error status codes,
     * getInputStream throws IOException.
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
            // Starts the query
            conn.connect();
            conn.getResponseCode();

            is = conn.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; )
                total.append(line).append('\n');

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


    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {


        /**
         * Runs off the UI thread. Any IOException becomes a fixed message beginning with Error:.
         */
        protected String doInBackground(String... urls) {

            String res = "";

            try {
                res = downloadUrl(urls[0]);
            } catch (IOException e) {
                res = "Error: Unable to reach the server.";
            }
            return res;
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {



            // Drops the newline that downloadUrl added after the last line before showing the
            // text.
            String s = LibMyID.removeLastCharIfNewline(result);
            if (s.contains("Error:"))
                LibMyID.showOKonly("Status Message",s,MainActivity.this);
            else
                LibMyID.showOKonly("Status Message",s,MainActivity.this);



        }
    }


    /**
     * Clears the stack above the launch activity, starts it in a new task, and finishes this
     * instance.
     */
    private void restartApp () {
        Intent i = getBaseContext().getPackageManager().
                getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();


    }
}
