/*
 * Runs a live video room on top of the RTC engine. It configures the engine for the caller's role,
 * joins the channel, shows local and remote video surfaces, and reacts to engine and signaling
 * callbacks. Every host's surface is stored in mUidsList, which drives the grid layout, the
 * big-plus-dock layout and the compositing layout the room owner pushes to the engine. Audience
 * members, audio-only speakers and chat lines each have their own list feeding a RecyclerView
 * adapter, and most callbacks move to the UI thread before they touch views or lists. Audience
 * members can ask to join, or be invited to join, as video or audio-only broadcasters; the role
 * change reconfigures the engine and then swaps the bottom buttons after a fixed delay.
 */
package io.agora.vlive.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.tencent.bugly.crashreport.CrashReport;

import io.agora.common.Constant;
import io.agora.common.LargeImageLoader;
import io.agora.common.NetworkManager;
import io.agora.common.ui.SimpleMenuDialog;
import io.agora.common.ui.SimpleMenuDialogWithTitle;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoCompositingLayout;
import io.agora.vlive.MyApplication;
import io.agora.vlive.R;
import io.agora.vlive.data.LiveRoom;
import io.agora.vlive.model.BasicStatusData;
import io.agora.vlive.model.EventHandler;
import io.agora.vlive.model.GenericListItem;
import io.agora.vlive.model.Message;
import io.agora.vlive.model.User;
import io.agora.vlive.model.UserStatusWithExtraData;
import io.agora.vlive.model.VideoStatusData;
import io.agora.vlive.ui.popup.FaceBeautificationPopupWindow;
import io.agora.vlive.ui.popup.ItemClickHandler;
import io.agora.vlive.ui.popup.MusicListPopupWindow;
import io.agora.vlive.ui.popup.PresentListPopupWindow;
import io.agora.vlive.ui.popup.ShareViaPopupWindow;
import io.agora.vlive.ui.popup.SimpleActionPopupWindow;
import io.agora.vlive.util.AppUtil;
import io.agora.vlive.util.RTMPLayoutUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself as an EventHandler in initUIandEvent and removes itself in deInitUIandEvent, so
 * the engine and signaling callbacks below reach it between those two calls. The callbacks may
 * arrive off the UI thread, which is why most of them post their work through runOnUiThread and
 * check isFinishing first.
 */
public class LiveRoomActivity extends BaseActivity implements EventHandler {
    private static final Logger log = LoggerFactory.getLogger(LiveRoomActivity.class);

    /**
     * Static, so the first room screen creates it and later instances reuse the same loader. It is
     * handed to both the audio-only speaker adapter and the audience adapter for thumbnails.
     */
    private static LargeImageLoader mImageLoader;

    private GridVideoViewContainer mGridVideoViewContainer;
    private RelativeLayout mSmallVideoViewDock;

    /**
     * Maps each on-screen host uid to its render surface. A local broadcaster is stored under key
     * 0 until onJoinChannelSuccess moves it to the assigned uid. The map's size is the host count
     * that the render, removal and layout-switch logic all depend on.
     */
    private final HashMap<Integer, SurfaceView> mUidsList = new HashMap<>();
    /**
     * Users speaking in audio-only mode. addToAudioList keeps it free of duplicate uids, and
     * onAudioVolumeIndication writes each entry's current volume here for the adapter to draw.
     */
    private final ArrayList<UserStatusWithExtraData> mUidsAudio = new ArrayList<>();
    /**
     * Channel members shown in the horizontal audience strip. The room creator is left out by
     * nickname, and thumbnails are filled in later by onAudienceInfoUpdated.
     */
    private final ArrayList<UserStatusWithExtraData> mAudienceList = new ArrayList<>();

    private RecyclerView mAudioOnlyUserView;
    private RecyclerView mAudienceListView;

    private AudioUserListAdapter mAudioOnlyUserListAdapter;
    private AudienceListAdapter mAudienceListAdapter;

    /**
     * Shown in audienceCountTextView. onUserList resets it to the full member count, and online or
     * left notices move it up or down by one.
     */
    private int channelUserCount = 0;
    private TextView audienceCountTextView;

    /**
     * VIEW_TYPE_DEFAULT puts every host in the grid. VIEW_TYPE_SMALL shows one host full screen in
     * the grid and the others in the small dock.
     */
    public int mViewType = VIEW_TYPE_DEFAULT;
    public static final int VIEW_TYPE_DEFAULT = 0;
    public static final int VIEW_TYPE_SMALL = 1;
    /**
     * Created on the first switch to the small layout and reused after that. Until then it is
     * null, which is why doRemoveRemoteUserUi checks it before reading the big uid.
     */
    private SmallVideoViewAdapter mSmallVideoViewAdapter;

    private FaceBeautificationPopupWindow mFaceBeautificationPopupWindow;

    private MusicListPopupWindow mMusicListPopupWindow;

    private SimpleActionPopupWindow mSimpleActionPopupWindow;

    /**
     * Inflated only for audience members and left null for broadcasters, so every use checks it
     * for null first.
     */
    View mWaitForBroadcaster;
    /**
     * These two flags carry a pending call-in across the permission request: whether it is
     * audio-only, and whether the last-mile test should run before the request is sent.
     * onRequestPermissionsResult reads both and then resets them to false.
     */
    boolean mOnlyForCallinAudioOnly = false;
    boolean mOnlyForCallinNeedLastmileTest = false;

    private PresentListPopupWindow mPresentListPopupWindow;
    RelativeLayout mPresentAnimation, mSuperCarAnimation, mYachtAnimation;
    /**
     * Both are measured when their animation view is first inflated and then reused for every
     * later present of that kind.
     */
    private static int FIRST_PHASE_ANIMATION_VALUE = 0;
    private static int YACHT_ANIMATION_DISTANCE = 0;

    private LikeAnimationView mLikeAnimationView;
    /**
     * Index of the next like bitmap to fly. doLikeAnimation wraps it back to 0 once it reaches the
     * list size.
     */
    private int mStartIndex;
    private ArrayList<Bitmap> mAnimationItemList;

    private InChannelMessageListAdapter mMsgAdapter;
    private ArrayList<Message> mMsgList;

    private LiveRoom mLiveRoom;
    private ShareViaComponent mShareViaComp;
    private ShareViaPopupWindow mShareViaPopupWindow;

    /**
     * Written by broadcasterUI. onBtn4Clicked reads it to show gifts instead of the beautification
     * panel when the broadcaster sends audio only.
     */
    private boolean audioOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the worker thread starts, so views exist before any engine or
        // signaling call made through worker().
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_room);

        ((MyApplication) getApplication()).initWorkerThread();
    }

    /**
     * Reads the role stored in the engine config. This role changes when the user switches between
     * audience and broadcaster, unlike the role read from the intent.
     */
    private boolean isBroadcaster() {
        return isBroadcaster(config().mClientRole);
    }

    private void broadcasterUI(ImageView switchCamera, ImageView muteButton) {
        broadcasterUI(switchCamera, muteButton, false);
    }

    /**
     * Makes btn_1 a camera switch (hidden when audio-only), btn_2 a mute toggle, and btn_4 either
     * gifts or beautification. The audioOnly flag is saved here because onBtn4Clicked and
     * onBtn3Clicked later depend on the buttons this method leaves visible.
     */
    private void broadcasterUI(ImageView switchCamera, ImageView muteButton, boolean audioOnly) {
        this.audioOnly = audioOnly;
        if (audioOnly) {
            switchCamera.setVisibility(View.GONE);
        } else {
            switchCamera.setImageResource(R.drawable.btn_switch_camera);
            switchCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    worker().getRtcEngine().switchCamera();
                }
            });
        }

        muteButton.setImageResource(R.drawable.btn_mute);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mute state lives in the view tag. A null tag counts as unmuted, so the first
                // tap mutes: tag null gives mute true and tag true, and the next tap gives mute
                // false.
                Object tag = v.getTag();
                boolean mute = tag == null || !((boolean) tag);

                worker().getRtcEngine().muteLocalAudioStream(mute);
                ImageView iv = (ImageView) v;
                iv.setTag(mute);
                if (mute) {
                    iv.setImageResource(R.drawable.btn_mute_cancel);
                } else {
                    iv.setImageResource(R.drawable.btn_mute);
                }
            }
        });
        muteButton.setVisibility(View.VISIBLE);

        // Audio-only broadcasters get the gift icon, because onBtn4Clicked opens the
        // beautification panel only for broadcasters with video.
        ImageView more = (ImageView) findViewById(R.id.btn_4);
        if (audioOnly) {
            more.setImageResource(R.drawable.btn_gift);
            more.setVisibility(View.VISIBLE);
        } else {
            more.setImageResource(R.drawable.btn_beautification);
            more.setVisibility(View.VISIBLE);
        }

        // Broadcasters use the voice-call stream for the hardware volume keys; audienceUI switches
        // them to the music stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Waits 500 ms and then builds a float-mode compositing layout from every surface in mUidsList
     * and hands it to the engine. Because it reads the map when it runs, it picks up any surface
     * added or removed just before the call.
     */
    private void triggerSendVideoLayoutData() {
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A uid of 0 means the join has not completed, so there is no owner uid to place.
                // Only the room owner pushes a layout, and a finishing activity skips it.
                if (config().mUid == 0 || !isOwner() || isFinishing()) return;

                VideoCompositingLayout layout = RTMPLayoutUtil.generateRTMPVideoCompositionLayout(config().mUid, mUidsList, RTMPLayoutUtil.VIDEO_COMPOSITION_MODE_FLOAT);
                rtcEngine().setVideoCompositingLayout(layout);
            }
        }, 500);
    }

    /**
     * Makes btn_1 a chat button, hides the mute button, and uses btn_4 for gifts.
     */
    private void audienceUI(final ImageView messageButton, ImageView muteButton) {
        messageButton.setImageResource(R.drawable.btn_message);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the bottom actions for the input bar; onClickHideIME swaps them back.
                findViewById(R.id.bottom_action_container).setVisibility(View.GONE);
                findViewById(R.id.msg_input_container).setVisibility(View.VISIBLE);
                EditText editText = (EditText) findViewById(R.id.msg_content);

                // The listener is set again on every tap of the message button, and each call
                // replaces the one set before.
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Sends on the keyboard's send action or on a hardware Enter key-down.
                        // Key-up events and other actions fall through and return false.
                        if (actionId == EditorInfo.IME_ACTION_SEND ||
                                (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            String content = v.getText().toString();
                            // Empty text returns false, so nothing is sent and the editor keeps
                            // its default handling.
                            if (TextUtils.isEmpty(content)) return false;

                            sendChannelMsg(content);
                            v.setText("");

                            // The sent text is also added to the local chat list, tagged with this
                            // user's uid and the "me" label.
                            Message msg = new Message(1,
                                    new User(config().mUid, getString(R.string.label_me)), content);
                            notifyMessageChanged(msg);
                            return true;
                        }

                        return false;
                    }
                });

                openIME(editText);
            }
        });
        messageButton.setVisibility(View.VISIBLE);

        muteButton.setVisibility(View.GONE);

        ImageView more = (ImageView) findViewById(R.id.btn_4);

        more.setImageResource(R.drawable.btn_gift);
        more.setVisibility(View.VISIBLE);

        // Audience playback follows the music stream for the volume keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void initUIandEvent() {
        // Registered first so the callbacks raised by the join further down reach this activity.
        event().addEventHandler(this);

        Intent i = getIntent();
        final int cRole = i.getIntExtra("C_Role", 0);
        // A role of 0 means the extra is missing, so the activity closes before any engine work.
        if (cRole == 0) {
            finish();
            return;
        }
        final String roomName = i.getStringExtra("ecHANEL");
        final String creator_account = i.getStringExtra("rth_create_account");
        // The intent extra keys are used as they stand. A missing creator uid reads as 0, which
        // leaves mLiveRoom null below.
        final int creator_uid = i.getIntExtra("rth_create_uid_", 0);

        doConfigEngine(cRole, false);

        mGridVideoViewContainer = (GridVideoViewContainer) findViewById(R.id.grid_video_view_container);
        mGridVideoViewContainer.setItemEventHandler(new VideoViewEventListener() {
            @Override
            public void onItemDoubleClick(View v, Object item) {
                log.debug("onItemDoubleClick " + v + " " + item + " " + mViewType + " " + mUidsList.size());

                // With fewer than two hosts there is nothing to switch between, so double taps are
                // ignored.
                if (mUidsList.size() < 2) {
                    return;
                }

                // A double tap toggles the layout. From the grid it shows the tapped host full
                // screen; from the small layout it goes back to the grid.
                if (mViewType == VIEW_TYPE_DEFAULT) {
                    switchToSmallVideoView(((VideoStatusData) item).mUid);
                } else {
                    switchToDefaultVideoView();
                }
            }

            @Override
            public void onItemClick(View v, Object item) {
                log.debug("onItemClick " + v + " " + item + " " + mViewType);
                // present message carrying the "like" effect
                worker().sendMessage(Message.MSG_TYPE_PRESENT, String.valueOf(Message.APP_PRESENT_MESSAGE.MSG_CODE_LIKE));
                // A single tap sends a like present to the channel and plays the same animation
                // here, since the local screen runs it directly.
                doLikeAnimation();
            }
        });
        audienceCountTextView = (TextView) findViewById(R.id.audience_count);

        final ImageView btn1 = (ImageView) findViewById(R.id.btn_1);
        final ImageView btn2 = (ImageView) findViewById(R.id.btn_2);
        final ImageView btn3;

        // Broadcasters get a local preview surface stored under key 0. Audience members instead
        // see the waiting overlay until a host's first frame arrives.
        if (isBroadcaster(cRole)) {
            SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
            rtcEngine().setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, 0));
            surface.setZOrderOnTop(true);
            surface.setZOrderMediaOverlay(true);
            mUidsList.put(0, surface); // local user, keyed by 0 until the channel is joined

            mGridVideoViewContainer.initViewContainer(getApplicationContext(), 0, mUidsList);

            worker().preview(true, surface, 0);
            broadcasterUI(btn1, btn2);
        } else {
            mWaitForBroadcaster = ((ViewStub) findViewById(R.id.wait_for_broadcaster)).inflate();
            audienceUI(btn1, btn2);
        }
        btn3 = (ImageView) findViewById(R.id.btn_3);

        log.debug("joinChannel " + cRole + " " + roomName);

        // Joins with the stored account and uid. The uid the engine actually assigns arrives later
        // in onJoinChannelSuccess.
        worker().joinChannel(roomName, config().mAccount, config().mUid);

        ((TextView) findViewById(R.id.channel_name)).setText(roomName);

        // Must run before any message arrives, because notifyMessageChanged uses the list and
        // adapter created there.
        initMessageList();

        mShareViaComp = new ShareViaComponent(this);
        mShareViaComp.onCreate();

        // A creator uid of 0 means the intent named no room owner. In that case isOwner stays
        // false and owner-only features stay off.
        if (creator_uid != 0) {
            mLiveRoom = new LiveRoom();
            mLiveRoom.creator = creator_uid;
            mLiveRoom.creatorNick = creator_account;
        }

        // The creator gets the music button on btn_3 and, when the intent carries one, a visible
        // passphrase. Other users keep btn_3 for asking to broadcast, as onBtn3Clicked shows.
        if (creator_uid == config().mUid) {
            btn3.setImageResource(R.drawable.btn_music);
            String roomPassphrase = getIntent().getStringExtra("rpRpassphrase7eh");
            TextView passphraseTextView = (TextView) findViewById(R.id.passphrase_for_room);
            if (!TextUtils.isEmpty(roomPassphrase)) {
                passphraseTextView.setText(roomPassphrase);
                passphraseTextView.setVisibility(View.VISIBLE);
            }
        }

        if (NetworkManager.getActiveNetworkType(getBaseContext()) == NetworkManager.TYPE_MOBILE) {
            Toast.makeText(getBaseContext(), R.string.msg_cellular_data_is_working, Toast.LENGTH_LONG).show();
        }

        // When the intent asks for it, waits 2000 ms and then acts as if an audio-only call-in had
        // been granted. A true tag on btn_3 marks the interaction as active, so a later tap on
        // btn_3 ends it.
        boolean autoToAudioOnly = i.getBooleanExtra("RXD_AUTO_Switch_to_audio", false);
        if (autoToAudioOnly) {
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageView btn3 = (ImageView) findViewById(R.id.btn_3);
                    btn3.setTag(true);
                    btn3.setImageResource(R.drawable.btn_audio_broadcast_cancel);
                    btn3.setEnabled(true);
                    doSwitchToBroadcasterAudioOnly(true);
                }
            }, 2000);
        }

        // Created only once per process because the field is static.
        if (mImageLoader == null) {
            mImageLoader = new LargeImageLoader(getApplicationContext());
        }

        CrashReport.setUserSceneTag(getBaseContext(), 30472);
    }

    /**
     * Decodes the file at path. An empty path, or a file that fails to decode (decodeFile returns
     * null), falls back to the default avatar.
     */
    private void showCreatorAvatar(String path) {
        Bitmap bitmap = null;

        if (!TextUtils.isEmpty(path)) {
            bitmap = BitmapFactory.decodeFile(path);
        }

        ImageView iv = (ImageView) findViewById(R.id.creator_avatar);
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        } else {
            iv.setImageResource(R.drawable.icon_default_avatar);
        }
    }

    /**
     * Loads the video profile, puts it in landscape order and reconfigures the engine for cRole.
     * disableVideo is true only on the audio-only broadcasting path.
     */
    private void doConfigEngine(int cRole, boolean disableVideo) {
        initVideoSettings();

        int width = vSettings().mProfile.resolutionW;
        int height = vSettings().mProfile.resolutionH;
        // always configure in landscape order: width >= height
        if (width < height) {
            // The XOR swap exchanges the two ints without a temporary. For example, 360×640
            // becomes width 640 and height 360.
            width ^= height;
            height ^= width;
            width ^= height;
        }

        worker().configEngine(cRole, width, height, vSettings().mFrameRate, vSettings().mBitRate,
                disableVideo, vSettings().mIsHighQualityAudio);
    }

    /**
     * Text chat goes to the whole channel through the worker; the peer overload of sendMessage
     * targets one user.
     */
    private void sendChannelMsg(String msg) {
        worker().sendMessage(Message.MSG_TYPE_TEXT, msg);
    }

    /**
     * Hides the keyboard and brings back the bottom actions, undoing what the message button did.
     */
    public void onClickHideIME(View v) {
        closeIME(findViewById(R.id.msg_content));

        findViewById(R.id.msg_input_container).setVisibility(View.GONE);
        findViewById(R.id.bottom_action_container).setVisibility(View.VISIBLE);
    }

    /**
     * Must run before notifyMessageChanged, which adds to mMsgList and refreshes this adapter.
     * Stable ids are turned on for the adapter.
     */
    private void initMessageList() {
        mMsgList = new ArrayList<>();

        RecyclerView msgListView = (RecyclerView) findViewById(R.id.msg_list);
        mMsgAdapter = new InChannelMessageListAdapter(this, mMsgList);
        mMsgAdapter.setHasStableIds(true);
        msgListView.setAdapter(mMsgAdapter);
        msgListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        msgListView.addItemDecoration(new MessageListDecoration());
    }

    /**
     * Appends a message and trims the list so at most 16 remain. Each call adds one message, so
     * the list reaches 17 at most and one removal at index 0 drops the oldest: 16 becomes 17, then
     * 16 again. After trimming, the whole list is redrawn.
     */
    private void notifyMessageChanged(Message msg) {
        mMsgList.add(msg);

        if (mMsgList.size() > 16) {
            int toDeleteCount = mMsgList.size() - 16;
            for (int i = 0; i < toDeleteCount; i++) {
                mMsgList.remove(i);
            }
        }

        mMsgAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, int elapsed) {
        // Chooses crop (hidden) rendering for portrait or near-square streams and fit rendering
        // for wide ones. For example, 360×640 gives 0.56, which is not above 1.1, so hidden;
        // 640×360 gives 1.78, so fit. Dual-stream mode is switched on after each first frame, and
        // the layout code later picks high or low streams for each remote host.
        final int currentHostCount = mUidsList.size();

        // Masking with 0xFFFFFFFFL prints the 32-bit uid as unsigned, so -1 prints as 4294967295.
        // The same pattern appears in every log line here.
        log.debug("onFirstRemoteVideoDecoded " + (uid & 0xFFFFFFFFL) + " " + width + " " + height + " " + elapsed + " " + currentHostCount);
        boolean isUseHidden = !(width * 1.0f / height > 1.1f);
        doRenderRemoteUi(isBroadcaster(config().mClientRole), uid, isUseHidden);

        rtcEngine().enableDualStreamMode(true);
    }

    /**
     * On the UI thread, adds a surface for uid and rebuilds the layout. A uid already in mUidsList
     * is ignored, so a repeated first-frame callback adds no second view. When called with this
     * user's own uid, from doSwitchToBroadcaster, the surface becomes the local preview instead of
     * a remote view.
     */
    private void doRenderRemoteUi(final boolean isBroadcaster, final int uid, final boolean isUseHidden) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (mUidsList.containsKey(uid)) {
                    log.debug("already added to UI, ignore it " + (uid & 0xFFFFFFFFL) + " " + mUidsList.get(uid));
                    return;
                }

                // For an audience member, the first host on screen hides the waiting overlay.
                if (!isBroadcaster && mWaitForBroadcaster != null) {
                    mWaitForBroadcaster.setVisibility(View.INVISIBLE);
                }

                // Measured before the put. Going from two hosts to three switches to the small
                // layout with the newcomer full screen, because needSmallView passes the new uid
                // as the big one.
                boolean needSmallView = mUidsList.size() == 2;

                SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
                surface.setZOrderOnTop(true);
                surface.setZOrderMediaOverlay(true);
                mUidsList.put(uid, surface); // add current SurfaceView to UI

                if (config().mUid == uid) {
                    rtcEngine().setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                } else {
                    if (isUseHidden) {
                        rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                    } else {
                        rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_FIT, uid));
                    }
                }

                // Otherwise the current layout is kept. The grid is rebuilt to include the new
                // host, or the small layout keeps its big host and the newcomer joins the dock.
                if (needSmallView) {
                    switchToSmallVideoView(uid);
                } else if (mViewType == VIEW_TYPE_DEFAULT) {
                    log.debug("doRenderRemoteUi VIEW_TYPE_DEFAULT " + (uid & 0xFFFFFFFFL));
                    switchToDefaultVideoView();
                } else {
                    int exceptUid = mSmallVideoViewAdapter.getExceptedUid();
                    log.debug("doRenderRemoteUi VIEW_TYPE_SMALL " + (uid & 0xFFFFFFFFL) + " " + (exceptUid & 0xFFFFFFFFL));
                    switchToSmallVideoView(exceptUid);
                }

                // Every change to the host set is followed by a layout push, which only acts for
                // the owner.
                triggerSendVideoLayoutData();
            }
        });
    }

    @Override
    public synchronized void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                // If this uid is already on screen, the method returns before storing the uid or
                // moving anything.
                if (mUidsList.containsKey(uid)) {
                    log.debug("already added to UI, ignore it " + (uid & 0xFFFFFFFFL) + " " + mUidsList.get(uid));
                    return;
                }

                boolean broadcaster = isBroadcaster();
                log.debug("onJoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed + " " + broadcaster);

                worker().getEngineConfig().mUid = uid;

                // re-key the local preview from 0 to the assigned uid
                SurfaceView surface = mUidsList.remove(0);
                if (surface != null) {
                    mUidsList.put(uid, surface);
                }

                triggerSendVideoLayoutData();
            }
        });
    }

    @Override
    public void onUserOffline(final int uid, final int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                final int currentHostCount = mUidsList.size();
                log.debug("onUserOffline " + (uid & 0xFFFFFFFFL) + " " + reason + " " + currentHostCount);

                doRemoveRemoteUserUi(currentHostCount, uid);
            }
        });
    }

    /**
     * count is the host count before removal. With 1, the last host left and the waiting overlay
     * comes back. With 2 or 3, the view goes back to the grid. With 4 or more, it goes back to the
     * grid if it was already the grid or if the big host left; otherwise the small layout is
     * rebuilt around the same big host. A uid that is not on screen stops at the warning, so a
     * second offline event for it changes nothing.
     */
    private void doRemoveRemoteUserUi(final int count, final int uid) {
        boolean fromThreeHosts = count == 3;
        SurfaceView toRemove = removeSurfaceView(uid);
        if (toRemove == null) {
            log.warn("view already removed, maybe offline triggered more than once " + (uid & 0xFFFFFFFFL));
            return;
        }

        // With one host nothing remains to lay out, so only the overlay is restored and no layout
        // push follows.
        if (count == 1) {
            if (mWaitForBroadcaster != null) {
                mWaitForBroadcaster.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (count == 2) {
            mViewType = VIEW_TYPE_DEFAULT;
        }

        mUidsList.remove(uid);

        // -1 is used as the big uid when the dock was never created.
        int bigBgUid = -1;
        if (mSmallVideoViewAdapter != null) {
            bigBgUid = mSmallVideoViewAdapter.getExceptedUid();
        }
        log.debug("doRemoveRemoteUserUi " + (uid & 0xFFFFFFFFL) + " " + (bigBgUid & 0xFFFFFFFFL) + " " + fromThreeHosts + " " + mViewType);

        if (fromThreeHosts) {
            switchToDefaultVideoView();
        } else {
            if (mViewType == VIEW_TYPE_DEFAULT || uid == bigBgUid) {
                switchToDefaultVideoView();
            } else {
                switchToSmallVideoView(bigBgUid);
            }
        }

        triggerSendVideoLayoutData();
    }

    /**
     * Empties and hides the dock, puts every host in the grid, then tunes at most the first two
     * grid items. Each remote one among them gets the high stream. The first remote one gets the
     * priority logged as high (50) and the second the one logged as normal (100); the local uid is
     * skipped in both loops. For example, with grid [local, A, B], only local and A are examined,
     * so A gets the high stream and high priority.
     */
    private void switchToDefaultVideoView() {
        if (mSmallVideoViewDock != null) {
            RecyclerView container = (RecyclerView) findViewById(R.id.small_video_view_container);
            // The dock adapter is emptied with an empty map before the grid takes all the
            // surfaces.
            mSmallVideoViewAdapter.notifyUiChanged(new HashMap<Integer, SurfaceView>(), null, null);
            container.setVisibility(View.GONE);
            mSmallVideoViewDock.setVisibility(View.GONE);
        }

        mGridVideoViewContainer.initViewContainer(getApplicationContext(), config().mUid, mUidsList);

        // Set after the grid rebuild so later double taps and removals see the grid layout.
        mViewType = VIEW_TYPE_DEFAULT;

        int sizeLimit = mUidsList.size();
        if (sizeLimit > 2) {
            sizeLimit = 2;
        }
        for (int i = 0; i < sizeLimit; i++) {
            int uid = mGridVideoViewContainer.getItem(i).mUid;
            if (config().mUid != uid) {
                rtcEngine().setRemoteVideoStreamType(uid, io.agora.rtc.Constants.VIDEO_STREAM_HIGH);
                log.debug("setRemoteVideoStreamType VIDEO_STREAM_HIGH " + (uid & 0xFFFFFFFFL) + " " + mGridVideoViewContainer.getItem(i).mView.getWidth() + " " + mGridVideoViewContainer.getItem(i).mView.getHeight());
            }
        }

        boolean setHigh = false;
        for (int i = 0; i < sizeLimit; i++) {
            int uid = mGridVideoViewContainer.getItem(i).mUid;
            if (config().mUid != uid) {
                if (!setHigh) {
                    setHigh = true;
                    rtcEngine().setRemoteUserPriority(uid, 50);
                    log.debug("setRemoteUserPriority USER_PRIORITY_HIGH " + mUidsList.size() + " " + (uid & 0xFFFFFFFFL));
                } else {
                    rtcEngine().setRemoteUserPriority(uid, 100);
                    log.debug("setRemoteUserPriority USER_PRIORITY_NORANL " + mUidsList.size() + " " + (uid & 0xFFFFFFFFL));
                }
            }
        }
    }

    /**
     * Puts only bigBgUid in the grid so it fills the screen, and binds every host into the dock
     * adapter, which leaves out the big one. Stream types are then chosen by measured view height
     * after a delay.
     */
    private void switchToSmallVideoView(int bigBgUid) {
        log.debug("switchToSmallVideoView except " + (bigBgUid & 0xFFFFFFFFL));

        // A one-entry map. If bigBgUid is not in mUidsList, its value here is null.
        HashMap<Integer, SurfaceView> slice = new HashMap<>(1);
        slice.put(bigBgUid, mUidsList.get(bigBgUid));
        mGridVideoViewContainer.initViewContainer(getApplicationContext(), bigBgUid, slice);

        bindToSmallVideoView(bigBgUid);

        mViewType = VIEW_TYPE_SMALL;

        requestRemoteStreamType(mUidsList.size());
    }

    /**
     * Inflates the dock on first use and creates its adapter once. exceptUid is the host shown
     * large, which the adapter leaves out of the dock.
     */
    private void bindToSmallVideoView(int exceptUid) {
        if (mSmallVideoViewDock == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.small_video_view_dock);
            mSmallVideoViewDock = (RelativeLayout) stub.inflate();
        }

        boolean create = false;

        RecyclerView smallListView = (RecyclerView) findViewById(R.id.small_video_view_container);

        // A new adapter is built with mUidsList directly, so only a reused adapter needs
        // notifyUiChanged further down.
        if (mSmallVideoViewAdapter == null) {
            create = true;
            mSmallVideoViewAdapter = new SmallVideoViewAdapter(this, exceptUid,
                    mUidsList, new VideoViewEventListener() {
                @Override
                public void onItemDoubleClick(View v, Object item) {
                    log.debug("onItemDoubleClick small " + v + " " + item + " " + mViewType + " " + mUidsList.size());

                    // A double tap on a dock tile shows that host full screen, while the layout
                    // stays small.
                    switchToSmallVideoView(((VideoStatusData) item).mUid);
                }

                @Override
                public void onItemClick(View v, Object item) {
                }
            });
            mSmallVideoViewAdapter.setHasStableIds(true);
        }

        mSmallVideoViewAdapter.setExceptedUid(exceptUid);

        smallListView.setHasFixedSize(true);
        smallListView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
        smallListView.setAdapter(mSmallVideoViewAdapter);
        smallListView.setDrawingCacheEnabled(true);
        smallListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

        if (!create) {
            mSmallVideoViewAdapter.notifyUiChanged(mUidsList, null, null);
        }

        // The big host gets the priority logged as high and the other remote hosts the normal one;
        // the local uid gets no call.
        for (int uid : mUidsList.keySet()) {
            if (config().mUid != uid) {
                if (uid == exceptUid) {
                    rtcEngine().setRemoteUserPriority(uid, 50);
                    log.debug("setRemoteUserPriority USER_PRIORITY_HIGH " + mUidsList.size() + " " + (uid & 0xFFFFFFFFL));
                } else {
                    rtcEngine().setRemoteUserPriority(uid, 100);
                    log.debug("setRemoteUserPriority USER_PRIORITY_NORANL " + mUidsList.size() + " " + (uid & 0xFFFFFFFFL));
                }
            }
        }

        // The dock grid has 3 columns, so it is one row tall for up to 3 small views and two rows
        // for more. For example, 5 hosts leave 4 small views, so the height is 2 × mItemHeight.
        // Seven or more small views still get two rows of height.
        mSmallVideoViewDock.getLayoutParams().height = mSmallVideoViewAdapter.mItemHeight
                * ((mUidsList.size() - 1 > 3) ? 2 : 1);

        smallListView.setVisibility(View.VISIBLE);
        mSmallVideoViewDock.setVisibility(View.VISIBLE);
    }

    /**
     * After 500 ms, walks all host surfaces and keeps the tallest seen so far. A surface no taller
     * than the current tallest gets the low stream, and when a taller one appears the previous
     * tallest is demoted to low. At the end the tallest gets the high stream unless it is the
     * local uid or key 0. For example, visiting B (200 px) then A (1000 px): B leads, A replaces
     * it so B goes low, and A ends high. With equal heights, the one visited later goes low.
     */
    private void requestRemoteStreamType(final int currentHostCount) {
        log.debug("requestRemoteStreamType " + currentHostCount);

        // The delay lets the layout change settle so getHeight reports the new sizes. A
        // no-argument Handler posts to the calling thread's looper, which is the UI thread here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Iterator<Map.Entry<Integer, SurfaceView>> it = mUidsList.entrySet().iterator();
                Map.Entry<Integer, SurfaceView> highest = null;

                while (it.hasNext()) {
                    Map.Entry<Integer, SurfaceView> pair = it.next();
                    log.debug("requestRemoteStreamType " + currentHostCount + " local " + (config().mUid & 0xFFFFFFFFL)
                        + " " + (pair.getKey() & 0xFFFFFFFFL) + " " + pair.getValue().getHeight() + " " + pair.getValue().getWidth());

                    if (highest != null && highest.getValue().getHeight() >= pair.getValue().getHeight()) {
                        if (pair.getKey() != config().mUid && highest.getValue().getHeight() >= pair.getValue().getHeight()) {
                            rtcEngine().setRemoteVideoStreamType(pair.getKey(), io.agora.rtc.Constants.VIDEO_STREAM_LOW);
                            log.debug("setRemoteVideoStreamType VIDEO_STREAM_LOW " + currentHostCount + " " + (pair.getKey() & 0xFFFFFFFFL) + " " + pair.getValue().getWidth() + " " + pair.getValue().getHeight());
                        }
                        continue;
                    }

                    if (highest != null && highest.getKey() != config().mUid) {
                        rtcEngine().setRemoteVideoStreamType(highest.getKey(), io.agora.rtc.Constants.VIDEO_STREAM_LOW);
                        log.debug("setRemoteVideoStreamType VIDEO_STREAM_LOW " + currentHostCount + " " + (highest.getKey() & 0xFFFFFFFFL) + " " + highest.getValue().getWidth() + " " + highest.getValue().getHeight());
                    }

                    highest = pair;
                }

                if (highest != null && highest.getKey() != 0) {
                    if (highest.getKey() != config().mUid) {
                        rtcEngine().setRemoteVideoStreamType(highest.getKey(), io.agora.rtc.Constants.VIDEO_STREAM_HIGH);
                        log.debug("setRemoteVideoStreamType VIDEO_STREAM_HIGH " + currentHostCount + " " + (highest.getKey() & 0xFFFFFFFFL) + " " + highest.getValue().getWidth() + " " + highest.getValue().getHeight());
                    }
                }
            }
        }, 500);
    }

    /**
     * Walks the entries with an iterator so the match can be removed while iterating. It detaches
     * the surface from its parent, which must be a FrameLayout for the cast, clears its tag, and
     * returns it. It returns null when uid is not on screen.
     */
    private SurfaceView removeSurfaceView(int uid) {
        Iterator<Map.Entry<Integer, SurfaceView>> iter = mUidsList.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, SurfaceView> entry = iter.next();
            if (entry.getKey() == uid) {
                SurfaceView surface = entry.getValue();
                ViewParent parent = surface.getParent();
                if (parent != null) {
                    ((FrameLayout) parent).removeView(surface);
                }
                surface.setTag(null);
                iter.remove();

                return surface;
            }
        }
        return null;
    }

    /**
     * True only when the room has a known creator whose uid equals this user's uid.
     */
    private boolean isOwner() {
        return mLiveRoom != null && mLiveRoom.creator == config().mUid;
    }

    /**
     * Inflates the audio-only list stub on the first call and builds its adapter over mUidsAudio.
     * The null check matters because a ViewStub can be inflated only once. Later calls just
     * reattach the adapter and a new layout manager. Returns true only when it created the view.
     */
    private boolean createAudioOnlyUserView() {
        boolean create = false;
        if (mAudioOnlyUserView == null) {
            create = true;

            ViewStub stub = (ViewStub) findViewById(R.id.audio_only_user_list);
            mAudioOnlyUserView = (RecyclerView) stub.inflate();

            mAudioOnlyUserListAdapter = new AudioUserListAdapter(this, mUidsAudio, mImageLoader, null);
            mAudioOnlyUserListAdapter.setHasStableIds(true);
        }

        mAudioOnlyUserView.setAdapter(mAudioOnlyUserListAdapter);
        mAudioOnlyUserView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        return create;
    }

    /**
     * Sets up the audience strip lazily and returns true only on creation, so callers know a new
     * adapter needs no notify. Tapping a member opens a control dialog whose buttons depend on
     * whether this user owns the room.
     */
    private boolean createAudienceListView() {
        boolean create = false;
        if (mAudienceListView == null) {
            create = true;

            mAudienceListView = (RecyclerView) findViewById(R.id.audience_list);

            mAudienceListAdapter = new AudienceListAdapter(this, mAudienceList, mImageLoader, new ItemEventListener() {
                @Override
                public void onItemClick(final int position, Object data) {
                    final UserStatusWithExtraData user = (UserStatusWithExtraData) data;
                    final UserBroadcastControlDialog dialog = new UserBroadcastControlDialog();
                    dialog.show(getFragmentManager(), "REQUEST_BROADCAST_CONTROL", new UserBroadcastControlDialog.DialogHandler() {
                        @Override
                        public void onControlAction(String tag, int uid, String account, int action) {
                            // Each action becomes a peer message to the chosen user. The peer
                            // onMsgReceived handles kick, invite and stop.
                            if (action == UserBroadcastControlDialog.SHOW_KICK_FROM_ROOM) {
                                // kick out
                                worker().sendMessage(account, uid, Message.MSG_TYPE_KICKED_FROM_ROOM, String.valueOf(0));
                            } else if (action == UserBroadcastControlDialog.SHOW_INVITE_INTERACTION) {
                                // invite to video interaction
                                worker().sendMessage(account, uid, Message.MSG_TYPE_BROADCAST_CONTROL, String.valueOf(Message.APP_BROADCAST_CONTROL_MESSAGE.MSG_CODE_INVITE_INTERACTION));
                            } else if (action == UserBroadcastControlDialog.SHOW_STOP_INTERACTION) {
                                // stop interaction
                                worker().sendMessage(account, uid, Message.MSG_TYPE_BROADCAST_CONTROL, String.valueOf(Message.APP_BROADCAST_CONTROL_MESSAGE.MSG_CODE_STOP_INTERACTION));
                            }
                        }

                        @Override
                        public void onNegativeClicked(String tag) {
                        }
                    }, user.mThumbnail, user.mUid, user.mAccount, true);

                    // The owner sees "stop" for a user already on screen or speaking and "invite"
                    // otherwise; everyone else sees no controls. The mode is set after show is
                    // called.
                    if (isOwner()) {
                        int mode = inAudioOrVideoList(user.mUid, user.mAccount)
                                ? UserBroadcastControlDialog.SHOW_STOP_INTERACTION : UserBroadcastControlDialog.SHOW_INVITE_INTERACTION;
                        dialog.setUIMode(mode);
                    } else {
                        dialog.setUIMode(UserBroadcastControlDialog.NO_CONTROL_UI);
                    }
                }

                @Override
                public void onItemDoubleClick(View view, Object item) {

                }

                @Override
                public void onInternalViewClick(int position, View view, Object item) {

                }

                // A user counts as interacting if their uid has a video surface, or if an
                // audio-only entry matches their account or uid.
                private boolean inAudioOrVideoList(int uid, String account) {
                    if (mUidsList.containsKey(uid)) {
                        return true;
                    }
                    for (UserStatusWithExtraData user : mUidsAudio) {
                        if (TextUtils.equals(user.mAccount, account) || user.mUid == uid) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            mAudienceListAdapter.setHasStableIds(true);
            // The decoration is added only at creation, so later calls do not stack decorations.
            mAudienceListView.addItemDecoration(new AudienceListDecoration());
        }

        mAudienceListView.setAdapter(mAudienceListAdapter);
        mAudienceListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        return create;
    }

    @Override
    public void onMsgReceived(final String channel, final int msgType, final int uid, final String account, final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                String strippedAccount = ConstantApp.stripeColon(account);

                if (msgType == Message.MSG_TYPE_APP_INTERNAL_MESSAGE) { // system notification
                    Message message;
                    switch (Integer.valueOf(content)) {
                        case Message.APP_INTERNAL_MESSAGE.MSG_CODE_ONLINE: // user joined
                            // A joining user raises the counter, adds an online line, and starts
                            // fetching that account's thumbnail.
                            channelUserCount++;
                            audienceCountTextView.setText(channelUserCount + "");

                            message = new Message(msgType, new User(uid, account), getString(R.string.msg_is_online));

                            worker().fetchThumbnailUrlByAccount(account);
                            break;
                        case Message.APP_INTERNAL_MESSAGE.MSG_CODE_LEFT: // user left
                            // A leaving user lowers the counter and is removed from the audience
                            // strip by uid or account.
                            channelUserCount--;
                            audienceCountTextView.setText(channelUserCount + "");

                            message = new Message(msgType, new User(uid, account), getString(R.string.msg_is_left));

                            removeFromAudience(uid, account);
                            break;
                        case Message.APP_INTERNAL_MESSAGE.MSG_CODE_SIGNALING_SUCCESS:
                            message = new Message(msgType, new User(0, null), getString(R.string.msg_signaling_connecting_success));
                            // Once signaling connects, the stored thumbnail for this user is
                            // pushed through the worker.
                            worker().updateThumbnailUrl(config().mRemoteThumbnail);
                            break;
                        case Message.APP_INTERNAL_MESSAGE.MSG_CODE_NETWORK_DISCONNECTED:
                            message = new Message(msgType, new User(0, null), getString(R.string.msg_network_disconnected));
                            break;
                        case Message.APP_INTERNAL_MESSAGE.MSG_CODE_SIGNALING_RECONNECTING:
                            message = new Message(msgType, new User(0, null), getString(R.string.msg_signaling_reconnecting));
                            worker().reconnecting();
                            break;
                        case Message.APP_INTERNAL_MESSAGE.MSG_CODE_SIGNALING_FAILED:
                            message = new Message(msgType, new User(0, null), getString(R.string.msg_signaling_failed));
                            break;
                        case Message.APP_INTERNAL_MESSAGE.MSG_CODE_LAST_MILE_TEST_COMPLETE:
                            // The last-mile test finished early. doStopLastmileTest sends the
                            // request, and its enabled check keeps the 10 s timeout from sending a
                            // second one. No chat line is added.
                            ImageView btn3 = (ImageView) findViewById(R.id.btn_3);
                            doStopLastmileTest(btn3);
                            return;
                        default:
                            // Any other internal code throws and ends this callback with an
                            // exception.
                            throw new RuntimeException("should handle this type of message " + content);
                    }

                    notifyMessageChanged(message);
                    return;
                }

                if (!TextUtils.equals(config().mChannel, channel)) {
                    return;
                }

                if (msgType == Message.MSG_TYPE_TEXT) { // text
                    // Text is shown with sender uid 0 and the account as the name.
                    notifyMessageChanged(new Message(new User(0, account), content));
                } else if (msgType == Message.MSG_TYPE_PRESENT) { // present
                    // A like plays the floating like animation, super car and yacht play the large
                    // animations, and anything else goes to the small present card, which ignores
                    // codes it does not know.
                    int presentType = Integer.valueOf(content);
                    if (presentType == Message.APP_PRESENT_MESSAGE.MSG_CODE_LIKE) {
                        doLikeAnimation();
                    } else if (presentType == Message.APP_PRESENT_MESSAGE.MSG_CODE_SUPER_CAR || presentType == Message.APP_PRESENT_MESSAGE.MSG_CODE_YACHT) {
                        doExpensivePresent(strippedAccount, presentType);
                    } else {
                        doPresentAnimation(strippedAccount, presentType);
                    }
                } else if (msgType == Message.MSG_TYPE_BROADCASTER_LEFT) { // owner left the room
                    // Every member's screen closes when the owner announces leaving, which
                    // leaveChannel does for the owner.
                    finish();
                } else if (msgType == Message.MSG_TYPE_BROADCASTER_STATUS) { // user temporarily away or back
                    int state = Integer.valueOf(content);
                    String notice;
                    if (state == Message.APP_BROADCASTER_STATUS_MESSAGE.MSG_CODE_BACKGROUND) {
                        notice = getString(R.string.msg_user_temp_leave, ConstantApp.stripeColon(account));
                    } else if (state == Message.APP_BROADCASTER_STATUS_MESSAGE.MSG_CODE_FOREGROUND) {
                        notice = getString(R.string.msg_user_is_back, ConstantApp.stripeColon(account));
                    } else {
                        notice = getString(R.string.msg_msg_type_not_support);
                    }
                    User sender = new User(0, getString(R.string.system));
                    notifyMessageChanged(new Message(Message.MSG_TYPE_APP_INTERNAL_MESSAGE, sender, notice));
                } else if (msgType == Message.MSG_TYPE_BROADCAST_STATUS) { // audience interaction state
                    int state = Integer.valueOf(content);
                    // A host who stops video interaction is handled like that user going offline.
                    // Integer.MIN_VALUE is passed as the reason and only shows in the log.
                    if (state == Message.APP_BROADCAST_STATUS_MESSAGE.MSG_CODE_VIDEO_INTERACTION_STOPPED) {
                        onUserOffline(uid, Integer.MIN_VALUE);
                        return;
                    }

                    // Audio interaction start and stop update the speaking list. The adapter is
                    // notified only once the list view exists.
                    if (state == Message.APP_BROADCAST_STATUS_MESSAGE.MSG_CODE_AUDIO_INTERACTION_STARTED) {
                        addToAudioList(uid, account);
                    } else if (state == Message.APP_BROADCAST_STATUS_MESSAGE.MSG_CODE_AUDIO_INTERACTION_STOPPED) {
                        removeFromAudioList(uid);
                    }

                    if (mAudioOnlyUserListAdapter != null) {
                        mAudioOnlyUserListAdapter.notifyDataSetChanged();
                    }
                } else {
                    User sender = new User(0, getString(R.string.system));
                    notifyMessageChanged(new Message(Message.MSG_TYPE_APP_INTERNAL_MESSAGE, sender, getString(R.string.msg_msg_type_not_support)));
                }
            }
        });
    }

    @Override
    public void onMsgReceived(final int uid, final int msgType, final String account, final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                // The content is the network-quality code that doStopLastmileTest sends from
                // config().mNetworkQuality. Codes 1 to 6 map to excellent through down, and
                // anything else to unknown; for example, "3" shows poor.
                if (msgType == Message.MSG_TYPE_REQUEST_BROADCAST) { // broadcast request carrying the network quality
                    String quality;
                    switch (Integer.valueOf(content)) {
                        case 1:
                            quality = getString(R.string.label_quality_excellent);
                            break;
                        case 2:
                            quality = getString(R.string.label_quality_good);
                            break;
                        case 3:
                            quality = getString(R.string.label_quality_poor);
                            break;
                        case 4:
                            quality = getString(R.string.label_quality_bad);
                            break;
                        case 5:
                            quality = getString(R.string.label_quality_very_bad);
                            break;
                        case 6:
                            quality = getString(R.string.label_quality_down);
                            break;
                        default:
                            quality = getString(R.string.label_quality_unknown);
                            break;
                    }
                    RequestBroadcastDialogFragment.newInstance(account, uid, quality).show(getSupportFragmentManager(),
                            "REQUEST_BROADCAST");
                } else if (msgType == Message.MSG_TYPE_REQUEST_BROADCAST_AUDIO_ONLY) { // audio-only broadcast request
                    // An audio-only request passes "audio_only" in place of a quality label.
                    RequestBroadcastDialogFragment.newInstance(account, uid, "audio_only").show(getSupportFragmentManager(),
                            "REQUEST_BROADCAST_AUDIO_ONLY");
                } else if (msgType == Message.MSG_TYPE_BROADCAST_CONTROL) { // reply or command about interaction
                    String strippedAccount = ConstantApp.stripeColon(account);
                    switch (Integer.valueOf(content)) {
                        // A denial resets btn_3 to its request state with a null tag, so the next
                        // tap starts a new request.
                        case Message.APP_BROADCAST_CONTROL_MESSAGE.MSG_CODE_DENY: {
                            User sender = new User(0, strippedAccount);
                            notifyMessageChanged(new Message(Message.MSG_TYPE_APP_INTERNAL_MESSAGE, sender, getString(R.string.msg_request_denied)));
                            ImageView btn3 = (ImageView) findViewById(R.id.btn_3);
                            btn3.setImageResource(R.drawable.btn_request_broadcast);
                            btn3.setTag(null);
                            break;
                        }
                        // The video grant switches role. btn_3 keeps the true tag set by
                        // startLastmileTest, so the next tap ends the interaction.
                        case Message.APP_BROADCAST_CONTROL_MESSAGE.MSG_CODE_AUTHORIZE:
                            doSwitchToBroadcaster(true);
                            break;
                        // The audio-only path also re-enables btn_3, which
                        // doStartRequestBroadcastAudioOnly disabled while waiting.
                        case Message.APP_BROADCAST_CONTROL_MESSAGE.MSG_CODE_DENY_AUDIO_ONLY: {
                            Message msg = new Message(Message.MSG_TYPE_APP_INTERNAL_MESSAGE, new User(0, strippedAccount), getString(R.string.msg_request_denied));
                            notifyMessageChanged(msg);
                            ImageView btn3 = (ImageView) findViewById(R.id.btn_3);
                            btn3.setImageResource(R.drawable.btn_request_broadcast);
                            btn3.setTag(null);
                            btn3.setEnabled(true);
                            break;
                        }
                        // btn_3 was disabled while waiting and already holds a true tag from
                        // doStartRequestBroadcastAudioOnly, so it only needs enabling and the
                        // cancel icon.
                        case Message.APP_BROADCAST_CONTROL_MESSAGE.MSG_CODE_AUTHORIZE_AUDIO_ONLY: {
                            ImageView btn3 = (ImageView) findViewById(R.id.btn_3);
                            btn3.setEnabled(true);
                            btn3.setImageResource(R.drawable.btn_audio_broadcast_cancel);
                            doSwitchToBroadcasterAudioOnly(true);
                            break;
                        }
                        case Message.APP_BROADCAST_CONTROL_MESSAGE.MSG_CODE_INVITE_INTERACTION: {
                            SimpleMenuDialogWithTitle dialog = new SimpleMenuDialogWithTitle();
                            final String[] menuDataSource = new String[]{
                                    getString(R.string.label_accept), getString(R.string.label_accept_audio_only), getString(R.string.label_deny)};
                            dialog.show(getFragmentManager(), "INVITED_TO_INTERACTION",
                                    getString(R.string.msg_invite_to_interaction, strippedAccount),
                                    menuDataSource, true);
                            dialog.setDialogHandler(new SimpleMenuDialog.DialogHandler() {

                                @Override
                                public void onNegativeClicked(String dialogName) {
                                }

                                @Override
                                public void onMenuItemClicked(String dialogName, int itemId, final String description) {
                                    // Choices are matched by label text against menuDataSource:
                                    // index 2 denies and replies to the inviter, index 1 means
                                    // audio only, and index 0 means full video.
                                    if (TextUtils.equals(description, menuDataSource[2])) {
                                        worker().sendMessage(account, uid, Message.MSG_TYPE_BROADCAST_CONTROL, String.valueOf(Message.APP_BROADCAST_CONTROL_MESSAGE.MSG_CODE_DENY));
                                        return;
                                    }

                                    mOnlyForCallinAudioOnly = TextUtils.equals(description, menuDataSource[1]);
                                    // Invitations skip the last-mile test. With this flag false, a
                                    // later permission grant switches role at once in
                                    // onRequestPermissionsResult.
                                    mOnlyForCallinNeedLastmileTest = false;
                                    // If checkBroadcasterPermissions returns false, nothing
                                    // switches here; onRequestPermissionsResult picks up a later
                                    // grant using the two flags.
                                    if (checkBroadcasterPermissions(mOnlyForCallinAudioOnly)) {
                                        if (TextUtils.equals(description, menuDataSource[0])) {
                                            ImageView btn3 = (ImageView) findViewById(R.id.btn_3);
                                            btn3.setEnabled(true);
                                            btn3.setTag(true);
                                            btn3.setImageResource(R.drawable.btn_request_broadcast_cancel);
                                            doSwitchToBroadcaster(true);
                                        } else if (TextUtils.equals(description, menuDataSource[1])) {
                                            ImageView btn3 = (ImageView) findViewById(R.id.btn_3);
                                            btn3.setEnabled(true);
                                            btn3.setTag(true);
                                            btn3.setImageResource(R.drawable.btn_audio_broadcast_cancel);
                                            doSwitchToBroadcasterAudioOnly(true);
                                        }
                                    }
                                }
                            });
                            break;
                        }
                        case Message.APP_BROADCAST_CONTROL_MESSAGE.MSG_CODE_STOP_INTERACTION: {
                            // The host count and uid are captured before the engine is
                            // reconfigured, because stopInteraction removes this user's surface
                            // later using them.
                            int uidCount = mUidsList.size();
                            int myUid = config().mUid;
                            final ImageView btn3 = (ImageView) findViewById(R.id.btn_3);
                            btn3.setTag(null);
                            btn3.setImageResource(R.drawable.btn_request_broadcast);
                            btn3.setEnabled(true);
                            stopInteraction(uidCount, myUid);

                            // for audience list
                            worker().sendMessage(Message.MSG_TYPE_BROADCAST_STATUS, String.valueOf(Message.APP_BROADCAST_STATUS_MESSAGE.MSG_CODE_VIDEO_INTERACTION_STOPPED));
                            worker().sendMessage(Message.MSG_TYPE_BROADCAST_STATUS, String.valueOf(Message.APP_BROADCAST_STATUS_MESSAGE.MSG_CODE_AUDIO_INTERACTION_STOPPED));
                            break;
                        }
                        default: {
                            Message msg = new Message(Message.MSG_TYPE_APP_INTERNAL_MESSAGE, new User(0, getString(R.string.system)), getString(R.string.msg_msg_type_not_support));
                            notifyMessageChanged(msg);
                            break;
                        }
                    }
                } else if (msgType == Message.MSG_TYPE_KICKED_FROM_ROOM) { // kicked out
                    finish();
                }
            }
        });
    }

    /**
     * Ignores a uid already in the list. The thumbnail is copied from the matching audience entry,
     * or left null if there is none, and the list view is created on first use. Callers notify the
     * adapter afterwards.
     */
    private void addToAudioList(int uid, String account) {
        for (BasicStatusData user : mUidsAudio) {
            if (user.mUid == uid) {
                return;
            }
        }

        String thumbnail = null;
        for (UserStatusWithExtraData user : mAudienceList) {
            if (user.mUid == uid) {
                thumbnail = user.mThumbnail;
                break;
            }
        }

        UserStatusWithExtraData user = new UserStatusWithExtraData(uid, account, thumbnail);
        mUidsAudio.add(user);
        createAudioOnlyUserView();
    }

    /**
     * Removes every entry with this uid, not just the first.
     */
    private void removeFromAudioList(int uid) {
        Iterator<UserStatusWithExtraData> iterator = mUidsAudio.iterator();
        while (iterator.hasNext()) {
            BasicStatusData user = iterator.next();
            if (user.mUid == uid) {
                iterator.remove();
            }
        }
    }

    /**
     * With to true, reconfigures the engine as a video broadcaster and after 1000 ms shows this
     * user's own surface in hidden mode, closes the keyboard and swaps to broadcaster buttons.
     * With to false, it hands off to stopInteraction. Either way the new video status goes to the
     * channel at once, before the delayed UI work runs. The count and uid are captured first so
     * stopInteraction sees the pre-change host count.
     */
    private void doSwitchToBroadcaster(boolean to) {
        final int uidCount = mUidsList.size();
        final int uid = config().mUid;

        log.debug("doSwitchToBroadcaster " + uidCount + " " + (uid & 0xFFFFFFFFL) + " " + to);

        if (to) {
            doConfigEngine(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER, false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() { // wait for reconfig engine
                    doRenderRemoteUi(true, uid, true);

                    EditText v = (EditText) findViewById(R.id.msg_content);
                    closeIME(v);

                    ImageView btn1 = (ImageView) findViewById(R.id.btn_1);
                    ImageView btn2 = (ImageView) findViewById(R.id.btn_2);
                    broadcasterUI(btn1, btn2);
                }
            }, 1000);
        } else {
            stopInteraction(uidCount, uid);
        }

        worker().sendMessage(Message.MSG_TYPE_BROADCAST_STATUS, String.valueOf(to ? Message.APP_BROADCAST_STATUS_MESSAGE.MSG_CODE_VIDEO_INTERACTION_STARTED
                : Message.APP_BROADCAST_STATUS_MESSAGE.MSG_CODE_VIDEO_INTERACTION_STOPPED));
    }

    /**
     * Same as doSwitchToBroadcaster but with video disabled in the engine config and no surface
     * rendered. The status sent is the audio-interaction one, which other screens use to update
     * their speaking list.
     */
    private void doSwitchToBroadcasterAudioOnly(boolean to) {
        final int uidCount = mUidsList.size();
        final int uid = config().mUid;

        log.debug("doSwitchToBroadcasterAudioOnly " + uidCount + " " + (uid & 0xFFFFFFFFL) + " " + to);

        if (to) {
            doConfigEngine(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER, true);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() { // wait for reconfig engine
                    EditText v = (EditText) findViewById(R.id.msg_content);
                    closeIME(v);

                    ImageView btn1 = (ImageView) findViewById(R.id.btn_1);
                    ImageView btn2 = (ImageView) findViewById(R.id.btn_2);
                    broadcasterUI(btn1, btn2, true);
                }
            }, 1000);
        } else {
            stopInteraction(uidCount, uid);
        }

        worker().sendMessage(Message.MSG_TYPE_BROADCAST_STATUS, String.valueOf(to ? Message.APP_BROADCAST_STATUS_MESSAGE.MSG_CODE_AUDIO_INTERACTION_STARTED
                : Message.APP_BROADCAST_STATUS_MESSAGE.MSG_CODE_AUDIO_INTERACTION_STOPPED));
    }

    /**
     * Reconfigures the engine as audience with video enabled. After 1000 ms it removes this user's
     * surface using the caller's pre-change count, so the layout is rebuilt as if this host had
     * left, and then restores the audience buttons. An audio-only user has no surface, so removal
     * stops at its warning, but the buttons are still reset.
     */
    private void stopInteraction(final int uidCount, final int uid) {
        doConfigEngine(io.agora.rtc.Constants.CLIENT_ROLE_AUDIENCE, false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() { // wait for reconfig engine
                doRemoveRemoteUserUi(uidCount, uid);
                ImageView btn1 = (ImageView) findViewById(R.id.btn_1);
                ImageView btn2 = (ImageView) findViewById(R.id.btn_2);
                audienceUI(btn1, btn2);
            }
        }, 1000);
    }

    @Override
    public void onUserList(HashMap<Integer, String> list) {
        channelUserCount = list.size();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audienceCountTextView.setText(channelUserCount + "");
            }
        });

        // Entries whose account appears in the map are removed, and every map entry except the
        // creator (matched by nickname) is added back. Entries whose account is absent from the
        // map are left in place.
        Iterator<UserStatusWithExtraData> iterator = mAudienceList.iterator();
        while (iterator.hasNext()) {
            if (list.containsValue(iterator.next().mAccount)) {
                iterator.remove();
            }
        }

        Iterator<Map.Entry<Integer, String>> entryIterator = list.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<Integer, String> entry = entryIterator.next();
            int uid = entry.getKey();
            String account = entry.getValue();

            if (mLiveRoom != null && TextUtils.equals(mLiveRoom.creatorNick, account)) {
                continue;
            }

            mAudienceList.add(new UserStatusWithExtraData(uid, account));
        }
    }

    @Override
    public void onAuthSuccess(int result) {
    }

    @Override
    public void onUserInfoUpdated(int type, Object... data) {

    }

    @Override
    public void onAudienceInfoUpdated(String account, Object... data) {
        final String url = (String) data[0];

        if (mLiveRoom != null && TextUtils.equals(mLiveRoom.creatorNick, account)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    showCreatorAvatar(url);
                }
            });

            return;
        }

        Iterator<UserStatusWithExtraData> iterator = mAudienceList.iterator();

        log.debug("onAudienceInfoUpdated " + account + " " + url);

        // Updates the first entry with this account. If none exists, a new entry is added whose
        // uid comes from the first chat message sent under that name; online notices store the
        // joining user's uid, so it is usually found, and otherwise it is 0.
        boolean existsInList = false;
        while (iterator.hasNext()) {
            UserStatusWithExtraData user = iterator.next();
            if (TextUtils.equals(user.mAccount, account)) {
                user.mThumbnail = url;
                existsInList = true;
                break;
            }
        }

        if (!existsInList) {
            int uid = 0;
            for (Message msg : mMsgList) {
                if (TextUtils.equals(msg.getSender().name, account)) {
                    uid = msg.getSender().uid;
                    break;
                }
            }
            mAudienceList.add(new UserStatusWithExtraData(uid, account, url));
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                // On first use the list view is created with the current data; afterwards the
                // existing adapter is notified.
                if (!createAudienceListView() && mAudienceListAdapter != null) {
                    mAudienceListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Removes every entry that matches either the account or the uid.
     */
    private void removeFromAudience(int uid, String account) {
        Iterator<UserStatusWithExtraData> iterator = mAudienceList.iterator();

        log.debug("removeFromAudience " + (uid & 0xFFFFFFFFL) + " " + account);

        while (iterator.hasNext()) {
            UserStatusWithExtraData user = iterator.next();
            if (TextUtils.equals(user.mAccount, account) || user.mUid == uid) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onChannelAttrUpdated(String channelID, final String name, final String value, final String type) {
        if (!TextUtils.equals(config().mChannel, channelID)) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (name.startsWith(Message.SIGNAL_KEY_AUDIO_LIST)) {
                    String uidString = name.substring(Message.SIGNAL_KEY_AUDIO_LIST.length());
                    int uid = Long.valueOf(uidString).intValue();

                    switch (type) {
                        case "update":
                            addToAudioList(uid, value);
                            break;
                        case "del":
                            removeFromAudioList(uid);
                            break;
                        case "clear":
                            mUidsAudio.clear();
                            break;
                    }

                    if (mAudioOnlyUserListAdapter != null) {
                        mAudioOnlyUserListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

    }

    @Override
    public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers) {

        // With no speaker data, every audio-only user's volume drops to 0.
        if (speakers == null) {
            Iterator<UserStatusWithExtraData> iterator = mUidsAudio.iterator();
            while (iterator.hasNext()) {
                UserStatusWithExtraData user = iterator.next();
                user.mVolume = 0;
            }
        } else {
            HashMap<Integer, Integer> allDataMap = new HashMap<>(speakers.length);
            for (IRtcEngineEventHandler.AudioVolumeInfo volumeInfo : speakers) {
                // An entry with uid 0 is stored under both 0 and this user's uid, so this user's
                // own audio-only row also gets a volume. Users missing from the report get 0.
                if (volumeInfo.uid == 0) {
                    allDataMap.put(config().mUid, volumeInfo.volume);
                }
                allDataMap.put(volumeInfo.uid, volumeInfo.volume);
            }

            for (UserStatusWithExtraData user : mUidsAudio) {
                Integer volume = allDataMap.get(user.mUid);
                if (volume == null) {
                    volume = 0;
                }
                user.mVolume = volume;

            }
        }

        // Volumes are written on the calling thread, and only the adapter refresh moves to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAudioOnlyUserListAdapter != null) {
                    mAudioOnlyUserListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void deInitUIandEvent() {
        if (mShareViaComp != null) {
            mShareViaComp.onDestroy();
        }

        leaveChannel();
        event().removeEventHandler(this);

        mUidsAudio.clear();
        mUidsList.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    public void onClickClose(View v) {
        finish();
    }

    private void leaveChannel() {
        // Reports leaving to the server over HTTP when a channel is set. The response body is read
        // once and the response closed; the result is only logged.
        if (config().mChannel != null) {
            AppUtil.leaveLiveRoom(config().mUid, config().mChannel, http(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    log.error(Log.getStackTraceString(e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = response.body().string();
                    response.close();

                    log.debug("onResponse leaveLiveRoom " + response + " " + res);
                }
            });
        }

        // The owner announces leaving, which makes every other member's screen finish.
        if (mLiveRoom != null && mLiveRoom.creator == config().mUid) {
            worker().sendMessage(Message.MSG_TYPE_BROADCASTER_LEFT, "LEFT");
        }

        // Everyone announces both interaction types as stopped before leaving, so other screens
        // drop this user from their lists.
        worker().sendMessage(Message.MSG_TYPE_BROADCAST_STATUS, String.valueOf(Message.APP_BROADCAST_STATUS_MESSAGE.MSG_CODE_AUDIO_INTERACTION_STOPPED));
        worker().sendMessage(Message.MSG_TYPE_BROADCAST_STATUS, String.valueOf(Message.APP_BROADCAST_STATUS_MESSAGE.MSG_CODE_VIDEO_INTERACTION_STOPPED));
        worker().leaveChannel(config().mChannel);

        // isBroadcaster reads the current role, so an audience member who became a broadcaster
        // also stops the preview.
        if (isBroadcaster()) {
            worker().preview(false, null, 0);
        }
    }

    /**
     * Builds the popup once and fills it only when it is not already showing. Each share choice
     * goes to doShareAVL with the item's target id.
     */
    public void onShareClicked(View v) {
        if(null == mShareViaPopupWindow) {
            mShareViaPopupWindow = new ShareViaPopupWindow(getBaseContext());
        }

        if (!mShareViaPopupWindow.isShowing()) {
            ArrayList<GenericListItem> data = new ArrayList<>();
            data.add(new GenericListItem(ShareViaComponent.SHARE_VIA_QQ, R.drawable.btn_channel_qq, getString(R.string.label_qq)));
            data.add(new GenericListItem(ShareViaComponent.SHARE_VIA_WECHAT, R.drawable.btn_channel_wechat, getString(R.string.label_wechat)));
            data.add(new GenericListItem(ShareViaComponent.SHARE_VIA_MOMENTS, R.drawable.btn_channel_wechat_moments, getString(R.string.label_moments)));
            data.add(new GenericListItem(ShareViaComponent.SHARE_VIA_LINK, R.drawable.btn_channel_link, getString(R.string.label_share_via_link)));
            mShareViaPopupWindow.show(v ,data);
            mShareViaPopupWindow.addItemClickHandler(new ItemClickHandler() {
                @Override
                public void onItemClicked(int id, Object obj) {
                    doShareAVL(id);
                }
            });
        }
    }

    /**
     * Offers five tracks, each built as GenericListItem(id, repeat count, file name from
     * music_list_for_mix, mode label). On a click the label sets the flags: "Loopback" turns
     * loopback on, and labels starting with "Replace" turn replace on. The repeat count is read
     * back from mIconRes, where the second constructor argument is kept. For example, "Repeat 2"
     * gives loopback false, replace false and times 2. The string array needs at least five
     * entries.
     */
    private void doShowMusicList(View v) {
        if(null == mMusicListPopupWindow) {
            mMusicListPopupWindow = new MusicListPopupWindow(getBaseContext());
        }

        if (!mMusicListPopupWindow.isShowing()) {
            ArrayList<GenericListItem> data = new ArrayList<>();
            String [] source = getResources().getStringArray(R.array.music_list_for_mix);
            data.add(new GenericListItem(0 /*music id*/, 1 /*repeat times*/, source[0], "Normal"));
            data.add(new GenericListItem(1, 1, source[1], "Loopback"));
            data.add(new GenericListItem(2, 1, source[2], "Replace"));
            data.add(new GenericListItem(3, 2, source[3], "Repeat 2"));
            data.add(new GenericListItem(4, -1, source[4], "Repeat -1"));

            mMusicListPopupWindow.show(v, data);
            mMusicListPopupWindow.addItemClickHandler(new ItemClickHandler() {
                @Override
                public void onItemClicked(int id, final Object obj) {
                    // Mixing starts on a new thread, and the file is looked up under the music
                    // folder of AppUtil.APP_DIRECTORY.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            GenericListItem item = ((GenericListItem) obj);
                            boolean loopback = "Loopback".equals(item.mDesc);
                            boolean replace = item.mDesc.startsWith("Replace");
                            int times = item.mIconRes;
                            rtcEngine().startAudioMixing(AppUtil.APP_DIRECTORY + File.separator + "music" + File.separator + item.mName,
                                    loopback, replace, times);

                        }
                    }).start();
                }
            });
        }
    }

    public void onBtn3Clicked(View v) {
        // For the room owner btn_3 toggles music. The first tap (null tag) shows the music list
        // with the cancel icon, and the next tap stops mixing.
        if (mLiveRoom != null && mLiveRoom.creator == config().mUid) {
            boolean enabled = v.getTag() == null || (!(boolean) v.getTag());

            v.setTag(enabled);
            ImageView iv = (ImageView) v;
            if (enabled) {
                iv.setImageResource(R.drawable.btn_music_cancel);
            } else {
                iv.setImageResource(R.drawable.btn_music);
            }


            if (enabled) {
                doShowMusicList(v);
            } else {
                rtcEngine().stopAudioMixing();
            }

            return;
        }

        if(null == mSimpleActionPopupWindow) {
            mSimpleActionPopupWindow = new SimpleActionPopupWindow(getBaseContext());
        }

        if (!mSimpleActionPopupWindow.isShowing()) {
            // For other users, a true tag means a request or interaction is active, and this tap
            // ends it. Otherwise a popup offers the two request kinds, where id 1 means audio
            // only, and both go through the permission check with the last-mile flag set.
            boolean cancelled = (v.getTag() != null && ((boolean) v.getTag()));
            if (cancelled) {
                View btn_1 = findViewById(R.id.btn_1);
                View btn_2 = findViewById(R.id.btn_2);

                // Audio-only broadcasters have btn_1 hidden, and audience members have btn_2
                // hidden, so only video broadcasters show both buttons.
                boolean videoInteraction = (btn_1.getVisibility() == View.VISIBLE && btn_2.getVisibility() == View.VISIBLE);

                if (videoInteraction) {
                    doSwitchToBroadcaster(false);
                } else {
                    doSwitchToBroadcasterAudioOnly(false);
                }

                ImageView iv = (ImageView) v;
                iv.setImageResource(R.drawable.btn_request_broadcast);
                v.setTag(null);
            } else {
                ArrayList<GenericListItem> data = new ArrayList<>();
                String[] source = getResources().getStringArray(R.array.request_broadcast_type);
                data.add(new GenericListItem(0, 0, source[0], null));
                data.add(new GenericListItem(1, 0, source[1], null));
                mSimpleActionPopupWindow.show(v, data);
                mSimpleActionPopupWindow.addItemClickHandler(new ItemClickHandler() {
                    @Override
                    public void onItemClicked(int id, Object obj) {
                        mOnlyForCallinAudioOnly = id == 1;
                        mOnlyForCallinNeedLastmileTest = true;
                        doCheckAndShowPermissionRequest(mOnlyForCallinAudioOnly);
                    }
                });
            }
        }
    }

    /**
     * With permissions in place, a video call-in first runs the last-mile test, while an
     * audio-only one sends its request at once.
     */
    private void doCheckAndShowPermissionRequest(boolean audioOnly) {
        if (checkBroadcasterPermissions(audioOnly)) {
            View v = findViewById(R.id.btn_3);
            if (!audioOnly) {
                startLastmileTest(v);
            } else {
                doStartRequestBroadcastAudioOnly(v);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mOnlyForCallinAudioOnly && requestCode == ConstantApp.PERMISSION_REQ_ID_RECORD_AUDIO) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mOnlyForCallinNeedLastmileTest) {
                    doCheckAndShowPermissionRequest(true);
                } else {
                    ImageView btn3 = (ImageView) findViewById(R.id.btn_3);
                    btn3.setEnabled(true);
                    btn3.setTag(true);
                    btn3.setImageResource(R.drawable.btn_audio_broadcast_cancel);
                    doSwitchToBroadcasterAudioOnly(true);
                }
            } else {
                showShortToast("No permission for " + Manifest.permission.RECORD_AUDIO);
            }

            mOnlyForCallinNeedLastmileTest = false;
            mOnlyForCallinAudioOnly = false;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The camera result is checked even after the superclass handled it. A denial or an empty
        // result stops here. A grant continues a video request or switches straight to video
        // broadcasting, and then both flags are reset.
        if(requestCode == ConstantApp.PERMISSION_REQ_ID_CAMERA &&
                (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            return;
        } else if(requestCode == ConstantApp.PERMISSION_REQ_ID_CAMERA) {
            if (mOnlyForCallinNeedLastmileTest) {
                doCheckAndShowPermissionRequest(false);
            } else {
                final ImageView btn3 = (ImageView) findViewById(R.id.btn_3);
                btn3.setEnabled(true);
                btn3.setTag(true);
                btn3.setImageResource(R.drawable.btn_request_broadcast_cancel);
                doSwitchToBroadcaster(true);
            }

            mOnlyForCallinNeedLastmileTest = false;
            mOnlyForCallinAudioOnly = false;
        }
    }

    /**
     * Flips btn_3's tag. When starting, it shows the cancel icon, disables the button and starts
     * the test, and after 10 s doStopLastmileTest runs unless the completion notice came first.
     * When the tag was already true, this only resets the icon and tag.
     */
    private void startLastmileTest(final View v) {
        boolean requesting = !(v.getTag() != null && ((boolean) v.getTag()));
        v.setTag(requesting);
        ((ImageView) v).setImageResource(requesting ? R.drawable.btn_request_broadcast_cancel : R.drawable.btn_request_broadcast);

        if (requesting) {
            v.setEnabled(false);
            rtcEngine().enableLastmileTest();

            log.debug("enableLastmileTest " + v);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doStopLastmileTest(v);
                }
            }, 1000 * 10);
        }
    }

    /**
     * Uses the same toggle as the last-mile test but sends the audio-only request to the creator
     * right away with content "0". The button stays disabled until the owner replies; a denial
     * re-enables it and a grant enables it.
     */
    private void doStartRequestBroadcastAudioOnly(final View v) {
        boolean requesting = !(v.getTag() != null && ((boolean) v.getTag()));
        v.setTag(requesting);
        ((ImageView) v).setImageResource(requesting ? R.drawable.btn_request_broadcast_cancel : R.drawable.btn_request_broadcast);

        log.debug("doStartRequestBroadcastAudioOnly " + v + " " + mLiveRoom + " " + requesting);

        if (requesting) {
            v.setEnabled(false);

            if (mLiveRoom != null) {
                worker().sendMessage(mLiveRoom.creatorNick, (int) mLiveRoom.creator, Message.MSG_TYPE_REQUEST_BROADCAST_AUDIO_ONLY, String.valueOf(0));
            }
        }
    }

    /**
     * Acts at most once per test. The button is disabled only while a test runs, so an enabled
     * button means the test was already stopped. Then it sends the measured network quality to the
     * creator as a video broadcast request.
     */
    private void doStopLastmileTest(View v) {
        if(v.isEnabled()) return;

        log.debug("disableLastmileTest " + v + " " + mLiveRoom);

        rtcEngine().disableLastmileTest();
        v.setEnabled(true);

        if (mLiveRoom != null) {
            String msg = String.valueOf(config().mNetworkQuality);
            worker().sendMessage(mLiveRoom.creatorNick, (int) mLiveRoom.creator, Message.MSG_TYPE_REQUEST_BROADCAST, msg);
        }
    }

    public void onBtn4Clicked(final View v) {
        // Video broadcasters get the beautification panel; audience members and audio-only
        // broadcasters get the gift list.
        if (isBroadcaster() && !audioOnly) {
            if(null == mFaceBeautificationPopupWindow) {
                mFaceBeautificationPopupWindow = new FaceBeautificationPopupWindow(getBaseContext());
            }

            if (!mFaceBeautificationPopupWindow.isShowing()) {
                mFaceBeautificationPopupWindow.show(v, new FaceBeautificationPopupWindow.UserEventHandler() {
                    @Override
                    public void onFBSwitch(boolean on) {
                        // The global flag is set before the pre-processor is enabled and cleared
                        // only after it is disabled.
                        if (on) {
                            Constant.BEAUTY_EFFECT_ENABLED = true;
                            worker().enablePreProcessor();
                        } else {
                            worker().disablePreProcessor();
                            Constant.BEAUTY_EFFECT_ENABLED = false;
                        }
                    }

                    @Override
                    public void onContrastLevelSet(float level) {
                        worker().setBeautyEffectParameters(Constant.BEAUTY_OPTIONS.lighteningLevel,
                                Constant.BEAUTY_OPTIONS.smoothnessLevel, Constant.BEAUTY_OPTIONS.rednessLevel);
                    }

                    @Override
                    public void onLightnessSet(float level) {
                        // Each slider call sends all three levels again, changing only its own and
                        // taking the rest from Constant.BEAUTY_OPTIONS.
                        worker().setBeautyEffectParameters(level,
                                Constant.BEAUTY_OPTIONS.smoothnessLevel, Constant.BEAUTY_OPTIONS.rednessLevel);
                    }

                    @Override
                    public void onSmoothnessSet(float level) {
                        worker().setBeautyEffectParameters(Constant.BEAUTY_OPTIONS.lighteningLevel,
                                level, Constant.BEAUTY_OPTIONS.rednessLevel);
                    }

                    @Override
                    public void onRednessSet(float level) {
                        worker().setBeautyEffectParameters(Constant.BEAUTY_OPTIONS.lighteningLevel,
                                Constant.BEAUTY_OPTIONS.smoothnessLevel, level);
                    }
                });
            }
        } else {
            if(null == mPresentListPopupWindow) {
                mPresentListPopupWindow = new PresentListPopupWindow(getBaseContext());
            }

            if (!mPresentListPopupWindow.isShowing()) {
                ArrayList<GenericListItem> data = new ArrayList<>();
                data.add(new GenericListItem(Message.APP_PRESENT_MESSAGE.MSG_CODE_BEAR, R.drawable.gift_bear));
                data.add(new GenericListItem(Message.APP_PRESENT_MESSAGE.MSG_CODE_CAKE, R.drawable.gift_cake));
                data.add(new GenericListItem(Message.APP_PRESENT_MESSAGE.MSG_CODE_FLOWER, R.drawable.gift_flower));
                data.add(new GenericListItem(Message.APP_PRESENT_MESSAGE.MSG_CODE_RING, R.drawable.gift_ring));
                data.add(new GenericListItem(Message.APP_PRESENT_MESSAGE.MSG_CODE_SUPER_CAR, R.drawable.gift_car));
                data.add(new GenericListItem(Message.APP_PRESENT_MESSAGE.MSG_CODE_YACHT, R.drawable.gift_yacht_s));
                mPresentListPopupWindow.show(v, data);
                mPresentListPopupWindow.addItemClickHandler(new ItemClickHandler() {
                    @Override
                    public void onItemClicked(int id, Object obj) {
                        // The chosen gift is animated here first and then sent to the channel,
                        // where other screens animate their own copy. The like code is not
                        // animated by this click.
                        if (id != Message.APP_PRESENT_MESSAGE.MSG_CODE_LIKE) {
                            if (id == Message.APP_PRESENT_MESSAGE.MSG_CODE_SUPER_CAR || id == Message.APP_PRESENT_MESSAGE.MSG_CODE_YACHT) {
                                doExpensivePresent(config().mAccount, id);
                            } else {
                                doPresentAnimation(config().mAccount, id);
                            }
                        }

                        worker().sendMessage(Message.MSG_TYPE_PRESENT, String.valueOf(id));
                    }
                });
            }
        }
    }

    public void onShowHideClicked(View v) {
        // The view tag holds the hidden state. A null tag counts as shown, so the first tap hides.
        boolean toHide = v.getTag() == null || (!(boolean) v.getTag());
        v.setTag(toHide);
        doShowButtons(toHide);
    }

    private void doShowButtons(boolean hide) {
        View topArea = findViewById(R.id.top_area);
        topArea.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);

        findViewById(R.id.btn_1).setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        // btn_2 is restored only for broadcasters, because audienceUI hides it. The passphrase is
        // shown again only when it has text.
        if (isBroadcaster()) {
            findViewById(R.id.btn_2).setVisibility(hide ? View.INVISIBLE : View.VISIBLE);

            TextView passphraseTextView = (TextView) findViewById(R.id.passphrase_for_room);
            String passphrase = passphraseTextView.getText().toString();
            if (!TextUtils.isEmpty(passphrase)) {
                passphraseTextView.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
            }
        }
        findViewById(R.id.btn_3).setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.btn_4).setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.btn_share).setVisibility(hide ? View.INVISIBLE : View.VISIBLE);

        findViewById(R.id.msg_list).setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The end point is set in a post so the view has been measured: the top centre of the view.
     * The six bitmaps load once, and the index cycles 0 to 5, so the seventh like uses index 0
     * again.
     */
    private void doLikeAnimation() {
        mLikeAnimationView = (LikeAnimationView) findViewById(R.id.like_animation_view);
        mLikeAnimationView.post(new Runnable() {
            @Override
            public void run() {
                mLikeAnimationView.setEndPoint(new PointF(mLikeAnimationView.getMeasuredWidth() / 2, 0));

                mLikeAnimationView.setLikeAnimationViewProvider(new LikeAnimationViewProvider());
            }
        });

        if (mAnimationItemList == null) {
            mAnimationItemList = new ArrayList<>();

            mAnimationItemList.add(((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.animation_blue, null)).getBitmap());
            mAnimationItemList.add(((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.animation_cat, null)).getBitmap());
            mAnimationItemList.add(((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.animation_dog, null)).getBitmap());
            mAnimationItemList.add(((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.animation_green, null)).getBitmap());
            mAnimationItemList.add(((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.animation_red, null)).getBitmap());
            mAnimationItemList.add(((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.animation_yellow, null)).getBitmap());
        }

        if (mStartIndex == mAnimationItemList.size()) {
            mStartIndex = 0;
        }

        mLikeAnimationView.startAnimation(mStartIndex);
        mStartIndex++;
    }

    /**
     * Only yacht and super car codes animate; any other type returns before any view work. Each
     * call makes a new SpringSystem, and each new spring starts at 0, so every present begins from
     * the view's original position.
     */
    private void doExpensivePresent(final String account, int type) {
        String giftPresentSent = null;
        int iconRes = 0;
        switch (type) {
            case Message.APP_PRESENT_MESSAGE.MSG_CODE_YACHT: {
                iconRes = R.drawable.gift_yacht_l;
                giftPresentSent = getString(R.string.msg_gift_sent, getString(R.string.label_gift_yacht));
                break;
            }
            case Message.APP_PRESENT_MESSAGE.MSG_CODE_SUPER_CAR: {
                iconRes = R.drawable.running_super_car;
                giftPresentSent = getString(R.string.msg_gift_sent, getString(R.string.label_gift_super_car));
                break;
            }
            default:
                return;
        }

        final SpringSystem springSystem = SpringSystem.create();

        if (type == Message.APP_PRESENT_MESSAGE.MSG_CODE_SUPER_CAR) {
            if (mSuperCarAnimation == null) {
                // The first-phase step is measured once, when the view is first inflated.
                FIRST_PHASE_ANIMATION_VALUE = getResources().getDimensionPixelOffset(R.dimen.first_phase_animation_step);
                ViewStub animation = (ViewStub) findViewById(R.id.super_car_animation_stub);
                mSuperCarAnimation = (RelativeLayout) animation.inflate();
            }

            ((TextView) mSuperCarAnimation.findViewById(R.id.present_sender)).setText(ConstantApp.stripeColon(account));
            ((TextView) mSuperCarAnimation.findViewById(R.id.present_message)).setText(giftPresentSent);
            mSuperCarAnimation.findViewById(R.id.present_thumbnail).setBackgroundResource(iconRes);
            ((AnimationDrawable) mSuperCarAnimation.findViewById(R.id.present_thumbnail).getBackground()).start();

            Spring springSuperCar = springSystem.createSpring();
            // The spring value moves X at 2.5 times Y (7.5 / 3), giving a diagonal path. The first
            // spring is bouncy and goes from 0 to one step; once at rest, a second spring carries
            // it from one step to nine steps. With a 100 px step it settles at (250, 100) and then
            // moves to (2250, 900).
            springSuperCar.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(86, 7)).addListener(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    float value = (float) spring.getCurrentValue();
                    mSuperCarAnimation.setTranslationX(value * 7.5f / 3);
                    mSuperCarAnimation.setTranslationY(value);
                }

                @Override
                public void onSpringAtRest(Spring spring) {
                    Spring nextSpring = springSystem.createSpring();
                    nextSpring.setCurrentValue(FIRST_PHASE_ANIMATION_VALUE).
                            setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(80, 30)).addListener(new SimpleSpringListener() {
                        @Override
                        public void onSpringUpdate(Spring spring) {
                            float value = (float) spring.getCurrentValue();
                            mSuperCarAnimation.setTranslationX(value * 7.5f / 3);
                            mSuperCarAnimation.setTranslationY(value);
                        }
                    });

                    nextSpring.setEndValue(nextSpring.getCurrentValue() + FIRST_PHASE_ANIMATION_VALUE * 8);
                }
            });
            springSuperCar.setEndValue(springSuperCar.getCurrentValue() + FIRST_PHASE_ANIMATION_VALUE);
        } else if (type == Message.APP_PRESENT_MESSAGE.MSG_CODE_YACHT) {
            if (mYachtAnimation == null) {
                // The yacht distance is the screen width plus 400, measured once, and the spring
                // runs 100 px further. On a 1080 px wide screen it ends 1580 px from the start.
                YACHT_ANIMATION_DISTANCE = getResources().getDisplayMetrics().widthPixels + 400;
                ViewStub animation = (ViewStub) findViewById(R.id.yacht_animation_stub);
                mYachtAnimation = (RelativeLayout) animation.inflate();
            }

            ((TextView) mYachtAnimation.findViewById(R.id.present_sender)).setText(ConstantApp.stripeColon(account));
            ((TextView) mYachtAnimation.findViewById(R.id.present_message)).setText(giftPresentSent);
            mYachtAnimation.findViewById(R.id.present_thumbnail).setBackgroundResource(iconRes);

            // Run wave animation
            animateWave(findViewById(R.id.the_waves_1), 60);
            animateWave(findViewById(R.id.the_waves_2), -100);
            animateWave(findViewById(R.id.the_waves_3), 120);

            // Run yacht animation
            Spring springYacht = springSystem.createSpring();
            springYacht.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(30, 80)).addListener(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    float value = (float) spring.getCurrentValue();
                    mYachtAnimation.setTranslationX(value);
                }

            });
            springYacht.setEndValue(springYacht.getCurrentValue() + YACHT_ANIMATION_DISTANCE + 100);
        }
    }

    /**
     * Slides the view linearly for 800 ms, repeated 4 times in reverse: five passes, or 4000 ms,
     * ending at the shifted position. Then it clears the animation, fades from 1.0 to 0.2 over 300
     * ms and hides the view. Alpha is reset to 1.0 at the start of each call.
     */
    private void animateWave(final View v, int translation) {
        v.setAlpha(1.0f);

        TranslateAnimation translate = new TranslateAnimation(0, translation, 0, 0);
        translate.setInterpolator(new LinearInterpolator());
        translate.setDuration(800);
        translate.setRepeatCount(4);
        translate.setRepeatMode(Animation.REVERSE);

        v.startAnimation(translate);

        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {
                v.clearAnimation();

                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.2f);
                fadeOutAnimation.setDuration(300);
                v.startAnimation(fadeOutAnimation);

                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation anim) {

                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                        v.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }
        });
    }
    
    /**
     * The card view is inflated once, and an unknown type returns before any animation starts.
     */
    private void doPresentAnimation(String account, int type) {
        if (mPresentAnimation == null) {
            ViewStub animation = (ViewStub) findViewById(R.id.present_animation_stub);
            mPresentAnimation = (RelativeLayout) animation.inflate();
        }

        int iconRes = 0;
        String presentWord = null;
        switch (type) {
            case Message.APP_PRESENT_MESSAGE.MSG_CODE_FLOWER:
                iconRes = R.drawable.gift_flower;
                presentWord = getString(R.string.msg_gift_sent, getString(R.string.label_gift_flower));
                break;
            case Message.APP_PRESENT_MESSAGE.MSG_CODE_BEAR:
                iconRes = R.drawable.gift_bear;
                presentWord = getString(R.string.msg_gift_sent, getString(R.string.label_gift_bear));
                break;
            case Message.APP_PRESENT_MESSAGE.MSG_CODE_CAKE:
                iconRes = R.drawable.gift_cake;
                presentWord = getString(R.string.msg_gift_sent, getString(R.string.label_gift_cake));
                break;
            case Message.APP_PRESENT_MESSAGE.MSG_CODE_RING:
                iconRes = R.drawable.gift_ring;
                presentWord = getString(R.string.msg_gift_sent, getString(R.string.label_gift_ring));
                break;
            default:
                return;
        }

        ((TextView) mPresentAnimation.findViewById(R.id.present_sender)).setText(ConstantApp.stripeColon(account));
        ((TextView) mPresentAnimation.findViewById(R.id.present_message)).setText(presentWord);
        ((ImageView) mPresentAnimation.findViewById(R.id.present_thumbnail)).setImageResource(iconRes);

        final SpringSystem springSystem = SpringSystem.create();

            final int translationX = getResources().getDimensionPixelOffset(R.dimen.present_translation_x);
            final int translationY = getResources().getDimensionPixelOffset(R.dimen.present_translation_y);
            Spring spring = springSystem.createSpring();
            // Phase one moves X from 0 to translationX while alpha follows value / translationX,
            // rising from 0 to 1, and above 1 while the spring overshoots.
            spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(86, 7)).addListener(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    float value = (float) spring.getCurrentValue();
                    mPresentAnimation.setTranslationX(value);
                    mPresentAnimation.setAlpha(value / translationX);
                }

                @Override
                public void onSpringAtRest(Spring spring) {
                    Spring nextSpring = springSystem.createSpring();
                    // Phase two moves Y from 0 to -translationY. The map gives 1 - value, so alpha
                    // = (translationY - 1 + value) / translationY; with translationY 100, that is
                    // 0.99 at value 0 and -0.01 at -100, so the card fades while it rises.
                    nextSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(50, 10)).addListener(new SimpleSpringListener() {
                        @Override
                        public void onSpringUpdate(Spring spring) {
                            float value = (float) spring.getCurrentValue();
                            float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(value, 0, 1, 1, 0);
                            float alpha = (translationY - mappedValue) / translationY;
                            mPresentAnimation.setTranslationY(value);
                            mPresentAnimation.setAlpha(alpha);
                        }

                        @Override
                        public void onSpringAtRest(Spring spring) {
                            // At rest the card is moved back down by translationY, which puts its
                            // vertical offset back at 0 while it stays faded.
                            mPresentAnimation.setY(mPresentAnimation.getY() + translationY);
                        }
                    });

                    nextSpring.setEndValue(nextSpring.getCurrentValue() - translationY);
                }
            });

            spring.setEndValue(spring.getCurrentValue() + translationX);
    }

    /**
     * Builds the share query from the URL-encoded channel (cname) and broadcaster (id), then adds
     * dual=1 and mode=1; only that last audio-only form is passed on. The encoding exception
     * cannot occur in practice, because every Java platform must support UTF-8.
     */
    private void doShareAVL(int target) {
        // Generate link URL here
        String broadcaster = ConstantApp.stripeColon(config().mAccount);
        final String channel = config().mChannel;
        String base = "http://live-share.example/?";

        String cname = null;
        String name = null;
        try {
            cname = "cname=" + URLEncoder.encode(channel, "UTF-8");
            name = URLEncoder.encode(broadcaster, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.warn(Log.getStackTraceString(e));
        }
        base = base + cname + "&id=" + name;
        String dual = base + "&dual=1";
        String audioOnlyUrl = dual + "&mode=1";

        // The two targets that need an installed app return without sharing when isPkgInstalled
        // reports the package missing.
        if (ShareViaComponent.SHARE_VIA_WECHAT == target) {
            if (!isPkgInstalled("com.tencent.mm")) {
                return;
            }
        }

        if (ShareViaComponent.SHARE_VIA_QQ == target) {
            if (!isPkgInstalled("com.tencent.mobileqq")) {
                return;
            }
        }

        mShareViaComp.onShareClicked(target, broadcaster, channel, audioOnlyUrl);
    }

    /**
     * Maps the Integer index from LikeAnimationView to a like bitmap, or returns null before the
     * list is loaded. doLikeAnimation keeps the index below the list size.
     */
    class LikeAnimationViewProvider implements LikeAnimationView.Provider {
        @Override
        public Bitmap getBitmap(Object index) {
            return mAnimationItemList == null ? null : mAnimationItemList.get((Integer) index);
        }
    }

    /**
     * The role check shared by initUIandEvent, which uses the intent's role, and the no-argument
     * form, which uses the stored config role.
     */
    private boolean isBroadcaster(int cRole) {
        return cRole == io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER;
    }
}
