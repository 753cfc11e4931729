/*
 * Callback contract for listeners of engine and signaling events, each called for every registered
 * listener by MyEngineEventHandler. App-internal notices such as a user joining or leaving, or a
 * change in signaling state, arrive through the channel form of onMsgReceived with a null channel.
 */
package io.agora.vlive.model;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.HashMap;

public interface EventHandler {
    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onUserOffline(int uid, int reason);

    void onAuthSuccess(int code);

    void onUserInfoUpdated(int type, Object... infos);

    /**
     * Channel message. channel is the channel id, or null for app internal events.
     */
    void onMsgReceived(String channel, int type, int uid, String account, String content);

    /**
     * Form used for instant messages, which carry no channel; the sender uid comes first.
     */
    void onMsgReceived(int uid, int type, String account, String content);

    void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers);

    void onUserList(HashMap<Integer, String> userList);

    void onChannelAttrUpdated(String channelID, String name, String value, String type);

    // room/channel info updated
    void onAudienceInfoUpdated(String account, Object... infos);
}
