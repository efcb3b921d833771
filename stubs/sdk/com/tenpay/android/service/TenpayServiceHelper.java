/*
 * Stand-in for the Tenpay payment service (billing), which can't be had here. It reports the
 * service as installed and answers every payment as unpaid (pay_result 1); only a test's own call
 * of setPaidForTest makes it answer paid.
 */
package com.tenpay.android.service;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TenpayServiceHelper {
	private static boolean paid = false;

	public TenpayServiceHelper(Context context) {
	}

	/** For tests only. */
	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}

	public void setLogEnabled(boolean enabled) {
	}

	public boolean isTenpayServiceInstalled(int version) {
		return true;
	}

	public void installTenpayService(DialogInterface.OnCancelListener listener, String path) {
		listener.onCancel(null);
	}

	/**
	 * Answers through the handler with message "what": JSON with statusCode, info and the
	 * URL-encoded result fields.
	 */
	public void pay(Map<String, String> payInfo, Handler handler, int what) {
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String result = "time_end=" + time + "&transaction_id=" + time + "&total_fee=0&cmdno=1&bank_type=0"
				+ "&pay_result=" + (paid ? "0" : "1") + "&spbill_create_ip=&bargainor_id="
				+ payInfo.get("bargainor_id") + "&pay_info=" + payInfo.get("token_id");
		try {
			JSONObject json = new JSONObject();
			json.put("statusCode", "0");
			json.put("info", paid ? "paid" : "unpaid");
			json.put("result", URLEncoder.encode(result, "UTF-8"));
			handler.obtainMessage(what, json.toString()).sendToTarget();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
