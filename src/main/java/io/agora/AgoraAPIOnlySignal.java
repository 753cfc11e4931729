/*
 * Signaling client that hands out either one shared object or objects from a bounded pool. In
 * init, each one registers an internal callback wrapper with the native layer, so the user's
 * callback can be swapped later without touching native code. start runs the native loop on its
 * own thread.
 */
package io.agora;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Deque;
import java.util.LinkedList;

public class AgoraAPIOnlySignal extends NativeAgoraAPI {

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    protected AgoraAPIOnlySignal(Context ctx, String vendorKey) {
        id = id_count++;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    protected void init(Context ctx, String vendorKey) {
        super.callbackSet(m_cb_default);

        final String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceInfo = Build.MODEL + "/" + android.os.Build.VERSION.RELEASE;
        dbg("_device_info", deviceInfo);
        dbg("_device_id", androidId);
        dbg("_vid", vendorKey);
    }

    // interfaces //

	public static AgoraAPIOnlySignal getInstance(Context ctx, String vendorKey) {
    	synchronized(lock) {
            if (instance == null) {
                instance = new AgoraAPIOnlySignal(ctx, vendorKey);
                instance.jniInitGet();
                instance.init(ctx, vendorKey);
            }
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static AgoraAPIOnlySignal createInstance(Context ctx, String vendorKey) {
    	// Below ten created objects, or with none free, a new one is made; at one hundred created
    	// with none free, null is returned. For example, 12 created and 2 free pops one, while 100
    	// created and 0 free gives null.
    	if (sigs_free.size() == 0 && sigs_total == sigs_max) {
			return null;
		} else if (sigs_total < sigs_min || sigs_free.size() == 0) {
    		sigs_total++;
			AgoraAPIOnlySignal sig = new AgoraAPIOnlySignal(ctx, vendorKey);
			sig.jniInitCreate();
            sig.init(ctx, vendorKey);
            return sig;
    	} else {
    		return sigs_free.pop();
    	}
    }

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void destroy() {
		// Only pushes the object back on the free stack; super.destroy is not called, so a reused
		// object keeps its native state and callback.
		sigs_free.push(this);
    }

    @Override
    public void callbackSet(final IAgoraAPI.ICallBack callback) {
        m_cb_default.setCB(callback);
    }

    @Override
    public void start() {
    	new Thread(new Runnable(){
    	    public void run() {
                // Goes through start2 so the inherited start runs instead of this override, which
                // would spawn yet another thread.
                start2();
    	    }
    	},"AgoraSDKLoop").start();
    }

    private void start2( ) {
        super.start();
    }

    // facilities //

    protected static int id_count;
    protected static AgoraAPIOnlySignal instance;
    protected static Object lock = new Object();

    private NativeAgoraAPI.CallBack m_cb_default = new NativeAgoraAPI.CallBack();

	protected static final int sigs_max = 100;
	protected static final int sigs_min = 10;
	protected static int sigs_total = 0;
	protected static Deque<AgoraAPIOnlySignal> sigs_free = new LinkedList<AgoraAPIOnlySignal>();

    private int id = 0;
}
