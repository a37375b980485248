/*
 * Subclasses supply a table name and an oid column, and onCreate builds a helper whose database
 * file and single table take that name. The query, insert, update and delete methods all route
 * through this helper. getSelection and getSelectionArgs turn a row URI into an extra "oid = ?"
 * condition, so a row URI narrows any selection the caller passes. Insert, and any update or
 * delete that changes at least one row, notifies observers of the URI passed in, and cursors from
 * query listen on that URI.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * Serves one table, keyed by its oid column, from a database named after the table. "<name>/"
 * addresses the whole table and "<name>/<oid>" the row with that oid.
 */
public abstract class EventBasedContentProvider extends ContentProvider {

	/**
	 * Created in onCreate; every data method depends on that having run first.
	 */
	private SQLiteOpenHelper database;

	public abstract String getTableName();

	public abstract String getOidColumn();

	public static Uri.Builder getUri(String authority, String path, String name) {
		return Uri.parse("content://" + authority + "/" + name + "/" + path).buildUpon();
	}

	@Override
	public boolean onCreate() {
		database = new SQLiteOpenHelper(getContext(), getTableName() + ".db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Runs only when the database file is new; each row holds the key and one text
				// column named data.
				db.execSQL("CREATE TABLE " + getTableName() + " (" + getOidColumn() + " TEXT PRIMARY KEY, data TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = database.getReadableDatabase().query(getTableName(), projection,
				getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
		// Lets the cursor observe notifyChange calls on this URI, so readers can requery after
		// writes.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Either URI shape is accepted; the new row's oid comes from the values.
		getOid(uri);
		// SQLiteDatabase.insert reports a failure, such as a repeated oid that breaks the primary
		// key, as -1 rather than throwing, so the caller gets Uri.EMPTY and no notification is
		// sent.
		if (database.getWritableDatabase().insert(getTableName(), null, values) < 0) {
			return Uri.EMPTY;
		}
		notifyChange(uri);
		return getUri(uri.getAuthority(), values.getAsString(getOidColumn()), uri.getPathSegments().get(0)).build();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = database.getWritableDatabase().update(getTableName(), values,
				getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
		// Only a nonzero count notifies, so an update that matches no row sends no notification.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = database.getWritableDatabase().delete(getTableName(),
				getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/**
	 * Returns the oid that the URI names, or null when it addresses the whole table.
	 */
	private String getOid(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// One segment is the table, and two are the table and an oid; anything longer, such as
		// t/r1/x, fails with IllegalArgumentException.
		switch (segments.size()) {
		case 1:
			return null;
		case 2:
			return segments.get(1);
		default:
			throw new IllegalArgumentException(String.format("Unknown URI: %s", uri));
		}
	}

	private String getSelection(Uri uri, String selection) {
		// concatenateWhere wraps both parts in parentheses joined by AND, or returns just the oid
		// clause when selection is empty; for example, "data = ?" becomes "(data = ?) AND (oid =
		// ?)".
		return getOid(uri) == null ? selection : DatabaseUtils.concatenateWhere(selection, getOidColumn() + " = ?");
	}

	private String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
		String oid = getOid(uri);
		// The oid goes after the caller's arguments to match the placeholder order above, so args
		// ["a"] with oid r1 become ["a", "r1"].
		return oid == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {oid});
	}

	private void notifyChange(Uri uri) {
		// A null observer means every registered observer is told, including the one that caused
		// the change.
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
