/*
 * Shows a stored ID image and its organization name in a window flagged FLAG_SECURE, so
 * screenshots of it are blocked where the system supports that. The image path and organization
 * come from the launching intent's "PATH" and "ORG" extras on first creation, or from the saved
 * state after re-creation. onSaveInstanceState writes both back under the same keys so a rotated
 * or restored activity shows the same ID.
 */
package com.qualeno.mymobileid;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class ShowIdActivity extends AppCompatActivity {
    ImageView myID;
    TextView org;
    String path = null;
    String org_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                path= null;
                org_name = null;
            } else {
                path= extras.getString("PATH");
                org_name= extras.getString("ORG");
            }
        } else {
            path= (String) savedInstanceState.getSerializable("PATH");
            org_name= (String) savedInstanceState.getSerializable("ORG");

        }

        // set no screenshot if possible
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_show_id);
        myID = findViewById(R.id.myid);
        org = findViewById(R.id.orgName);
        // With a null or empty path nothing is loaded, so the layout's default image and text
        // stay; the organization text is set only together with the image.
        if(path != null && (path.isEmpty() != true)) {
            File ff = new File(path);
           Bitmap bitmap = LibMyID.readImageFile(ff);
            myID.setImageBitmap(bitmap);
            org.setText(org_name);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("PATH", path);
        outState.putSerializable("ORG", org_name);
    }
}
