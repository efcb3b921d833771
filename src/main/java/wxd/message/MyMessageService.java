/*
 * Keeps one XMPP connection open for the stored user and passes data between it and the message
 * screens through broadcasts. onCreate opens the message database, registers myReceiver and starts
 * loginToServer, which hands connecting, login, roster loading and listener setup to a worker
 * thread in openConnection. Incoming chat messages are saved by MyPacketListener and announced to
 * the activity. Requests from the activity arrive at myReceiver: send a message, fetch the friend
 * list, or switch account. The static isLogin, currentChatUser and username are shared with other
 * classes, and closeConnection resets all per-connection state so a new login can start.
 */
package wxd.message;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import game.Game;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

import wxd.util.ParseData;
import wxd.util.util;
import wxd.view.LandingActivity;

public class MyMessageService extends Service {
	
	/**
	 * Every account logs in with this same password in openConnection.
	 */
	private static final String passwd = "YOUR_XMPP_PASSWORD";
	
	private Connection connection;
	private Roster roster;
	private Chat currentChat;
	/**
	 * 0 when not logged in or closed, 1 once authenticated, 2 once a non-empty roster has been
	 * copied into gmList.
	 */
	static public int isLogin = 0;//登陆
	static public String currentChatUser = "";//当前聊天对象
	static public String username = "";
	/**
	 * getGMList replaces this list as a whole; gmListIsDefault stays true until a non-empty roster
	 * has been copied, and sendGMList reads it to decide whether to reload.
	 */
	private ArrayList<UserBean> gmList;//游戏好友集合
	private boolean gmListIsDefault = true;
	private ChatManager chatManager;
	private MyPacketListener myPacketListener;
	/**
	 * One Chat per recipient address, reused by sendMsg and cleared by closeConnection.
	 */
	private HashMap<String, Chat> chats;
	private MsgDatabaseUtil dbUtil;
	private SimpleDateFormat mDateFormat;
	private SharedPreferences pf;

	
	/**
	 * Returns null, so the service cannot be bound; clients reach it only through broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	    dbUtil = MsgDatabaseUtil.newDatabaseUtil(this);
	    mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    pf = getSharedPreferences("userInfor.xml", Context.MODE_PRIVATE);
	    chats = new HashMap<String, Chat>();
		
		IntentFilter filter = new IntentFilter("com.mile.sdk.message.sevice.action");
		// Only senders holding Game.customBroadcastPermission can deliver to myReceiver.
		registerReceiver(myReceiver, filter, Game.customBroadcastPermission, null);
		// Created once so that closeConnection removes the same instance that openConnection
		// added.
		myPacketListener = new MyPacketListener();
		loginToServer();
	}
	
	/**
	 * Drops any existing connection first so an account switch starts from reset state, then
	 * decodes the stored userName into the static username. When the name is empty or cannot be
	 * decoded, stopSelf is requested, but openConnection still runs; its empty-username check ends
	 * the thread before login when no name was ever set.
	 */
	void loginToServer(){
		if(connection!=null)closeConnection();
		String un = pf.getString("userName", "");
		try{
			if(!TextUtils.isEmpty(un)){
				username = ParseData.deciphering(un);
			}else{
				stopSelf();
			}
		}catch (ClassNotFoundException e) {
			stopSelf();
		} catch (IOException e) {
			stopSelf();
		}
		openConnection();
	}

	/**
	 * Network calls run on a new thread, away from the main thread. Steps run in order: connect,
	 * log in, wait for authentication, set isLogin, load the roster, attach the packet listener,
	 * then announce availability. The presence is sent by hand because setSendPresence(false)
	 * keeps login from sending it.
	 */
	void openConnection(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					ConnectionConfiguration connConfig = new ConnectionConfiguration(MyConstants.serverUrl, MyConstants.serverPort);
					connConfig.setReconnectionAllowed(true);
					connConfig.setSendPresence(false);
					connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
					
					connection = new XMPPConnection(connConfig);
					connection.connect();
					
					if(connection==null || !connection.isConnected())
					{
						stopSelf();
						return;
					}
					
					if(TextUtils.isEmpty(username)){
						stopSelf();
						return;
					}
					
					connection.login(username, passwd);
					long oldTime = System.currentTimeMillis();
					long currentTime = System.currentTimeMillis();
					// Polls every 300 ms and gives up after 3000 ms; for example, authentication
					// that finishes at 900 ms passes on the fourth check.
					while(!connection.isAuthenticated()){
						currentTime = System.currentTimeMillis();
						if(currentTime - oldTime > 3*1000){
							stopSelf();
							return;
						}
						Thread.sleep(300);
					}
					isLogin = 1;
					getGMList();
					// Tells the activity that messaging is available when the message screen is
					// not in front.
					if(!MessageMainActivity.enabled){//app没有在活跃状态
						noticeAction("service_notice_message_has_enabled_to_activity");
					}
					chatManager = connection.getChatManager();
					// Only chat-type messages reach myPacketListener.
					PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
					connection.addPacketListener(myPacketListener, filter);
					Presence  onlinePresence = new Presence(Presence.Type.available);
					connection.sendPacket(onlinePresence);
				}catch(XMPPException e){
					stopSelf();
				} catch (InterruptedException e) {
					stopSelf();
				}catch (IllegalStateException e) {
					stopSelf();
				}
			}
		}).start();
	}
	
	/**
	 * The listener is removed before disconnecting, and gmListIsDefault is set back to true so the
	 * next sendGMList reloads the roster.
	 */
	void closeConnection(){
		isLogin = 0;
		Presence offline = new Presence(Presence.Type.unavailable);
		if(connection!=null){
			if(myPacketListener!=null){
				connection.removePacketListener(myPacketListener);
			}
			connection.disconnect(offline);
			connection = null;
		}
		chatManager = null;
		chats.clear();
		currentChat = null;
		roster = null;
		gmListIsDefault = true;
		gmList = null;
	}
	
	
	/**
	 * Does nothing unless authenticated. It fetches the roster and attaches myRosterListener only
	 * when none is cached or the cached one is empty. It then builds a fresh UserBean list with
	 * the bare name, full address, current status and a message count of 0. A non-empty list is
	 * published and isLogin becomes 2; an empty roster stops the service.
	 */
	void getGMList(){
		if(connection.isAuthenticated()){
			
			if(roster == null || roster.getEntries().size() == 0){
				roster = connection.getRoster();
				roster.addRosterListener(myRosterListener);
			}
			
			Collection<RosterEntry> entries = roster.getEntries();
			ArrayList<UserBean> tmpList = new ArrayList<UserBean>();
			for(RosterEntry re : entries){
				Presence presence = roster.getPresence(re.getUser());
				UserBean theUserBean = new UserBean();
				String user = re.getUser();
				String name = StringUtils.parseName(user);
				String status = presence.getStatus();
				
				theUserBean.setName(name);
				theUserBean.setUser(user);
				theUserBean.setStatus(status);
				theUserBean.setMsgCount(0);
				tmpList.add(theUserBean);
			}
			if(tmpList.size() > 0 ){
				gmList = tmpList;
				gmListIsDefault = false;
				isLogin = 2;
			}else{
				stopSelf();
			}
		}
	}
	/**
	 * Takes the bare address of the sender and updates the status of each matching gmList entry,
	 * rebroadcasting the whole list after each match; other roster events are ignored.
	 */
	private RosterListener myRosterListener = new RosterListener() {
		private String user="";
		@Override
		public void presenceChanged(Presence presence) {
			user = StringUtils.parseBareAddress(presence.getFrom());
			if(gmList != null ){
				for (int i = 0; i < gmList.size(); i++) {
					if(gmList.get(i).getUser().equals(user)){//存在于friendsList,更新状态
						gmList.get(i).setStatus(presence.getStatus());
						sendGMList();
					}
				}
			}
		}
		
		@Override
		public void entriesUpdated(Collection<String> arg0) {	}
		
		@Override
		public void entriesDeleted(Collection<String> arg0) {}
		
		@Override
		public void entriesAdded(Collection<String> arg0) { }
	};
	
	/**
	 * Without a loaded list, it waits up to 3 s on the calling thread for authentication, then
	 * reloads on a new thread and broadcasts only if the result is non-empty. Otherwise the cached
	 * list is broadcast at once under the "data" extra.
	 */
	void sendGMList(){//发送游戏好友列表
		if(gmListIsDefault || gmList == null || gmList.size() <= 0)
		{
			long oldTime = System.currentTimeMillis();
			long currentTime = System.currentTimeMillis();
			while(!connection.isAuthenticated()){
				currentTime = System.currentTimeMillis();
				if(currentTime - oldTime > 3*1000){
					return;
				}
				
				try {
					Thread.sleep(300);
				}catch (InterruptedException e) {}
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					getGMList();
					
					if(gmList == null || gmList.size() == 0){
						return;
					}
					
					Intent broadcast = new Intent(
							"com.mile.sdk.message.activity.action");
					broadcast.putExtra("data", gmList);
					broadcast.putExtra("action", "service_send_gameList_to_activity");
					sendBroadcast(broadcast, Game.customBroadcastPermission);
				}
			}).start();
	
		}else{
			Intent broadcast = new Intent(
					"com.mile.sdk.message.activity.action");
			broadcast.putExtra("data", gmList);
			broadcast.putExtra("action", "service_send_gameList_to_activity");
			sendBroadcast(broadcast, Game.customBroadcastPermission);
		}
	}
	
	
	/**
	 * Skips messages with no body and those sent from MyConstants.serverHost. Each remaining
	 * message is stored unread with the local save time. The activity gets a full-update notice
	 * when MessageMainActivity.enabled is true, otherwise a count-update notice.
	 */
	public class MyPacketListener implements PacketListener {
		private MessageBean msgBean = null;
		private String fromUser = "";
		private String toUser = "";
		@Override
		public void processPacket(Packet packet) {
			Message message = (Message) packet;
					if(message.getBody() != null && !message.getFrom().equals(MyConstants.serverHost) ){
					fromUser = StringUtils.parseBareAddress(message.getFrom());
					toUser = StringUtils.parseBareAddress(message.getTo());
					
					msgBean = new MessageBean();
					msgBean.setMsg_from(fromUser);
					msgBean.setMsg_to(toUser);
					msgBean.setContent(message.getBody());
					msgBean.setSave_time(mDateFormat.format(System.currentTimeMillis()));
					msgBean.setIsRead(0);
					
					dbUtil.insertMsg(msgBean);
					
					if(MessageMainActivity.enabled){//消息界面在前台
						noticeAction("service_notice_update_message_to_activity");
					}else{
						noticeAction("service_notice_update_messageCount_to_activity");
					}
				}
			
		}
	}

	/**
	 * Reuses currentChat when toUser matches currentChatUser; otherwise it takes or creates the
	 * Chat for toUser from chats and makes it current. Chats are created without a listener, so
	 * replies arrive through myPacketListener. Send failures are only printed.
	 */
	void sendMsg(final String content,final String toUser) {//发送消息
		try {
			if(currentChat != null && currentChatUser.equals(toUser)){
				currentChat.sendMessage(content);
			}else{
				Chat mChat = chats.get(toUser);
				if(mChat == null){
					mChat = chatManager.createChat(toUser, null);
					chats.put(toUser, mChat);
					currentChat = mChat;
					currentChatUser = toUser;
				}else{
					currentChat = mChat;
					currentChatUser = toUser;
				}
				currentChat.sendMessage(content);
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The broadcast carries only the action extra and reaches only receivers that hold
	 * Game.customBroadcastPermission.
	 */
	void noticeAction(String action) {
		Intent i = new Intent("com.mile.sdk.message.activity.action");
		i.putExtra("action", action);
		sendBroadcast(i, Game.customBroadcastPermission);
	}
	
	/**
	 * Requests are dropped while unauthenticated; isLogin is reset and a toast shown only when
	 * util.checkInter returns false. An authenticated but disconnected connection sends the user
	 * to LandingActivity. The account-switch action calls loginToServer, which closes the
	 * connection and logs in again with the newly stored userName.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");
			if(connection == null || ! connection.isAuthenticated()){
				if(!util.checkInter(context,false)){
					isLogin = 0;
					Toast.makeText(context, "用户未登录,请重新登录;", Toast.LENGTH_LONG).show();
				}
				return;
			}
			if(!connection.isConnected()){
				isLogin = 0;
				Toast.makeText(context, "用户断开连接,请重新登录;", Toast.LENGTH_LONG).show();
				Intent i = new Intent(context, LandingActivity.class);
				context.startActivity(i);
				return;
			}
			
			if(!TextUtils.isEmpty(action)){
				if(action.equals("activity_send_message_to_service")){//发送消息到服务器
					String content = intent.getStringExtra("content");
					String toUser = intent.getStringExtra("user");
					sendMsg(content,toUser);
				}else if(action.equals("activity_get_gameList_from_service")){//请求游戏好友列表
					sendGMList();
				} else if (action.equals("activity_to_notice_change_login_to_service")) {//切换账号
					//注销账号
					loginToServer();
				}
			}
		}
	};
	
	@Override
	public void onDestroy() {
		// The connection is closed before the receiver is unregistered.
		closeConnection();
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}
}
