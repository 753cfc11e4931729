/*
 * Stand-in for the signaling SDK's native side (the library agora-sig-sdk-jni behind
 * io.agora.NativeAgoraAPI), which cannot be had: a Robolectric shadow that routes in-process among
 * every signaling instance of the process (getInstance and the createInstance pool alike). Login,
 * logout, channel join/leave with user list, channel and instant messages, channel attributes and
 * user attributes. The state is process-wide. Events go through the CallBack object given to
 * callbackSet and, as from a server, arrive a moment later (LATENCY_MS), in order, on one network
 * thread. reset() starts it anew, as for a new process.
 */
package io.agora;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

@Implements(NativeAgoraAPI.class)
public class ShadowNativeAgoraAPI {

    private static final Object lock = new Object();

    private static final long LATENCY_MS = 50;

    private static final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "SignalingNetwork");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /** Logged-in account -> its instance. */
    private static final Map<String, ShadowNativeAgoraAPI> accounts = new HashMap<>();
    /** Uid given to each account, so a later login of the same account gets it again. */
    private static final Map<String, Integer> uids = new HashMap<>();
    /** Channel -> its members, in joining order. */
    private static final Map<String, List<ShadowNativeAgoraAPI>> channels = new HashMap<>();
    /** Account -> its user attributes. */
    private static final Map<String, Map<String, String>> userAttrs = new HashMap<>();
    /** Channel -> its channel attributes. */
    private static final Map<String, Map<String, String>> channelAttrs = new HashMap<>();

    private static int nextUid = 10000;
    private static int nextFd = 1;

    /** Raised by reset(): instances made before it get no more events. */
    private static volatile int generation;
    private final int born = generation;

    /** The CallBack given to callbackSet, and the same behind the network delay. */
    private volatile IAgoraAPI.ICallBack given;
    private volatile IAgoraAPI.ICallBack cb = delayed(new NativeAgoraAPI.CallBack());
    /** Null while logged out. */
    private String account;
    private int uid;

    /** No library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Every instance has its own state here, whether shared (get) or pooled (create). */
    @Implementation
    protected void jniInitGet() {
    }

    @Implementation
    protected void jniInitCreate() {
    }

    /** Nothing to run: events reach the callback LATENCY_MS later, on the network thread. */
    @Implementation
    protected void start() {
    }

    /** Debug settings (device info, vendor key) have no effect here. */
    @Implementation
    protected void dbg(String key, String value) {
    }

    @Implementation
    protected void callbackSet(IAgoraAPI.ICallBack cb) {
        this.given = cb;
        this.cb = delayed(cb);
    }

    @Implementation
    protected IAgoraAPI.ICallBack callbackGet() {
        return given;
    }

    /**
     * Signaling as a new process finds it, for the next test: the app's next getInstance makes a new
     * instance, no account or channel is known, and the instances made before, which an ended
     * test's re-login timer may still use, get no more events.
     */
    public static void reset() {
        synchronized (lock) {
            generation++;
            accounts.clear();
            uids.clear();
            channels.clear();
            userAttrs.clear();
            channelAttrs.clear();
        }
        AgoraAPIOnlySignal.instance = null;
    }

    /**
     * Each event called on the result reaches target on the network thread, LATENCY_MS later,
     * unless reset() has come between.
     */
    private IAgoraAPI.ICallBack delayed(final IAgoraAPI.ICallBack target) {
        return (IAgoraAPI.ICallBack) Proxy.newProxyInstance(IAgoraAPI.ICallBack.class.getClassLoader(),
                new Class<?>[]{IAgoraAPI.ICallBack.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, final Method method, final Object[] args) throws Exception {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(target, args);
                        }
                        network.schedule(new Runnable() {
                            @Override
                            public void run() {
                                if (born != generation) {
                                    return;
                                }
                                try {
                                    method.invoke(target, args);
                                } catch (InvocationTargetException e) {
                                    e.getCause().printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, LATENCY_MS, TimeUnit.MILLISECONDS);
                        return null;
                    }
                });
    }

    @Implementation
    protected int getuid() {
        synchronized (lock) {
            return uid;
        }
    }

    @Implementation
    protected int isOnline() {
        synchronized (lock) {
            return account != null ? 1 : 0;
        }
    }

    /**
     * A login while logged in with the same account does nothing; with another account the old
     * session ends first. Uid 0 gets the account's earlier uid or a new one.
     */
    @Implementation
    protected void login(String key, String account, String token, int uid, String deviceId) {
        synchronized (lock) {
            if (account.equals(this.account)) {
                return;
            }
        }

        endSession();

        int fd;
        synchronized (lock) {
            if (uid == 0) {
                Integer known = uids.get(account);
                uid = known != null ? known : nextUid++;
            }
            uids.put(account, uid);
            accounts.put(account, this);
            this.account = account;
            this.uid = uid;
            fd = nextFd++;
        }

        cb.onLoginSuccess(uid, fd);
    }

    @Implementation
    protected void logout() {
        endSession();

        cb.onLogout(IAgoraAPI.ECODE_LOGOUT_E_USER);
    }

    @Implementation
    protected void channelJoin(String cid) {
        String me;
        int myUid;
        String[] names;
        int[] ids;
        List<IAgoraAPI.ICallBack> others = new ArrayList<>();
        Map<String, String> attrs;
        synchronized (lock) {
            me = account;
            myUid = uid;

            List<ShadowNativeAgoraAPI> members = channels.get(cid);
            if (members == null) {
                members = new ArrayList<>();
                channels.put(cid, members);
            }
            // A second join of the same channel is a re-join: no second member, no news for others.
            if (!members.contains(this)) {
                others = callbacksOf(members);
                members.add(this);
            }

            names = new String[members.size()];
            ids = new int[members.size()];
            for (int i = 0; i < members.size(); i++) {
                names[i] = members.get(i).account;
                ids[i] = members.get(i).uid;
            }

            attrs = channelAttrs.containsKey(cid)
                    ? new LinkedHashMap<>(channelAttrs.get(cid)) : new LinkedHashMap<String, String>();
        }

        cb.onChannelJoined(cid);
        cb.onChannelUserList(names, ids);
        // The joiner learns the channel's current attributes.
        for (Map.Entry<String, String> attr : attrs.entrySet()) {
            cb.onChannelAttrUpdated(cid, attr.getKey(), attr.getValue(), "update");
        }
        for (IAgoraAPI.ICallBack other : others) {
            other.onChannelUserJoined(me, myUid);
        }
    }

    @Implementation
    protected void channelLeave(String cid) {
        String me;
        int myUid;
        List<IAgoraAPI.ICallBack> others = new ArrayList<>();
        synchronized (lock) {
            me = account;
            myUid = uid;

            List<ShadowNativeAgoraAPI> members = channels.get(cid);
            if (members != null && members.remove(this)) {
                others = callbacksOf(members);
                if (members.isEmpty()) {
                    channels.remove(cid);
                    channelAttrs.remove(cid);
                }
            }
        }

        cb.onChannelLeaved(cid, IAgoraAPI.ECODE_LEAVECHANNEL_E_BYUSER);
        for (IAgoraAPI.ICallBack other : others) {
            other.onChannelUserLeaved(me, myUid);
        }
    }

    /** Reaches every member, the sender too (the app drops its own account's messages). */
    @Implementation
    protected void messageChannelSend(String cid, String message, String sid) {
        String me;
        int myUid;
        List<IAgoraAPI.ICallBack> targets;
        synchronized (lock) {
            me = account;
            myUid = uid;
            targets = callbacksOf(channels.get(cid));
        }

        for (IAgoraAPI.ICallBack target : targets) {
            target.onMessageChannelReceive(cid, me, myUid, message);
        }
    }

    /** Reaches the instance where that account is logged in, if any. */
    @Implementation
    protected void messageInstantSend(String account, int uid, String message, String sid) {
        String me;
        int myUid;
        IAgoraAPI.ICallBack target = null;
        synchronized (lock) {
            me = this.account;
            myUid = this.uid;
            ShadowNativeAgoraAPI peer = accounts.get(account);
            if (peer != null) {
                target = peer.cb;
            }
        }

        if (target != null) {
            target.onMessageInstantReceive(me, myUid, message);
        }
    }

    @Implementation
    protected void channelSetAttr(String cid, String name, String value) {
        List<IAgoraAPI.ICallBack> targets;
        synchronized (lock) {
            Map<String, String> attrs = channelAttrs.get(cid);
            if (attrs == null) {
                attrs = new LinkedHashMap<>();
                channelAttrs.put(cid, attrs);
            }
            attrs.put(name, value);
            targets = callbacksOf(channels.get(cid));
        }

        for (IAgoraAPI.ICallBack target : targets) {
            target.onChannelAttrUpdated(cid, name, value, "update");
        }
    }

    @Implementation
    protected void channelDelAttr(String cid, String name) {
        List<IAgoraAPI.ICallBack> targets;
        synchronized (lock) {
            Map<String, String> attrs = channelAttrs.get(cid);
            if (attrs != null) {
                attrs.remove(name);
            }
            targets = callbacksOf(channels.get(cid));
        }

        for (IAgoraAPI.ICallBack target : targets) {
            target.onChannelAttrUpdated(cid, name, "", "del");
        }
    }

    /** Sets an attribute of the logged-in account. */
    @Implementation
    protected void setAttr(String name, String value) {
        synchronized (lock) {
            Map<String, String> attrs = userAttrs.get(account);
            if (attrs == null) {
                attrs = new HashMap<>();
                userAttrs.put(account, attrs);
            }
            attrs.put(name, value);
        }
    }

    /** Answers with an empty value when the attribute is unset. */
    @Implementation
    protected void getUserAttr(String account, String name) {
        String value = null;
        synchronized (lock) {
            Map<String, String> attrs = userAttrs.get(account);
            if (attrs != null) {
                value = attrs.get(name);
            }
        }

        cb.onUserAttrResult(account, name, value != null ? value : "");
    }

    /**
     * Logs this instance out if logged in: it leaves its channels and their other members hear of
     * it.
     */
    private void endSession() {
        String me;
        int myUid;
        List<IAgoraAPI.ICallBack> others = new ArrayList<>();
        synchronized (lock) {
            me = account;
            myUid = uid;
            if (me == null) {
                return;
            }
            if (accounts.get(me) == this) {
                accounts.remove(me);
            }
            account = null;
            uid = 0;

            Iterator<Map.Entry<String, List<ShadowNativeAgoraAPI>>> it = channels.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<ShadowNativeAgoraAPI>> channel = it.next();
                List<ShadowNativeAgoraAPI> members = channel.getValue();
                if (members.remove(this)) {
                    others.addAll(callbacksOf(members));
                    if (members.isEmpty()) {
                        it.remove();
                        channelAttrs.remove(channel.getKey());
                    }
                }
            }
        }

        for (IAgoraAPI.ICallBack other : others) {
            other.onChannelUserLeaved(me, myUid);
        }
    }

    /** The callbacks of these members (none for an unknown channel); call under the lock. */
    private static List<IAgoraAPI.ICallBack> callbacksOf(List<ShadowNativeAgoraAPI> members) {
        List<IAgoraAPI.ICallBack> list = new ArrayList<>();
        if (members != null) {
            for (ShadowNativeAgoraAPI member : members) {
                if (member.cb != null) {
                    list.add(member.cb);
                }
            }
        }
        return list;
    }
}
