/*
 * Reads and updates the song table through the CDatabase singleton, which must already exist,
 * since GetInstance throws otherwise. getAllData turns every row into a DatabaseItem, favourites
 * first and then by title. updateFavourite rewrites one row's flag, and DatabaseItem relies on its
 * return value before it changes its own copy.
 */
package cz.valrira.jolanda;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

class DBDriver {

	private static final String TABLE_NAME = "main";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_TITLE = "title";
	private static final String COLUMN_FILENAME = "filename";
	private static final String COLUMN_FAVOURITE = "favourite";
	private static final String[] CLASS_FIELDS_ARRAY = {
			TABLE_NAME + "." + COLUMN_ID,
			TABLE_NAME + "." + COLUMN_TITLE,
			TABLE_NAME + "." + COLUMN_FILENAME,
			TABLE_NAME + "." + COLUMN_FAVOURITE,

	};

	private static final String WHERE_ID = COLUMN_ID + " = ?";

	/**
	 * These indices must match the order of the columns in CLASS_FIELDS_ARRAY, which is how
	 * Cursor2DatabaseItem reads each row.
	 */
	private static final int COLIDX_ID = 0;
	private static final int COLIDX_TITLE = 1;
	private static final int COLIDX_FILENAME = 2;
	private static final int COLIDX_FAVOURITE = 3;

	static ArrayList<DatabaseItem> getAllData() {
		ArrayList<DatabaseItem> result = new ArrayList<DatabaseItem>(100);
		SQLiteDatabase db = CDatabase.GetInstance().getReadableDatabase();
		// sorting: (int)favourite is reversed for listing "my favourites" grouped above (thus, it must be DESCending)
		Cursor cur = db.query(TABLE_NAME, CLASS_FIELDS_ARRAY, null, null, null, null, COLUMN_FAVOURITE + " DESC, "
				+ COLUMN_TITLE + " COLLATE LOCALIZED ASC");
		while (cur.moveToNext()) {
			result.add(Cursor2DatabaseItem(cur));
		}
		cur.close();
		// Each call closes the database handle it opened.
		db.close();
		return result;
	}

	static boolean updateFavourite(long _id, boolean _state) {
		ContentValues data = new ContentValues();
		data.put(COLUMN_FAVOURITE, _state ? 1 : 0);
		SQLiteDatabase db = CDatabase.GetInstance().getReadableDatabase();
		// The row is picked by its id, passed as a string argument to the WHERE clause.
		long cnt = db.update(TABLE_NAME, data, WHERE_ID, new String[] { Long.toString(_id) });
		db.close();
		// True when at least one row with that id was updated; an unknown id gives false.
		return cnt > 0;
	}

	private static DatabaseItem Cursor2DatabaseItem(Cursor _cur) {
		long id = _cur.getLong(COLIDX_ID);
		String title = _cur.getString(COLIDX_TITLE);
		String fileName = _cur.getString(COLIDX_FILENAME);
		// Any non-zero stored value counts as a favourite.
		boolean favourite = _cur.getInt(COLIDX_FAVOURITE) != 0;
		return new DatabaseItem(id, title, fileName, favourite);
	}

}
