package com.qualeno.mymobileid;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import java.security.Permission;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * What the device and its user do for the app and Robolectric does not. LibMyID's blocking dialogs
 * end their nested Looper.loop() by throwing from a Handler; Robolectric's looper would park the main
 * thread as crashed, so these two shadows (set for every test in robolectric.properties) end that
 * loop instead, and answer each dialog as it opens with the button a test queued by answer().
 */
public final class Host {
    /**
     * Buttons queued by answer(), taken first in, first out: one per dialog, in the order the
     * dialogs open. freshProcess() empties it.
     */
    static final Queue<Integer> ANSWERS = new ArrayDeque<>();
    /** The app's AsyncTasks run here, on a real thread that a test can wait for. */
    static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    @Implements(Handler.class)
    public static class LoopHandler {
        @RealObject Handler handler;

        @Implementation
        protected void dispatchMessage(Message msg) {
            // Any RuntimeException from a message is caught here, including one the app throws on
            // purpose to leave a dialog's nested loop.
            try {
                reflector(HandlerReflector.class, handler).dispatchMessage(msg);
            } catch (RuntimeException e) {
                LoopQueue queue = Shadow.extract(handler.getLooper().getQueue());
                // Outside a Looper.loop() that next() has entered, the exception is a real failure
                // and goes on to the test.
                if (!queue.looping) {
                    throw e;
                }
                // The loop's next call to next() returns null, which ends that Looper.loop().
                queue.endLoop = true;
            }
        }
    }

    /** Only Looper.loop() takes messages through next(): Robolectric's own idling does not. */
    @Implements(MessageQueue.class)
    public static class LoopQueue extends ShadowPausedMessageQueue {
        @RealObject MessageQueue queue;
        boolean looping;
        boolean endLoop;

        @Implementation
        protected Message next() {
            if (endLoop) {
                // Both flags are cleared so the next nested loop starts from the top: it is
                // answered and can be ended again.
                endLoop = looping = false;
                return null;
            }
            // Only the first next() of a loop on the main thread answers, which is when a dialog
            // has just opened and begun waiting. The click is made before taking a message, so
            // what it posts is there for this loop to take.
            if (!looping && Looper.myLooper() == Looper.getMainLooper() && !ANSWERS.isEmpty()) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(ANSWERS.remove()).performClick();
            }
            looping = true;
            return reflector(QueueReflector.class, queue).next();
        }
    }

    @ForType(Handler.class)
    interface HandlerReflector {
        @Direct
        void dispatchMessage(Message msg);
    }

    @ForType(MessageQueue.class)
    interface QueueReflector {
        @Direct
        Message next();
    }

    /** Answers the next dialog that the app opens with its button (AlertDialog.BUTTON_...). */
    static void answer(int button) {
        ANSWERS.add(button);
    }

    static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for the app's background tasks to end, then runs what they handed the main thread. */
    static void awaitBackground() throws Exception {
        // The executor has one thread, so this empty task finishes only after every task submitted
        // before it.
        BACKGROUND.submit(() -> { }).get();
        // Runs what those tasks posted to the main thread, such as their results and the dialogs
        // those open.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the network away, as no Wi-Fi or mobile connection would. */
    static void noNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
    }

    /** Builds the activity that this one started, as the host would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent means the activity started nothing.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // setup() takes the activity through create, start and resume, so its onCreate work has
        // run when it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * A fresh process: LibMyID's static state as the app has it at its start. The app's close paths
     * end with System.exit(0), which its main thread, the test's, sees as a SecurityException.
     */
    static void freshProcess() {
        Thread app = Thread.currentThread();
        // Installed again at each fresh process, and bound to the thread that called it.
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, so only exiting is affected.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Only the test's thread is stopped; an exit from any other thread is allowed.
                if (Thread.currentThread() == app) {
                    throw new SecurityException("System.exit(" + status + ")");
                }
            }
        });
        // Clears the static state that the last test left, so each test starts as the app would
        // with nothing loaded.
        LibMyID.ourSettings = null;
        LibMyID.myLib = new LibMyID();
        LibMyID.g_orgNames.clear();
        LibMyID.g_theOrgs.clear();
        ANSWERS.clear();
        // The app's AsyncTasks run on BACKGROUND, so awaitBackground() can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
    }
}
