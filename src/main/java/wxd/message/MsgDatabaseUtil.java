/*
 * Reads and writes chat messages in the SQLite table msg_info, where isRead is 0 for unread rows
 * and 1 for read ones. A single shared instance comes from newDatabaseUtil, and every method is
 * synchronized on it. Failures are printed and swallowed: queries return whatever was gathered (an
 * empty list, -1 or 0), and writes have no effect.
 */
package wxd.message;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 数据库操作的工具类。
 */
public class MsgDatabaseUtil {
	/**
	 * The one table every statement here targets.
	 */
	private static String table_name_message = "msg_info";
    private DatabaseHelper dbHelper;
    /**
     * Created on the first newDatabaseUtil call with that call's Context; later Contexts are not
     * used.
     */
    private static MsgDatabaseUtil dbUtil;
    
    private MsgDatabaseUtil(Context context) {
        dbHelper = new DatabaseHelper(context);
    }
    public static MsgDatabaseUtil newDatabaseUtil(Context context) {
        if (dbUtil == null) {
            dbUtil = new MsgDatabaseUtil(context);
        }
        return dbUtil;
    }
    
    /**
     * AND binds tighter than OR, so this returns read rows sent by msgFrom plus every row sent to
     * msgFrom, read or not. The returned beans are all flagged isRead 1.
     */
    public synchronized ArrayList<MessageBean> getHistoryMsg(String msgFrom) {
    	ArrayList<MessageBean> data = new ArrayList<MessageBean>();
        // Every method opens and then closes the database itself, so callers never hold a
        // connection between calls. The methods are synchronized, so no thread closes the shared
        // database while another one uses it.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select _id,msg_from,msg_to,msg_time,save_time,content from " + table_name_message 
            		+ " WHERE isRead = ? and msg_from = ? or msg_to = ?",
                    new String[]{"1", msgFrom, msgFrom});
            while (cursor.moveToNext()) {
            	MessageBean msgBean = new MessageBean();
            	msgBean.setId(cursor.getInt(0));
                msgBean.setMsg_from(cursor.getString(1));
				msgBean.setMsg_to(cursor.getString(2));
				msgBean.setMsg_time(cursor.getString(3));
				msgBean.setSave_time(cursor.getString(4));
				msgBean.setContent(cursor.getString(5));
				msgBean.setIsRead(1);
                data.add(msgBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return data;
    }
    /**
     * Unread rows from every sender. The beans carry isRead 1 in memory, while the stored rows
     * stay 0 until update is called.
     */
    public synchronized ArrayList<MessageBean> getAllOffline() {
    	ArrayList<MessageBean> data = new ArrayList<MessageBean>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select _id,msg_from,msg_to,msg_time,save_time,content from " + table_name_message 
            		+ " WHERE isRead = ? ",
                    new String[]{"0"});
            while (cursor.moveToNext()) {
            	MessageBean msgBean = new MessageBean();
            	msgBean.setId(cursor.getInt(0));
                msgBean.setMsg_from(cursor.getString(1));
				msgBean.setMsg_to(cursor.getString(2));
				msgBean.setMsg_time(cursor.getString(3));
				msgBean.setSave_time(cursor.getString(4));
				msgBean.setContent(cursor.getString(5));
				msgBean.setIsRead(1);
                data.add(msgBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return data;
    }
    /**
     * msg_from is not selected but filled in from the argument, so the column indexes are shifted
     * by one compared with getHistoryMsg.
     */
    public synchronized ArrayList<MessageBean> getOffline(String msgFrom) {
    	ArrayList<MessageBean> data = new ArrayList<MessageBean>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select _id,msg_to,msg_time,save_time,content from " + table_name_message 
            		+ " WHERE msg_from = ? and isRead = ? ",
                    new String[]{msgFrom, "0"});
            while (cursor.moveToNext()) {
            	MessageBean msgBean = new MessageBean();
            	msgBean.setId(cursor.getInt(0));
                msgBean.setMsg_from(msgFrom);
				msgBean.setMsg_to(cursor.getString(1));
				msgBean.setMsg_time(cursor.getString(2));
				msgBean.setSave_time(cursor.getString(3));
				msgBean.setContent(cursor.getString(4));
				msgBean.setIsRead(1);
                data.add(msgBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return data;
    }
    /**
     * The aggregate yields one row even when nothing matches, so a sender with no unread rows
     * gives 0. Only a failed query leaves -1. Column 1 holds the count.
     */
    public synchronized int getOfflineCount(String msgFrom) {
    	int num = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select _id,count(_id) as num from " + table_name_message 
            		+ " WHERE msg_from = ? and isRead = ? ",
                    new String[]{msgFrom, "0"});
            if (cursor.moveToNext())
            {
            	num = cursor.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return num;
    }
    /**
     * Starts at 0, not -1, so a failed query looks the same as having no unread messages.
     */
    public synchronized int getAllOfflineCount() {
    	int num = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select _id,count(_id) as num from " + table_name_message 
            		+ " WHERE isRead = ? ",
                    new String[]{"0"});
            if (cursor.moveToNext())
            {
            	num = cursor.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return num;
    }
    /**
     * isRead comes from the bean; sendMsg passes 1, so outgoing messages count as read.
     */
    public synchronized void insertMsg(MessageBean msgBean) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("INSERT INTO " + table_name_message + "(msg_from,msg_to,msg_time,save_time,content,isRead) VALUES (?,?,?,?,?,?)", new Object[]{
                msgBean.getMsg_from(),
                msgBean.getMsg_to(),
                msgBean.getMsg_time(),
                msgBean.getSave_time(),
                msgBean.getContent(),
                msgBean.getIsRead()
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
    /**
     * Removes a single row by its _id.
     */
    public synchronized void delete(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("DELETE FROM " + table_name_message + " WHERE _id = ?", new Object[]{
                id
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
    /**
     * Matches the user as sender or receiver, so the whole conversation with them is removed.
     */
    public synchronized void deleteForUser(String user) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("DELETE FROM " + table_name_message + " WHERE msg_from = ? or msg_to = ?", new String[]{
            		user,user
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
    /**
     * Only ever sets isRead to 1; no method in this class sets a row back to unread.
     */
    public synchronized void update(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("UPDATE " + table_name_message + " SET isRead = ? WHERE _id = ?", new Object[]{
                1,
                id
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
