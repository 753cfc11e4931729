/*
 * Checks the room screen as its host. setUp logs in a viewer Peer, registers the room on the
 * server under the app's own account through a second Peer whose uid is overwritten with the
 * app's, then opens the room in role 1 with the passphrase "pass" and waits for the channel. Tests
 * act through buttons and popups and check the engine's state, read by field name through engine,
 * as well as the clipboard and the last toast.
 */
package io.agora.vlive;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Switch;

import io.agora.common.Constant;
import io.agora.vlive.model.EngineConfig;
import io.agora.vlive.ui.GridVideoViewContainer;
import io.agora.vlive.ui.LiveRoomActivity;
import io.agora.vlive.util.AppUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static io.agora.vlive.TestSupport.await;
import static io.agora.vlive.TestSupport.engine;
import static io.agora.vlive.TestSupport.tapPopupItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The room as its host sees it: preview and broadcast, the controls and popups, sharing, closing.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomHostTest {
    private EngineConfig config;
    private LiveRoomActivity room;
    private Peer viewer;
    // each test its own room: engines of earlier tests stay in theirs
    private final String name = "Host room " + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        config = TestSupport.loggedIn();
        viewer = new Peer(RuntimeEnvironment.getApplication(), "Viewer::5");
        await("viewer login", () -> viewer.uid != 0);

        // This Peer serves only for createRoomAs; its uid is set to the app's so that the server
        // files the room under the app's uid.
        Peer self = new Peer(RuntimeEnvironment.getApplication(), "self::0");
        self.uid = config.mUid;
        self.createRoomAs(config.mAccount, name);
        room = TestSupport.openRoom(1, name, config.mUid, config.mAccount, "pass");
        await("joined", () -> name.equals(config.mChannel) && engine("mChannel") != null);
    }

    @Test
    public void hostBroadcastsToTheAudienceAndClosesTheRoom() throws Exception {
        GridVideoViewContainer grid = room.findViewById(R.id.grid_video_view_container);
        // Before anyone joins, the grid holds only the host's own preview.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("pass", TestSupport.text(room, R.id.passphrase_for_room));

        viewer.join(name, false);
        await("viewer sees the host's video", () -> viewer.videos.contains(config.mUid));
        // The count covers the host and the viewer.
        await("audience counted", () -> "2".equals(TestSupport.text(room, R.id.audience_count)));

        room.findViewById(R.id.btn_close).performClick();
        TestSupport.close(room);
        // Closing must first send channel type 5 "LEFT" and then take the host off the channel,
        // which the viewer's engine reports as offline.
        await("audience told", () -> viewer.channelMsgs.contains(config.mAccount + " 5 LEFT")
                && viewer.offline.contains(config.mUid));
        // roomsOnServer asks the server again on every poll, so the wait ends once the room is
        // gone from its list.
        await("room left on the server", () -> !viewer.roomsOnServer().contains(name));
    }

    @Test
    public void controlsMuteBeautifyPlayMusicAndHide() throws Exception {
        // btn_2 toggles the engine's audio mute on the first press and off on the second.
        room.findViewById(R.id.btn_2).performClick();
        assertEquals(true, engine("mAudioMuted"));
        room.findViewById(R.id.btn_2).performClick();
        assertEquals(false, engine("mAudioMuted"));

        // The flag is static and carries over between tests, so only a change is asserted, not a
        // fixed value.
        boolean beauty = Constant.BEAUTY_EFFECT_ENABLED;
        room.findViewById(R.id.btn_4).performClick();
        TestSupport.idleFor(0);
        Switch fb = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.fb_switch);
        fb.performClick();
        assertNotEquals(beauty, Constant.BEAUTY_EFFECT_ENABLED);

        room.findViewById(R.id.btn_3).performClick();
        tapPopupItem(1);
        // The second entry of the music array must be the file handed to the engine for mixing; a
        // second press on btn_3 clears it.
        File track = new File(AppUtil.APP_DIRECTORY + "/music/"
                + room.getResources().getStringArray(R.array.music_list_for_mix)[1]);
        await("music playing", () -> track.getPath().equals(engine("mMixingFile")));
        assertTrue(track.exists());
        room.findViewById(R.id.btn_3).performClick();
        assertNull(engine("mMixingFile"));

        View toggle = new View(room); // the layout's show/hide label
        // Each call flips top_area between INVISIBLE and VISIBLE.
        room.onShowHideClicked(toggle);
        assertEquals(View.INVISIBLE, room.findViewById(R.id.top_area).getVisibility());
        room.onShowHideClicked(toggle);
        assertEquals(View.VISIBLE, room.findViewById(R.id.top_area).getVisibility());
    }

    @Test
    public void sharesTheRoomLink() throws Exception {
        room.findViewById(R.id.btn_share).performClick();
        // tapPopupItem returns the popup's labels, so the entry at index 3 is checked to be the
        // link item.
        assertEquals(room.getString(R.string.label_share_via_link), tapPopupItem(3).get(3)); // link
        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The room name appears in the link form-encoded, with spaces as "+", and the link itself
        // is the failure message.
        assertTrue(link, link.contains("cname=" + name.replace(' ', '+')));
        assertEquals(room.getString(R.string.msg_data_copied_on_clipboard), TestSupport.lastToast());

        room.findViewById(R.id.btn_share).performClick();
        tapPopupItem(2); // moments, with no WeChat app
        assertEquals(room.getString(R.string.msg_no_wechat_installed), TestSupport.lastToast());
    }
}
