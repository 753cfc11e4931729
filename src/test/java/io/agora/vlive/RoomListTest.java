/*
 * Tests the room list screen against the server started by TestSupport.server(). A host Peer
 * creates rooms over HTTP; the list activity is built with Robolectric and waits until the app's
 * own signaling login fills in the uid in the engine config. Rooms are found by row text that
 * starts with the name and " |", then tapped through the child at that row's index. Entering a
 * room is checked through the extras of the next started Intent, and server state through the
 * Peer's room list.
 */
package io.agora.vlive;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import io.agora.vlive.http.HttpUtil;
import io.agora.vlive.model.EngineConfig;
import io.agora.vlive.ui.LiveRoomActivity;
import io.agora.vlive.ui.LiveRoomEntranceActivity;
import io.agora.vlive.ui.LiveRoomListActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static io.agora.vlive.TestSupport.await;
import static io.agora.vlive.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The room list against the app-server replacement: list and refresh, joining, creating, and the
 * rooms this account left open.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomListTest {
    private Peer host;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host = new Peer(RuntimeEnvironment.getApplication(), "Bob::2");
        await("peer login", () -> host.uid != 0);
    }

    private static EngineConfig config() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).getWorkerThread().getEngineConfig();
    }

    private static LiveRoomListActivity openList() throws Exception {
        LiveRoomListActivity list = Robolectric.buildActivity(LiveRoomListActivity.class).setup().get();
        // Creating a room or checking rooms the account left open needs the app's uid, which stays
        // 0 until signaling login completes.
        await("signaling login", () -> config().mUid != 0);
        return list;
    }

    private static RecyclerView rooms(LiveRoomListActivity list) {
        return list.findViewById(R.id.live_room_list);
    }

    private static void tapRoom(LiveRoomListActivity list, String name) {
        RecyclerView rooms = rooms(list);
        // The row's position in the rows text is used as the child index for the click.
        int index = TestSupport.rows(rooms).indexOf(rowOf(list, name));
        rooms.getChildAt(index).performClick();
    }

    private static String rowOf(LiveRoomListActivity list, String name) {
        for (String row : TestSupport.rows(rooms(list))) {
            // Matching on the name followed by " |" keeps one room name from matching another that
            // merely begins with it.
            if (row.startsWith(name + " |")) {
                return row;
            }
        }
        throw new AssertionError("no room " + name);
    }

    @Test
    public void pullToRefreshShowsNewRooms() throws Exception {
        host.createRoom("Refresh one", null);
        LiveRoomListActivity list = openList();
        await("first room", () -> TestSupport.rows(rooms(list)).toString().contains("Refresh one"));

        host.createRoom("Refresh two", null);
        SwipeRefreshLayout refresh = list.findViewById(R.id.swipe_refresh_list_layout);
        // the pull gesture ends in the layout's refresh listener
        refresh.setRefreshing(true);
        // SwipeRefreshLayout offers no public call that fires its listener, so the private
        // mListener field is read by reflection and invoked directly.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        await("second room", () -> TestSupport.rows(rooms(list)).toString().contains("Refresh two"));
        // The indicator set on above must be switched off again once the new list is loaded.
        assertFalse(refresh.isRefreshing());

        // a server error is retried on the other hosts and ends the refresh, with no crash
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions that go uncaught on any thread during the failing refresh are collected
        // instead of ending the run; the saved handler is put back afterward.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // With status 500 for room requests, the refresh must still end.
        TestSupport.server().roomStatus = 500;
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        await("refresh ended", () -> !refresh.isRefreshing());
        okhttp3.Dispatcher calls = ((MyApplication) RuntimeEnvironment.getApplication()).getWorkerThread()
                .mHttpClient.dispatcher();
        // The wait covers every call on the app's OkHttp dispatcher, and the extra 200 ms lets
        // their callbacks finish before the handler is restored.
        await("requests done", () -> calls.runningCallsCount() == 0);
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        TestSupport.server().roomStatus = 200;
        HttpUtil.parseIpFromHost(true); // the server's host, ranked last by the error, first again
        // An empty list prints as "[]", so any collected exception fails with its text shown.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void lockedRoomAsksItsPassphrase() throws Exception {
        host.createRoom("Locked room", "open sesame");
        host.createRoom("Gone room", null);
        LiveRoomListActivity list = openList();
        await("rooms", () -> TestSupport.rows(rooms(list)).toString().contains("Gone room"));
        // The locked room's row must carry the locked label.
        assertTrue(rowOf(list, "Locked room").contains(list.getString(R.string.label_room_locked)));

        tapRoom(list, "Locked room");
        enterPassphrase(list, "wrong");
        await("wrong passphrase notice", () ->
                list.getString(R.string.msg_live_room_incorrect_passphrase).equals(TestSupport.lastToast()));
        // A wrong passphrase must start no activity.
        assertNull(shadowOf(list).getNextStartedActivity());

        // The room is removed on the server after the list has loaded, so its row is still there
        // to tap and the app must answer with the not-exist notice.
        host.leaveRoomOnServer("Gone room");
        tapRoom(list, "Gone room");
        await("gone room notice", () -> list.getString(R.string.msg_live_room_not_exist).equals(TestSupport.lastToast()));

        tapRoom(list, "Locked room");
        enterPassphrase(list, "open sesame");
        // The extras carry role 2 and the creator's uid and account from the room list.
        Intent room = TestSupport.started(list);
        assertEquals(LiveRoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(2, room.getIntExtra("C_Role", 0));
        assertEquals("Locked room", room.getStringExtra("ecHANEL"));
        assertEquals(host.uid, room.getIntExtra("rth_create_uid_", 0));
        assertEquals(host.account, room.getStringExtra("rth_create_account"));
    }

    private static void enterPassphrase(LiveRoomListActivity list, String passphrase) {
        // The main looper is idled so the passphrase dialog's fragment has been added before the
        // lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.DialogFragment dialog = (android.app.DialogFragment)
                list.getFragmentManager().findFragmentByTag("xKNX_passphRase");
        assertNotNull("passphrase dialog", dialog);
        Dialog d = dialog.getDialog();
        ((EditText) d.findViewById(R.id.single_line_content)).setText(passphrase);
        d.findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void createsARoomAndOpensItAsHost() throws Exception {
        LiveRoomListActivity list = openList();
        // The create click asks for permissions with request code 3; the result is delivered by
        // hand with both permissions granted.
        list.onCreateLiveRoomClicked(null);
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        TestSupport.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        list.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        LiveRoomEntranceActivity entrance = next(list, LiveRoomEntranceActivity.class);
        entrance.findViewById(R.id.btn_create_room).performClick();
        // An empty room name must only produce a toast and leave the entrance open.
        assertEquals(entrance.getString(R.string.msg_room_name_empty), TestSupport.lastToast());

        ((EditText) entrance.findViewById(R.id.room_name)).setText("My new room");
        ((EditText) entrance.findViewById(R.id.room_passphrase)).setText("1234");
        entrance.findViewById(R.id.btn_create_room).performClick();
        LiveRoomActivity room = next(entrance, LiveRoomActivity.class);

        assertEquals("1234", TestSupport.text(room, R.id.passphrase_for_room));
        assertTrue(host.roomsOnServer().contains("My new room"));

        room.findViewById(R.id.btn_close).performClick();
        TestSupport.close(room);
        // Closing as host must remove the room from the server, which is polled until it is gone.
        await("room removed", () -> !host.roomsOnServer().contains("My new room"));
    }

    @Test
    public void offersToRejoinARoomLeftOpen() throws Exception {
        // This first list is opened only so that login fills in the uid and account in the config
        // for the rooms created below.
        openList();
        Peer self = new Peer(RuntimeEnvironment.getApplication(), "unused::3");
        self.uid = config().mUid;
        // rooms this account created in an earlier run and never left
        self.createRoomAs(config().mAccount, "Left open A");
        self.createRoomAs(config().mAccount, "Left open B");

        // A fresh list must find both rooms left open under the app's account: it offers "Left
        // open A" in the CHECK_TO_LEAVE_TAG dialog and removes "Left open B" from the server.
        LiveRoomListActivity list = openList();
        await("rejoin dialog", () -> list.getSupportFragmentManager().findFragmentByTag("CHECK_TO_LEAVE_TAG") != null);
        await("other room left", () -> !host.roomsOnServer().contains("Left open B"));
        assertTrue(host.roomsOnServer().contains("Left open A"));

        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("CHECK_TO_LEAVE_TAG");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent room = TestSupport.started(list);
        assertEquals("Left open A", room.getStringExtra("ecHANEL"));
        // Rejoining opens the room in role 1, as its host.
        assertEquals(1, room.getIntExtra("C_Role", 0));
    }
}
