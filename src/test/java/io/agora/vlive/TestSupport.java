/*
 * Static helpers shared by the Robolectric tests. server prepares each test's environment and
 * lazily starts one AppServer; await and idleFor drive the main looper, await polling for up to 15
 * s while the app's background threads run. open builds activities and records their controllers
 * in sControllers, so close can later take them through pause, stop and destroy; started and next
 * follow the intents the app fires. The remaining helpers read views, send taps, and lay out
 * RecyclerViews to read their rows as text.
 */
package io.agora.vlive;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.agora.ShadowNativeAgoraAPI;
import io.agora.vlive.model.EngineConfig;
import io.agora.vlive.model.WorkerThread;
import io.agora.vlive.server.AppServer;
import io.agora.vlive.ui.LiveRoomActivity;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for tests that drive the app as a user would: the app-server replacement, waiting on
 * the app's threads, and following the activities the app starts.
 */
public final class TestSupport {
    /**
     * One server per process, created on the first server() call.
     */
    private static AppServer sServer;
    /**
     * Keyed by the activity object: open adds an entry and close removes it; activities never
     * closed keep theirs.
     */
    private static final java.util.Map<Activity, ActivityController<?>> sControllers = new java.util.HashMap<>();

    private TestSupport() {
    }

    /**
     * Mounts the external storage, as on a phone, before the app's log setup reads it, starts
     * signaling as a new process finds it, and starts the app-server replacement on 127.0.0.1:80,
     * where the hosts file points the app.
     */
    public static synchronized AppServer server() throws Exception {
        // These two steps run on every call, not just the first, so each test starts with mounted
        // storage and freshly reset signaling.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowNativeAgoraAPI.reset();
        if (sServer == null) {
            sServer = new AppServer(80);
            sServer.start();
        }
        return sServer;
    }

    /** Runs the main looper until the condition holds, while the app's other threads work. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // A 15 s deadline with 20 ms sleeps gives about 750 checks at most.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs everything queued on the main looper before each check, so UI updates posted
            // from the worker threads are visible to the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws an AssertionError naming what was awaited.
        fail("timed out waiting for " + what);
    }

    /** Lets delayed UI work (postDelayed) of the next given milliseconds run. */
    public static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs what falls due; idleFor(0) runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Waits for the next activity the app starts (permission requests aside) and returns its intent. */
    public static Intent started(Activity from) throws Exception {
        // A one-slot array lets the lambda hand the intent out, since it cannot assign a captured
        // local.
        final Intent[] found = new Intent[1];
        await("an activity started from " + from, () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            // Drains intents that name no component, so only an explicit activity start ends the
            // wait; every intent read here is removed from the queue.
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            found[0] = intent;
            return intent != null;
        });
        return found[0];
    }

    /** Builds and shows the activity that the given one started, checking its class. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        Intent intent = started(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(expected, intent);
    }

    public static <T extends Activity> T open(Class<T> activity, Intent intent) {
        // setup takes the new activity through creation, start and resume, so it is visible before
        // it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        sControllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Takes a finishing activity through its destruction, as the system does. */
    public static void close(Activity activity) {
        // The activity must have come from open; otherwise remove gives null and the chain throws.
        assertTrue("not finishing", activity.isFinishing());
        sControllers.remove(activity).pause().stop().destroy();
    }

    public static WorkerThread worker() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).getWorkerThread();
    }

    /** Starts the app's worker, as the room list does, and waits for its signaling login. */
    public static EngineConfig loggedIn() throws Exception {
        ((MyApplication) RuntimeEnvironment.getApplication()).initWorkerThread();
        // Ready once the worker's config holds a nonzero uid.
        await("signaling login", () -> worker().getEngineConfig().mUid != 0);
        return worker().getEngineConfig();
    }

    /** Opens a room with the extras the room list sends. */
    public static LiveRoomActivity openRoom(int role, String name, int creatorUid, String creatorAccount,
                                            String passphrase) {
        // The extra keys are used as they stand; the role and creator values go in as given.
        return open(LiveRoomActivity.class, new Intent(RuntimeEnvironment.getApplication(), LiveRoomActivity.class)
                .putExtra("C_Role", role).putExtra("ecHANEL", name).putExtra("rth_create_uid_", creatorUid)
                .putExtra("rth_create_account", creatorAccount).putExtra("rpRpassphrase7eh", passphrase));
    }

    /** A kept state of the app's media engine (the stand-in holds it in a field of that name). */
    public static Object engine(String field) throws Exception {
        // Read by reflection from the object that getRtcEngine returns.
        return field(worker().getRtcEngine(), field);
    }

    /** A private field of what the user sees, where no accessor shows it. */
    public static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Taps the row at the position in the popup window shown last; returns the rows' texts. */
    public static java.util.List<String> tapPopupItem(int position) {
        // Runs pending main-looper work first, so the popup shown last is the current one.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.popup_window_container);
        return tapItem(list, position);
    }

    public static java.util.List<String> tapItem(RecyclerView list, int position) {
        // Rows are read before the click, so the returned texts are those shown before the tap
        // changes anything. findViewHolderForAdapterPosition gives null for a row that the
        // 1080×1920 layout did not place.
        java.util.List<String> rows = rows(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return rows;
    }

    /** A single tap, confirmed once the double-tap time has passed. */
    public static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        // The 500 ms idle lets the single tap be confirmed once the double-tap window has passed.
        idleFor(500);
    }

    public static void doubleTap(View view) {
        // No idle follows, so both taps fall inside the double-tap window.
        touch(view, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    private static void touch(View view, int... actions) {
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            // Events are spaced 60 ms apart at point (5, 5): a double tap sends down, up, down, up
            // at t, t+60, t+120 and t+180.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, actions[i], 5, 5, 0));
        }
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lays out the list and returns the texts of its rows, each row's texts joined by " | ". */
    public static java.util.List<String> rows(RecyclerView list) {
        // Lays out at a fixed 1080×1920 so the children exist; rows beyond that height are not
        // listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static String texts(View view) {
        // A TextView gives its own text; groups recurse, and other views give "".
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String t = texts(group.getChildAt(i));
                // Only children that are visible and have text are joined: a row with visible
                // "Alice" and "12" gives "Alice | 12". Visibility is checked only on each direct
                // child.
                if (!t.isEmpty() && group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }
}
