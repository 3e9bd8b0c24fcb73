/*
 * Tests sign-up and password resend against the HTTP servers that StandInServers starts once for
 * the whole class. The app's AsyncTasks run on Host's background executor, so a test calls
 * Host.awaitBackground to wait for them and then run what they posted to the main thread.
 * DownloadManager's part is played by the test itself: it fetches the request's URI, writes the
 * result to the request's destination and sends the completion broadcast. Buttons for dialogs are
 * queued before the step that opens them.
 */
package com.qualeno.mymobileid;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import standin.StandInServers;

/** Jobs 3 and 5: sign-up and resend password, against the stand-in servers of stubs/servers. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * A single server serves every test in this class and is stopped after the last one.
     */
    private static HttpServer servers;

    @BeforeClass
    public static void startServers() throws Exception {
        // start reads ids.tsv and then listens on loopback at the port named by http.proxyPort, so
        // the app's own URLs reach it.
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop(0);
    }

    @Before
    public void setUp() {
        // Each test begins with no settings, so MainActivity treats it as a first start.
        Host.freshProcess();
    }

    /** SignUpActivity as the app opens it: the first start, then Accept on the EULA screen. */
    private static SignUpActivity openSignUp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a first start MainActivity opens the EULA screen, and Accept leads to sign-up.
        EULAactivity eula = Host.next(main, EULAactivity.class);
        eula.findViewById(R.id.accept).performClick();
        return Host.next(eula, SignUpActivity.class);
    }

    private static void register(SignUpActivity signUp, String id, String password, String again) {
        ((EditText) signUp.findViewById(R.id.imi_id)).setText(id);
        ((EditText) signUp.findViewById(R.id.password_edit)).setText(password);
        ((EditText) signUp.findViewById(R.id.password_edit2)).setText(again);
        // Continue runs the input checks and, if they pass, sends the registration request.
        signUp.findViewById(R.id.pers_btn_continue).performClick();
    }

    private static ShadowDownloadManager downloads(Context context) {
        // The shadow records every request the app enqueues, so a test can read it back or count
        // the requests.
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void registeredIdIsDownloadedStoredAndTheAppRestartsAtLogin() throws Exception {
        SignUpActivity signUp = openSignUp();
        register(signUp, "AC1001", "acme-pass", "acme-pass");
        // Once the registration reply has been handled, the app asks for a permission before it
        // downloads anything.
        Host.awaitBackground();
        // The system's permission screen, answered: allowed.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(signUp).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(signUp).getLastRequestedPermission();
        // The test plays the system's part by calling the callback with the same request code and
        // permissions, all granted.
        signUp.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // DownloadManager's part: fetch the request's URI to its destination, then say it is complete.
        DownloadManager.Request request = downloads(signUp).getRequest(0);
        // The URI reaches the local server, which serves the matching file from data/tags. Its
        // bytes are copied to the destination the app chose.
        try (InputStream tag = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(tag, Paths.get(shadowOf(request).getDestination().getPath()), REPLACE_EXISTING);
        }
        // The broadcast lets the app go on to the congratulations dialog, and the queued POSITIVE
        // answers it while the looper runs the posted work.
        signUp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Host.answer(BUTTON_POSITIVE);
        shadowOf(getMainLooper()).idle();

        assertEquals("Congratulations! You've successfully registered your My Mobile ID App.", Host.lastMessage());
        // The tag is stored as the ID in lower case followed by ".png", byte for byte equal to the
        // served file.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/servers/data/tags/ac/ac1001_tag.png")),
                Files.readAllBytes(new File(LibMyID.g_directory_images, "ac1001.png").toPath()));
        // After registering, the app starts MainActivity again, which now stays on login because
        // settings exist and there is no login mark.
        MainActivity login = Host.next(signUp, MainActivity.class);
        assertNull(shadowOf(login).getNextStartedActivity());
        // The organization comes from the part of the server's "organization:tag file" reply
        // before the colon.
        assertEquals("AC1001", LibMyID.ourSettings.getUID());
        assertEquals("acme-pass", LibMyID.ourSettings.getPWD());
        assertEquals("Acme Health", LibMyID.ourSettings.getOrg());
    }

    @Test
    public void checksBeforeTheRequestEachGiveTheirMessage() {
        SignUpActivity signUp = openSignUp();
        // Each row holds the ID, the password, the repeated password and the message the app must
        // show.
        String[][] refused = {
                {"", "acme-pass", "acme-pass", "Missing either your Mobile ID Number or passwords."},
                {"AC1001", "acme-pass", "acme-pas", "Passords do not match."},
                {"AC1001", "acme<pass", "acme<pass", "Password contains invalid character."}};
        for (String[] entry : refused) {
            // Every refusal opens one dialog, so one answer is queued for each.
            Host.answer(BUTTON_POSITIVE);
            register(signUp, entry[0], entry[1], entry[2]);
            assertEquals(entry[3], Host.lastMessage());
        }

        // With the network gone, input that passes the checks is refused by the connectivity
        // check, and nothing is downloaded.
        Host.noNetwork();
        Host.answer(BUTTON_POSITIVE);
        register(signUp, "AC1001", "acme-pass", "acme-pass");
        assertEquals("Error: Network connectivity not available.", Host.lastMessage());
        assertEquals(0, downloads(signUp).getRequestCount());
    }

    @Test
    public void registrationServersErrorIsShown() throws Exception {
        SignUpActivity signUp = openSignUp();
        register(signUp, "AC1001", "harbor-pass", "harbor-pass");
        // The answer is queued before the wait because the dialog opens while the posted result
        // runs on the main thread.
        Host.answer(BUTTON_POSITIVE);
        Host.awaitBackground();

        // The server sends this line when the password does not match the ID's row in ids.tsv, and
        // the app shows it unchanged.
        assertEquals("Error: Invalid Mobile ID or password.", Host.lastMessage());
        assertEquals(0, downloads(signUp).getRequestCount());
    }

    @Test
    public void cancelAnsweredYesClosesTheApp() {
        SignUpActivity signUp = openSignUp();
        Host.answer(BUTTON_POSITIVE);

        // Answering Yes finishes the activity and calls System.exit, which Host's security manager
        // turns into a SecurityException on the test thread.
        assertThrows(SecurityException.class, () -> signUp.findViewById(R.id.pers_btn_cancel).performClick());
        assertEquals("Cancel registration?", Host.lastMessage());
        assertTrue(signUp.isFinishing());
    }

    @Test
    public void resendAnsweredYesShowsTheServersAnswer() throws Exception {
        // Settings are stored directly, so MainActivity opens at login, where the resend button
        // is.
        LibMyID.myLib.createSettings("HS2002", "harbor+pass", "Harbor School", RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.answer(BUTTON_POSITIVE);
        // The first queued answer confirms the question. The second closes the dialog showing the
        // server's reply.
        main.findViewById(R.id.btn_resend).performClick();
        assertEquals("Send your password to your email address?", Host.lastMessage());
        Host.answer(BUTTON_POSITIVE);
        Host.awaitBackground();

        // The e-mail address is the fifth field of HS2002's row in ids.tsv.
        assertEquals("Your password has been sent to sam.lee@harbor.example.", Host.lastMessage());
    }
}
