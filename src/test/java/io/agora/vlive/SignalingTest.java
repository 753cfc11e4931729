/*
 * Calls the signaling wrapper directly, without the room list. The first test checks that
 * AgoraAPI.getInstanceWithKey and AgoraAPIOnlySignal.getInstance give the same object. It then
 * logs that object in and joins and leaves a channel, while a Peer in the same channel records the
 * media events. The second test exercises createInstance's pool: a destroyed instance is handed
 * out again first, and a full pool gives null. The third feeds debug reports straight to a
 * callback and checks that only the report sent after the upload URL reaches the AppServer.
 */
package io.agora.vlive;

import android.content.Context;

import io.agora.AgoraAPI;
import io.agora.AgoraAPIOnlySignal;
import io.agora.NativeAgoraAPI;
import io.agora.vlive.server.AppServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static io.agora.vlive.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The signaling wrapper's public calls: the shared instance with its media engine, the instance
 * pool, and the stats reports of the native side.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalingTest {

    @Test
    public void sharedInstanceJoinsItsMediaEngine() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AgoraAPI api = AgoraAPI.getInstanceWithKey(ctx, "key");
        assertSame(api, AgoraAPIOnlySignal.getInstance(ctx, "key"));

        // The watcher joins first, so its videos and offline lists record the api's media join and
        // leave.
        Peer watcher = new Peer(ctx, "watcher::1");
        watcher.join("api-room", false);
        // Written from the callback and read by the polling lambda, hence a concurrent list.
        List<Integer> logins = new CopyOnWriteArrayList<>();
        api.callbackSet(new NativeAgoraAPI.CallBack() {
            @Override
            public void onLoginSuccess(int uid, int fd) {
                logins.add(uid);
            }
        });
        api.login("key", "api::1", null, 0, "device");
        await("login reported to the callback", () -> logins.size() == 1);
        // Video is enabled and the role set to 1 before channelJoin, so the media join that
        // follows gives the watcher exactly one video entry.
        api.getMedia().enableVideo();
        api.getMedia().setClientRole(1);
        api.channelJoin("api-room");
        await("media join", () -> watcher.videos.size() == 1);

        api.channelLeave("api-room");
        await("media leave", () -> watcher.offline.size() == 1);
    }

    @Test
    public void createInstanceKeepsItsPool() {
        Context ctx = RuntimeEnvironment.getApplication();
        List<AgoraAPIOnlySignal> made = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            made.add(AgoraAPIOnlySignal.createInstance(ctx, "key"));
        }
        // Destroying index 3 returns it to the pool: the next createInstance gives back that same
        // object, and the one after is new.
        AgoraAPIOnlySignal freed = made.get(3);
        freed.destroy();
        assertSame(freed, AgoraAPIOnlySignal.createInstance(ctx, "key"));
        assertNotSame(freed, AgoraAPIOnlySignal.createInstance(ctx, "key"));

        // new ones up to 100, then none until one is freed
        AgoraAPIOnlySignal last = null;
        // Eleven instances are live at this point, so with the limit of 100 from the comment above
        // the loop meets null before its hundredth pass. last then holds the final instance made.
        for (int i = 0; i < 100; i++) {
            AgoraAPIOnlySignal sig = AgoraAPIOnlySignal.createInstance(ctx, "key");
            if (sig == null) {
                break;
            }
            last = sig;
        }
        // A full pool answers null until an instance is destroyed; destroying last makes it the
        // next one handed out.
        assertNull(AgoraAPIOnlySignal.createInstance(ctx, "key"));
        last.destroy();
        assertSame(last, AgoraAPIOnlySignal.createInstance(ctx, "key"));
    }

    @Test
    public void nativeLogReportsGoToTheirUrl() throws Exception {
        // server() also resets signaling and starts the AppServer on port 80, which the report URL
        // below reaches at 127.0.0.1.
        AppServer server = TestSupport.server();
        NativeAgoraAPI.CallBack callBack = new NativeAgoraAPI.CallBack();
        // Sent before any URL is known, this report is dropped, so exactly one upload is expected.
        callBack.onDbg("__report_log", "dropped".getBytes(StandardCharsets.UTF_8));
        callBack.onDbg("__report_log__url",
                "http://127.0.0.1/feedback/uploadFeedback".getBytes(StandardCharsets.UTF_8));
        callBack.onDbg("__report_log", "login stats".getBytes(StandardCharsets.UTF_8));
        await("report", () -> server.uploads.size() == 1);
        assertEquals("login stats", new String(server.uploads.get(0), StandardCharsets.UTF_8));
    }
}
