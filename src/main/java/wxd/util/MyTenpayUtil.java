/*
 * Starts a Tenpay payment for a token and reports the outcome to the page shown in a WebView.
 * payAction checks the token, then either offers to install the Tenpay service or hands token_id
 * and the merchant id to TenpayServiceHelper.pay together with mHandler and MSG_PAY_RESULT. The
 * helper later posts a JSON string to mHandler. On statusCode "0", mHandler decodes the result and
 * calls the page's JavaScript PayCallback.
 */
package wxd.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import com.tenpay.android.service.TenpayServiceHelper;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTenpayUtil {
	/**
	 * The what value that links the pay() request to the message case handled in mHandler.
	 */
	static final int MSG_PAY_RESULT = 100;
	private Context context;
	private WebView webview;

	public MyTenpayUtil(Context context, WebView webview) {
		this.context = context;
		this.webview = webview;
	}

	/**
	 * The one-argument URLDecoder.decode uses the platform default charset and turns '+' into a
	 * space.
	 */
	public String MyUrldecode(String data) {
		return URLDecoder.decode(data);

	}

	/**
	 * Returns the text after the first '=', for example "pay_result=0" gives "0". With no '='
	 * present, indexOf is -1, so the whole string is returned.
	 */
	public String parseString(String data) {
		return data.substring(data.indexOf("=") + 1);

	}

	public void payAction(String mTokenId) {
		// A null, empty or shorter-than-32-character token is dropped silently, and the page gets
		// no callback.
		if (mTokenId == null || mTokenId.equals("") || mTokenId.length() < 32) {
			return;
		}
		TenpayServiceHelper tenpayHelper = new TenpayServiceHelper(context);

		// 打开调试log
		tenpayHelper.setLogEnabled(true);

		// If the service is missing, only the install is started, with its files under /sdcard/
		// plus Conet.DirName. No payment is made in this call.
		if (!tenpayHelper
				.isTenpayServiceInstalled(9)) {
			tenpayHelper.installTenpayService(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// 用户取消了财付通的安装
					Toast.makeText(context, "您取消了安装，可能无法正确支付！",
							Toast.LENGTH_LONG).show();
				}
			}, "/sdcard/" + Conet.DirName);

		} else {

			// 支付的信息
			HashMap<String, String> payInfo = new HashMap<String, String>();

			payInfo.put("token_id", mTokenId);
			// 商户号
			payInfo.put("bargainor_id",
					"YOUR_BARGAINOR_ID");

			// 支付
			tenpayHelper.pay(payInfo, mHandler, MSG_PAY_RESULT);
		}
	}

	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PAY_RESULT:
				// If JSON parsing fails, all three fields stay null. The "0" check then fails and
				// nothing is sent to the page.
				String strRet = (String) msg.obj;

				String statusCode = null;
				String info = null;
				String result = null;
				JSONObject jo;
				try {
					jo = new JSONObject(strRet);
					if (jo != null) {
						statusCode = jo.getString("statusCode");
						info = jo.getString("info");
						result = jo.getString("result");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// result为以&分割的string
				StringBuilder str = new StringBuilder();
				str.append("statusCode = ").append(statusCode)
						.append(", info = ").append(info)
						.append(", result = ").append(result);
				if ("0".equals(statusCode)) {
					// The decoded result is split on '&' and its key=value pairs are read by
					// position. Fewer than nine pairs makes the indexing below throw.
					String[] strResult = MyUrldecode(result).split("&");

					String time_end = parseString(strResult[0]);
					String transaction_id = parseString(strResult[1]);
					String total_fee = parseString(strResult[2]);
					String cmdno = parseString(strResult[3]);
					String bank_type = parseString(strResult[4]);
					String pay_result = parseString(strResult[5]);
					String spbill_create_ip = parseString(strResult[6]);
					String bargainor_id = parseString(strResult[7]);
					String pay_info = parseString(strResult[8]);
					String fee_type = parseString(strResult[8]);
					String transport_desc = parseString(strResult[8]);
					String desc = parseString(strResult[8]);

					// The sixth pair decides the callback: "0" sends PayCallback('1',...), and any
					// other value sends PayCallback('0',...).
					if (pay_result.equals("0")) {
						webview.loadUrl("javascript:PayCallback('1','支付成功')");
					} else {
						webview.loadUrl("javascript:PayCallback('0','支付失败')");
					}

				}

				break;
			default:
				break;
			}
		}
	};
}
