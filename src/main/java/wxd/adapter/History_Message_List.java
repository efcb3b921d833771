/*
 * Shows the same chat rows as Message_list, but reads each row's sender name from the "name" key
 * instead of "user".
 */
package wxd.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 历史消息列表，发送者名称在"name"中
 */
public class History_Message_List extends Message_list {

	public History_Message_List(Context context, List<Map<String, String>> list) {
		super(context, list, "name");
	}
}
