/*
 * Declares the operations of a signaling client: login and logout, instant, channel and app
 * messages, channel membership and attributes, call invitations, raw invoke calls, and the start,
 * stop and destroy lifecycle. Alongside them it declares integer error codes grouped by module and
 * the ICallBack listener interface that callbackSet takes.
 */
package io.agora;

public interface IAgoraAPI {

    public void setBackground(int ifGoBackground);

    public void setNetworkStatus(int ifLost);

    public int getStatus();

    public int getSdkVersion();

    public void login(String vendorKey, String account, String dynamicKey, int uid, String optionalInfo);

    public void login2(String vendorKey, String account, String dynamicKey, int uid, String optionalInfo, int connectionIdleTimeout, int ifKeepOnline);

    public void messageInstantSend(String dest, int uid, String msg, String optionalMsgID);

    public void messageInstantSend2(String dest, int uid, String msg, String optionalMsgID, String account);

    public void messageAppSend(String account, String msg);

    public void messageChannelSend(String channelID, String msg, String optionalMsgID);

    public void messageChatSend(String destAccount, int uid, String msg, String optionalMsgID);

    public void messagePushSend(String dest, int uid, String data, String optionalMsgID);

    public void messageDTMFSend(int uid, String name, String dtmf);

    public void messageChannelSend2(String channelID, String account, String msg, String optionalMsgID);

    public void messageChannelSendForce(String channelID, String msg, String optionalMsgID);

    public void logout();

    public void queryUserStatus(String account);

    public void ping();

    /**
     * AgoraAPIOnlySignal.init uses this with keys starting with an underscore to pass the device
     * model and release, the device ID and the vendor key.
     */
    public void dbg(String key, String value);

    /**
     * AgoraAPI overrides this and channelLeave so the same change is also queued for its media
     * engine.
     */
    public void channelJoin(String channelID);

    public void channelLeave(String channelID);

    public void channelQueryUserNum(String channelID);

    public void channelQueryUserIsIn(String channelID, String account);

    public void channelSetAttr(String key, String name, String value);
    public void setAttr(String name, String value);
    public void channelDelAttr(String key, String name);
    public void channelClearAttr(String key);
    public void getAttrAll();
    public void getAttr(String account);

    public void getUserAttrAll(String account);
    public void getUserAttr(String account, String name);

    public void channelInviteUser(String channelID, String account, int uid);
    public void channelInviteUser2(String channelID, String account, String extra);

    public void channelInviteAccept(String channelID, String account, int uid, String extra);

    public void channelInviteRefuse(String channelID, String account, int uid, String extra);

    public void channelInviteEnd(String channelID, String account, int uid);

    public void channelInvitePhone(String channelID, String phoneNumber, int uid);

    public void channelInvitePhone2(String channelID, String phoneNumber, String extra);

    public void channelInvitePhone3(String channelID, String phoneNumber, String customType, String extra);

    public void channelInviteDTMF(String channelID, String phoneNumber, String dtmf);

    public void invoke(String cmd, String parameters, String extra);

    public void bc_call(String baseKey, String baseData, String extra);

    /**
     * AgoraAPIOnlySignal only retargets its internal wrapper here, so the listener can be replaced
     * at any time after init.
     */
    public void callbackSet(ICallBack callback);

    public ICallBack callbackGet();

    /**
     * In AgoraAPIOnlySignal this returns at once and runs the loop on a thread named AgoraSDKLoop.
     */
    public void start();

    public void stop();

    /**
     * In AgoraAPIOnlySignal this returns the object to the pool that createInstance draws from
     * instead of releasing it.
     */
    public void destroy() ;
 
    public int isOnline();

    /**
     * Each module owns a block of one hundred codes starting with its catch-all _OTHER; 0 is
     * success, general errors start at 1000.
     */
    public int ECODE_SUCCESS = 0;
    // 200: login module
    public int ECODE_LOGIN_E_OTHER = 200;
    /**
     * Fields of an interface are implicitly public, static and final, so these are compile-time
     * constants that javac inlines into the code reading them. Changing a value means recompiling
     * that code too.
     */
    public int ECODE_LOGIN_E_NET = 201;
    public int ECODE_LOGIN_E_FAILED = 202;
    public int ECODE_LOGIN_E_CANCEL = 203;
    public int ECODE_LOGIN_E_TOKENEXPIRED = 204;
    public int ECODE_LOGIN_E_OLDVERSION = 205;
    public int ECODE_LOGIN_E_TOKENWRONG = 206;
    public int ECODE_LOGIN_E_TOKEN_KICKED = 207;     // 被其他用户踢出
    public int ECODE_LOGIN_E_ALREADY_LOGIN = 208;    // 已经登录成功了
    public int ECODE_LOGIN_E_INVALID_USER = 209;     // username错误
    // 100: logout module
    public int ECODE_LOGOUT_E_OTHER = 100;
    /**
     * The logout block is numbered below the login block though declared after it, so numeric
     * order does not follow declaration order.
     */
    public int ECODE_LOGOUT_E_USER = 101;
    public int ECODE_LOGOUT_E_NET = 102;
    public int ECODE_LOGOUT_E_KICKED = 103;
    public int ECODE_LOGOUT_E_PACKET = 104;
    public int ECODE_LOGOUT_E_TOKENEXPIRED = 105;
    public int ECODE_LOGOUT_E_OLDVERSION = 106;
    public int ECODE_LOGOUT_E_TOKENWRONG = 107;
    public int ECODE_LOGOUT_E_ALREADY_LOGOUT = 108;  // 已经登出了
    // 300: join channel module
    public int ECODE_JOINCHANNEL_E_OTHER = 300;
    // 400: send message module
    public int ECODE_SENDMESSAGE_E_OTHER = 400;
    public int ECODE_SENDMESSAGE_E_TIMEOUT = 401;
    // 500: query user num module
    public int ECODE_QUERYUSERNUM_E_OTHER = 500;
    public int ECODE_QUERYUSERNUM_E_TIMEOUT = 501;
    public int ECODE_QUERYUSERNUM_E_BYUSER = 502;
    // 600: leave channel module
    public int ECODE_LEAVECHANNEL_E_OTHER = 600;
    public int ECODE_LEAVECHANNEL_E_KICKED = 601;
    public int ECODE_LEAVECHANNEL_E_BYUSER = 602;
    public int ECODE_LEAVECHANNEL_E_LOGOUT = 603;
    public int ECODE_LEAVECHANNEL_E_DISCONN = 604;
    // 700: invite call module
    public int ECODE_INVITE_E_OTHER = 700;
    /**
     * The hundreds digit gives the module and the rest gives the case. For 704, 704 / 100 = 7 is
     * the invite block and 704 % 100 = 4 the case within it.
     */
    public int ECODE_INVITE_E_REINVITE = 701;
    public int ECODE_INVITE_E_NET = 702;
    public int ECODE_INVITE_E_PEEROFFLINE = 703;
    public int ECODE_INVITE_E_TIMEOUT = 704;
    public int ECODE_INVITE_E_CANTRECV = 705;

    /**
     * Values from 1000 up lie outside every module block above, the highest of which ends at 705.
     */
    public int ECODE_GENERAL_E = 1000;
    public int ECODE_GENERAL_E_FAILED = 1001;
    public int ECODE_GENERAL_E_UNKNOWN = 1002;
    public int ECODE_GENERAL_E_NOT_LOGIN = 1003;         // 未登录
    public int ECODE_GENERAL_E_WRONG_PARAM = 1004;       // 参数错误
    public int ECODE_GENERAL_E_LARGE_PARAM = 1005;       // 参数太长


    /**
     * A member interface of an interface is implicitly public and static, so it can be used
     * outside the package without a modifier. It has no default methods, so an implementer must
     * define every one.
     */
    interface ICallBack {

        // called by agora api
        public void onLoginSuccess(int uid, int userAccount);

        public void onLoginFailed(int ecode);

        public void onLogout(int ecode);

        public void onReconnecting(int nretry);

        public void onReconnected(int fd);

        public void onMessageSendError(String msgID, int ecode);

        public void onMessageSendProgress(String account, String msgID, String type, String info);

        public void onMessageSendSuccess(String msgID);

        // 跟某个频道有关的回调, 包括:

        public void onMessageInstantReceive(final String account, final int uid, final String msg);

        /**
         * final on an interface method parameter binds no implementer, which may declare it final
         * or not.
         */
        public void onMessageChannelReceive(String channelID, String account, int uid, final String msg);

        public void onMessageAppReceived(final String msg);



        public void onChannelJoined(String channelID);

        public void onChannelJoinFailed(String channelID, int ecode);

        public void onChannelLeaved(String channelID, int ecode);

        // 频道用户列表
        public void onChannelUserJoined(String account, int uid);

        public void onChannelUserLeaved(String account, int uid);

        /**
         * accounts[] is the C-style form of String[]. The two arrays are separate parameters, so
         * nothing in this signature ties their lengths together.
         */
        public void onChannelUserList(String accounts[], int uids[]);

        public void onChannelQueryUserNumResult(String channelID, int ecode, int num);

        public void onChannelQueryUserIsIn(String channelID, String account, int isIn);

        public void onQueryUserStatusResult(String name, String status);



        // 上层和SDK的内部自定义交互, 包括:

        public void onError(String name, int ecode, String desc);

        /**
         * Takes the value as bytes, whereas dbg sends it as a String.
         */
        public void onDbg(String name, byte[] value);

        public void onLog(String txt);

        public void onInvokeRet(String name, String err, String result);

        public void onMsg(String name, String type, String data);

        public void onBCCall_result(String reason, String json_ret, String callID);



        // 频道或用户属性操作
        public void onChannelAttrUpdated(String channelID, String name, String value, String type);

        public void onUserAttrResult(String account, String name, String value);

        public void onUserAttrAllResult(String account, String value);

        // 进行音视频通话和多方会议的回调. 包括:

        // 呼叫过程中出错或对方挂断
        public void onInviteFailed(String channelID, String account, int uid, int ecode, String extra);

        // for calleeAccount
        // 来电
        public void onInviteReceived(String channelID, String callerAccount, int uid, String extra);

        // 对方接受了邀请
        public void onInviteAcceptedByPeer(String channelID, String calleeAccount, int uid, String extra);

        // 对方拒绝和来电
        public void onInviteRefusedByPeer(String channelID, String calleeAccount, int uid, String extra);

        // 对方结束了通话
        public void onInviteEndByPeer(String channelID, String calleeAccount, int uid, String extra);

        public void onInviteMsg(String channelID, String account, int uid, String action, String from, String extra);

        // 可用于关闭界面上的来电或去电提醒
        public void onInviteReceivedByPeer(String channelID, String callerAccount, int uid);

        public void onInviteEndByMyself(String channelID, String callerAccount, int uid);

    }
}
