/*
 * Base class for tests that drive the app in Robolectric. Before each test it fixes the device id
 * and starts a StubServer, and it stops the server after the test. Tests then chain the helpers:
 * click a view, use nextIntent or next to reach the screen that was started, and use waitFor to
 * poll for results of background work while the main looper keeps running. views and text read the
 * screen back. Started intents sit in a per-activity queue that nextIntent drains, so each intent
 * can be looked at only once.
 */
package com.pribevel.wechatrestore;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribevel.wechatrestore.server.StubServer;
import com.pribevel.wechatrestore.utils.PublicUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric as Android and a user would, with the server stand-in on SERVER_URL's port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    /**
     * The application Robolectric gives the current test; set in startServer.
     */
    protected Application app;
    /**
     * Serves the app's HTTP calls. Tests change its settings, such as system_auto_login, before
     * logging in.
     */
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's device has no id; a real one always does
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2b7e4a61");
        // The server listens on the port of the URL the app is configured with, and it reads its
        // stub files from stubs/server relative to the working directory.
        server = new StubServer(Uri.parse(PublicUtil.metadata("SERVER_URL")).getPort(), new File("stubs/server"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper while background work goes on, until the condition holds (30 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round idles the main looper first, so callbacks posted by background work have run
        // before the check. The deadline is tested only after the check, so a condition that is
        // true at the limit still passes. The 20 ms sleep gives background threads time.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The launcher activity from the package manager, started with the given intent (MAIN when null). */
    public Activity launch(Intent intent) throws Exception {
        // getLaunchIntentForPackage resolves the launcher activity. A caller's intent keeps its
        // action and data but gets that component, so StartApp's ACTION_VIEW lands on the launcher
        // screen.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return build(intent == null ? main : intent.setComponent(main.getComponent()));
    }

    /** Answers the last permission request as a user tapping "allow" (or "deny") would. */
    public void answerPermissions(Activity activity, boolean allow) {
        // Only the latest request is answered, so the activity must have asked for permissions
        // before this is called.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application before the callback means later permission checks
        // also see the grant. A denial only reports results.
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The next screen the activity started (the system's permission screen skipped), or null. */
    public static Intent nextIntent(Activity from) {
        Intent intent;
        // Each call consumes intents from the activity's queue. Implicit ones are dropped, and the
        // loop stops at the first explicit intent or when the queue is empty.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Waits for the activity to start a screen and creates it, as Android would. */
    public static <T extends Activity> T next(Activity from) throws Exception {
        // A one-element array lets the lambda keep the intent it found. Each poll may also consume
        // skipped intents.
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = nextIntent(from)) != null);
        return build(intent[0]);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view and all views under it, in drawing order. */
    public static List<View> views(View view) {
        // Preorder depth-first: the view itself, then each child's subtree in child index order. A
        // view that is not a ViewGroup gives a one-element list.
        List<View> all = new ArrayList<>(Collections.singletonList(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T build(Intent intent) throws Exception {
        // The class is loaded by the name in the intent's component, so the intent must be
        // explicit. setup() drives the activity through create, start and resume and makes it
        // visible.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
