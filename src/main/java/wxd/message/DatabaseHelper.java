/*
 * Opens wxd.db at schema version 1 and creates its three tables, msg_info, users and download,
 * when the database is first created.
 */
package wxd.message;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SDK的数据库：消息、本地账号与下载记录
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, "wxd.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE msg_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_from TEXT, msg_to TEXT,"
				+ " msg_time TEXT, save_time TEXT, content TEXT, isRead INTEGER)");
		// The UNIQUE username is what lets UserDao.insert replace an existing account on conflict.
		db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE,"
				+ " password TEXT, nickname TEXT, isLastTime INTEGER, isQuick INTEGER, state INTEGER)");
		// download has no key; DatabaseUtil keeps one row per path and thread by deleting before
		// it inserts.
		db.execSQL("CREATE TABLE download (path TEXT, thread_id INTEGER, downlength INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
