/*
 * Runs the customer-service chat screen: a GM list, a live chat pane and a history pane, all fed
 * by broadcasts exchanged with a message service. On resume it registers myReceiver and asks the
 * service for the GM list. Replies and new-message notices come back as broadcasts and are passed
 * to the handler, which loads unread messages and refreshes the per-GM counts. Picking a GM sets
 * currentChatUser, and every send, unread load, history view and delete then uses it as its key.
 * Sent messages are stored through MsgDatabaseUtil, and unread GM messages are read from it and
 * then flagged as read.
 */
package wxd.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import game.Game;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

import wxd.adapter.History_Message_List;
import wxd.adapter.Message_list;
import wxd.view.MyActivity;
import wxd.view.R;

public class MessageMainActivity extends MyActivity {
	/**
	 * Set true in onResume and false in onPause, so it tells whether this screen is between those
	 * two calls.
	 */
	public static boolean enabled = false;
	private GMListAdapter gmAdapter;
	/**
	 * Written by myReceiver and read by the polling thread in getGMList; volatile lets that thread
	 * see a newly delivered list. It is null until the first list arrives.
	 */
	private volatile ArrayList<UserBean> gmList;
	private int statusCount;
	private Message_list list_adapter;
	private List<Map<String, String>> message_list;
	private ListView message_listview, history_message_listview;
	private Map<String, String> map, history_map;
	private LinearLayout layout_msgMain, layout_historyMsg;
	private MessageBean sendMessage;
	private MsgDatabaseUtil dbUtil;
	private EditText et_showMsg, et_historyMsg, et_sendMsg;
	private ListView lv_gms;
	private SimpleDateFormat mDateFormat;
	private Intent broadcast = new Intent("com.mile.sdk.message.sevice.action");
	/**
	 * Starts at -1, which no real count can equal, so the first updateUnreadMsgCount always passes
	 * the list to the adapter.
	 */
	private int savedStatusCount = -1;
	/**
	 * An empty string means no GM is chosen yet; sendMsg and toHistroyMsg refuse to act in that
	 * state.
	 */
	public String currentChatUser = "";
	private String currentChatName = "";
	private TextView text_gm_name, message_gm_name_user;
	private ArrayList<MessageBean> historyMsgs;
	private List<Map<String, String>> history_message_list;
	private History_Message_List history_list_adapter;
	/**
	 * What 0 means new messages arrived, so unread rows for the current GM are loaded before the
	 * counts are refreshed; what 1 means a new GM list arrived, so only the counts are refreshed.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                	updateUnread();
                	updateUnreadMsgCount();
                	break;
                case 1:
                	updateUnreadMsgCount();
                    break;
            }

        }
    };
	/**
	 * Clicking the current GM only refreshes counts. Clicking another GM clears the live pane,
	 * switches currentChatUser and pulls that GM's unread messages.
	 */
	private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserBean userbean = gmList.get(position);
            gmAdapter.setSelection(userbean.getName());
            gmAdapter.notifyDataSetChanged();
            if (userbean.getUser().equals(currentChatUser))
            {
            	// 更新自己聊天的对象
    			updateUnreadMsgCount();
            }
            else
            {
            	// Cleared before switching so rows from the previous GM don't stay under the new
            	// header.
            	message_list.clear();
            	list_adapter.notifyDataSetChanged();
            	currentChatUser = userbean.getUser();
    			currentChatName = StringUtils.parseName(currentChatUser);
    			text_gm_name.setText("您正在与客服" + currentChatName + "聊天中...");
    			message_gm_name_user.setText(currentChatName);
    			et_showMsg.setText("");
    			// 得到自己聊天的对象
    			updateUnread();
    			updateUnreadMsgCount();
            }
        }
    };
	private BroadcastReceiver myReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts without an "action" extra, or with an unknown one, are ignored.
			String action = intent.getStringExtra("action");
			if (!TextUtils.isEmpty(action))
			{
				if (action.equals("service_notice_update_message_to_activity"))
				{
					handler.sendEmptyMessage(0);
				}
				else if (action.equals("service_send_gameList_to_activity"))
				{
					ArrayList<UserBean> theList = (ArrayList<UserBean>)intent.getSerializableExtra("data");
					// A list with at least one entry replaces gmList, and the adapter gets it. Empty
					// and null lists are ignored.
					if (theList != null && theList.size() > 0)
					{
						gmList = theList;
						// Reset so the new list reaches the adapter even when its status count
						// equals the old one.
						savedStatusCount = -1;
						handler.sendEmptyMessage(1);
					}
				}
			}
		}

	};

	/**
	 * Only builds views and adapters. Data is fetched in onResume, and gmAdapter starts with
	 * whatever gmList holds, which is null on a first launch.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g_message_main);
        layout_2 = (LinearLayout) findViewById(R.id.message_main_layout);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
        	this.setBG(0);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			this.setBG(1);
		}
        dbUtil = MsgDatabaseUtil.newDatabaseUtil(this);
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		et_showMsg = (EditText) findViewById(R.id.et_showmsg);
		et_historyMsg = (EditText) findViewById(R.id.et_showHistoryMsg);
		et_sendMsg = (EditText) findViewById(R.id.et_send);
		lv_gms = (ListView) findViewById(R.id.lv_gmlist);
		layout_msgMain = (LinearLayout) findViewById(R.id.linearLayout_msgMain);
		layout_historyMsg = (LinearLayout) findViewById(R.id.linearLayout_historyMsg);
		
		rb = (RadioButton) findViewById(R.id.top_include_message);
		rb_main = (RadioButton) findViewById(R.id.top_include_main);
		tv_msgCount = (TextView) findViewById(R.id.top_include_message_tvNumber);
		text_gm_name = (TextView) findViewById(R.id.message_gm_name);
		message_gm_name_user = (TextView) findViewById(R.id.message_gm_name_user);
		et_showMsg.setHint("欢迎您登录游戏，请选择右方的GM为您服务!");

		message_listview = (ListView) findViewById(R.id.message_list);
		history_message_listview = (ListView) findViewById(R.id.history_message_list);

		message_list = new ArrayList<Map<String, String>>();
		history_message_list = new ArrayList<Map<String, String>>();
		list_adapter = new Message_list(this, message_list);
		history_list_adapter = new History_Message_List(this, history_message_list);
		
		lv_gms.setCacheColorHint(Color.TRANSPARENT);
		gmAdapter = new GMListAdapter(this, gmList);
		lv_gms.setAdapter(gmAdapter);
		lv_gms.setOnItemClickListener(listListener);
    }
	public void getGMList()
	{
		// Runs on its own thread so the sleeps don't block the UI. Answers arrive through
		// myReceiver, which sets gmList. In total at most six requests go out over about 6.1 s.
		new Thread()
		{
			public void run()
			{
				try
				{
					// Sends one request after 100 ms and waits 1 s for an answer. It then re-sends
					// up to five times, 1 s apart, and stops as soon as gmList holds entries.
					Thread.sleep(100);
					noticeAction("activity_get_gameList_from_service");
					Thread.sleep(1000);
					for (int i = 5; i > 0; i --)
					{
						if (gmList == null || gmList.size() == 0)
						{
							noticeAction("activity_get_gameList_from_service");
							Thread.sleep(1000);
						}
						else
						{
							break;
						}
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Checks run in order: logged in (isLogin not 0), a GM chosen, non-blank text. The service
	 * receives the trimmed text, while the pane, list and database keep the untrimmed input.
	 */
	public void sendMsg(View view)
	{
		if (MyMessageService.isLogin == 0)
		{
			Toast.makeText(this, "您未登录或已经从服务器断开连接！请重新登录！", Toast.LENGTH_LONG).show();
		}
		else if (TextUtils.isEmpty(currentChatUser))
		{
			showToast("您还没有选择要联系的客服哦！");
		}
		else
		{
			if (!TextUtils.isEmpty(et_sendMsg.getText().toString().trim()))
			{
				broadcast.putExtra("content", et_sendMsg.getText().toString().trim());
				broadcast.putExtra("user", currentChatUser);
				noticeAction("activity_send_message_to_service");
				String username = MyMessageService.username;
				String s = et_sendMsg.getText().toString();
				// The text is HTML-encoded before it is wrapped in a font tag, so markup typed by
				// the user is shown literally.
				et_showMsg.append(setLocalTextColor(username + ": <br>" + TextUtils.htmlEncode(s) + "<br>"));

				map = new HashMap<String, String>();
				map.put("user", MyMessageService.username);
				map.put("content", et_sendMsg.getText().toString());
				map.put("from", "user");
				map.put("time", mDateFormat.format(System.currentTimeMillis()));
				message_list.add(map);
				// Re-setting the adapter rebinds the list to the grown message_list; selecting
				// count - 1 jumps to the newest row.
				message_listview.setAdapter(list_adapter);
				message_listview.setSelection(message_listview.getAdapter().getCount() - 1);

				sendMessage = new MessageBean();
				// The sender is stored as username@serverHost so updateHistoryShow can match it
				// against localUser.
				sendMessage.setMsg_from(MyMessageService.username + "@" + MyConstants.serverHost);
				sendMessage.setMsg_to(currentChatUser);
				sendMessage.setContent(et_sendMsg.getText().toString());
				sendMessage.setSave_time(mDateFormat.format(System.currentTimeMillis()));
				// Stored as read, so the user's own messages never show up in getOffline or the
				// unread counts.
				sendMessage.setIsRead(1);
				dbUtil.insertMsg(sendMessage);

				et_sendMsg.setText("");
				setShowLocation();
			}
		}

	}
	/**
	 * Swaps the live pane for the history pane and rebuilds the history from the database.
	 */
	public void toHistroyMsg(View view)
	{
		if (TextUtils.isEmpty(currentChatUser))
		{
			showToast("您还没有选择要查询消息的客服哦！");
		}
		else
		{
			layout_msgMain.setVisibility(View.GONE);
			layout_historyMsg.setVisibility(View.VISIBLE);
			updateHistoryShow();
		}
	}
	public void backToTalk(View view)
	{
		layout_msgMain.setVisibility(View.VISIBLE);
		layout_historyMsg.setVisibility(View.GONE);
		// updateHistoryShow only appends, so the text is cleared here to keep the next history
		// view from repeating rows.
		et_historyMsg.setText("");
	}
	public void deleteMsg(View view)
	{
		// Removes the whole conversation with the current GM in both directions. The reload that
		// follows shows what is left.
		dbUtil.deleteForUser(currentChatUser);
		history_message_list.clear();
		message_list.clear();
		list_adapter.notifyDataSetChanged();
		history_list_adapter.notifyDataSetChanged();
		et_historyMsg.setText("");
		updateHistoryShow();
	}
	void updateHistoryShow()
	{
		// getHistoryMsg selects by both msg_from and msg_to, so it returns both sides of the
		// conversation.
		historyMsgs = dbUtil.getHistoryMsg(currentChatUser);
		// Must match the msg_from format written in sendMsg, or the user's own rows fall into the
		// skipped branch.
		String localUser = MyMessageService.username + "@" + MyConstants.serverHost;
		Log.i("life", "" + historyMsgs);
		history_message_list.clear();
		Iterator<MessageBean> itor = historyMsgs.iterator();
		while (itor.hasNext())
		{
			MessageBean msg = itor.next();

			// GM messages and this user's messages get different colours and "from" tags. Rows
			// that match neither sender are skipped.
			if (msg.getMsg_from().equals(currentChatUser))
			{
				history_map = new HashMap<String, String>();
				history_map.put("name", StringUtils.parseName(msg.getMsg_from()));
				history_map.put("content", msg.getContent());
				history_map.put("from", "gm");
				history_map.put("time", msg.getSave_time());
				et_historyMsg.append(setFormTextColor(StringUtils.parseName(msg.getMsg_from()) + ":"));
				et_historyMsg.append("\n");
				et_historyMsg.append(setFormTextColor(TextUtils.htmlEncode(msg.getContent())));
				et_historyMsg.append("\n");
			}
			else if (msg.getMsg_from().equals(localUser))
			{
				history_map = new HashMap<String, String>();
				history_map.put("name", StringUtils.parseName(msg.getMsg_from()));
				history_map.put("content", msg.getContent());
				history_map.put("time", msg.getSave_time());

				history_map.put("from", "user");
				et_historyMsg.append(setLocalTextColor(StringUtils.parseName(msg.getMsg_from()) + ":"));
				et_historyMsg.append("\n");
				et_historyMsg.append(setLocalTextColor(TextUtils.htmlEncode(msg.getContent())));
				et_historyMsg.append("\n");
			}
			else
			{
				continue;
			}
			history_message_list.add(history_map);
		}
		// The list rows and the et_historyMsg text are built from the same rows, so both views
		// show the same messages.
		history_message_listview.setAdapter(history_list_adapter);
		history_message_listview.setSelection(history_message_listview.getAdapter().getCount() - 1);
	}
	/**
	 * Scrolls so the last line sits at the bottom. Example: 20 lines × 30 px = 600 > height 400,
	 * so theY = 600 + 10 + 10 padding - 400 = 220.
	 */
	void setShowLocation()
	{
		int offset = et_showMsg.getLineCount() * et_showMsg.getLineHeight();
		if (offset > et_showMsg.getHeight())
		{
			int theY = et_showMsg.getLineCount() * et_showMsg.getLineHeight() + et_showMsg.getPaddingTop()
					+ et_showMsg.getPaddingBottom() - et_showMsg.getHeight();
			et_showMsg.scrollTo(0, theY);
		}

	}
	/**
	 * Does nothing until a GM is chosen. Each unread row becomes a list row and part of one
	 * coloured text block. The list row shows the name before "@" and the time of loading, not the
	 * stored save_time.
	 */
	void updateUnread()
	{
		if (!TextUtils.isEmpty(currentChatUser))
		{
			StringBuilder sb = new StringBuilder();
			ArrayList<MessageBean> bean = dbUtil.getOffline(currentChatUser);
			Iterator<MessageBean> itor = bean.iterator();
			while (itor.hasNext())
			{

				MessageBean messageBean = itor.next();
				map = new HashMap<String, String>();
				String allname = messageBean.getMsg_from();
				String name = allname.substring(0, allname.indexOf("@"));
				map.put("user", name);
				map.put("from", "gm");
				map.put("content", messageBean.getContent());
				map.put("time", mDateFormat.format(System.currentTimeMillis()));
				message_list.add(map);
				sb.append(StringUtils.parseName(messageBean.getMsg_from()));
				sb.append(": <br>");
				sb.append(TextUtils.htmlEncode(messageBean.getContent()));
				sb.append("<br>");
				// Marking each row read by id stops the next notice from loading it again and
				// removes it from getOfflineCount.
				dbUtil.update(messageBean.getId());
			}
			message_listview.setAdapter(list_adapter);
			list_adapter.notifyDataSetChanged();
			message_listview.setSelection(message_listview.getAdapter().getCount() - 1);
			et_showMsg.append(setFormTextColor(sb.toString()));
			setShowLocation();
		}
	}
	/**
	 * Example: three GMs, two with a status, gives statusCount 2. If savedStatusCount is already
	 * 2, the adapter only redraws with the new message counts.
	 */
	void updateUnreadMsgCount()
	{
		
		if(gmList != null)
		{	
			// statusCount counts GMs whose status is non-null. The adapter gets the full list again
			// only when that count changes or a new list has arrived; otherwise it just redraws.
			statusCount = 0;
			for (int i = 0; i < gmList.size(); i++)
			{
				int offMsgNum = dbUtil.getOfflineCount(gmList.get(i).getUser());
				if(gmList.get(i).getStatus() != null)
				{
					statusCount++;
				}
				// getOfflineCount returns -1 only when its query failed, and then the GM keeps its
				// previous count.
				if (offMsgNum != -1)
				{
					gmList.get(i).setMsgCount(offMsgNum);
				}
			}
			if(savedStatusCount!=statusCount){
				savedStatusCount = statusCount;
				gmAdapter.refresh(gmList);
			}
			gmAdapter.notifyDataSetChanged();
			updateMsgCount();
		}
	}
	/**
	 * GM text is shown in blue and the user's own text in grey. Callers HTML-encode message
	 * content first, so only the font tag is read as markup.
	 */
	Spanned setFormTextColor(String text)
	{
		return Html.fromHtml("<font color='#0965ba'>" + text + "</FONT>");
	}
	Spanned setLocalTextColor(String text)
	{
		return Html.fromHtml("<font color='#444444'>" + text + "</FONT>");
	}
	void noticeAction(String action)
	{
		// The broadcast Intent is reused, so "content" and "user" from an earlier sendMsg remain
		// on later actions. Only receivers holding Game.customBroadcastPermission get it.
		broadcast.putExtra("action", action);
		sendBroadcast(broadcast, Game.customBroadcastPermission);
	}
	/**
	 * The receiver is registered before getGMList sends its first request, so the reply can be
	 * caught. The permission argument limits who may deliver to it.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		enabled = true;
		
		IntentFilter filter = new IntentFilter("com.mile.sdk.message.activity.action");
		registerReceiver(myReceiver, filter, Game.customBroadcastPermission, null);
		
		getGMList();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		enabled = false;
		
		// Balances the registration in onResume; each resume registers again.
		unregisterReceiver(myReceiver);
	}
	/**
	 * Left empty, so the message button does nothing on this screen.
	 */
	@Override
	public void MessageClick(View v) {
		
	}
}
