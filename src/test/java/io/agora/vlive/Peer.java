/*
 * Gives a test a second device. The constructor logs a signaling instance in and creates a media
 * engine with video on, and the signaling and engine callbacks append what arrives to synchronized
 * lists that tests poll. The login callback fills in uid, so callers wait for it to become nonzero
 * before join or the server calls, since both pass it on. Server requests go through call, which
 * blocks on the okhttp reply; say, tell and leave use the channel stored by join.
 */
package io.agora.vlive;

import android.content.Context;

import io.agora.AgoraAPIOnlySignal;
import io.agora.NativeAgoraAPI;
import io.agora.common.JsonUtil;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.RtcEngineEx;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.agora.vlive.data.InAppMsg;
import io.agora.vlive.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * A second party beside the app, as another phone would be: its own signaling instance and media
 * engine, and the app's own request code for the server.
 */
public class Peer extends NativeAgoraAPI.CallBack {
    public final AgoraAPIOnlySignal sig;
    public final RtcEngine rtc;
    public final String account;
    /**
     * Zero until onLoginSuccess stores the signaling uid, unless a test assigns it first; volatile
     * because tests read it while polling for login.
     */
    public volatile int uid;
    /**
     * Set by join; leave and say read it, so they need a join first.
     */
    public String channel;

    /** Received channel messages as "account type content", instant ones as "type content". */
    public final List<String> channelMsgs = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Synchronized because callbacks append while test code calls contains and indexOf on the same
     * lists.
     */
    public final List<String> instantMsgs = Collections.synchronizedList(new ArrayList<String>());
    /** Uids of the broadcasters whose video this peer decodes, and of those gone offline. */
    public final List<Integer> videos = Collections.synchronizedList(new ArrayList<Integer>());
    public final List<Integer> offline = Collections.synchronizedList(new ArrayList<Integer>());

    public Peer(Context ctx, String account) {
        this.account = account;
        sig = AgoraAPIOnlySignal.createInstance(ctx, "key");
        // The callback is registered before login so that the login result reaches onLoginSuccess
        // on this object.
        sig.callbackSet(this);
        sig.login("key", account, null, 0, "peer");
        // The handler records only uids, keeping repeats: the first decoded video of each remote
        // broadcaster goes into videos and each departure into offline.
        rtc = RtcEngineEx.create(ctx, "key", new IRtcEngineEventHandler() {
            @Override
            public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
                videos.add(uid);
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                offline.add(uid);
            }
        });
        rtc.enableVideo();
        rtc.setVideoEncoderConfiguration(new VideoEncoderConfiguration(360, 640,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 400,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
    }

    @Override
    public void onLoginSuccess(int uid, int fd) {
        // join passes this value to joinChannel, so the peer uses one uid in both signaling and
        // media.
        this.uid = uid;
    }

    @Override
    public void onMessageChannelReceive(String channelID, String account, int uid, String msg) {
        // The body is InAppMsg JSON, and its type t and content c are kept with the sender; for
        // example, account A sending type 1 with "hi" is stored as "A 1 hi".
        InAppMsg m = JsonUtil.parse(msg, InAppMsg.class);
        channelMsgs.add(account + " " + m.t + " " + m.c);
    }

    @Override
    public void onMessageInstantReceive(String account, int uid, String msg) {
        InAppMsg m = JsonUtil.parse(msg, InAppMsg.class);
        // Instant messages keep no sender, so a type 4 reply with content 1 is stored as "4 1".
        instantMsgs.add(m.t + " " + m.c);
    }

    /** Creates a room on the app's server, as the app's create page does, and returns the reply. */
    public String createRoom(String name, String passphrase) throws Exception {
        return call(account, name, passphrase, 1);
    }

    /** Creates a room under another nickname, as an earlier run of the app did. */
    public String createRoomAs(String nick, String name) throws Exception {
        // Only the nickname sent to the server differs from createRoom; the room is filed under
        // this peer's uid, which a test may overwrite with the app's.
        return call(nick, name, null, 1);
    }

    public String leaveRoomOnServer(String name) throws Exception {
        return call(account, name, null, 2);
    }

    /** The server's room list, as JSON. */
    public String roomsOnServer() throws Exception {
        return call(account, null, null, 3);
    }

    /**
     * Sends one of three server requests chosen by what (1 create, 2 leave, any other value the
     * room list) and turns okhttp's asynchronous callback into a return value. The one-element
     * array carries the body out of the callback, and the latch wakes the calling thread.
     */
    private String call(String nick, String name, String passphrase, int what) throws Exception {
        final String[] reply = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request only counts down, so the caller gets null instead of an
                // exception.
                done.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before countDown, so the waiting thread sees the stored string
                // once await returns.
                reply[0] = response.body().string();
                done.countDown();
            }
        };
        if (what == 1) {
            AppUtil.createLiveRoom(uid, nick, name, passphrase, new OkHttpClient(), callback);
        } else if (what == 2) {
            AppUtil.leaveLiveRoom(uid, name, new OkHttpClient(), callback);
        } else {
            AppUtil.fetchLiveRoomList(uid, new OkHttpClient(), callback);
        }
        // The boolean from await is ignored, so with no reply in ten seconds the method returns
        // null.
        done.await(10, TimeUnit.SECONDS);
        return reply[0];
    }

    /** Joins the media and signaling channel, as a broadcaster or in the audience. */
    public void join(String channel, boolean broadcaster) {
        this.channel = channel;
        // The role is set before joinChannel: 1 for a broadcaster, 2 for the audience.
        rtc.setClientRole(broadcaster ? 1 : 2);
        rtc.joinChannel(null, channel, null, uid);
        sig.channelJoin(channel);
    }

    public void leave() {
        sig.channelLeave(channel);
        rtc.leaveChannel();
    }

    /** Sends a channel message in the app's wire format. */
    public void say(int type, String content) {
        // This is the same JSON form that onMessageChannelReceive parses, so another Peer records
        // it as "account type content".
        sig.messageChannelSend(channel, JsonUtil.stringify(msg(type, content)), "1");
    }

    /** Sends an instant message to one account in the app's wire format. */
    public void tell(String to, int toUid, int type, String content) {
        sig.messageInstantSend(to, toUid, JsonUtil.stringify(msg(type, content)), "1");
    }

    private static InAppMsg msg(int type, String content) {
        InAppMsg m = new InAppMsg();
        m.t = type;
        m.c = content;
        return m;
    }
}
