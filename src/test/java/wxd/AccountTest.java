/*
 * Runs the account flows end to end: registration, login, saved accounts, quick game, password
 * recovery and the splash screen. Each flow ends in gameGetsPassport, which follows the game
 * intent from Operate.startGame into the game and checks that DBUtility.normalSid was filled. The
 * accounts player1 and nobody are the platform's test data, and each test starts from the statics
 * AppTest resets.
 */
package wxd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.uc.db.DBUtility;

import db.xyjdx.wxd.xyjdx;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import wxd.message.MyMessageService;
import wxd.util.Conet;
import wxd.util.Operate;
import wxd.util.ParseData;
import wxd.view.FindPassWordActivity;
import wxd.view.LandingActivity;
import wxd.view.MainActivity;
import wxd.view.QuickGameActivity;
import wxd.view.R;
import wxd.view.RegisterActivity;

public class AccountTest extends AppTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Starts what Operate.startGame sent to One, and checks the game then got a passport. */
	private static void gameGetsPassport(String user) {
		// waitForStarted consumes this intent, so the final nextStarted check only sees screens
		// started after the game.
		Intent game = waitForStarted();
		assertEquals("game.sdk.db.xyjdx.wxd", game.getAction());
		assertEquals(user, game.getStringExtra("user"));
		// The game intent names no component, so start resolves it through the package manager.
		start(game);
		assertFalse(DBUtility.normalSid.isEmpty());
		startNext(xyjdx.class);
		// A condition that is already true still idles the main looper once, letting the game
		// screen finish starting; after that no other screen may be started.
		waitFor("the game screen to settle", () -> true);
		assertNull(nextStarted());
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	@Test
	public void firstRunRegistersAndTheGameGetsAPassport() throws Exception {
		// On fresh preferences the SDK start lands on RegisterActivity, which is why the cast
		// holds.
		RegisterActivity register = (RegisterActivity) sdkStart();
		assertEquals(1, prefs("terraceInfor").getInt("pid", -1));
		assertEquals("XYJDX", Conet.gameInfor.getGameName());
		assertEquals(MyMessageService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		type(register, R.id.main_EVuserName, "newplayer");
		type(register, R.id.main_EVpassWord, "secret1");
		register.RegisterClick(null);
		gameGetsPassport("newplayer");
		// The stored name is ciphered with ParseData, so it is read back through deciphering.
		assertEquals("newplayer", ParseData.deciphering(prefs("userInfor.xml").getString("userName", "")));
		assertEquals(MyMessageService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void registerRefusesATakenName() {
		RegisterActivity register = (RegisterActivity) sdkStart();
		type(register, R.id.main_EVuserName, "player1");
		type(register, R.id.main_EVpassWord, "other");
		register.RegisterClick(null);
		assertEquals("该用户名已被注册", toast());
		// A refused name must not start the game.
		assertNull(nextStarted());
	}

	@Test
	public void unknownSessionGetsNoPassport() {
		// A session the platform never issued leaves normalSid empty.
		start(new Intent("game.sdk.db.xyjdx.wxd").putExtra("session_id", "forged").putExtra("user", "player1")
				.putExtra("pid", "1"));
		assertEquals("", DBUtility.normalSid);
	}

	@Test
	public void oldSavedAccountIsMovedAndLogsIn() throws Exception {
		// Seeds userInfor.xml with a ciphered name and password; the landing screen must fill both
		// fields from it.
		prefs("userInfor.xml").edit().putString("userName", ParseData.encryption("player1"))
				.putString("passWord", ParseData.encryption("pass123")).commit();
		LandingActivity landing = landing();
		assertEquals("player1", text(landing, R.id.landing_EVuserName));
		assertEquals("pass123", text(landing, R.id.landing_EVpassWord));

		landing.LandingClick(null);
		gameGetsPassport("player1");
		assertEquals("player1", Conet.userName);
	}

	@Test
	public void loginMessagesForEmptyAndWrongInput() {
		LandingActivity landing = landing();
		// The checks go in order: empty name, empty password, wrong password, then two buttons
		// that only show a message; none of them starts a screen.
		type(landing, R.id.landing_EVuserName, "");
		landing.LandingClick(null);
		assertEquals("用户名不能为空", toast());
		type(landing, R.id.landing_EVuserName, "player1");
		type(landing, R.id.landing_EVpassWord, "");
		landing.LandingClick(null);
		assertEquals("密码不能为空", toast());
		type(landing, R.id.landing_EVpassWord, "wrong");
		landing.LandingClick(null);
		assertEquals("用户名或密码不正确", toast());
		landing.ElseClick(null);
		assertEquals("功能暂未开启,详情请关注官网公告", toast());
		landing.ChangeUserClick(null);
		assertEquals("无账号信息", toast());
		assertNull(nextStarted());
	}

	@Test
	public void savedAccountsAreChosenAndForgetTheirPassword() throws Exception {
		LandingActivity landing = landing();
		type(landing, R.id.landing_EVuserName, "player1");
		type(landing, R.id.landing_EVpassWord, "pass123");
		((CheckBox) landing.findViewById(R.id.landing_remember_password)).setChecked(false);
		landing.LandingClick(null);
		waitForStarted();

		landing = landing();
		assertEquals("player1", text(landing, R.id.landing_EVuserName));
		assertEquals("", text(landing, R.id.landing_EVpassWord));
		// The account chooser lists saved accounts whatever is typed, and picking one puts its
		// name back.
		type(landing, R.id.landing_EVuserName, "someone");
		landing.ChangeUserClick(null);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("player1", dialog.getItems()[0]);
		dialog.clickOnItem(0);
		assertEquals("player1", text(landing, R.id.landing_EVuserName));
	}

	@Test
	public void quickGameMakesAnAccountAndStartsWithIt() {
		// The call is followed by a LandingActivity start; quickGameClick then opens
		// QuickGameActivity, which requests its account on create.
		Operate.landing(landing());
		startNext(LandingActivity.class).quickGameClick(null);
		QuickGameActivity quick = startNext(QuickGameActivity.class);
		waitFor("the new account", () -> !text(quick, R.id.quick_game_tvUserName).isEmpty());
		String name = text(quick, R.id.quick_game_tvUserName);
		assertTrue(name.startsWith("wxd"));
		assertEquals(6, text(quick, R.id.quick_game_tvPassWord).length());
		quick.StartGameClick(null);
		gameGetsPassport(name);
		// QuickGameActivity passes 1 as isQuick, and saveUser stores it with the account.
		assertEquals(1, Conet.usersData.get(0).getIsQuick());
	}

	@Test
	public void passwordIsFoundByItsAnswer() {
		// NextClick steps through the name, the security answer and the shown password, and the
		// last click starts the game.
		landing().FindPasswordClick(null);
		FindPassWordActivity find = startNext(FindPassWordActivity.class);
		type(find, R.id.find_password_etUserName, "nobody");
		find.NextClick(null);
		waitFor("the refusal", () -> !text(find, R.id.find_password_tvMessage).isEmpty());
		assertEquals("该账号不存在或未设置密保问题", text(find, R.id.find_password_tvMessage));

		type(find, R.id.find_password_etUserName, "player1");
		find.NextClick(null);
		waitFor("the question", () -> !text(find, R.id.find_password_tvQuestion).isEmpty());
		assertEquals("您的出生地?", text(find, R.id.find_password_tvQuestion));
		type(find, R.id.find_password_etAnswer, "上海");
		find.NextClick(null);
		waitFor("the refusal", () -> !text(find, R.id.find_password_tvMessage).isEmpty());
		assertEquals("密保答案不正确", text(find, R.id.find_password_tvMessage));
		type(find, R.id.find_password_etAnswer, "北京");
		find.NextClick(null);
		waitFor("the password", () -> !text(find, R.id.find_password_tvPassword).isEmpty());
		assertEquals("pass123", text(find, R.id.find_password_tvPassword));
		find.NextClick(null);
		gameGetsPassport("player1");
	}

	@Test
	public void splashTellsWhenThePlatformFails() {
		// With nothing answering at the platform address, the splash screen shows the network
		// error toast.
		platformDown();
		start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		assertEquals("网络连接异常", toast());
	}

	@Test
	public void portraitStartShowsThePortraitSplash() {
		MainActivity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		AnimationDrawable anim = (AnimationDrawable) ((ImageView) main.findViewById(R.id.one_iv)).getBackground();
		// Robolectric runs in portrait by default, so the portrait splash animation is expected.
		assertEquals(R.anim.portrait_anim, shadowOf(anim).getCreatedFromResId());
	}
}
