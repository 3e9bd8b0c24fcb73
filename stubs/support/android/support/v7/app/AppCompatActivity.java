// Stand-in for the support library's AppCompatActivity, which no registry here serves:
// the app's activities use only what android.app.Activity already offers.
package android.support.v7.app;

import android.app.Activity;

/**
 * Adds nothing, unlike the real AppCompatActivity.
 */
public class AppCompatActivity extends Activity {
}
