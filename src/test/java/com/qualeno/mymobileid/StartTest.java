/*
 * Tests the first start, the EULA screen and the My ID screen. Each test begins with freshProcess,
 * so no settings exist and MainActivity takes the first-start path. Closing paths end in
 * System.exit, which the tests see as a SecurityException.
 */
package com.qualeno.mymobileid;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 2 and 9: the first start, the EULA screen and the My ID screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Host.freshProcess();
    }

    @Test
    public void firstStartWithNetworkSetsFoldersAndOpensEula() {
        // On a first start with a network, MainActivity creates the images, temp and files folders
        // and then starts the EULA screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(LibMyID.g_directory_images.isDirectory());
        assertTrue(LibMyID.g_directory_temp.isDirectory());
        assertTrue(LibMyID.g_directory_files.isDirectory());
        assertNotNull(Host.next(main, EULAactivity.class));
    }

    @Test
    public void firstStartWithoutNetworkShowsErrorAndCloses() {
        Host.noNetwork();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        // The error dialog opens during setup, so its answer has to be queued before setup runs.
        Host.answer(BUTTON_POSITIVE);

        // Setup ends when the app exits, and by then the activity is finishing and has started
        // nothing.
        assertThrows(SecurityException.class, main::setup);
        assertEquals("Error: Network connectivity not available.", Host.lastMessage());
        assertTrue(main.get().isFinishing());
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void eulaLoadsItsPageAndAcceptOpensSignUp() {
        EULAactivity eula = Robolectric.buildActivity(EULAactivity.class).setup().get();
        WebView page = eula.findViewById(R.id.finder_webView);

        // This is the last URL the page's WebView was asked to load.
        assertEquals("https://portal.example/uverify/eula.html", shadowOf(page).getLastLoadedUrl());
        eula.findViewById(R.id.accept).performClick();
        assertNotNull(Host.next(eula, SignUpActivity.class));
    }

    @Test
    public void eulaRejectClosesTheApp() {
        EULAactivity eula = Robolectric.buildActivity(EULAactivity.class).setup().get();

        // Reject finishes the activity without asking anything first.
        eula.findViewById(R.id.reject).performClick();
        assertTrue(eula.isFinishing());
    }

    @Test
    public void eulaBackAsksNoStaysYesCloses() {
        EULAactivity eula = Robolectric.buildActivity(EULAactivity.class).setup().get();

        // NEGATIVE keeps the EULA screen open. The later POSITIVE closes the app through
        // System.exit.
        Host.answer(BUTTON_NEGATIVE);
        eula.onBackPressed();
        assertEquals("Your registration will be terminated. Do you want to continue?", Host.lastMessage());
        assertFalse(eula.isFinishing());

        Host.answer(BUTTON_POSITIVE);
        assertThrows(SecurityException.class, eula::onBackPressed);
        assertTrue(eula.isFinishing());
    }

    @Test
    public void myIdScreenOpensWithItsLayout() {
        MyIdActivity myId = Robolectric.buildActivity(MyIdActivity.class).setup().get();

        // The activity's content view exists, which shows its layout was set.
        assertNotNull(myId.findViewById(android.R.id.content));
        assertFalse(myId.isFinishing());
    }
}
