/*
 * Exposes a SQLite game database through content URIs, mapping each URI pattern registered in the
 * static block to one of seven tables. Every CRUD entry point resolves the table with
 * getTableName, opens the helper's writable database, and calls the instrumented SQLiteDatabase
 * method when the holder is a SQLiteDatabase, or the holder's own method otherwise. Successful
 * writes call notifyChange on the request URI, which reaches cursors whose query registered that
 * URI with setNotificationUri. The static database helper is assigned in onCreate, so the CRUD
 * methods depend on it having run first.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider {

	private static final String TAG = GameContentProvider.class.getSimpleName();
	
	/**
	 * Shared across instances; assigned in onCreate and read by every CRUD method to fetch its
	 * writable database.
	 */
	private static GameDatabaseHelper database;

	/**
	 * Authority used both for URI matching and for the content URIs that getUri and getUpdateUri
	 * build.
	 */
	private static final String PROVIDER_NAME = "com.pelnenix.appqNnyojTsRB.game.provider";

	private static final String TABLE_ACHIEVEMENTS = "achievements";
	private static final String TABLE_CATEGORIES = "categories";
	private static final String TABLE_GAME_INFO = "game_info";
	private static final String TABLE_RULE_ACTIONS = "rule_actions";
	private static final String TABLE_PLAYER_PROGRESS = "player_progress";
	private static final String TABLE_PLAYER = "player";
	private static final String TABLE_PLAYER_ACTIONS = "player_actions";

	/**
	 * Type strings that getType returns for the two update URIs, letting callers tell them apart
	 * from plain table URIs that resolve to the same table.
	 */
	private static final String UPDATE_PLAYER_TYPE = "playerUpdateType";
	private static final String UPDATE_PLAYER_PROGRESS_TYPE = "playerProgressUpdateType";

	/**
	 * Match codes: 1xx is a whole table, 2xx a single row by numeric id, 3xx the update path; the
	 * last digit picks the table, e.g. 104, 204 and 304 all resolve to player progress.
	 */
	private static final int SINGLE_ACHIEVEMENT     = 200;
	private static final int ALL_ACHIEVEMENTS   	 = 100;

	private static final int SINGLE_CATEGORY        = 201;
	private static final int ALL_CATEGORIES     	 = 101;

	private static final int ALL_GAME_INFO     	 = 102;
	private static final int SINGLE_GAME_INFO     	 = 202;

	private static final int ALL_RULE_ACTIONS	 	 = 103;
	private static final int SINGLE_RULE_ACTION 	 = ALL_RULE_ACTIONS + 100;

	private static final int ALL_PLAYER_PROGRESS	 = 104;
	private static final int SINGLE_PLAYER_PROGRESS	 = 204;
	private static final int UPDATE_PLAYER_PROGRESS	 = 304;

	private static final int ALL_PLAYER	 	 		 = 105;
	private static final int SINGLE_PLAYER 	 		 = 205;
	private static final int UPDATE_PLAYER 	 	     = 305;
	
	private static final int ALL_PLAYER_ACTIONS 	 = 106;
	private static final int SINGLE_PLAYER_ACTION	 = 206;
	
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
    /**
     * Base paths end in a slash, so getItemBasePath yields e.g. game/achievements/# where #
     * matches one numeric segment.
     */
    private static String getBasePath(String tableName) { return "game/" + tableName + "/"; }
    private static String getItemBasePath(String tableName) { return getBasePath(tableName) + "#"; }
    /**
     * Update paths sit under game/update/ and are registered only for the player and player
     * progress tables.
     */
    private static String getUpdateBasePath(String tableName) { return "game/update/" + tableName + "/"; }

    static {
        uriMatcher.addURI(PROVIDER_NAME, getBasePath(TABLE_ACHIEVEMENTS), ALL_ACHIEVEMENTS);
        uriMatcher.addURI(PROVIDER_NAME, getItemBasePath(TABLE_ACHIEVEMENTS), SINGLE_ACHIEVEMENT);

        uriMatcher.addURI(PROVIDER_NAME, getBasePath(TABLE_CATEGORIES), ALL_CATEGORIES);
        uriMatcher.addURI(PROVIDER_NAME, getItemBasePath(TABLE_CATEGORIES), SINGLE_CATEGORY);

        uriMatcher.addURI(PROVIDER_NAME, getBasePath(TABLE_GAME_INFO), ALL_GAME_INFO);
        uriMatcher.addURI(PROVIDER_NAME, getItemBasePath(TABLE_GAME_INFO), SINGLE_GAME_INFO);
        
        uriMatcher.addURI(PROVIDER_NAME, getBasePath(TABLE_RULE_ACTIONS), ALL_RULE_ACTIONS);
        uriMatcher.addURI(PROVIDER_NAME, getItemBasePath(TABLE_RULE_ACTIONS), SINGLE_RULE_ACTION);
        
        uriMatcher.addURI(PROVIDER_NAME, getBasePath(TABLE_PLAYER_PROGRESS), ALL_PLAYER_PROGRESS);
        uriMatcher.addURI(PROVIDER_NAME, getItemBasePath(TABLE_PLAYER_PROGRESS), SINGLE_PLAYER_PROGRESS);
        uriMatcher.addURI(PROVIDER_NAME, getUpdateBasePath(TABLE_PLAYER_PROGRESS), UPDATE_PLAYER_PROGRESS);
        
        uriMatcher.addURI(PROVIDER_NAME, getBasePath(TABLE_PLAYER), ALL_PLAYER);
        uriMatcher.addURI(PROVIDER_NAME, getItemBasePath(TABLE_PLAYER), SINGLE_PLAYER);
        uriMatcher.addURI(PROVIDER_NAME, getUpdateBasePath(TABLE_PLAYER), UPDATE_PLAYER);
        
        uriMatcher.addURI(PROVIDER_NAME, getBasePath(TABLE_PLAYER_ACTIONS), ALL_PLAYER_ACTIONS);
        uriMatcher.addURI(PROVIDER_NAME, getItemBasePath(TABLE_PLAYER_ACTIONS), SINGLE_PLAYER_ACTION);
    }
	
    public static Uri getUri(String tableName) {
    	return Uri.parse("content://" + PROVIDER_NAME + "/" + getBasePath(tableName));
    }
    
    public static Uri getUpdateUri(String tableName) {
    	return Uri.parse("content://" + PROVIDER_NAME + "/" + getUpdateBasePath(tableName));
    }
    
	@Override
	public boolean onCreate() {
		// Creates the helper whose writable database every query and write uses.
		database = new GameDatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		String tableName = getTableName(uri);
		// Reads also go through the writable database; the casts through Object allow testing and
		// casting the holder to SQLiteDatabase so the instrumented call can be used.
		SQLiteDatabaseHolder db = database.getWritableDatabase();
		
		if((Object) db instanceof SQLiteDatabase) {
			// groupBy and having are passed as null, so only projection, selection and sortOrder
			// shape the result; an item URI's id only selects the table and does not filter rows.
			cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db,
			        tableName,
			        projection,
			        selection,
			        selectionArgs,
			        null,
			        null,
			        sortOrder);
		} else {
			cursor = db.query(tableName,
			        projection,
			        selection,
			        selectionArgs,
			        null,
			        null,
			        sortOrder);
		}

		// Registering the request URI lets this cursor's observers learn when a later write to the
		// same URI calls notifyChange.
		if(cursor != null) {
			ContentResolver cr = getContentResolver();
			if (cr != null) {
				cursor.setNotificationUri(cr, uri);
			}
		}
		return cursor;
	}
	
    @Override
    public String getType(Uri uri) {
        // Only the two update URIs have a type; every other URI, matched or not, yields null
        // rather than an exception.
        switch(uriMatcher.match(uri)) {
        case UPDATE_PLAYER:
            return UPDATE_PLAYER_TYPE;
        case UPDATE_PLAYER_PROGRESS:
            return UPDATE_PLAYER_PROGRESS_TYPE;
        default:
            return null;
        }
    }

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder db = database.getWritableDatabase();
		long row;
		
		if((Object) db instanceof SQLiteDatabase) {
			// A negative row id means the insert failed, in which case Uri.EMPTY is returned and
			// no change is signalled.
			row = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, tableName, null, values);
		} else {
			row = db.insert(tableName, null, values);
		}

		Uri _uri = Uri.EMPTY;
		if (row >= 0) {
			// E.g. row 7 in achievements gives the achievements table URI with 7 appended;
			// observers are notified on the request URI, not on this item URI.
			_uri = ContentUris.withAppendedId(getUri(tableName), row);
			notifyChange(uri);
		}

		return _uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder db = database.getWritableDatabase();

		int count = 0;
		try {
			if((Object) db instanceof SQLiteDatabase) {
				count = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db,
							tableName,
							selection,
							selectionArgs);
			} else {
				count = db.delete(tableName, selection, selectionArgs);
			}
		} catch (Exception e) {
			CCLogger.error(TAG, e.getMessage());
			throw e;
		}
		// Notifies only when at least one row was removed.
		if (count > 0) {
			notifyChange(uri);
		}

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder db = database.getWritableDatabase();
		
		int count = 0;
		if((Object) db instanceof SQLiteDatabase) {
			 count = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db,
			        tableName,
			        values,
			        selection,
			        selectionArgs);
		} else {
			count = db.update(tableName, values, selection, selectionArgs);
		}
		
		// Notifies only when at least one row changed; because the request URI is used, an update
		// URI and a plain table URI notify different observers for the same table.
		if (count > 0) {
			notifyChange(uri);
		}

		return count;
	}
	
	@Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // All rows share one transaction, so endTransaction in finally rolls everything back
        // unless setTransactionSuccessful was reached, e.g. when insertOrThrow throws on the third
        // of five rows.
        db.beginTransaction();
        int returnCount = 0;
        try {
            for (ContentValues value : values) {
            	long result;
            	if((Object) db instanceof SQLiteDatabase) {
            		result = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, value);
            	} else {
            		result = db.insertOrThrow(tableName, null, value);
            	}
                if (result < 0) {
                    // stop at the first failed insert; the rows inserted so far are kept
                    break;
                }
                returnCount++;
            }

            if (returnCount >= 0){
                db.setTransactionSuccessful();
                notifyChange(uri);
            }
        } finally {
            db.endTransaction();
        }
        // The count is the number of rows inserted before the loop ended.
        return returnCount;
    }
	
	/**
	 * Single-item and update codes share their table with the whole-table code; an unmatched URI
	 * throws IllegalArgumentException, which each CRUD method passes on to its caller.
	 */
	private String getTableName(Uri uri) {
		String tableName;
		
		switch(uriMatcher.match(uri)) {
		case SINGLE_ACHIEVEMENT:
		case ALL_ACHIEVEMENTS:
			tableName = TABLE_ACHIEVEMENTS;
			break;
		case SINGLE_CATEGORY:
		case ALL_CATEGORIES:
			tableName = TABLE_CATEGORIES;
			break;
		case ALL_GAME_INFO:
		case SINGLE_GAME_INFO:
			tableName = TABLE_GAME_INFO;
			break;
		case ALL_PLAYER:
		case SINGLE_PLAYER:
		case UPDATE_PLAYER:
			tableName = TABLE_PLAYER;
			break;
		case ALL_PLAYER_PROGRESS:
		case SINGLE_PLAYER_PROGRESS:
		case UPDATE_PLAYER_PROGRESS:
			tableName = TABLE_PLAYER_PROGRESS;
			break;
		case ALL_RULE_ACTIONS:
		case SINGLE_RULE_ACTION:
			tableName = TABLE_RULE_ACTIONS;
			break;
		case ALL_PLAYER_ACTIONS:
		case SINGLE_PLAYER_ACTION:
			tableName = TABLE_PLAYER_ACTIONS;
			break;
		default:
			throw new IllegalArgumentException(String.format("Unknown URI: %s", uri));
		}
		
		return tableName;
	}
	
	/**
	 * Returns the ContentResolver or null if context not set yet
	 */
	private ContentResolver getContentResolver() {
		Context context = getContext();
		if(context == null) {
			return null;
		}
		return context.getContentResolver();
	}
	
	/**
	 * No observer is excluded from the notification; a ConcurrentModificationException from the
	 * resolver is ignored, and nothing is sent while no context exists.
	 */
	private void notifyChange(Uri uri) {
		ContentResolver cr = getContentResolver();
		if (cr != null) {
			try {
				cr.notifyChange(uri, null);
			} catch (ConcurrentModificationException e){
			}
		}
	}
}
