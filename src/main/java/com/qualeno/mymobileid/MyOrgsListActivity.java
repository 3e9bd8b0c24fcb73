/*
 * Lists the organization names in LibMyID.g_orgNames and, when one is tapped, opens ShowIdActivity
 * with the path of that organization's tag image and its name. The tapped row's position is used
 * as an index into LibMyID.g_theOrgs, so both lists must hold the same organizations in the same
 * order.
 */
package com.qualeno.mymobileid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;

public class MyOrgsListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    ListView orgsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orgs_list);

        orgsList = findViewById(R.id.orgs_list);
        orgsList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, LibMyID.g_orgNames));
        orgsList.setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 1 picks the second stored ID. For imiID "HS2002" this builds hs2002.png inside
        // g_directory_images.
        LibMyID.Orgs org = LibMyID.g_theOrgs.get(position);
        // the tag image as sign-up saves it: the ID in lower case + ".png"
        File tag = new File(LibMyID.g_directory_images, org.imiID.toLowerCase() + ".png");
        Intent intent = new Intent(this, ShowIdActivity.class);
        // ShowIdActivity is started with the extras "PATH" and "ORG", which LoginTest reads back
        // from the started intent.
        intent.putExtra("PATH", tag.getAbsolutePath());
        intent.putExtra("ORG", org.getOrg());
        startActivity(intent);
    }
}
