/*
 * Tests call-in from the host's side. setUp opens the room in role 1 under the logged-in account
 * and waits until both the config and the engine have the channel, then audience Peers join and
 * send requests as instant messages. answer finds a support-library dialog by tag and presses an
 * AlertDialog button; control picks a member from the activity's audience list and presses a
 * button in the framework dialog tagged REQUEST_BROADCAST_CONTROL. Results are read from the
 * peers' received messages, the grid and dock adapters, and the engine's compositing layout.
 */
package io.agora.vlive;

import android.Manifest;
import android.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.agora.rtc.video.VideoCompositingLayout;
import io.agora.vlive.model.EngineConfig;
import io.agora.vlive.model.UserStatusWithExtraData;
import io.agora.vlive.ui.GridVideoViewContainer;
import io.agora.vlive.ui.LiveRoomActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static io.agora.vlive.TestSupport.await;
import static io.agora.vlive.TestSupport.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Call-in as the host handles it, with audience members as parties beside the app: requests,
 * the audience list's controls, and several hosts on one screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomCallInTest {
    private EngineConfig config;
    private LiveRoomActivity room;
    private GridVideoViewContainer grid;
    private final String name = "Call-in " + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        config = TestSupport.loggedIn();
        room = TestSupport.openRoom(1, name, config.mUid, config.mAccount, null);
        grid = room.findViewById(R.id.grid_video_view_container);
        // Both the app's config and the engine must carry the channel before any peer joins.
        await("joined", () -> name.equals(config.mChannel) && engine("mChannel") != null);
    }

    private Peer audience(String account) throws Exception {
        Peer peer = new Peer(RuntimeEnvironment.getApplication(), account);
        // join sends the peer's uid, so login must finish first.
        await("login", () -> peer.uid != 0);
        peer.join(name, false);
        return peer;
    }

    private void answer(String tag, int button) throws Exception {
        final android.support.v4.app.DialogFragment[] dialog = new android.support.v4.app.DialogFragment[1];
        await(tag, () -> {
            // Request dialogs live in the support fragment manager, whereas the control dialog is
            // looked up in the framework one.
            dialog[0] = (android.support.v4.app.DialogFragment) room.getSupportFragmentManager().findFragmentByTag(tag);
            return dialog[0] != null && dialog[0].getDialog() != null && dialog[0].getDialog().isShowing();
        });
        ((AlertDialog) dialog[0].getDialog()).getButton(button).performClick();
        TestSupport.idleFor(0);
    }

    /** Taps a member in the audience list and presses a button of the control dialog. */
    private void control(Peer member, int button) throws Exception {
        RecyclerView list = room.findViewById(R.id.audience_list);
        @SuppressWarnings("unchecked")
        List<UserStatusWithExtraData> audience = (List<UserStatusWithExtraData>) TestSupport.field(room, "mAudienceList");
        // An entry must match both the account and the uid from this peer's login before the list
        // is used.
        await("listed " + member.account, () -> {
            for (UserStatusWithExtraData o : audience) {
                if (o.mAccount.equals(member.account) && o.mUid == member.uid) {
                    return list.getAdapter() != null;
                }
            }
            return false;
        });
        // Every row with the member's account is tapped; the loop does not stop at the first
        // match.
        for (int i = 0; i < audience.size(); i++) {
            if (audience.get(i).mAccount.equals(member.account)) {
                TestSupport.tapItem(list, i);
            }
        }
        TestSupport.idleFor(0);
        DialogFragment dialog = (DialogFragment) room.getFragmentManager().findFragmentByTag("REQUEST_BROADCAST_CONTROL");
        dialog.getDialog().findViewById(button).performClick();
        TestSupport.idleFor(0);
    }

    @Test
    public void hostAnswersRequestsAndControlsTheAudience() throws Exception {
        Peer video = audience("Vid::11");
        Peer voice = audience("Voice::12");
        Peer quiet = audience("Quiet::13");

        // A video request is instant type 3 with content 1; the negative button answers "4 2" and
        // the positive one "4 1".
        video.tell(config.mAccount, config.mUid, 3, "1");
        answer("REQUEST_BROADCAST", AlertDialog.BUTTON_NEGATIVE);
        await("denied", () -> video.instantMsgs.contains("4 2"));
        video.tell(config.mAccount, config.mUid, 3, "1");
        answer("REQUEST_BROADCAST", AlertDialog.BUTTON_POSITIVE);
        await("accepted", () -> video.instantMsgs.contains("4 1"));
        // Acceptance alone does not put the peer on air: it switches its own role and announces
        // channel type 8 with content 1, after which the grid holds the host and the peer.
        video.rtc.setClientRole(1);
        video.say(8, "1");
        await("in the grid", () -> grid.getAdapter().getItemCount() == 2);

        // An audio-only request is type 6, accepted with "4 4"; after the "8 3" announcement the
        // speaker shows in the audio-only list, not in the grid.
        voice.tell(config.mAccount, config.mUid, 6, "0");
        answer("REQUEST_BROADCAST_AUDIO_ONLY", AlertDialog.BUTTON_POSITIVE);
        await("accepted audio only", () -> voice.instantMsgs.contains("4 4"));
        voice.say(8, "3");
        await("in the speakers list", () -> {
            RecyclerView speakers = (RecyclerView) TestSupport.field(room, "mAudioOnlyUserView");
            return speakers != null && speakers.getAdapter().getItemCount() == 1;
        });

        // The same control button sends an invitation ("4 6") to a silent member and a stop ("4
        // 3") to a broadcaster; the kick button sends "9 0".
        control(quiet, R.id.invite_interaction);
        await("invited", () -> quiet.instantMsgs.contains("4 6"));
        control(video, R.id.invite_interaction); // shown as stop for a broadcaster
        await("stopped", () -> video.instantMsgs.contains("4 3"));
        control(quiet, R.id.kick_from_room);
        await("kicked", () -> quiet.instantMsgs.contains("9 0"));
    }

    @Test
    public void severalHostsShareTheScreen() throws Exception {
        // Here peers go on air by switching role alone, with no request or answer.
        Peer first = audience("First::21");
        first.rtc.setClientRole(1);
        await("two in the grid", () -> grid.getAdapter().getItemCount() == 2);
        Peer second = audience("Second::22");
        second.rtc.setClientRole(1);

        RecyclerView dock = room.findViewById(R.id.small_video_view_container);
        // With three broadcasters, the grid must hold only the newest one and the dock the other
        // two.
        await("the newest big, the others docked", () -> grid.getAdapter().getItemCount() == 1
                && grid.getItem(0).mUid == second.uid && dock.getAdapter().getItemCount() == 2);
        // After 600 ms of idle time the engine's compositing layout must hold one region per
        // broadcaster, three here.
        TestSupport.idleFor(600);
        VideoCompositingLayout layout = (VideoCompositingLayout) engine("mLayout");
        assertEquals(3, layout.regions.length);

        TestSupport.rows(dock);
        // Item ids are longs, and uid & 0xFFFFFFFFL widens the int uid without sign; for example,
        // a uid of -1 compares as 4294967295.
        long swapped = dock.getChildItemId(dock.getChildAt(0));
        TestSupport.doubleTap(dock.getChildAt(0));
        TestSupport.idleFor(0);
        assertEquals(swapped, grid.getItem(0).mUid & 0xFFFFFFFFL);

        TestSupport.rows(grid);
        // A double tap on the big view must put all three back in the grid and hide the dock.
        TestSupport.doubleTap(grid.getChildAt(0));
        TestSupport.idleFor(0);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, dock.getVisibility());

        // When the second peer leaves, the grid and the layout drop to two, and the first peer is
        // still decoding the host's video.
        second.leave();
        await("two left", () -> grid.getAdapter().getItemCount() == 2);
        TestSupport.idleFor(600);
        assertEquals(2, ((VideoCompositingLayout) engine("mLayout")).regions.length);
        assertTrue(first.videos.contains(config.mUid));
    }
}
