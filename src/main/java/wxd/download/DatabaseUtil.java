/*
 * Keeps download progress in the download table, one row per address and thread id, holding the
 * bytes written so far. Each call opens and closes the database on its own.
 */
package wxd.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import wxd.message.DatabaseHelper;

/**
 * 下载记录：每个地址与线程已下载的长度
 */
public class DatabaseUtil {
	private DatabaseHelper dbHelper;

	public DatabaseUtil(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * @return 已下载的长度，没有记录时为0
	 */
	public int getDownLength(String path, int threadId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT downlength FROM download WHERE path = ? AND thread_id = ?",
				new String[] { path, String.valueOf(threadId) });
		// Only the first matching row is read, and save keeps at most one row per pair.
		int length = cursor.moveToNext() ? cursor.getInt(0) : 0;
		cursor.close();
		db.close();
		return length;
	}

	public void save(String path, int threadId, int downLength) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deleting and then inserting acts as an upsert, because the table has no key that would
		// let a plain insert replace the old row.
		db.execSQL("DELETE FROM download WHERE path = ? AND thread_id = ?", new Object[] { path, threadId });
		db.execSQL("INSERT INTO download (path, thread_id, downlength) VALUES (?,?,?)", new Object[] { path,
				threadId, downLength });
		db.close();
	}

	public void delete(String path, int threadId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM download WHERE path = ? AND thread_id = ?", new Object[] { path, threadId });
		db.close();
	}
}
