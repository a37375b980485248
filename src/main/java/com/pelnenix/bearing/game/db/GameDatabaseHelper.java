/*
 * Builds each table from a fragment of name and columns the first time the database is opened.
 * Writes are handed out through SQLiteDatabaseHolder wrappers.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens game.db, creating the seven tables that GameContentProvider serves.
 */
public class GameDatabaseHelper {

	/**
	 * The trailing comma and space let the next column follow directly, and every table gets an
	 * autoincrementing _id key.
	 */
	private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

	private static final String[] TABLES = {
		"achievements (" + ID + "category_id INTEGER, name TEXT, points INTEGER)",
		"categories (" + ID + "name TEXT)",
		"game_info (" + ID + "name TEXT, description TEXT)",
		"rule_actions (" + ID + "action TEXT, points INTEGER)",
		"player_progress (" + ID + "achievement_id INTEGER, progress INTEGER)",
		"player (" + ID + "name TEXT, points INTEGER)",
		"player_actions (" + ID + "action TEXT, created INTEGER)"
	};

	private final SQLiteOpenHelper helper;

	public GameDatabaseHelper(Context context) {
		helper = new SQLiteOpenHelper(context, "game.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String table : TABLES) {
					// The fragments hold only the name and columns, so the CREATE TABLE prefix is
					// added here; this runs only when game.db does not exist yet.
					db.execSQL("CREATE TABLE " + table);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public SQLiteDatabaseHolder getWritableDatabase() {
		// Each call wraps the helper's cached database in a new holder; the first call opens or
		// creates the file.
		return new SQLiteDatabaseHolder(helper.getWritableDatabase());
	}
}
