/*
 * Exposes a signaling client whose public operations are all native methods, backed by the
 * agora-sig-sdk-jni library that the static block loads when the class initializes. The nested
 * CallBack implements ICallBack as a relay: each event method forwards its arguments unchanged to
 * an application-supplied ICallBack when one is set, and drops the event otherwise. onDbg is the
 * exception and is never forwarded. Its two internal report keys feed one StatsReporter held in a
 * static field shared by every CallBack instance. That reporter is created on the first log item
 * that arrives after a report URL.
 */
package io.agora;

public class NativeAgoraAPI implements IAgoraAPI
{
	/**
	 * Static, so one reporter serves every CallBack instance. It stays null until onDbg gets a
	 * "__report_log" item while curl is set, and nothing here replaces it once it exists.
	 */
	private static StatsReporter mStatsReporter;

	static
	{
		// Runs once when the class initializes, before any native method can be called. If the
		// library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class fails to
		// initialize.
		System.loadLibrary("agora-sig-sdk-jni");
	}

	/**
	 * These native declarations have no Java body; their behavior lives entirely in the loaded
	 * library.
	 */
	public native void jniInitCreate();
	public native void jniInitGet();

	@Override
	public native void setBackground(int back);

	@Override
	public native void setNetworkStatus(int status);

	@Override
	public native void start();

	@Override
	public native void stop();

	@Override
	public native void destroy();

	@Override
	public native int getStatus();

	@Override
	public native void login2(String develop_key, String account, String token, int uid, String encryKey, int timestamp, int expireSec);
	@Override
	public native void login(String develop_key, String account, String token, int uid, String encryKey);
	@Override
	public native void logout();
	@Override
	public native void ping();

	@Override
	public native void setAttr(String name, String value);
	@Override
	public native void channelClearAttr(String cid);
	@Override
	public native void channelDelAttr(String cid, String name);
	@Override
	public native void channelSetAttr(String cid, String name, String value);
	@Override
	public native void getAttrAll();
	@Override
	public native void getUserAttr(String account, String name);
	@Override
	public native void getUserAttrAll(String account);
	@Override
	public native void getAttr(String cid);

	@Override
	public native void queryUserStatus(String account);

	@Override
	public native void channelJoin(String cid);
	@Override
	public native void channelLeave(String cid);

	@Override
	public native void channelInviteAccept(String cid, String account, int uid, String sid);
	@Override
	public native void channelInviteDTMF(String cid, String account, String seq);
	@Override
	public native void channelInviteEnd(String cid, String account, int uid);
	@Override
	public native void channelInvitePhone(String cid, String account, int uid);
	@Override
	public native void channelInvitePhone2(String cid, String account, String sid);
	@Override
	public native void channelInvitePhone3(String cid, String account, String sid, String p2p);
	@Override
	public native void channelInviteRefuse(String cid, String account, int uid, String sid);
	@Override
	public native void channelInviteUser(String cid, String account, int sid);
	@Override
	public native void channelInviteUser2(String cid, String account, String sid);
	@Override
	public native void channelQueryUserIsIn(String cid, String account);
	@Override
	public native void channelQueryUserNum(String cid);

	@Override
	public native void messageAppSend(String account, String message);
	@Override
	public native void messageChannelSend(String cid, String message, String sid);
	@Override
	public native void messageChannelSend2(String cid, String message, String sid, String account);
	@Override
	public native void messageChannelSendForce(String cid, String message, String sid);
	@Override
	public native void messageChatSend(String cid, int uid, String message, String sid);
	@Override
	public native void messageDTMFSend(int type, String index, String sid);
	@Override
	public native void messageInstantSend(String account, int uid, String message, String sid);
	@Override
	public native void messageInstantSend2(String account, int uid, String message, String sid, String remote_account);
	@Override
	public native void messagePushSend(String account, int uid, String message, String title);

	@Override
	public native void bc_call(String cmd, String method, String param);
	@Override
	public native void invoke(String cmd, String method, String param);
	@Override
	public native void dbg(String key, String value);
	@Override
	public native int getSdkVersion();

	protected native int getuid();

	@Override
	public native void callbackSet(ICallBack cb);
	@Override
	public native ICallBack callbackGet();

	@Override
	public native int isOnline();

	// internal call back
	public static class CallBack implements ICallBack
	{
		/**
		 * The target of every forwarding method below; while it is null, forwarded events are
		 * discarded.
		 */
		private ICallBack m_cb = null;
		public void setCB(ICallBack cb)
		{
			m_cb = cb;
		}
		public ICallBack getCB()
		{
			return m_cb;
		}
		
		/**
		 * Every forwarding method follows the same pattern: test m_cb for null, then pass the
		 * arguments through as received. With no callback set, an event is lost, not queued for
		 * later delivery.
		 */
		@Override
		public void onReconnecting(int nretry)
		{
			if(m_cb != null)
				m_cb.onReconnecting(nretry);
		}
		
		@Override
		public void onReconnected(int fd)
		{
			if(m_cb != null)
				m_cb.onReconnected(fd);
		}
	
		@Override
		public void onLoginSuccess(int uid, int fd)
		{
			if(m_cb != null)
				m_cb.onLoginSuccess(uid, fd);
		}

		@Override
		public void onLogout(int ecode)
		{
			if(m_cb != null)
				m_cb.onLogout(ecode);
		}

		@Override
		public void onLoginFailed(int ecode)
		{
			if(m_cb != null)
				m_cb.onLoginFailed(ecode);
		}

		@Override
		public void onChannelJoined(String channelID)
		{
			if(m_cb != null)
				m_cb.onChannelJoined(channelID);
		}

		@Override
		public void onChannelJoinFailed(String channelID, int ecode)
		{
			if(m_cb != null)
				m_cb.onChannelJoinFailed(channelID, ecode);
		}

		@Override
		public void onChannelLeaved(String channelID, int ecode)
		{
			if(m_cb != null)
				m_cb.onChannelLeaved(channelID, ecode);
		}
	
	
		@Override
		public void onChannelUserJoined(String account, int id)
		{
			if(m_cb != null)
				m_cb.onChannelUserJoined(account, id);
		}
	
		@Override
		public void onChannelUserLeaved(String account, int id)
		{
			if(m_cb != null)
				m_cb.onChannelUserLeaved(account, id);
		}

		/**
		 * The same array objects are handed on, so the receiver sees whatever the caller passed,
		 * with no copy made here.
		 */
		@Override
		public void onChannelUserList(String[] accounts, int[] uids)
		{
			if(m_cb != null)
				m_cb.onChannelUserList(accounts, uids);
		}
	
		@Override
		public void onChannelQueryUserNumResult(String channelID, int ecode, int num)
		{
			if(m_cb != null)
				m_cb.onChannelQueryUserNumResult(channelID, ecode, num);
		}
	
		@Override
		public void onChannelQueryUserIsIn(String channelID, String account, int isIn)
		{
			if(m_cb != null)
				m_cb.onChannelQueryUserIsIn(channelID, account, isIn);
		}
	
		@Override
		public void onChannelAttrUpdated(String channelID, String name, String value, String type)
		{
			if(m_cb != null)
				m_cb.onChannelAttrUpdated(channelID, name, value, type);
		}
		
		@Override
		public void onInviteReceived(String channelID, String account, int uid, String extra)
		{
			if(m_cb != null)
				m_cb.onInviteReceived(channelID, account, uid, extra);
		}
	
		@Override
		public void onInviteReceivedByPeer(String channelID, String account, int uid)
		{
			if(m_cb != null)
				m_cb.onInviteReceivedByPeer(channelID, account, uid);
		}
	
		@Override
		public void onInviteAcceptedByPeer(String channelID, String account, int uid, String extra)
		{
			if(m_cb != null)
				m_cb.onInviteAcceptedByPeer(channelID, account, uid, extra);
		}
		
		@Override
		public void onInviteRefusedByPeer(String channelID, String account, int uid, String extra)
		{
			if(m_cb != null)
				m_cb.onInviteRefusedByPeer(channelID, account, uid, extra);
		}
		
		@Override
		public void onInviteFailed(String channelID, String account, int uid, int ecode, String extra)
		{
			if(m_cb != null)
				m_cb.onInviteFailed(channelID, account, uid, ecode, extra);
		}
		
		@Override
		public void onInviteEndByPeer(String channelID, String account, int uid, String extra)
		{
			if(m_cb != null)
				m_cb.onInviteEndByPeer(channelID, account, uid, extra);
		}
	
		@Override
		public void onInviteEndByMyself(String channelID, String account, int uid)
		{
			if(m_cb != null)
				m_cb.onInviteEndByMyself(channelID, account, uid);
		}
	
		@Override
		public void onInviteMsg(String channelID, String account, int uid, String msgType, String msgID, String msgContent)
		{
			if(m_cb != null)
				m_cb.onInviteMsg(channelID, account, uid, msgType, msgID, msgContent);
		}
			
		@Override
		public void onMessageSendError(String msgID, int ecode)
		{
			if(m_cb != null)
				m_cb.onMessageSendError(msgID, ecode);
		}

		@Override
		public void onMessageSendProgress( String account, String messageID, String type, String info)
		{
			if(m_cb != null)
				m_cb.onMessageSendProgress(account, messageID, type, info);
		}

		@Override
		public void onMessageSendSuccess(String msgID)
		{
			if(m_cb != null)
				m_cb.onMessageSendSuccess(msgID);
		}
	
		@Override
		public void onMessageAppReceived(String msg)
		{
			if(m_cb != null)
				m_cb.onMessageAppReceived(msg);
		}
		
		@Override
		public void onMessageInstantReceive(String account, int uid, String msg)
		{
			if(m_cb != null)
				m_cb.onMessageInstantReceive(account, uid, msg);
		}
		
		@Override
		public void onMessageChannelReceive(String channelID, String account, int uid, String msg)
		{
			if(m_cb != null)
				m_cb.onMessageChannelReceive(channelID, account, uid, msg);
		}
		
		
		@Override
		public void onLog(String txt)
		{
			if(m_cb != null)
				m_cb.onLog(txt);
		}
			
		@Override
		public void onInvokeRet(String err, String account, String data)
		{
			if(m_cb != null)
				m_cb.onInvokeRet(err, account, data);
		}

		@Override
		public void onMsg(String from, String type, String data)
		{
			if(m_cb != null)
				m_cb.onMsg(from, type, data);
		}

		@Override
		public void onUserAttrResult(String account, String name, String value)
		{
			if(m_cb != null)
				m_cb.onUserAttrResult(account, name, value);
		}
		
		@Override
		public void onUserAttrAllResult(String account, String value)
		{
			if(m_cb != null)
				m_cb.onUserAttrAllResult(account, value);
		}
			
		@Override
		public void onError(String name,int ecode ,String desc)
		{
			if(m_cb != null)
				m_cb.onError(name,ecode,desc);
		}
	
		@Override
		public void onQueryUserStatusResult(String name,String status)
		{
			if(m_cb != null)
				m_cb.onQueryUserStatusResult(name,status);
		}

		/**
		 * Holds the report URL decoded from the "__report_log__url" item. A later URL item
		 * overwrites it, but only the value current when mStatsReporter is first built is used,
		 * since the reporter is created once.
		 */
		String curl;
		/**
		 * Handles two internal keys and ignores all others. The URL must arrive before any log
		 * items: a "__report_log" item received while curl is null is discarded, not buffered. A
		 * null name or data throws inside the try and is dropped by the catch.
		 */
		@Override
		public void onDbg(String name, byte[] data)
		{
			try
			{
				// A URL item is decoded as UTF-8 and then also tested against the second key
				// below, which it cannot match, so it ends there.
				if(name.equals("__report_log__url"))
					curl = new String(data, "utf8");

				if(name.equals("__report_log"))
				{
					if(curl == null)
						return;
					// Lazy creation happens on the first log item and starts the reporter's
					// background sender thread at that moment.
					if(mStatsReporter == null)
						mStatsReporter = new StatsReporter(curl);
					// Unlike the URL above, the log payload is decoded with the platform default
					// charset. The reporter only queues it; its own thread does the upload.
					mStatsReporter.addStatsItem(new String(data));
					return;
				}
			}
			catch(Exception e)
			{
				// Any exception, including a failed URL decode, is swallowed. In that case curl
				// keeps its previous value.
				return;
			}
		}
		
		@Override
		public void onBCCall_result(String err, String method, String result)
		{
			if(m_cb != null)
				m_cb.onBCCall_result(err, method, result);
		}
	};

}
