/*
 * Shows the live rooms fetched over HTTP and lets the user join one, asking for a passphrase first
 * when the room has one, or start creating a new room; it also handles third-party login and
 * logout from the avatar. Room data comes from AppUtil.fetchLiveRoomList on an OkHttp callback
 * thread, is parsed, and is handed to notifyRoomDataChanged on the UI thread. Item clicks then
 * lead through joinRoomByCheckingPassphrase and joinRoomByPassphrase to joinChannelAsDirectly,
 * which starts the room screen. On the first fetch it also looks for a room this user still owns,
 * offers to rejoin or leave it, and leaves the user's other rooms. Worker and signaling events
 * arrive through the EventHandler callbacks and are posted to the UI thread to update the name,
 * avatar or list.
 */
package io.agora.vlive.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.agora.common.JsonUtil;
import io.agora.common.NetworkManager;
import io.agora.common.http.DataTransferProgressListener;
import io.agora.common.ui.OnDoubleTapListener;
import io.agora.common.ui.SimpleEditTextDialog;
import io.agora.common.ui.SimpleMenuDialog;
import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.vlive.MyApplication;
import io.agora.vlive.R;
import io.agora.vlive.data.LiveRoom;
import io.agora.vlive.data.LiveRoomList;
import io.agora.vlive.http.HttpUtil;
import io.agora.vlive.http.UploadUtil;
import io.agora.vlive.model.EventHandler;
import io.agora.vlive.model.Message;
import io.agora.vlive.model.QQUserInfo;
import io.agora.vlive.model.UserInfoData;
import io.agora.vlive.model.WXUserInfo;
import io.agora.vlive.util.AppUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveRoomListActivity extends BaseActivity implements EventHandler,
        SimpleMenuDialog.DialogHandler, SimpleEditTextDialog.DialogHandler
{
    private final static Logger log = LoggerFactory.getLogger(LiveRoomListActivity.class);

    /**
     * Created on the first non-empty room list and reused afterwards; it stays null while every
     * fetch returns no rooms, so there are no items to click until then.
     */
    private LiveRoomListAdapter mListAdapter;

    /**
     * Tag of the passphrase dialog; onPositiveClicked acts only on results that carry this tag.
     */
    private static final String INPUT_PASSPHRASE = "xKNX_passphRase";

    /**
     * Fragment tags for the two avatar menus; onMenuItemClicked branches on them, so the two
     * values must stay distinct.
     */
    private static final String LOGIN_VIA_THIRDPARTY = "d0lLsPLOGIN_VIA_THIRDPARTY";
    private static final String LOGOUT = "d0lLslogoutARTY";

    /**
     * Taps on the settings trigger needed before the hidden dialog opens. With 5, taps one to four
     * only count, the fifth opens it, and every further tap reopens it until a dialog callback
     * resets the counter to zero.
     */
    private static final int TOUCH_TIMES_THRESHOLD = 5;

    private int mEngineeringTouchTimes;
    /**
     * Built once and reused on later openings, so the handler created with it keeps referring to
     * this activity instance.
     */
    private SuperGodModeDialog mSuperGodModeUi;
    /**
     * Created on the first fetch that finds an unleft room owned by this user; later fetches reuse
     * it, along with the room and handler captured when it was created.
     */
    CheckUnleavedChannelDialogFragment mDialog;

    /**
     * Stops log uploads from overlapping. It is set on the upload thread and cleared from the
     * upload listener callbacks, hence volatile so each thread sees the latest value.
     */
    volatile boolean isUploadingLogs = false;

    /**
     * Leaves the bundle empty and skips the superclass call, so the framework's view and fragment
     * state is not written into it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // nothing to do
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_room_list);

        // The worker thread is started here, after the layout is set; login, messaging and channel
        // calls elsewhere on this screen go through worker().
        MyApplication application = (MyApplication)getApplication();
        application.initWorkerThread();
    }

    @Override
    protected void initUIandEvent()
    {
        // Pairs with the removal in deInitUIandEvent; the EventHandler callbacks below are
        // attached between those two calls.
        event().addEventHandler(this);

        initVersionInfo();
        hookDoubleClickOnAppVersion();

        // The first fetch runs only when a connection exists; without one the list stays empty
        // until a pull-to-refresh succeeds.
        if (!NetworkManager.hasNetworkConnection(getApplicationContext()))
        {
            showLongToast(getString(R.string.msg_no_network_connection));
        }
        else
        {
            fetchLiveRoomList();
        }

        // Checked separately from the branch above, so on cellular data the warning shows in
        // addition to the fetch.
        if (NetworkManager.getActiveNetworkType(getBaseContext()) == NetworkManager.TYPE_MOBILE)
        {
            showLongToast(getString(R.string.msg_cellular_data_is_working));
        }

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_list_layout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.agora_blue),
                getResources().getColor(R.color.grey_a),
                getResources().getColor(R.color.transparent_75_white));
        // Pull-to-refresh reuses the request in pullToLoadMore, which stops the spinner on every
        // outcome.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                pullToLoadMore();
            }
        });

        String thumbnailPath;
        {
            // A stored thumbnail path is decoded into the avatar. A null path, or a file that
            // fails to decode, leaves thumbBmp null, and updateNameAndAvatar then falls back to
            // the default icon.
            thumbnailPath = config().mThumbnail;
            Bitmap thumbBmp = null;
            if (thumbnailPath != null)
            {
                thumbBmp = BitmapFactory.decodeFile(thumbnailPath);
            }
            updateNameAndAvatar(config().mAccount, thumbBmp);
        }

        CrashReport.setUserSceneTag(getBaseContext(), 30473);
    }

    /**
     * With stored authorization, an avatar tap offers only logout. Otherwise it offers the two
     * third-party login entries when either client package is installed, and without either it
     * just toasts the account name with colons stripped. The item order built here fixes the
     * indexes 0 and 1 handled in onMenuItemClicked.
     */
    public void onClickLocalAvatar(View v)
    {
        // Returns before showing any menu when the third-party components are not ready; the
        // failure is only logged.
        if (!ConstantApp.ensureThirdPartyComponentReady(this, worker()))
        {
            log.warn("failed to initialize 3rd-party SDK, such as QQ/WeChat");
            return;
        }

        if (new UserInfoData(getApplicationContext()).hasAuth())
        {
            SimpleMenuDialog simpleMenuDialog = new SimpleMenuDialog();
            String items[] = {getString(R.string.msg_logout)};
            simpleMenuDialog.show(getFragmentManager(), LOGOUT, items, true);
            // The handler is attached after show; the choice returns to onMenuItemClicked with the
            // LOGOUT tag.
            simpleMenuDialog.setDialogHandler(this);
        }
        else
        {
            if ((isPkgInstalled("com.tencent.mm") || isPkgInstalled("com.tencent.mobileqq")))
            {
                SimpleMenuDialog simpleMenuDialog = new SimpleMenuDialog();
                String items[] = {getString(R.string.msg_login_via,
                        getString(R.string.label_wechat)), getString(R.string.msg_login_via, getString(R.string.label_qq))};
                simpleMenuDialog.show(getFragmentManager(), LOGIN_VIA_THIRDPARTY, items, true);
                simpleMenuDialog.setDialogHandler(this);
            }
            else
            {
                showShortToast(ConstantApp.stripeColon(config().mAccount));
            }
        }
    }

    /**
     * Refresh path for the swipe gesture and for a host-left message. It makes the same request as
     * fetchLiveRoomList, but every branch (failure, invalid body or success) clears the refreshing
     * spinner on the UI thread, and it makes no check for unleft rooms.
     */
    private void pullToLoadMore()
    {
        // Without a network the request is skipped, so the spinner is stopped here; nothing else
        // would stop it.
        if (!NetworkManager.hasNetworkConnection(getApplicationContext()))
        {
            // loading more tasks is invalid if no network connection
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_list_layout);
            swipeRefreshLayout.setRefreshing(false);

            showLongToast(getString(R.string.msg_no_network_connection));
            return;
        }

        AppUtil.fetchLiveRoomList(config().mUid, http(), new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                log.error("onFailure " + Log.getStackTraceString(e));

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_list_layout);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The body is read into a string on the OkHttp callback thread, and the response
                // is closed before any parsing or UI work.
                final String result = response.body().string();
                response.close();

                // A non-JSON body leaves the current list untouched; only the spinner is reset.
                if (!JsonUtil.isValidJsonString(result))
                {
                    log.error("fetchLiveRoomList invalid result " + result);

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_list_layout);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    return;
                }

                final LiveRoomList liveRoomList = JsonUtil.parse(result, LiveRoomList.class);
                log.debug("onResponse fetchLiveRoomList " + response + " " + result + " " + liveRoomList);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // notifyRoomDataChanged ignores an empty or null rooms array, so in that
                        // case the previous list stays visible.
                        notifyRoomDataChanged(liveRoomList.rooms);
                        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_list_layout);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * Initial fetch from initUIandEvent. Failures and invalid bodies are only logged. On success
     * it fills the list and then looks for a room this user still owns, which it offers to rejoin
     * or leave.
     */
    private void fetchLiveRoomList()
    {
        AppUtil.fetchLiveRoomList(config().mUid, http(), new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                log.error("onFailure " + Log.getStackTraceString(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                final String result = response.body().string();
                response.close();

                if (!JsonUtil.isValidJsonString(result))
                {
                    log.error("fetchLiveRoomList invalid result " + result);
                    return;
                }

                final LiveRoomList liveRoomList = JsonUtil.parse(result, LiveRoomList.class);
                log.debug("onResponse fetchLiveRoomList " + response + " " + result + " " + liveRoomList);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The response can arrive after the activity has started finishing;
                        // touching views or showing a dialog is then skipped.
                        if (isFinishing())
                        {
                            return;
                        }

                        notifyRoomDataChanged(liveRoomList.rooms);

                        LiveRoom checkRoom = null;
                        for (LiveRoom room : liveRoomList.rooms)
                        {
                            // A room counts as this user's only when the creator, narrowed to int,
                            // equals the local uid and the creator nickname equals the stored
                            // account; the first such room wins.
                            int creator = (int)room.creator;

                            if (creator == config().mUid && TextUtils.equals(room.creatorNick,
                                    config().mAccount))
                            {
                                checkRoom = room;
                                break;
                            }
                        }
                        if (checkRoom == null)
                        {
                            return;
                        }

                        // A match with an empty name is skipped, since both the rejoin and leave
                        // paths address the room by its name.
                        if (TextUtils.isEmpty(checkRoom.name))
                        {
                            return;
                        }

                        final LiveRoom room = checkRoom;

                        // The dialog and its handler are built once; its buttons use the room
                        // captured here on every later show.
                        if (mDialog == null)
                        {
                            mDialog = CheckUnleavedChannelDialogFragment.newInstance(room,
                                    new CheckUnleavedChannelDialogFragment.DialogHandler()
                            {
                                // Leaving first tells the server over HTTP, then records the room
                                // as the current channel. The worker then announces that the
                                // broadcaster left and leaves that channel. mChannel is set first
                                // because leaveChannel is passed config().mChannel.
                                @Override
                                public void onNegativeClicked(String tag)
                                {
                                    AppUtil.leaveLiveRoom(config().mUid, room.name, http(), new Callback()
                                    {
                                        @Override
                                        public void onFailure(Call call, IOException e)
                                        {
                                            log.error("leaveLiveRoom onFailure " + Log.getStackTraceString(e));
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException
                                        {
                                            log.debug("leaveLiveRoom onResponse " + response);
                                            response.close();
                                        }
                                    });

                                    config().mChannel = room.name;
                                    worker().sendMessage(Message.MSG_TYPE_BROADCASTER_LEFT, "LEFT");
                                    worker().leaveChannel(config().mChannel);
                                }

                                @Override
                                public void onPositiveClicked(String tag, Object... args)
                                {
                                    // Rejoining goes through the same passphrase check as a tap on
                                    // a list item.
                                    joinRoomByCheckingPassphrase(room);
                                }
                            });
                        }

                        mDialog.show(getSupportFragmentManager(), "CHECK_TO_LEAVE_TAG");

                        // Every other room created by this uid (matched by uid only, not nickname)
                        // is left at once, using the same three steps and without asking. For
                        // example, with rooms A, B and C owned by this uid and A matched, B and C
                        // are left while A waits for the dialog.
                        for (LiveRoom unleave : liveRoomList.rooms)
                        {
                            if ((int)unleave.creator != config().mUid)
                            {
                                continue;
                            }

                            if (TextUtils.equals(unleave.name, room.name))
                            {
                                continue;
                            }

                            AppUtil.leaveLiveRoom(config().mUid, unleave.name, http(), new Callback()
                            {
                                @Override
                                public void onFailure(Call call, IOException e)
                                {
                                    log.error(Log.getStackTraceString(e));
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException
                                {
                                    log.debug(response.body().string());
                                    response.close();
                                }
                            });

                            // After the loop, mChannel holds the name of the last room left here.
                            config().mChannel = unleave.name;
                            worker().sendMessage(Message.MSG_TYPE_BROADCASTER_LEFT, "LEFT");
                            worker().leaveChannel(config().mChannel);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void deInitUIandEvent()
    {
        event().removeEventHandler(this);
    }

    /**
     * A uid of 0, which logout also sets, blocks creation with a reconnecting message.
     */
    public void onCreateLiveRoomClicked(View view)
    {
        if (!NetworkManager.hasNetworkConnection(getApplicationContext()))
        {
            // do not create room if no network connection
            showLongToast(getString(R.string.msg_no_network_connection));
            return;
        }

        if (config().mUid == 0)
        {
            showShortToast(getString(R.string.msg_signaling_reconnecting));
            return;
        }

        int clientRole = Constants.CLIENT_ROLE_BROADCASTER;

        // If this returns false, creation resumes only through onRequestPermissionsResult, which
        // handles the camera request code with the broadcaster role.
        if (!checkSelfPermissions(clientRole))
        {
            return;
        }

        headToCreateLiveRoomPage(clientRole);
    }

    /**
     * Reached from the create button and from a granted camera permission; the role travels under
     * the same "C_Role" key that joinChannelAsDirectly uses.
     */
    private void headToCreateLiveRoomPage(int clientRole)
    {
        Intent i = new Intent(LiveRoomListActivity.this, LiveRoomEntranceActivity.class);
        i.putExtra("C_Role", clientRole);
        startActivity(i);
    }

    /**
     * Built once with its handler. Both the hardware-acceleration choice and cancel call
     * doCloseSuperGodModeUI, which resets the tap counter.
     */
    private void doShowSuperGodModeUI()
    {
        if (mSuperGodModeUi == null)
        {
            mSuperGodModeUi = SuperGodModeDialog.newInstance(true, new SuperGodModeDialog.DialogHandler()
            {
                @Override
                public void onHardwareAcceleration(boolean encoderEnabled, boolean decoderEnabled)
                {
                    // Both choices are written into the shared config object returned by config(),
                    // where other code can read them.
                    config().useHardwareAccelerationEncoder = encoderEnabled;
                    config().useHardwareAccelerationDecoder = decoderEnabled;

                    doCloseSuperGodModeUI();
                }

                @Override
                public void onNegativeClicked()
                {
                    doCloseSuperGodModeUI();
                }
            });
        }

        mSuperGodModeUi.show(getSupportFragmentManager(), "SHOW_SUPER_GOD_UI_TAG");
    }

    /**
     * Resets the tap count, so the next opening needs another TOUCH_TIMES_THRESHOLD taps.
     */
    public void doCloseSuperGodModeUI()
    {
        mEngineeringTouchTimes = 0;
    }

    public void onSuperGodModeClicked(View v)
    {
        // The pre-increment means the count already includes this tap when it is compared.
        if (++mEngineeringTouchTimes >= TOUCH_TIMES_THRESHOLD)
        {
            doShowSuperGodModeUI();
        }
    }

    /**
     * Channel message from the worker. The avatar file is decoded on the calling thread before
     * posting, so the UI thread only sets the bitmap.
     */
    @Override
    public void onMsgReceived(final String channel, final int type, final int uid, final String account, final String cmd)
    {
        final Bitmap thumbBmp = BitmapFactory.decodeFile(config().mThumbnail);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(isFinishing())
                {
                    return;
                }
                final String name = ConstantApp.stripeColon(account);

                // Internal messages carry a numeric code in cmd. A signaling-success code
                // refreshes the name and avatar and passes the remote thumbnail URL to the worker;
                // a reconnecting code asks the worker to reconnect.
                if (type == Message.MSG_TYPE_APP_INTERNAL_MESSAGE)
                {
                    int internalCode = Integer.valueOf(cmd);
                    if (internalCode == Message.APP_INTERNAL_MESSAGE.MSG_CODE_SIGNALING_SUCCESS)
                    {
                        updateNameAndAvatar(name, thumbBmp);
                        worker().updateThumbnailUrl(config().mRemoteThumbnail);
                    }
                    else if (internalCode == Message.APP_INTERNAL_MESSAGE.MSG_CODE_SIGNALING_RECONNECTING)
                    {
                        worker().reconnecting();
                    }
                }

                // Every type, internal ones included, then reaches this check; a message for any
                // channel other than the recorded current one stops here.
                if (!TextUtils.equals(config().mChannel, channel))
                {
                    return;
                }

                // MSG_TYPE_BROADCASTER_LEFT is also what this screen sends to the worker when it
                // leaves a room. Here it refreshes the list after the toast.
                if (type == Message.MSG_TYPE_BROADCASTER_LEFT)
                {
                    showLongToast(getString(R.string.msg_room_closed_as_host_left));
                    pullToLoadMore();
                }
            }
        });
    }

    /**
     * Shared by startup, signaling success and third-party profile updates. A null bitmap switches
     * to the default avatar rather than keeping the previous picture.
     */
    private void updateNameAndAvatar(final String name, final Bitmap thumbBmp)
    {
        TextView accountText = (TextView) findViewById(R.id.account_name);
        accountText.setText(ConstantApp.stripeColon(name));

        ImageView image = (ImageView) findViewById(R.id.account_avatar);
        if (thumbBmp != null)
        {
            image.setImageBitmap(thumbBmp);
        }
        else
        {
            image.setImageResource(R.drawable.icon_default_avatar);
        }
    }

    /**
     * Peer message: only a kick notice produces a toast; other types are ignored on this screen.
     */
    @Override
    public void onMsgReceived(final int uid, final int type, final String account, final String cmd)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinishing())
                {
                    return;
                }
                if (type == Message.MSG_TYPE_KICKED_FROM_ROOM)
                {
                    showLongToast(getString(R.string.msg_kicked_by_host));
                }
            }
        });
    }

    @Override
    public void onUserInfoUpdated(final int type, Object... args)
    {
        // args[0] must be a String path or null. For TYPE_WECHAT, args[1] must be a WXUserInfo;
        // for TYPE_QQ, a QQUserInfo. Other types change nothing on screen.
        String thumbnailPath = (String)args[0];
        // Decoding runs on the calling thread; only the view update is posted to the UI thread.
        Bitmap bitmapAvatar = null;
        if (thumbnailPath != null)
        {
            bitmapAvatar = BitmapFactory.decodeFile(thumbnailPath);
        }
        final Bitmap bitmap = bitmapAvatar;

        if (type == ThirdPartyConfig.TYPE_WECHAT)
        {
            final WXUserInfo wxUserInfo = (WXUserInfo)args[1];
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateNameAndAvatar(wxUserInfo.nickname, bitmap);
                }
            });
        }
        else if (type == ThirdPartyConfig.TYPE_QQ)
        {
            final QQUserInfo qqUserInfo = (QQUserInfo)args[1];
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateNameAndAvatar(qqUserInfo.nickname, bitmap);
                }
            });
        }
    }

    /**
     * Channel, video, audience, volume, attribute, user-list and auth events do not change the
     * room list, so these handlers are empty.
     */
    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed)
    {

    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed)
    {

    }

    @Override
    public void onUserOffline(int uid, int reason)
    {

    }

    @Override
    public void onAudienceInfoUpdated(String account, Object... args)
    {

    }

    @Override
    public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers)
    {

    }

    @Override
    public void onChannelAttrUpdated(String channel, String tag, String key, String value)
    {

    }

    @Override
    public void onUserList(HashMap<Integer, String> users)
    {

    }

    @Override
    public void onAuthSuccess(int code)
    {

    }

    /**
     * Item indexes follow the order built in onClickLocalAvatar. Index 0 sends a SendAuth request
     * with user-info scope through mWXAPI. Index 1 calls loginQQ, whose result comes back through
     * onActivityResult. Any other index does nothing.
     */
    @Override
    public void onMenuItemClicked(String tag, int which, String message)
    {
        if (tag.equals(LOGIN_VIA_THIRDPARTY))
        {
            switch (which)
            {
                case 0:
                {
                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "AgoraLive_wx_login";
                    worker().getThirdPartyConfig().mWXAPI.sendReq(req);
                    break;
                }
                case 1:
                    loginQQ();
                    break;
            }
        }
        else if (tag.equals(LOGOUT))
        {
            // Logout clears the stored authorization and resets uid, account and thumbnail in the
            // shared config before asking the worker to reconnect, so the reconnect sees the
            // cleared values.
            UserInfoData userInfoData = new UserInfoData(getApplicationContext());
            userInfoData.clear();

            config().mUid = 0;
            config().mAccount = null;
            config().mThumbnail = null;

            worker().reconnecting(true);
        }
    }

    /**
     * Cancelling the passphrase dialog needs no action; no join is attempted.
     */
    @Override
    public void onNegativeClicked(String tag)
    {

    }

    /**
     * joinRoomByCheckingPassphrase attached the room with setExtraData, and it arrives here as
     * args[0]; content is the typed passphrase.
     */
    @Override
    public void onPositiveClicked(String tag, String content, Object... args)
    {
        if (TextUtils.equals(tag, INPUT_PASSPHRASE))
        {
            joinRoomByPassphrase((LiveRoom) args[0], content);
        }
    }

    private void loginQQ()
    {
        // No listener is passed here; onActivityResult builds one and hands the returned data to
        // Tencent.handleResultData.
        worker().getThirdPartyConfig().mQQAPI.login(this, "get_simple_userinfo", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        log.debug("onActivityResult request " + requestCode + " " + resultCode + " " + data);

        // A new listener is built on every call. Completion passes the response to the worker to
        // fetch a QQ auth token, an error wipes the stored user info, and cancel only logs.
        IUiListener listener = new IUiListener()
        {
            @Override
            public void onComplete(Object response)
            {
                log.debug("loginQQ onComplete " + response);
                worker().fetchAuthToken(ThirdPartyConfig.TYPE_QQ, response);
            }

            @Override
            public void onError(UiError uiError)
            {
                log.debug("loginQQ onError " + uiError.errorCode + " "
                        + uiError.errorMessage + " " + uiError.errorDetail);
                UserInfoData userInfoData = new UserInfoData(getApplicationContext());
                userInfoData.clear();
            }

            @Override
            public void onCancel()
            {
                log.debug("loginQQ onCancel");
            }
        };

        switch (requestCode)
        {
            // Only request code 11101 goes to the login SDK; every result, routed or not, is then
            // passed to the superclass.
            case 11101:
                Tencent.handleResultData(data, listener);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked. On the camera request code it continues the
        // creation flow with the broadcaster role.
        if (requestCode == ConstantApp.PERMISSION_REQ_ID_CAMERA && grantResults.length > 0)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                headToCreateLiveRoomPage(Constants.CLIENT_ROLE_BROADCASTER);
            }
        }
    }

    /**
     * Double-tapping the version label starts a log upload, and the same label then shows the
     * upload progress.
     */
    private void hookDoubleClickOnAppVersion()
    {
        TextView appVer = (TextView) findViewById(R.id.app_version);
        appVer.setOnTouchListener(new OnDoubleTapListener(getBaseContext())
        {
            @Override
            public void onDoubleTap(View v, MotionEvent e)
            {
                doUploadLogs();
            }
        });
    }

    /**
     * Maps a value to the version label: a negative value shows failed, 1000 shows done, and
     * anything else shows as a percentage, so 42 becomes "42%". The update is posted to the UI
     * thread, so the upload listener can call this from its own thread.
     */
    private void updateProgressIndicator(final int progress)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                TextView ver = (TextView) findViewById(R.id.app_version);

                String value = progress < 0 ? getString(R.string.label_failed) :
                        (progress == 1000 ? getString(R.string.label_done) : progress + "%");

                ver.setText(value);
            }
        });
    }

    /**
     * Each double tap starts a new thread; the volatile flag makes a later tap return while an
     * upload is running. If compression fails and returns a null path, the attempt ends before the
     * flag is set.
     */
    private void doUploadLogs()
    {
        log.debug("doUploadLogs");

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on every attempt, including one that then returns because an upload is
                // already running.
                HttpUtil.parseIpFromHost(false);

                if (isUploadingLogs)
                {
                    return;
                }

                if(isFinishing())
                {
                    return;
                }

                String target = AppUtil.compressLogs(getBaseContext());
                if (target == null)
                {
                    return;
                }

                // Set only once a compressed file exists. onSuccess and onFailed both clear it, so
                // a failed upload allows a retry.
                isUploadingLogs = true;
                File compressed = new File(target);

                DataTransferProgressListener listener = new DataTransferProgressListener()
                {
                    @Override
                    public void onProgress(int progress)
                    {
                        updateProgressIndicator(progress);
                    }

                    @Override
                    public void onSuccess(String path)
                    {
                        // delete the log file
                        AppUtil.cleanUploadedLogs();
                        // 1000 is the value updateProgressIndicator shows as done, separate from
                        // any percentage.
                        updateProgressIndicator(1000);
                        isUploadingLogs = false;
                    }

                    @Override
                    public void onFailed()
                    {
                        log.error("upload logs failed");
                        updateProgressIndicator(-1);
                        isUploadingLogs = false;
                    }
                };

                java.util.Map<String, String> extValues = UploadUtil.buildUploadExtraValues(getBaseContext(), 9349);

                UploadUtil.uploadFeedbackFile(compressed, listener, extValues);
            }
        });
        thread.start();
    }

    /**
     * A room with a passphrase opens an input dialog tagged INPUT_PASSPHRASE that carries the room
     * as extra data, and joining continues in onPositiveClicked. Other rooms are joined at once
     * with a null passphrase.
     */
    private void joinRoomByCheckingPassphrase(LiveRoom roomData)
    {
        if (roomData.hasPwd)
        {
            SimpleEditTextDialog simpleEditTextDialog = new SimpleEditTextDialog();
            simpleEditTextDialog.show(getFragmentManager(), INPUT_PASSPHRASE, this,
                    getString(R.string.msg_enter_room_passphrase), null, true);
            simpleEditTextDialog.setExtraData(roomData);
        }
        else
        {
            joinRoomByPassphrase(roomData, null);
        }
    }

    /**
     * Asks the server to join. On success, the room object in the reply, not the one passed in,
     * supplies the name, creator and nickname for the room screen. On failure, a reason containing
     * "password" shows the wrong-passphrase toast, and anything else, including an empty reason,
     * shows room-not-found. For example, "bad password" gives the wrong-passphrase message.
     */
    private void joinRoomByPassphrase(final LiveRoom room, final String passphrase)
    {
        AppUtil.joinLiveRoom(config().mUid, room.name, passphrase, http(), new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                String errorString = Log.getStackTraceString(e);
                log.error("onFailure " + call + " " + errorString);

                showLongToast(getString(R.string.msg_error_happened) + " " + errorString);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The body is read and the response closed before parsing; this callback runs off
                // the UI thread.
                String result = response.body().string();
                response.close();

                if (!JsonUtil.isValidJsonString(result))
                {
                    showLongToast(getString(R.string.msg_error_happened) + " " + result);
                    return;
                }

                log.debug("onResponse joinLiveRoom " + response + " " + result);

                try
                {
                    JSONObject object = new JSONObject(result);
                    // A missing success, room or reason key throws JSONException, which is only
                    // logged, so the user sees no message.
                    if (object.getBoolean("success"))
                    {
                        final LiveRoom room = JsonUtil.parse(object.getJSONObject("room").toString(), LiveRoom.class);
                        log.debug("onResponse joinLiveRoom " + response + " " + result);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The broadcaster role for the room's own creator and the audience role
                                // for everyone else. Creating a new room also uses the broadcaster role.
                                int clientRole = (int)room.creator == config().mUid
                                        ? Constants.CLIENT_ROLE_BROADCASTER
                                        : Constants.CLIENT_ROLE_AUDIENCE;
                                joinChannelAsDirectly(room.name, clientRole,
                                        (int) room.creator,
                                        room.creatorNick, passphrase);
                            }
                        });
                    }
                    else
                    {
                        String reason = object.getString("reason");
                        if (TextUtils.isEmpty(reason) || !reason.contains("password"))
                        {
                            showShortToast(getString(R.string.msg_live_room_not_exist));
                        }
                        else
                        {
                            showShortToast(getString(R.string.msg_live_room_incorrect_passphrase));
                        }
                    }
                }
                catch (JSONException e)
                {
                    log.error(Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * A null or empty array returns early, so the list keeps its previous rooms. The first
     * non-empty array builds the adapter directly, with stable ids; later arrays go through
     * updateDataSet and a full notifyDataSetChanged. The adapter and a vertical layout manager are
     * set on every call that gets past the early return.
     */
    private void notifyRoomDataChanged(LiveRoom[] roomList)
    {
        if (roomList == null || roomList.length == 0)
        {
            return;
        }

        boolean newAdapter = false;
        if (mListAdapter == null)
        {
            mListAdapter = new LiveRoomListAdapter(this, roomList, new ItemEventListener()
            {
                @Override
                public void onItemClick(int position, Object item)
                {
                    LiveRoom room = (LiveRoom) item;
                    log.debug("onItemClick " + position + " " + item + " " + room);

                    joinRoomByCheckingPassphrase(room);
                }

                @Override
                public void onItemDoubleClick(View view, Object item)
                {
                }

                @Override
                public void onInternalViewClick(int position, View view, Object item)
                {
                }
            });
            mListAdapter.setHasStableIds(true);
            newAdapter = true;
        }

        RecyclerView listView = (RecyclerView) findViewById(R.id.live_room_list);
        listView.setAdapter(mListAdapter);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        if (!newAdapter)
        {
            mListAdapter.updateDataSet(roomList);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The room name, role, creator uid, creator account and passphrase travel to the room screen
     * as intent extras under fixed key strings.
     */
    private void joinChannelAsDirectly(String channelName, int clientRole, int creatorUid, String creatorAccount, String passphrase)
    {
        Intent i = new Intent(LiveRoomListActivity.this, LiveRoomActivity.class);
        i.putExtra("C_Role", clientRole);
        i.putExtra("ecHANEL", channelName);
        i.putExtra("rth_create_uid_", creatorUid);
        i.putExtra("rth_create_account", creatorAccount);
        // The passphrase is null for rooms without one.
        i.putExtra("rpRpassphrase7eh", passphrase);
        startActivity(i);

        // The creator uid is logged as unsigned, so a uid of -1 prints as 4294967295.
        log.debug("joinChannelAsDirectly " + channelName + " " + clientRole + " " + (0xFFFFFFFFL & creatorUid) + " " + creatorAccount);
    }
}
