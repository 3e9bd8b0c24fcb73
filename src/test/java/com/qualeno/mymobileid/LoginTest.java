/*
 * Drives login on MainActivity, the stay-logged-in mark, MyOrgsListActivity and ShowIdActivity.
 * setUp stores two IDs the way the app does and saves the tag image of the second one. Every test
 * then starts from a fresh process that reads back what was stored. Each dialog is answered by a
 * button that Host.answer queues before the click that opens it.
 */
package com.qualeno.mymobileid;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4, 6, 7 and 8: login, stay logged in, the organizations list and the shown ID. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Two IDs stored as sign-up and addMyID store them, the second one's tag image saved. */
    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Host.freshProcess();
        // Runs in the same order as the app: settings for AC1001, then loading them, then a second
        // ID.
        LibMyID.myLib.createSettings("AC1001", "acme-pass", "Acme Health", app);
        LibMyID.myLib.initSettings(app, new String[2]);
        LibMyID.addMyID("HS2002", "Harbor School", "harbor-pass");
        // The file is saved as "hs2002.png" in the app's images folder, the name
        // MyOrgsListActivity builds for HS2002.
        Files.copy(Paths.get("stubs/servers/data/tags/hs/hs2002_tag.png"),
                new File(app.getDir("images", Context.MODE_PRIVATE), "hs2002.png").toPath());
        // Resetting a second time drops everything held in memory, so tests see only what was
        // stored.
        Host.freshProcess();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void login(MainActivity main, String password) {
        ((EditText) main.findViewById(R.id.password_edit)).setText(password);
        main.findViewById(R.id.pers_btn_continue).performClick();
    }

    @Test
    public void settingsPasswordOrAnyStoredIdsPasswordOpensTheList() {
        MainActivity main = start();
        // With settings present and no login mark, the first start stays on the login screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        login(main, "acme-pass");
        assertNotNull(Host.next(main, MyOrgsListActivity.class));
        // A successful login leaves the mark that lets later starts skip the login screen.
        assertTrue(LibMyID.wasLoggedIn());

        // The mark is removed so that the next start shows the login screen again rather than
        // jumping to the list.
        LibMyID.deleteLoginFile(main);
        main = start();
        // The password of the added ID also opens the list, not only the settings' password.
        login(main, "harbor-pass");
        assertNotNull(Host.next(main, MyOrgsListActivity.class));
    }

    @Test
    public void wrongPasswordAndCancelAnsweredNoStayOnLogin() {
        MainActivity main = start();
        // The queued POSITIVE answers the "Incorrect password." dialog as it opens during the
        // click.
        Host.answer(BUTTON_POSITIVE);
        login(main, "harbor");
        assertEquals("Incorrect password.", Host.lastMessage());

        // Answering NEGATIVE to the cancel question must leave the activity running, start nothing
        // and write no mark.
        Host.answer(BUTTON_NEGATIVE);
        main.findViewById(R.id.pers_btn_cancel).performClick();
        assertEquals("Cancel login?", Host.lastMessage());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(LibMyID.wasLoggedIn());
    }

    @Test
    public void loginMarkOpensTheListAtOnce() {
        // The first start logs in and leaves the mark, so the second start opens the list with
        // nothing typed.
        login(start(), "acme-pass");

        assertNotNull(Host.next(start(), MyOrgsListActivity.class));
    }

    @Test
    public void listShowsTheOrganizationsAndChoosingOneShowsItsIdSecurely() {
        MainActivity main = start();
        login(main, "acme-pass");
        MyOrgsListActivity list = Host.next(main, MyOrgsListActivity.class);
        ListView orgs = list.findViewById(R.id.orgs_list);
        // There are two rows, in the order they were stored.
        assertEquals(2, orgs.getAdapter().getCount());
        assertEquals("Acme Health", orgs.getAdapter().getItem(0));
        assertEquals("Harbor School", orgs.getAdapter().getItem(1));

        // The view is null, and position 1 with id 1 selects HS2002 in g_theOrgs.
        orgs.performItemClick(null, 1, 1);
        ShowIdActivity show = Host.next(list, ShowIdActivity.class);
        assertEquals(new File(LibMyID.g_directory_images, "hs2002.png").getAbsolutePath(),
                show.getIntent().getStringExtra("PATH"));
        assertEquals("Harbor School", show.getIntent().getStringExtra("ORG"));
        assertEquals("Harbor School", ((TextView) show.findViewById(R.id.orgName)).getText().toString());
        ImageView tag = show.findViewById(R.id.myid);
        // The bitmap's width shows that the image was decoded from the copied file.
        assertEquals(240, ((BitmapDrawable) tag.getDrawable()).getBitmap().getWidth());
        // FLAG_SECURE keeps the shown ID out of screenshots and the recent-apps preview.
        assertTrue((show.getWindow().getAttributes().flags & FLAG_SECURE) != 0);

        // Turned: the recreated screen still shows the ID.
        show = Robolectric.buildActivity(ShowIdActivity.class, show.getIntent()).setup().recreate().get();
        // The recreated activity must rebuild the name and the image from the same intent extras.
        assertEquals("Harbor School", ((TextView) show.findViewById(R.id.orgName)).getText().toString());
        assertNotNull(((ImageView) show.findViewById(R.id.myid)).getDrawable());
    }
}
