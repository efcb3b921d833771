/*
 * Drives GM chat against a running XMPP server through Smack: one connection acts as the GM, while
 * the app logs in as player1 through MyMessageService. Other tests feed MessageMainActivity and
 * MsgDatabaseUtil directly, with broadcasts or database rows, to check the GM list, refusal to
 * send, concurrent storage and history filtering.
 */
package wxd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import game.Game;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import wxd.message.MessageBean;
import wxd.message.MessageMainActivity;
import wxd.message.MsgDatabaseUtil;
import wxd.message.MyMessageService;
import wxd.message.UserBean;
import wxd.util.ParseData;
import wxd.view.LandingActivity;
import wxd.view.R;

/** GM chat through Debian's prosody (.ci/chat-server) on msg.game.example. */
public class ChatTest extends AppTest {
	private static final String HOST = "msg.game.example";
	private static final String GM = "gm1@" + HOST;
	private static final String PLAYER = "player1@" + HOST;

	private static XMPPConnection connect(String user, String password) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, 5222);
		// TLS is turned off for these test connections; 5222 is the standard XMPP client port.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(user, password);
		return connection;
	}

	/** The GM online, and in the player's roster as the game's platform would put it. */
	private static XMPPConnection gmOnline() throws Exception {
		XMPPConnection gm = connect("gm1", "gm1pass");
		Presence online = new Presence(Presence.Type.available);
		online.setStatus("在线");
		gm.sendPacket(online);
		XMPPConnection player = connect("player1", "YOUR_XMPP_PASSWORD");
		player.sendPacket(new Presence(Presence.Type.available));
		// Both sides add each other, and the wait below lasts until both entries reach type both.
		player.getRoster().createEntry(GM, "gm1", null);
		gm.getRoster().createEntry(PLAYER, "player1", null);
		waitFor("the GM and the player in each other's roster", () -> subscribed(player, GM) && subscribed(gm, PLAYER));
		// The player connection closes so the app can log in as player1 itself.
		player.disconnect();
		return gm;
	}

	private static boolean subscribed(XMPPConnection connection, String user) {
		RosterEntry entry = connection.getRoster().getEntry(user);
		return entry != null && entry.getType() == RosterPacket.ItemType.both;
	}

	private static String gmName(ListView gms) {
		// Builds row 0's view and reads the GM name shown there, including any unread suffix.
		return ((TextView) gms.getAdapter().getView(0, null, gms).findViewById(R.id.tv_gmName)).getText().toString();
	}

	@Test
	public void playerTalksWithTheGm() throws Exception {
		XMPPConnection gm = gmOnline();
		BlockingQueue<String> gmGot = new LinkedBlockingQueue<String>();
		// Collects the body of every chat message the GM receives, for the later checks.
		gm.addPacketListener(p -> gmGot.add(((Message) p).getBody()), new MessageTypeFilter(Message.Type.chat));
		// A saved player1 name lets the landing screen start the message service for that account.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfor.xml", 0).edit()
				.putString("userName", ParseData.encryption("player1")).commit();
		ServiceController<MyMessageService> service = null;
		try {
			LandingActivity landing = landing();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// The service is built from the intent the app started, so it gets the app's own
			// extras.
			service = Robolectric.buildService(MyMessageService.class, started).create();
			waitFor("the chat login", () -> gm.getRoster().getPresence(PLAYER).isAvailable());
			gm.getChatManager().createChat(PLAYER, null).sendMessage("你好");
			TextView count = (TextView) landing.findViewById(R.id.top_include_message_tvNumber);
			// The GM's message must raise the badge on the landing screen to 1 through the count
			// broadcast.
			waitFor("the unread count", () -> count.getText().toString().equals("1"));
			assertEquals(View.VISIBLE, count.getVisibility());
			landing.MessageClick(null);
			MessageMainActivity chat = startNext(MessageMainActivity.class);
			ListView gms = (ListView) chat.findViewById(R.id.lv_gmlist);
			waitFor("the GM online", () -> gms.getAdapter().getCount() == 1
					&& ((UserBean) gms.getAdapter().getItem(0)).getStatus() != null);
			ImageView icon = (ImageView) gms.getAdapter().getView(0, null, gms).findViewById(R.id.iv_gmItemIcon);
			assertEquals(R.drawable.message_gmlist_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

			EditText send = (EditText) chat.findViewById(R.id.et_send);
			send.setText("在吗");
			chat.sendMsg(null);
			// Sending before a GM is chosen only shows a toast.
			assertEquals("您还没有选择要联系的客服哦！", toast());

			// An unread message shows as a count after the name, and opening the chat clears it.
			waitFor("the unread message", () -> gmName(gms).equals("gm1(1)"));
			gms.performItemClick(null, 0, 0);
			assertEquals("gm1", gmName(gms));
			ListView messages = (ListView) chat.findViewById(R.id.message_list);
			assertEquals("你好", ((Map<?, ?>) messages.getAdapter().getItem(0)).get("content"));

			send.setText("  ");
			chat.sendMsg(null);
			// A message of only spaces is not sent, so the list keeps its one row.
			assertEquals(1, messages.getAdapter().getCount());
			send.setText("在吗");
			chat.sendMsg(null);
			waitFor("the GM to get it", () -> "在吗".equals(gmGot.peek()));
			assertEquals(2, messages.getAdapter().getCount());

			chat.toHistroyMsg(null);
			ListView history = (ListView) chat.findViewById(R.id.history_message_list);
			assertEquals(2, history.getAdapter().getCount());
			// History lists rows oldest first: the GM's greeting, then the player's reply.
			assertEquals("gm", ((Map<?, ?>) history.getAdapter().getItem(0)).get("from"));
			assertEquals("user", ((Map<?, ?>) history.getAdapter().getItem(1)).get("from"));
			chat.deleteMsg(null);
			assertEquals(0, history.getAdapter().getCount());
			// Exactly one message reached the GM, so neither the refused send nor the blank one
			// went out.
			assertTrue(gmGot.poll(1, TimeUnit.SECONDS) != null && gmGot.isEmpty());
		} finally {
			if (service != null) {
				// Stops the service and the GM connection even when an assertion fails.
				service.destroy();
			}
			gm.disconnect();
		}
	}

	@Test
	public void sendIsRefusedWhenTheServiceIsNotLoggedIn() {
		MessageMainActivity chat = start(new Intent(RuntimeEnvironment.getApplication(), MessageMainActivity.class));
		// A GM is chosen, so the refusal below comes from the service not being logged in.
		chat.currentChatUser = GM;
		((EditText) chat.findViewById(R.id.et_send)).setText("在吗");
		chat.sendMsg(null);
		assertEquals("您未登录或已经从服务器断开连接！请重新登录！", toast());
	}

	/** A list of one GM, then another list of as many GMs online, as the service sends them. */
	@Test
	public void eachGmListReceivedIsShown() {
		MessageMainActivity chat = start(new Intent(RuntimeEnvironment.getApplication(), MessageMainActivity.class));
		ListView gms = (ListView) chat.findViewById(R.id.lv_gmlist);
		for (String name : new String[] { "gm1", "gm2" }) {
			UserBean gm = new UserBean();
			gm.setName(name);
			gm.setUser(name + "@" + HOST);
			ArrayList<UserBean> list = new ArrayList<UserBean>();
			list.add(gm);
			chat.sendBroadcast(new Intent("com.mile.sdk.message.activity.action")
					.putExtra("action", "service_send_gameList_to_activity").putExtra("data", list),
					Game.customBroadcastPermission);
			// Each list replaces the last one; after the second broadcast only gm2 is shown.
			waitFor("the GM list", () -> gms.getAdapter().getCount() == 1 && gmName(gms).equals(name));
		}
	}

	/** The packet listener stores messages while the chat screen reads the history. */
	@Test
	public void messagesStoredWhileTheHistoryIsReadAreKept() throws Exception {
		MsgDatabaseUtil db = MsgDatabaseUtil.newDatabaseUtil(RuntimeEnvironment.getApplication());
		Thread listener = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				MessageBean row = new MessageBean();
				row.setMsg_from(GM);
				row.setMsg_to(PLAYER);
				row.setContent("m" + i);
				row.setIsRead(1);
				db.insertMsg(row);
			}
		});
		listener.start();
		// Reads the history over and over while the other thread inserts, so reads and writes
		// overlap.
		while (listener.isAlive()) {
			db.getHistoryMsg(GM);
		}
		assertEquals(200, db.getHistoryMsg(GM).size());
	}

	@Test
	public void historySkipsRowsFromNeitherSide() {
		MessageMainActivity chat = start(new Intent(RuntimeEnvironment.getApplication(), MessageMainActivity.class));
		MsgDatabaseUtil db = MsgDatabaseUtil.newDatabaseUtil(chat);
		for (String from : new String[] { "other@" + HOST, GM }) {
			MessageBean row = new MessageBean();
			row.setMsg_from(from);
			// One row runs from another sender to the GM and one from the GM to the player; only
			// the second belongs to this chat.
			row.setMsg_to(GM.equals(from) ? PLAYER : GM);
			row.setContent("from " + from);
			row.setIsRead(1);
			db.insertMsg(row);
		}
		chat.currentChatUser = GM;
		chat.toHistroyMsg(null);
		ListView history = (ListView) chat.findViewById(R.id.history_message_list);
		assertEquals(1, history.getAdapter().getCount());
		assertEquals("from " + GM, ((Map<?, ?>) history.getAdapter().getItem(0)).get("content"));
	}
}
