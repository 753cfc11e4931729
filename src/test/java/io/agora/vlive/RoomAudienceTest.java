/*
 * Drives an audience member's room screen under Robolectric, with a Peer acting as host. setUp
 * logs the host in, creates and joins a room as broadcaster, opens the room list and then the room
 * in role 2, and waits until the grid holds exactly the host's video. Each test then either acts
 * through views and checks the host's recorded channel or instant messages, or has the host send a
 * message and checks the screen. The list activity stays open so that notices posted after the
 * room finishes can be read as toasts.
 */
package io.agora.vlive;

import android.Manifest;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import io.agora.common.LargeImageLoader;
import io.agora.vlive.model.EngineConfig;
import io.agora.vlive.model.UserStatusWithExtraData;
import io.agora.vlive.ui.AudienceListAdapter;
import io.agora.vlive.ui.AudioUserListAdapter;
import io.agora.vlive.ui.GridVideoViewContainer;
import io.agora.vlive.ui.LikeAnimationView;
import io.agora.vlive.ui.LiveRoomActivity;
import io.agora.vlive.ui.LiveRoomListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static io.agora.vlive.TestSupport.await;
import static io.agora.vlive.TestSupport.tapPopupItem;
import static io.agora.vlive.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The room as an audience member sees it, with the host as a second party beside the app:
 * watching, chat, likes and gifts, the audience, asking to broadcast, invitations, the host leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomAudienceTest {
    private EngineConfig config;
    private Peer host;
    private LiveRoomListActivity list;
    private LiveRoomActivity room;
    /**
     * The nanoTime suffix gives each test its own room on the shared server, apart from rooms that
     * earlier tests left behind.
     */
    private final String name = "Show " + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        config = TestSupport.loggedIn();
        host = new Peer(RuntimeEnvironment.getApplication(), "Host::7");
        // createRoom and join both send host.uid, so they wait until login has set it.
        await("host login", () -> host.uid != 0);
        host.createRoom(name, null);
        host.join(name, true);

        list = TestSupport.open(LiveRoomListActivity.class, null);
        // The host's uid and account are passed as the room's creator, and role 2 opens the room
        // as audience.
        room = TestSupport.openRoom(2, name, host.uid, host.account, null);
        GridVideoViewContainer grid = room.findViewById(R.id.grid_video_view_container);
        await("host's video", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1
                && grid.getItem(0).mUid == host.uid);
        // Once the broadcaster's video is in the grid, the waiting notice must be hidden.
        assertEquals(View.INVISIBLE, ((View) TestSupport.field(room, "mWaitForBroadcaster")).getVisibility());
    }

    private List<String> messages() {
        return TestSupport.rows((RecyclerView) room.findViewById(R.id.msg_list));
    }

    @Test
    public void watchesChatsSendsLikesAndGiftsUntilTheHostLeaves() throws Exception {
        // btn_1 opens the chat input; the IME send action posts the text as a type 1 channel
        // message, which the host records with the app's account in front.
        room.findViewById(R.id.btn_1).performClick();
        EditText input = room.findViewById(R.id.msg_content);
        input.setText("hello host");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        await("chat sent", () -> host.channelMsgs.contains(config.mAccount + " 1 hello host"));
        host.say(1, "welcome");
        await("chat received", () -> messages().toString().contains("welcome"));
        assertTrue(messages().toString().contains("hello host"));

        // A second audience peer, so the count covers the host, the app and this peer: 3.
        Peer other = new Peer(RuntimeEnvironment.getApplication(), "Other::8");
        await("other login", () -> other.uid != 0);
        other.join(name, false);
        await("audience counted", () -> "3".equals(text(room, R.id.audience_count)));
        await("online notice", () -> messages().toString().contains(room.getString(R.string.msg_is_online)));
        RecyclerView audience = room.findViewById(R.id.audience_list);
        await("audience listed", () -> audience.getAdapter() != null && audience.getAdapter().getItemCount() >= 1);

        LikeAnimationView likes = room.findViewById(R.id.like_animation_view);
        GridVideoViewContainer grid = room.findViewById(R.id.grid_video_view_container);
        // The result is discarded; the call comes before getChildAt(0), which needs the grid's
        // children laid out.
        TestSupport.rows(grid);
        // A tap on the video goes out as type 2 with content 0; the host's own "2 0" then adds a
        // second floating item, so two items are expected.
        TestSupport.tap(grid.getChildAt(0));
        await("like sent", () -> host.channelMsgs.contains(config.mAccount + " 2 0"));
        host.say(2, "0");
        await("likes float", () -> ((List<?>) TestSupport.field(likes, "mItems")).size() == 2);

        room.findViewById(R.id.btn_4).performClick();
        tapPopupItem(4); // the super car
        // The chosen gift is expected on the wire as type 2 with content 5, while the host's type
        // 2 with content 1 must show the present with the host's account part before "::" as
        // sender.
        await("gift sent", () -> host.channelMsgs.contains(config.mAccount + " 2 5"));
        host.say(2, "1");
        // The stub id is gone once the present view has been inflated in its place.
        await("flower shown", () -> room.findViewById(R.id.present_animation_stub) == null
                && text(room, R.id.present_sender).equals("Host"));

        // Type 5 "LEFT" is sent before the host leaves both channels; the room then finishes and
        // the list toasts the closed-room notice.
        host.say(5, "LEFT");
        host.leave();
        await("room closed", () -> room.isFinishing());
        TestSupport.close(room);
        await("notice on the list", () -> list.getString(R.string.msg_room_closed_as_host_left).equals(TestSupport.lastToast()));
    }

    /**
     * Answers the room's last permission request: it checks the request code, grants the
     * permissions in the shadow application and delivers a result array left at zero, which equals
     * PERMISSION_GRANTED, as the last assertion confirms.
     */
    private void grantAnswer(int code, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(room).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        TestSupport.grant(permissions);
        int[] granted = new int[request.requestedPermissions.length];
        room.onRequestPermissionsResult(code, request.requestedPermissions, granted);
        assertEquals(PackageManager.PERMISSION_GRANTED, granted[0]);
    }

    @Test
    public void asksToBroadcastWithVideoAfterTheNetworkTest() throws Exception {
        room.findViewById(R.id.btn_3).performClick();
        tapPopupItem(0); // video
        // A video request asks with code 3 for camera and microphone, while the audio-only request
        // below uses code 2 and the microphone only.
        grantAnswer(3, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The clock is advanced ten seconds so that the network test finishes; the instant "3 0"
        // reaches the host only after it.
        TestSupport.idleFor(10000); // the network test
        await("request sent", () -> host.instantMsgs.contains("3 0"));

        // The host's instant type 4 with content 1 must put the app on air: the host decodes the
        // app's video and receives channel type 8 with content 1.
        host.tell(config.mAccount, config.mUid, 4, "1");
        await("broadcasting", () -> host.videos.contains(config.mUid)
                && host.channelMsgs.contains(config.mAccount + " 8 1"));
        TestSupport.idleFor(1000);
        // btn_2 is checked only after one more second of idle time.
        assertEquals(View.VISIBLE, room.findViewById(R.id.btn_2).getVisibility());

        // Pressing btn_3 again while broadcasting must end it, so the host's engine reports the
        // app's uid offline.
        room.findViewById(R.id.btn_3).performClick(); // stop
        await("back in the audience", () -> host.offline.contains(config.mUid));
    }

    @Test
    public void asksToBroadcastAudioOnlyAndIsDenied() throws Exception {
        room.findViewById(R.id.btn_3).performClick();
        tapPopupItem(1); // audio only
        grantAnswer(2, Manifest.permission.RECORD_AUDIO);
        await("request sent", () -> host.instantMsgs.contains("6 0"));
        // btn_3 stays disabled while the request is pending and is enabled again by the denial.
        assertFalse(room.findViewById(R.id.btn_3).isEnabled());

        host.tell(config.mAccount, config.mUid, 4, "5");
        await("denied", () -> messages().toString().contains(room.getString(R.string.msg_request_denied)));
        assertTrue(room.findViewById(R.id.btn_3).isEnabled());

        room.findViewById(R.id.btn_3).performClick();
        tapPopupItem(1);
        // The first "6 0" is already in the list, so lastIndexOf exceeds indexOf only once a
        // second copy arrives.
        await("asked again", () -> host.instantMsgs.lastIndexOf("6 0") > host.instantMsgs.indexOf("6 0"));
        // Content 4 grants audio only: the app announces channel type 8 with content 3, and the
        // host never decodes video from it.
        host.tell(config.mAccount, config.mUid, 4, "4");
        await("speaking", () -> host.channelMsgs.contains(config.mAccount + " 8 3"));
        assertFalse(host.videos.contains(config.mUid));
    }

    @Test
    public void answersTheHostsInvitationsAndIsKicked() throws Exception {
        // Permissions are granted up front because accepting an invitation does not go through
        // grantAnswer here.
        TestSupport.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Menu rows are clicked by position with a null view; each call to invitation sends a
        // fresh invitation, so each answer goes to its own dialog.
        invitation().performItemClick(null, 2, 2); // deny
        await("denial sent", () -> host.instantMsgs.contains("4 2"));

        invitation().performItemClick(null, 1, 1); // audio only
        await("speaking", () -> host.channelMsgs.contains(config.mAccount + " 8 3"));

        // The host's instant type 4 with content 3 must make the app announce channel type 8 with
        // content 4.
        host.tell(config.mAccount, config.mUid, 4, "3"); // the host stops it
        await("stopped", () -> host.channelMsgs.contains(config.mAccount + " 8 4"));

        invitation().performItemClick(null, 0, 0); // video
        await("broadcasting", () -> host.videos.contains(config.mUid));

        // Instant type 9 from the host must finish the room and leave the kicked notice as the
        // list's last toast.
        host.tell(config.mAccount, config.mUid, 9, "0");
        await("kicked", () -> room.isFinishing());
        await("notice on the list", () -> list.getString(R.string.msg_kicked_by_host).equals(TestSupport.lastToast()));
    }

    @Test
    public void reusedAvatarRowsDropTheEarlierMembersPicture() throws Exception {
        // A real 8 by 8 PNG on disk gives the first member a picture to load; the second member
        // has no picture path.
        File file = new File(room.getCacheDir(), "member.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<UserStatusWithExtraData> members = new ArrayList<>(Arrays.asList(
                new UserStatusWithExtraData(1, "Ann::1", file.getPath()), new UserStatusWithExtraData(2, "Ben::2")));
        // Both the audience adapter and the audio user adapter go through the same reuse check,
        // each with its own thumbnail id.
        reuseRow(new AudienceListAdapter(room, members, new LargeImageLoader(room), null), R.id.audience_thumbnail);
        reuseRow(new AudioUserListAdapter(room, members, null, null), R.id.audio_user_thumbnail);
    }

    /** Binds a row to the member with a picture, then to the one without, as a list reuses it. */
    private void reuseRow(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int thumbnailId) {
        // The holder is created under a bare FrameLayout parent with view type 0, then bound twice
        // as a list would do when recycling it.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(room), 0);
        ImageView thumbnail = row.itemView.findViewById(thumbnailId);
        Drawable placeholder = thumbnail.getDrawable();
        adapter.onBindViewHolder(row, 0);
        Drawable picture = thumbnail.getDrawable();
        // assertNotSame compares identity, so binding the first member must install a new
        // drawable, and binding the second must replace that one again.
        assertNotSame(placeholder, picture);
        adapter.onBindViewHolder(row, 1);
        assertNotSame(picture, thumbnail.getDrawable());
    }

    /**
     * Sends the host's instant type 4 with content 6, then polls until the framework dialog tagged
     * INVITED_TO_INTERACTION is showing; the array lets the polling lambda hand the fragment back.
     */
    private ListView invitation() throws Exception {
        host.tell(config.mAccount, config.mUid, 4, "6");
        final DialogFragment[] dialog = new DialogFragment[1];
        await("invitation", () -> {
            dialog[0] = (DialogFragment) room.getFragmentManager().findFragmentByTag("INVITED_TO_INTERACTION");
            return dialog[0] != null && dialog[0].getDialog() != null && dialog[0].getDialog().isShowing();
        });
        return dialog[0].getDialog().findViewById(R.id.simple_menu_list_view);
    }
}
