/*
 * Reads and writes the users table in DatabaseHelper's database. Every method opens the writable
 * database and closes it before returning, so no connection is held between calls. At most one row
 * has isLastTime = 1, because the flag is cleared on every row before any row receives it.
 */
package wxd.biz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import wxd.bean.User;
import wxd.message.DatabaseHelper;

/**
 * 本地账号表
 */
public class UserDao {
	private DatabaseHelper dbHelper;

	public UserDao(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * 保存账号，最后登录的账号只有一个
	 */
	public void insert(User user) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (user.getIsLastTime() == 1) {
			db.execSQL("UPDATE users SET isLastTime = 0");
		}
		ContentValues values = new ContentValues();
		values.put("username", user.getUsername());
		values.put("password", user.getPassword());
		values.put("nickname", user.getNickname());
		values.put("isLastTime", user.getIsLastTime());
		values.put("isQuick", user.getIsQuick());
		values.put("state", user.getState());
		// username is UNIQUE, so saving a name that already exists replaces the whole row, and the
		// new row also gets a new _id.
		db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	public ArrayList<User> getAll() {
		ArrayList<User> data = new ArrayList<User>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT _id,username,password,nickname,isLastTime,isQuick,state FROM users ORDER BY _id", null);
		while (cursor.moveToNext()) {
			User user = new User(cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getInt(4), cursor.getInt(5), cursor.getInt(6));
			user.set_id(cursor.getInt(0));
			data.add(user);
		}
		cursor.close();
		db.close();
		return data;
	}

	/**
	 * 设为最后登录的账号
	 * 
	 * @return 没有该账号时返回false
	 */
	public boolean setLastTime(String username, int state) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT _id FROM users WHERE username = ?", new String[] { username });
		// The flags change only when the name exists; otherwise nothing is written and false is
		// returned.
		boolean exists = cursor.moveToNext();
		cursor.close();
		if (exists) {
			db.execSQL("UPDATE users SET isLastTime = 0");
			db.execSQL("UPDATE users SET isLastTime = 1, state = ? WHERE username = ?", new Object[] { state,
					username });
		}
		db.close();
		return exists;
	}

	public void update(String username, String column, Object value) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// column goes straight into the SQL text, so it must be one of the users table's column
		// names; only the value and the username are bound.
		db.execSQL("UPDATE users SET " + column + " = ? WHERE username = ?", new Object[] { value, username });
		db.close();
	}
}
