/*
 * Pairs the inherited signaling client with an RtcEngine. Channel joins and leaves go to signaling
 * at once and are also queued for a worker thread, which replays them on the engine. getInstance
 * builds one shared object under the parent's lock, in the order construct, jniInitGet, init,
 * start. Later calls return that object and ignore their arguments.
 */
package io.agora;

import android.content.Context;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.IRtcEngineEventHandlerEx;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.RtcEngineEx;

import java.util.concurrent.LinkedBlockingDeque;

public class AgoraAPI extends AgoraAPIOnlySignal {

	protected AgoraAPI(Context ctx, RtcEngine engine, String vendorKey) {
        super(ctx, vendorKey);

        try {
            // The engine comes first, so a failed create starts no thread.
            if (engine == null) {
                // mediaCB is already set here, because field initializers run after super() and
                // before the rest of the constructor body. The same order means the mNative = null
                // initializer cannot overwrite this assignment.
                mNative = (RtcEngineEx) RtcEngineEx.create(ctx, vendorKey, mediaCB);
            }
            else {
                mNative = engine;
            }

            new Thread(new Runnable(){
                @Override
                public void run() {
                    while (true) {
                        try {

                            // Blocks until a command arrives. The loop has no exit, so the thread
                            // lives as long as the process, and an interrupt is only printed.
                            Msg msg = q.take();
                            // cmd is compared by reference. It matches because channelJoin and
                            // channelLeave build their Msg objects from the same interned
                            // literals, with arg1 as the tag and arg2 as the channel ID.
                            if (msg.cmd == "join") {
                                mNative.joinChannel((String) msg.arg1, (String) msg.arg2, "", AgoraAPI.this.getuid());
                            }

                            if (msg.cmd == "leave") {
                                mNative.leaveChannel();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();
        } catch (Throwable ex) {
            // pass any failure on to the caller unchanged, checked or not
            throw rethrow(ex);
        }
    }

    // interfaces //

    public RtcEngine getMedia() {
        return mNative;
    }

	public static AgoraAPI getInstanceWithKey(Context ctx, String vendorKey) {
		return getInstance(ctx, null, vendorKey);
	}

	public static AgoraAPI getInstanceWithMedia(Context ctx, String vendorKey, RtcEngine engine) {
		return getInstance(ctx, engine, vendorKey);
	}

    private static AgoraAPI getInstance(Context ctx, RtcEngine engine, String vendorKey) {
    	synchronized(lock) {
            if (instance == null) {
                instance = new AgoraAPI(ctx, engine, vendorKey);
                instance.jniInitGet();
                instance.init(ctx, vendorKey);
                instance.start();
            }
        }
        return (AgoraAPI) instance;
    }

    public void channelJoin(String channelID, String tag) {
        super.channelJoin(channelID);
        // The leave is queued first so the engine drops any current channel before joining; for
        // example, joining B while in A runs leave, then join B.
        q.add(new Msg("leave", tag, channelID));
        q.add(new Msg("join", tag, channelID));
    }

    @Override
    public void channelJoin(String channelID) {
        channelJoin(channelID, null);
    }

    @Override
    public void channelLeave(String channelID) {
        super.channelLeave(channelID);
        q.add(new Msg("leave", "", channelID));
    }

    // facilities //

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the original Throwable is thrown as it is. The
        // declared return type is never produced; it only lets callers write throw rethrow(ex).
        throw (T) thrown;
    }

    static class Msg {
        String cmd;
        Object arg1;
        Object arg2;
        public Msg(String cmd, Object arg1, Object arg2) {
            this.cmd = cmd;
            this.arg1 = arg1;
            this.arg2 = arg2;
        }
    }

    LinkedBlockingDeque<Msg> q = new LinkedBlockingDeque<Msg>();

	IRtcEngineEventHandler mediaCB = new IRtcEngineEventHandlerEx() {};
    private RtcEngine mNative = null;

    private IRtcEngineEventHandler m_user_media_cb = null;
}
