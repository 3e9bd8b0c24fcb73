/*
 * Shows the activity_my_id layout and adds no behavior of its own.
 */
package com.qualeno.mymobileid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MyIdActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_id);


    }
}
