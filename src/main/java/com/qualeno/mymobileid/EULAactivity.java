/*
 * Shows the end-user agreement page in a WebView and lets the user accept or reject it. Page-load
 * progress drives one shared progress dialog: showProgressDialog and hideProgressDialog both post
 * to the UI thread and share the progress field. Accepting opens the sign-up screen. Rejecting, or
 * confirming the back-button prompt, closes the task.
 */
package com.qualeno.mymobileid;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class EULAactivity extends AppCompatActivity {
    WebView mWebView;
    /**
     * The one dialog shared by showProgressDialog and hideProgressDialog; it stays null until the
     * page first reports progress above zero.
     */
    private ProgressDialog progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eulaactivity);

        Button accept = findViewById(R.id.accept);
        Button reject = findViewById(R.id.reject);


        mWebView = findViewById(R.id.finder_webView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());


        String url = "https://portal.example/uverify/eula.html";

        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });


        mWebView.setWebChromeClient(new WebChromeClient() {
            // Every update above zero asks for the dialog, but showProgressDialog creates one only
            // when none is showing. For example, 10 creates it, 50 does nothing, and 100 makes a
            // no-op show call and then a dismiss.
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);

                if (progress > 0) {
                    showProgressDialog("Please Wait");
                }
                if (progress >= 100) {
                    hideProgressDialog();
                }
            }
        });

        mWebView.setBackgroundColor(0);
        // Passing true also drops cached files on disk, so the agreement is fetched from the
        // network rather than from a stored copy.
        mWebView.clearCache(true);

        mWebView.loadUrl(url);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);





        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This activity is not finished, so it stays on the back stack under the sign-up
                // screen.
                Intent intent = new Intent(EULAactivity.this,SignUpActivity.class);
                startActivity(intent);
            }
        });



        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finishAffinity closes this activity and every activity below it in the task that
                // shares its affinity.
                finishAffinity();
            }
        });


}



public void showProgressDialog(final String msg) {
    runOnUiThread(new Runnable() {
        public void run() {
            // This guard keeps repeated progress callbacks from stacking several dialogs.
            if (progress == null || !progress.isShowing()) {
                progress = ProgressDialog.show(EULAactivity.this, "", msg);
            }
        }
    });
}

    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                // If no dialog was ever created, the null access is caught and ignored, so calling
                // this first does nothing.
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Throwable t) {}
            }
        });
    }

    public void onBackPressed()
    {

        // Any answer other than NO (1) ends the task and the process; NO leaves the agreement on
        // screen.
        int ans = LibMyID.showYesNo("Confirmation", "Your registration will be terminated." + " Do you want to continue?",this);

        if (ans != 1) {
            finishAffinity();
            System.exit( 0 );
        }

    }

}
