package cz.valrira.jolanda;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Trida pro pristup k databazi (singleton).
 * 
 * Postup pouziti:
 * - <trida>.CreateInstance(_context) - inicializuje singleton.
 * - <trida>.GetInstance() - vrati existujici instanci.
 * - <trida>.Close - zavre databazi.
 */
public class CDatabase extends SQLiteOpenHelper {

	/**
	 * Jméno databáze.
	 */
	public static final String DATABASE_NAME = "jolanda";

	/**
	 * Verze struktury databáze.
	 */
	private static final int DATABASE_VERSION = 6;

	/**
	 * Instance singletonu
	 */
	private static CDatabase Instance = null;

	/**
	 * Vytvori instanci (predchozi instanci zavre).
	 */
	public static CDatabase CreateInstance(Context _context) {
		// The previous helper is closed before the static reference is replaced.
		Close();			// close prevous
		Instance = new CDatabase(_context);
		return Instance;
	}

	/**
	 * Just return the existing instance.
	 */
	public static CDatabase GetInstance() {
		// Throws rather than returning null, so CreateInstance must have run first.
		if (Instance == null)
			throw new NullPointerException("CDatabase not yet initialized");
		return Instance;
	}

	/**
	 * Zavre databazi, to ale neodstrani instanci.
	 */
	public static void Close() {
		// Instance stays non-null after closing, so GetInstance still returns it.
		if (Instance != null)
			Instance.close();
	}

	/**
	 * Vrati jmeno databaze.
	 */
	public static String GetDatabaseName() {
		return DATABASE_NAME;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		// Every database handed out here uses Czech collation, which the COLLATE LOCALIZED
		// ordering in DBDriver depends on.
		db.setLocale(new Locale("cs", "CZ"));
		return db;
	}

	/**
	 * Zkopiruje default databazi, pokud neexistuje.
	 * @throws IOException
	 */
	public static void LoadDefaultDB(Context _context) throws IOException {

		// get databae location
		File destFile = _context.getDatabasePath(DATABASE_NAME);
		// An existing file is never overwritten, so a changed asset only reaches installs without
		// a database.
		if (destFile.exists())
			return;				// database already exists

		// copy asset database to internal storage
		destFile.getParentFile().mkdirs();
		// The asset is the database name plus ".sqlite".
		InputStream in = _context.getAssets().open(DATABASE_NAME + ".sqlite");
		OutputStream out = new FileOutputStream(destFile);
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1024-byte chunks until read reports end of stream.
		try {
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} catch (IOException e) {
			// A partial copy would be taken for the database on the next start.
			destFile.delete();
			throw e;
		} finally {
			in.close();
			out.close();
		}
	}

	/*
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onOpen(android.database.sqlite
	 * .SQLiteDatabase)
	 */
	@Override
	public void onOpen(SQLiteDatabase _database) {
		super.onOpen(_database);
		// SQLite leaves foreign keys off by default, and they must be enabled on each connection.
		if (!_database.isReadOnly()) {
			// enable foreign key constraints
			_database.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	/*
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
	 * .SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase _database) {
	}

	/*
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
	 * .SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase _database, int _oldVersion, int _newVersion) {
	}

	/**
	 * Vraci true, kdyz zadana tabulka v zadane databazi existuje.
	 */
	public static boolean CheckTableExists(SQLiteDatabase _database, String _tableName) {
		// Looks the table up in the sqlite_master catalogue. Any matching row means the table
		// exists.
		Cursor cur = _database.query("sqlite_master", new String[] { "name" }, "type=? AND name=?",
				new String[] { "table", _tableName }, null, null, null);
		int count = cur.getCount();
		cur.close();
		return count > 0;
	}

	// skryty konstruktor singletonu
	private CDatabase(Context _context) {
		super(_context, DATABASE_NAME, null, DATABASE_VERSION);
	}

}
