/*
 * Backs a list of GM users, showing each name with an online or offline icon, an unread badge and
 * a highlight for the selected name. refresh swaps in a new list, moves online users to the front
 * and redraws. setSelection only stores the name; it does not request a redraw.
 */
package wxd.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import wxd.view.R;

public class GMListAdapter extends BaseAdapter{

	private ArrayList<UserBean> gmList;
	private Context context;
	/**
	 * Name whose row gets the selected background, matched by equals against each row's name.
	 */
	private String clickname;
	/**
	 * Scratch list used only inside sortList and emptied after every sort.
	 */
	private ArrayList<UserBean> sortList;
	
	public GMListAdapter(Context context,ArrayList<UserBean> list ){
		this.gmList =list;
		this.context = context;
		sortList = new ArrayList<UserBean>();
	}
	
	/**
	 * 得到条目数量
	 */
	@Override
	public int getCount() {
		// A null list is replaced by an empty one, so it counts as zero rows.
		if(gmList==null){
			gmList = new ArrayList<UserBean>();
		}
		
		return gmList.size();
	}
	
	/**
	 * 刷新界面
	 * @param list
	 */
	public void refresh(ArrayList<UserBean> list){
		// The passed list is reordered in place, so the caller sees the new order; it must not be
		// null, because sortList and the log read its size.
		this.gmList =list;
		sortList();
		System.out.println("resfesh:"+list.size());
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		
		return gmList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	/**
	 * 接受当前所选
	 * @param name 所选条目的名称
	 */
	public void setSelection(String name) {
		this.clickname=name;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			convertView = View.inflate(context, R.layout.g_gmlist_item, null);
		}
		
		TextView tv_gmName = (TextView) convertView.findViewById(R.id.tv_gmName);
		ImageView iv_gmItemIcon = (ImageView) convertView.findViewById(R.id.iv_gmItemIcon);
		LinearLayout layout1 = (LinearLayout) convertView.findViewById(R.id.gmist_item_layout);
		UserBean user = gmList.get(position);
		if(user!=null){
			String name = user.getName();
			String status = user.getStatus();
			int count = user.getMsgCount();
			// setText clears any badge left on a recycled view before the new one is appended.
			tv_gmName.setText(name);
			//设置点击某个条目的背景选中效果
			if(clickname != null && clickname.equals(name)){
				layout1.setBackgroundResource(R.drawable.drawable_gm_item_true);
			}else{
				layout1.setBackgroundResource(R.drawable.drawable_gm_item_false);
			}
			
			if(TextUtils.isEmpty(status)){
				//离线状态
				iv_gmItemIcon.setImageResource(R.drawable.message_gmlist_icon_offline);
			}else{
				//在线状态
				iv_gmItemIcon.setImageResource(R.drawable.message_gmlist_icon);
			}
			
			// Counts 1 to 9 show as (n); larger ones show as (9+); zero or less shows nothing. For
			// example, 12 gives Name(9+).
			if(count>0&&count<=9){
				tv_gmName.append("("+count+")");
			}else if(count>9){
				tv_gmName.append("(9+)");
			}
		}
		return convertView;
	}
	/**
	 * 根据在线离线状态排序
	 */
	public void sortList(){
		// Walking backwards keeps indexes valid after removal, and inserting at 0 keeps online
		// users in order. For example, [A off, B on, C on, D off] gives sortList [B, C] and
		// leftover [A, D], so the result is [B, C, A, D].
		for (int i = gmList.size()-1; i >= 0; i--) {
			if(!TextUtils.isEmpty(gmList.get(i).getStatus())){
				sortList.add(0, gmList.get(i));
				gmList.remove(i);
			}
		}
		sortList.addAll(gmList);
		gmList.clear();
		gmList.addAll(sortList);
		sortList.clear();
	}
}
