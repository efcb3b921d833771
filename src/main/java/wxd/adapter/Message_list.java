/*
 * Adapter that shows a list of message maps, one TextView row each holding sender, time and
 * content. Rows whose "from" is "gm" get blue text and all others grey. The key for the sender
 * name is fixed at construction, "user" by default, so a subclass can choose another.
 */
package wxd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import wxd.view.R;

/**
 * 聊天消息列表，每项的"from"为"gm"或"user"
 */
public class Message_list extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> list;
	/** 发送者名称的键 */
	private String nameKey;

	public Message_list(Context context, List<Map<String, String>> list) {
		this(context, list, "user");
	}

	protected Message_list(Context context, List<Map<String, String>> list, String nameKey) {
		this.context = context;
		this.list = list;
		this.nameKey = nameKey;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given and inflates g_message_list only otherwise.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.g_message_list, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.message_list_content);
		Map<String, String> map = list.get(position);
		// A missing key prints as "null", because Map.get returns null and string concatenation
		// renders it that way.
		tv.setText(map.get(nameKey) + "  " + map.get("time") + "\n" + map.get("content"));
		tv.setTextColor(Color.parseColor("gm".equals(map.get("from")) ? "#0965ba" : "#444444"));
		return convertView;
	}
}
