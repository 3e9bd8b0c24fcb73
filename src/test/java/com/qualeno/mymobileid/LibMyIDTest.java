/*
 * Tests LibMyID's static store and check calls on the settings database. setUp starts from a fresh
 * process and creates settings for AC1001 before loading them. restart() repeats the reset and the
 * load, so any assertion made after it can only pass on what was written to storage.
 */
package com.qualeno.mymobileid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: LibMyID's store and check calls, on the database that createSettings makes. */
@RunWith(RobolectricTestRunner.class)
public class LibMyIDTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.freshProcess();
        // createSettings returns null when it succeeds. initSettings is given a two-slot array and
        // must return true.
        assertNull(LibMyID.myLib.createSettings("AC1001", "acme-pass", "Acme Health", app));
        assertTrue(LibMyID.myLib.initSettings(app, new String[2]));
    }

    /** The app started again: LibMyID reads everything back from the database. */
    private void restart() {
        // freshProcess clears ourSettings, g_orgNames and g_theOrgs, so everything seen after this
        // point is read back from the database.
        Host.freshProcess();
        assertTrue(LibMyID.myLib.initSettings(app, new String[2]));
    }

    @Test
    public void anotherOrganizationsIdIsFoundWhateverItsCaseAndListed() {
        assertNull(LibMyID.addMyID("HS2002", "Harbor School", "harbor-pass"));
        // The whole name matches whatever its case, but "Harbor", which is only the start of the
        // name, does not.
        assertTrue(LibMyID.checkOrg("harbor SCHOOL"));
        assertFalse(LibMyID.checkOrg("Harbor"));

        restart();
        // The settings' own organization comes first and added IDs follow, so index 1 holds
        // HS2002.
        assertEquals(Arrays.asList("Acme Health", "Harbor School"), LibMyID.g_orgNames);
        assertEquals("HS2002", LibMyID.g_theOrgs.get(1).imiID);
    }

    @Test
    public void settingsChangesAndQueriesAreKeptAfterARestart() {
        LibMyID.ourSettings.setPWD("new-pass");
        LibMyID.ourSettings.updateUID("AC1002");
        LibMyID.ourSettings.updateOrg("Acme Care");
        // This deletes every row of MyIDSTB, and after the restart g_orgNames is empty, which
        // shows the list is built from that table.
        LibMyID.ourSettings.doQuery("delete from MyIDSTB;");

        restart();
        assertEquals("new-pass", LibMyID.ourSettings.getPWD());
        assertEquals("AC1002", LibMyID.ourSettings.getUID());
        assertEquals("Acme Care", LibMyID.ourSettings.getOrg());
        assertTrue(LibMyID.g_orgNames.isEmpty());
    }

    @Test
    public void anotherStoredIdsPasswordIsNotAcceptable() {
        LibMyID.addMyID("HS2002", "Harbor School", "harbor-pass");
        restart();

        // A password already used by another stored ID is refused. The settings' own password and
        // an unused one are both accepted.
        assertFalse(LibMyID.isAcceptablePwd("harbor-pass"));
        assertTrue(LibMyID.isAcceptablePwd("acme-pass"));
        assertTrue(LibMyID.isAcceptablePwd("fresh-pass"));
    }

    @Test
    public void loginMarkComesAndGoes() {
        // No activity runs in this test, so the folder for the login mark is set here by hand.
        LibMyID.g_directory_files = app.getDir("files", Context.MODE_PRIVATE);

        assertFalse(LibMyID.wasLoggedIn());
        assertTrue(LibMyID.createLoginFile());
        assertTrue(LibMyID.wasLoggedIn());
        LibMyID.deleteLoginFile(app);
        assertFalse(LibMyID.wasLoggedIn());
    }

    @Test
    public void checksRefuseWhatTheyShould() {
        assertTrue(LibMyID.isValidEmail("jo.doe@acme.example"));
        assertFalse(LibMyID.isValidEmail("jo.doe@"));
        assertFalse(LibMyID.isValidEmail("jo doe@acme.example"));

        assertTrue(LibMyID.isValidPWD("acme-pass!"));
        for (String refused : new String[]{"a`b", "a\"b", "a/b", "a?b", "a>b", "a<b", "a'b"}) {
            // Each of the seven strings must be refused, and the string itself becomes the
            // assertion message that names the case that failed.
            assertFalse(refused, LibMyID.isValidPWD(refused));
        }

        assertTrue(LibMyID.isNumeric("1001"));
        assertFalse(LibMyID.isNumeric("AC1001"));
    }

    @Test
    public void copyFileRefusesAMissingSource() {
        File missing = new File(app.getCacheDir(), "missing.png");

        // A source file that does not exist makes copyFile throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> LibMyID.copyFile(missing, new File(app.getCacheDir(), "copy.png")));
    }
}
