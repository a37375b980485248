/*
 * Forwards each query, write and transaction call unchanged to the SQLiteDatabase given at
 * construction, and never closes or replaces that database.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds an SQLiteDatabase and runs each call on it.
 */
public class SQLiteDatabaseHolder {

	private final SQLiteDatabase database;

	public SQLiteDatabaseHolder(SQLiteDatabase database) {
		this.database = database;
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		// The returned cursor belongs to the caller, who must close it.
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		// Returns the new row id, or -1 on failure without throwing; insertOrThrow below raises
		// SQLException instead.
		return database.insert(table, nullColumnHack, values);
	}

	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
		return database.insertOrThrow(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return database.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return database.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		// Pair this with endTransaction in a finally block; endTransaction commits only if
		// setTransactionSuccessful ran in between, and otherwise rolls back.
		database.beginTransaction();
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}
}
