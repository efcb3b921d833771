/*
 * Hosts a local HTML recharge page in a WebView and connects it to native code through the
 * JavaScript interface named "pay". Page scripts call the public methods such as ClickGame,
 * HowMoney or startTenpay. These post to handler2 or handler3, which show native pickers on the
 * main thread. The chosen values go back through javascript: callbacks built with jsString. At
 * startup, webInit loads the page and starts two background fetches that fill the static gameList
 * and gameServeList. Their results reach the page either from handler or from the first
 * onPageFinished, whichever runs later.
 */
package wxd.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import game.Game;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import wxd.bean.GameInformation;
import wxd.bean.GameServer;
import wxd.biz.FatherBiz;
import wxd.biz.PayBiz;
import wxd.util.Conet;
import wxd.util.MyTenpayUtil;
import wxd.util.ParseData;
import wxd.util.util;

@SuppressLint("HandlerLeak")
public class BuyActivity extends Activity {

    private WebView webview;
    private ImageView iv_close;
    private TelephonyManager telephonyManager;
    private ScrollView scrollView;

    private TextView tvTitle, tvDoing;

    private boolean isFirst = true;
    private SharedPreferences pf;
    private PayBiz biz;

    private ProgressDialog mdialog;

    private AlertDialog.Builder gnBuilder, seBuilder, moneyBuilder,
            messageBuilder;

    /**
     * Written by the worker threads in getGameList and getGameServeList and read on the main
     * thread by both handlers.
     */
    public static ArrayList<GameInformation> gameList = null;
    public static ArrayList<GameServer> gameServeList = null;

    /**
     * Label arrays for the pickers; game_name and server_name are rebuilt from the lists by
     * handler, and dataMoney holds the amounts the money picker is currently showing.
     */
    private String[] game_name, server_name, dataMoney;

    /**
     * Receives the results of the two background fetches on the main thread. It always dismisses
     * the progress dialog first, then branches on arg1, the code from FatherBiz.getResult. A code
     * of -1 or 1 only shows a toast. Any other code builds the picker labels for what 1 (games) or
     * what 2 (servers) and pushes the current selection to the page.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (mdialog.isShowing()) {
                mdialog.dismiss();
            }
            if (msg.arg1 == -1) {
                Toast.makeText(BuyActivity.this, "网络连接异常", Toast.LENGTH_LONG)
                        .show();
            } else if (msg.arg1 == 1) {
                Toast.makeText(BuyActivity.this, "服务器繁忙..请稍后再试..",
                        Toast.LENGTH_LONG).show();
            } else {
                int num;
                switch (msg.what) {
                    case 1:
                        // An empty or null list leaves game_name unchanged, so handler2 case 0
                        // keeps ignoring clicks until a list has loaded.
                        if (gameList != null && gameList.size() > 0) {
                            num = gameList.size();
                            game_name = new String[num];
                            for (int i = 0; i < num; i++) {
                                game_name[i] = gameList.get(i).getGameName();
                            }
                            initGame();
                        }
                        break;
                    case 2:
                        if (gameServeList != null && gameServeList.size() > 0) {
                            num = gameServeList.size();
                            server_name = new String[num];
                            for (int i = 0; i < num; i++) {
                                server_name[i] = gameServeList.get(i)
                                        .getName();
                            }
                            initServer();
                        }
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g_buy);
        setUpView();
    }

    /**
     * Called from page script, which does not run on the main thread, so the scroll is posted to
     * handler3 rather than done here.
     */
    public void upScrollView() {
        handler3.sendEmptyMessage(1);
    }

    private Handler handler3 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what) {
                scrollView.scrollTo(0, 0);
            }
        }
    };

    /**
     * The id is passed as a string and parsed in handler2; "0" means nothing is selected yet.
     */
    public void ClickGame(String id_) {
        Message msg = new Message();
        msg.obj = id_;
        msg.what = 0;
        handler2.sendMessage(msg);
    }

    public void ClickServer(String id_) {
        Message msg = new Message();
        msg.obj = id_;
        msg.what = 1;
        handler2.sendMessage(msg);
    }

    /**
     * Both values travel in one String[] as {money, id_}; handler2 case 2 unpacks them by
     * position.
     */
    public void HowMoney(String money, String id_) {
        Message msg = new Message();
        msg.obj = new String[]{money, id_};
        msg.what = 2;
        handler2.sendMessage(msg);
    }

    public void ClickAlert(String message) {
        Message msg = new Message();
        msg.obj = message;
        msg.what = 3;
        handler2.sendMessage(msg);
    }

    /**
     * The progress dialog and the builders must exist before webInit, because getGameServeList
     * shows mdialog and handler2 uses the builders.
     */
    public void setUpView() {
        mdialog = new ProgressDialog(BuyActivity.this);
        mdialog.setMessage("加载中..请稍后..");
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        iv_close = (ImageView) findViewById(R.id.g_buy_iv);
        tvTitle = (TextView) findViewById(R.id.buy_top_tvTitle);
        tvDoing = (TextView) findViewById(R.id.buy_top_tvDoing);
        webview = (WebView) findViewById(R.id.webview);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(BuyActivity.this, "pay");
        biz = new PayBiz();
        gnBuilder = new AlertDialog.Builder(BuyActivity.this);
        seBuilder = new AlertDialog.Builder(BuyActivity.this);
        moneyBuilder = new AlertDialog.Builder(BuyActivity.this);
        messageBuilder = new AlertDialog.Builder(BuyActivity.this);
        webInit();

        // A stored user name is decoded with ParseData.deciphering into Conet.userName. A decoding
        // failure is only logged, which leaves Conet.userName as it was.
        pf = this.getSharedPreferences("userInfor.xml", Context.MODE_PRIVATE);
        try {
            String un = pf.getString("userName", "");
            if (!TextUtils.isEmpty(un)) {
                Conet.userName = ParseData.deciphering(un);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the first finished page load pushes the initial data, so a later navigation
                // does not resend it.
                if (isFirst) {
                    isFirst = false;
                    iv_close.setClickable(true);

                    if (!TextUtils.isEmpty(Conet.userName)) {
                        webview.loadUrl("javascript:UserCallback('"
                                + jsString(Conet.userName) + "')");
                    }
                    String phoneNum = telephonyManager.getLine1Number();
                    if (!TextUtils.isEmpty(phoneNum)) {
                        // Only the last 11 characters are kept: a 14-character number becomes
                        // substring(3, 14).
                        int len = phoneNum.length();
                        if (len > 11) {
                            phoneNum = phoneNum.substring(len - 11, len);
                        }
                        webview.loadUrl("javascript:PhoneCallback('"
                                + jsString(phoneNum) + "')");
                    }
                    String host = Conet.terraceInfor.getP_pay_url();
                    String tel = Conet.terraceInfor.getP_kf_tel();
                    String qq = Conet.terraceInfor.getP_kf_qq();
                    // InitCallback is sent only when host, tel and qq are all non-empty; otherwise
                    // the page gets no init call at all.
                    if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(tel)
                            && !TextUtils.isEmpty(qq)) {
                        webview.loadUrl("javascript:InitCallback('"
                                + jsString(host) + "','" + jsString(tel) + "','"
                                + jsString(qq) + "')");
                    }

                    // Also called from handler when the lists arrive. Whichever of the page load
                    // and the fetch finishes last is the one that fills the page.
                    initGame();

                    initServer();

                }
            }
        });
    }

    public void initGame() {
        if (Conet.gameInfor != null) {
            webview.loadUrl("javascript:ClickGameCallback('"
                    + jsString(Conet.gameInfor.getGid()) + "','"
                    + jsString(Conet.gameInfor.getGameName()) + "','"
                    + jsString(Conet.gameInfor.getExchange()) + "','"
                    + jsString(Conet.gameInfor.getCurrency()) + "')");
        }
    }

    /**
     * Picks the last server in gameServeList whose sid equals Conet.sid; if none matches, the page
     * is not called.
     */
    public void initServer() {
        if (gameServeList != null) {
            GameServer server = null;
            for (int i = 0; i < gameServeList.size(); i++) {
                if (gameServeList.get(i).getSid() == Conet.sid) {
                    server = gameServeList.get(i);
                }
            }
            if (server != null) {
                webview.loadUrl("javascript:ClickServerCallback('"
                        + jsString(server.getCode()) + "','"
                        + jsString(server.getName()) + "')");
            }
        }
    }

    private static String jsString(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '%' || c == '<' || c == '>'
                    || c == '&' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Marks step 1 of the progress bar, loads the bundled page and starts both fetches. The server
     * list uses Game.gid until the user picks another game.
     */
    public void webInit() {
        ChangeTextView("充值中心", "1");
        webview.loadUrl("file:///android_asset/local.html");
        getGameList();
        getGameServeList(Game.gid);
    }

    /**
     * The fetch runs only when util.checkInter returns false. It asks for page 1 with up to 20
     * games. Unlike the server fetch, it does not show the progress dialog.
     */
    public void getGameList() {
        if (!util.checkInter(BuyActivity.this, false)) {
            new Thread() {
                @Override
                public void run() {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("g", "als");
                    data.put("page", "1");
                    data.put("limit", "20");
                    try {
                        String strResult = FatherBiz.getString(
                                util.SplitJointStr(data), false);
                        int result = FatherBiz.getResult(strResult);
                        Message msg = new Message();
                        msg.arg1 = result;
                        // gameList is replaced only on result 0. The message is still sent for any
                        // code so that handler can report errors.
                        if (result == 0) {
                            gameList = biz.getGameList(strResult);
                        }
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }.start();
        }
    }

    public void getGameServeList(final String gameGid) {
        // Clearing the list before the fetch makes handler2 case 1 show the "no servers" toast
        // until the new list arrives.
        gameServeList = new ArrayList<GameServer>();
        if (!util.checkInter(BuyActivity.this, false)) {
            mdialog.show();
            new Thread() {
                @Override
                public void run() {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("g", "psl");
                    data.put("gid", gameGid);
                    try {
                        String strResult = FatherBiz.getString(
                                util.SplitJointStr(data), false);
                        int result = FatherBiz.getResult(strResult);
                        Message msg = new Message();
                        msg.arg1 = result;
                        if (result == 0) {
                            gameServeList = biz.getGameServeList(strResult);
                        }
                        msg.what = 2;
                        handler.sendMessage(msg);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Runs on the main thread the requests that page script posts through the public methods,
     * keyed by what. 0 opens the game picker, 1 the server picker and 2 the amount picker. 3 shows
     * a message dialog and 4 updates the title and the step indicator.
     */
    private Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            String id_;
            int id, num, index;
            switch (msg.what) {
                case 0:
                    if (game_name == null) {
                        break;
                    }
                    id_ = (String) msg.obj;
                    id = Integer.parseInt(id_);
                    index = 0;
                    // An id of 0 preselects the first entry; otherwise the last game whose gid
                    // matches is preselected, and no match also falls back to index 0.
                    if (id != 0) {
                        num = gameList.size();
                        for (int i = 0; i < num; i++) {
                            if (id == gameList.get(i).getGid()) {
                                index = i;
                            }
                        }
                    }
                    gnBuilder.setTitle("选择游戏列表");
                    gnBuilder.setSingleChoiceItems(game_name, index,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    GameInformation game = gameList
                                            .get(which);
                                    // Unlike initGame, this callback also passes getHas_pay_rate
                                    // as a fifth argument.
                                    webview.loadUrl("javascript:ClickGameCallback('"
                                            + jsString(game.getGid())
                                            + "','"
                                            + jsString(game.getGameName())
                                            + "','"
                                            + jsString(game.getExchange())
                                            + "','"
                                            + jsString(game.getCurrency())
                                            + "','"
                                            + jsString(game.getHas_pay_rate()) + "')");
                                    // Choosing a game reloads its servers, which empties
                                    // gameServeList until the fetch returns.
                                    getGameServeList(gameList.get(which)
                                            .getGid() + "");
                                    dialog.dismiss();
                                }
                            }).create().show();
                    break;

                case 1:
                    if (gameServeList.size() == 0) {
                        Toast.makeText(BuyActivity.this,
                                "无区服信息,请选择其他游戏充值.", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        id_ = (String) msg.obj;
                        id = Integer.parseInt(id_);
                        index = 0;
                        // The id is matched against the server code, not the sid used by
                        // initServer; the last match wins.
                        if (id != 0) {
                            num = gameServeList.size();
                            for (int i = 0; i < num; i++) {
                                if (id == gameServeList.get(i).getCode()) {
                                    index = i;
                                }
                            }
                        }
                        seBuilder.setTitle("选择服务器列表");
                        seBuilder.setSingleChoiceItems(server_name, index,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        GameServer server = gameServeList
                                                .get(which);
                                        webview.loadUrl("javascript:ClickServerCallback('"
                                                + jsString(server.getCode())
                                                + "','"
                                                + jsString(server.getName()) + "')");
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                    break;
                case 2:
                    String[] obj = (String[]) msg.obj;
                    String money = obj[0];
                    String id_2 = obj[1];
                    moneyBuilder.setTitle("选择支付金额");
                    index = 0;
                    // The preselected index is the last option returned by util.getHowMoney that
                    // equals id_2, or 0 when none does.
                    String[] data = util.getHowMoney(money);
                    int length = data.length;
                    for (int i = 0; i < length; i++) {
                        if (data[i].equals(id_2)) {
                            index = i;
                        }
                    }
                    // The array is kept in a field so the click listener reads the same labels the
                    // dialog shows.
                    dataMoney = new String[length + 1];

                    // 测试账号
                    if (Conet.userName.equals("sample_account")) {
                        dataMoney[0] = "0.01";
                        for (int i = 0; i < length; i++) {
                            dataMoney[i + 1] = data[i];
                        }
                    } else {
                        dataMoney = data;
                    }
                    moneyBuilder.setSingleChoiceItems(dataMoney, index,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    webview.loadUrl("javascript:HowMoneyCallback('"
                                            + jsString(dataMoney[which]) + "')");
                                    dialog.dismiss();
                                }
                            }).create().show();
                    break;
                case 3:
                    // Any exception while building or showing the message dialog is caught and
                    // ignored.
                    try {
                        String message = (String) msg.obj;
                        AlertDialog dialog = messageBuilder
                                .setMessage(message).setTitle("提示")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                        dialog.show();
                    } catch (Exception e) {
                    }
                    break;
                // arg1 selects which step of the fixed indicator text is coloured. The ranges
                // match its layout: "01订单填写" spans characters 0–5, the second step 9–14 and the
                // third 18–23. Any other value leaves from and end at 0, so the span is empty and
                // nothing is coloured.
                case 4:
                    tvTitle.setText((String) msg.obj);
                    int position = msg.arg1;
                    int from = 0, end = 0;
                    switch (position) {
                        case 1:
                            from = 0;
                            end = 6;
                            break;
                        case 2:
                            from = 9;
                            end = 15;
                            break;
                        case 3:
                            from = 18;
                            end = 24;
                            break;
                        default:
                            break;
                    }

                    SpannableStringBuilder style = new SpannableStringBuilder(
                            "01订单填写 > 02订单确认 > 03完成充值");
                    style.setSpan(
                            new ForegroundColorSpan(Color.parseColor("#DC6A0E")),
                            from, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    tvDoing.setText(style);
                    break;
            }
        }
    };

    /**
     * Expects page data as six underscore-separated fields: order id, money, details name, uid,
     * game money and token. For example, "A_10_B_C_D_T" stores "A", "10", "B", "C" and "D" in
     * Conet and passes "T" as the token. With fewer than six fields, Conet is untouched and an
     * empty token is passed to payAction.
     */
    public void startTenpay(String data) {
        String mTokenId = "";
        String[] orderInfor = data.split("_");
        if (orderInfor.length >= 6) {
            Conet.orderID = orderInfor[0];
            Conet.money = orderInfor[1];
            Conet.detailsName = orderInfor[2];
            Conet.uid = orderInfor[3];
            Conet.gameMoney = orderInfor[4];
            mTokenId = orderInfor[5];
        }
        MyTenpayUtil mtUtil = new MyTenpayUtil(BuyActivity.this, webview);
        mtUtil.payAction(mTokenId);
    }

    /**
     * index must be a numeric string; it becomes arg1 for handler2 case 4.
     */
    public void ChangeTextView(String title, String index) {
        Message msg = new Message();
        msg.what = 4;
        msg.obj = title;
        msg.arg1 = Integer.parseInt(index);
        handler2.sendMessage(msg);
    }

    /**
     * ACTION_CALL places the call directly rather than opening the dialer.
     */
    public void startPhone(String phoneNum) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                + phoneNum));
        startActivity(intent);
    }

    public void finishFunction() {
        closeThis();
    }

    /**
     * Takes a View so it matches the signature of a layout onClick handler; it closes the screen
     * the same way page script does through finishFunction.
     */
    public void CancelClick(View view) {
        closeThis();
    }

    /**
     * Before finishing, it reports to Conet.operateGame. When Conet.userWay is 0 it reports the
     * user name, and when it is 1 the uid. Any other value finishes without a callback.
     */
    public void closeThis() {
        if (Conet.operateGame != null) {
            switch (Conet.userWay) {
                case 0:
                    Conet.operateGame.payFinish(Conet.userName);
                    break;
                case 1:
                    Conet.operateGame.payFinish(Conet.uid);
                    break;
            }
        }
        finish();
    }

}
