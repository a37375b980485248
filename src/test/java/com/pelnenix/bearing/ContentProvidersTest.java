/*
 * Runs under Robolectric, writing through the resolver and checking three things: the rows read
 * back, the URIs returned and the change notifications collected in notified. The game tests cover
 * the seven tables, update URIs, types and failure handling. The retry tests cover oid-keyed rows
 * addressed by a table or row URI. Each test expects an empty notified list and a fresh database,
 * as its fixed ids and counts show.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpRetryContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reaches both providers as the app does: through its ContentResolver and the manifest's authorities.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest {

	/**
	 * Lists the game tables so the first test can insert into each in turn.
	 */
	private static final String[] TABLES = {"achievements", "categories", "game_info", "rule_actions",
			"player_progress", "player", "player_actions"};

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private final List<Uri> notified = new ArrayList<>();

	@Before
	public void observe() {
		// With descendants enabled, these observers catch changes on any table or row URI under
		// the game authority and under the retry table.
		resolver.registerContentObserver(Uri.parse("content://com.pelnenix.appqNnyojTsRB.game.provider"), true, observer());
		resolver.registerContentObserver(HttpRetryContentProvider.getUri("").build(), true, observer());
	}

	private ContentObserver observer() {
		return new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				// Records each changed URI in the order it arrives, which the tests then compare
				// as lists.
				notified.add(uri);
			}
		};
	}

	private static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			// Every value is stored as a string; SQLite's column affinity turns "7" into an
			// integer in INTEGER columns, so _id 7 matches.
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return values;
	}

	private List<String> column(Cursor cursor) {
		List<String> column = new ArrayList<>();
		while (cursor.moveToNext()) {
			column.add(cursor.getString(0));
		}
		// Closes the cursor after reading the first column of every row.
		cursor.close();
		return column;
	}

	private List<String> players() {
		return column(resolver.query(GameContentProvider.getUri("player"), new String[] {"name"}, null, null, "_id"));
	}

	@Test
	public void gameInsertIntoEveryTableReturnsRowUriAndNotifies() {
		for (String table : TABLES) {
			Uri uri = GameContentProvider.getUri(table);
			// An explicit _id of 7 must come back as the row URI and be queryable at that URI.
			assertEquals(Uri.withAppendedPath(uri, "7"), resolver.insert(uri, values("_id", 7)));
			assertEquals(List.of("7"), column(resolver.query(Uri.withAppendedPath(uri, "7"), new String[] {"_id"}, null, null, null)));
		}
		Uri update = GameContentProvider.getUpdateUri("player");
		// AUTOINCREMENT continues after the explicit 7, so the row inserted through the update URI
		// gets _id 8, yet its returned URI uses the plain table path.
		assertEquals(Uri.withAppendedPath(GameContentProvider.getUri("player"), "8"), resolver.insert(update, values("name", "ann")));
		assertTrue(notified.contains(update));
		// Seven table inserts plus one update-URI insert give eight notifications.
		assertEquals(TABLES.length + 1, notified.size());
	}

	@Test
	public void gameInsertOfUnknownColumnReturnsEmptyWithoutNotifying() {
		// The unknown column makes the insert fail; the provider must return Uri.EMPTY rather than
		// throw.
		assertEquals(Uri.EMPTY, resolver.insert(GameContentProvider.getUri("player"), values("nope", 1)));
		assertTrue(notified.isEmpty());
	}

	@Test
	public void gameQueryAppliesProjectionSelectionAndSortAtAnyUri() {
		Uri uri = GameContentProvider.getUri("player");
		resolver.insert(uri, values("name", "ann", "points", 5));
		resolver.insert(uri, values("name", "bob", "points", 9));
		resolver.insert(uri, values("name", "cid", "points", 1));
		// Row 99 does not exist, so the test expects the trailing id not to narrow the result;
		// only bob (9) and ann (5) pass points > 2, in descending order.
		Cursor cursor = resolver.query(Uri.withAppendedPath(uri, "99"), new String[] {"name"}, "points > ?",
				new String[] {"2"}, "points DESC");
		assertEquals(1, cursor.getColumnCount());
		assertEquals(List.of("bob", "ann"), column(cursor));
	}

	@Test
	public void gameUpdateCountsRowsAndNotifiesOnlyWhenSomeChanged() {
		Uri uri = GameContentProvider.getUpdateUri("player");
		resolver.insert(uri, values("name", "ann"));
		notified.clear();
		assertEquals(1, resolver.update(uri, values("name", "bea"), "name = ?", new String[] {"ann"}));
		assertEquals(List.of(uri), notified);
		// ann was already renamed to bea, so nothing matches and the notifications stay at one.
		assertEquals(0, resolver.update(uri, values("name", "cy"), "name = ?", new String[] {"ann"}));
		assertEquals(1, notified.size());
		assertEquals(List.of("bea"), players());
	}

	@Test
	public void gameDeleteCountsRowsAndLogsAndThrowsAFailure() {
		Uri uri = GameContentProvider.getUri("player");
		resolver.insert(uri, values("name", "ann"));
		resolver.insert(uri, values("name", "bob"));
		assertEquals(1, resolver.delete(uri, "name = ?", new String[] {"ann"}));
		assertEquals(List.of("bob"), players());
		// A bad column must both log under the GameContentProvider tag and rethrow, leaving bob in
		// place.
		assertThrows(SQLException.class, () -> resolver.delete(uri, "nope = 1", null));
		assertFalse(ShadowLog.getLogsForTag("GameContentProvider").isEmpty());
		assertEquals(List.of("bob"), players());
	}

	@Test
	public void gameBulkInsertCommitsAllOrNone() {
		Uri uri = GameContentProvider.getUri("player");
		assertEquals(2, resolver.bulkInsert(uri, new ContentValues[] {values("name", "ann"), values("name", "bob")}));
		assertEquals(List.of("ann", "bob"), players());
		// The second row's unknown column aborts the batch, so cy is rolled back too and only ann
		// and bob remain.
		assertThrows(SQLException.class, () -> resolver.bulkInsert(uri,
				new ContentValues[] {values("name", "cy"), values("nope", 1)}));
		assertEquals(List.of("ann", "bob"), players());
	}

	@Test
	public void gameGetTypeNamesOnlyTheUpdateUris() {
		assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
		assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
		// Plain table URIs have no type.
		assertNull(resolver.getType(GameContentProvider.getUri("player")));
	}

	@Test
	public void gameUnknownUriThrows() {
		Uri uri = GameContentProvider.getUri("nope");
		// The message carries the full URI.
		assertEquals("Unknown URI: " + uri, assertThrows(IllegalArgumentException.class,
				() -> resolver.query(uri, null, null, null, null)).getMessage());
	}

	private List<String> retries(Uri uri) {
		// Orders by oid so that r1's data comes before r2's.
		return column(resolver.query(uri, new String[] {"data"}, null, null, "oid"));
	}

	private Uri insertRetries() {
		Uri table = HttpRetryContentProvider.getUri("").build();
		// Inserting at the table URI returns the row URI built from the oid in the values.
		assertEquals(HttpRetryContentProvider.getUri("r1").build(), resolver.insert(table, values("oid", "r1", "data", "a")));
		assertEquals(HttpRetryContentProvider.getUri("r2").build(), resolver.insert(table, values("oid", "r2", "data", "b")));
		return table;
	}

	@Test
	public void retryInsertReturnsRowUrisAndNotifies() {
		Uri table = insertRetries();
		// Notifications carry the table URI that was inserted into, not the returned row URIs.
		assertEquals(List.of(table, table), notified);
	}

	@Test
	public void retryQueryReadsTheTableOrOneRow() {
		Uri table = insertRetries();
		assertEquals(List.of("a", "b"), retries(table));
		assertEquals(List.of("a"), retries(HttpRetryContentProvider.getUri("r1").build()));
	}

	@Test
	public void retryUpdateAndDeleteTouchOnlyTheRowOfTheOid() {
		Uri table = insertRetries();
		// The row URI alone selects r1, so no selection is passed.
		assertEquals(1, resolver.update(HttpRetryContentProvider.getUri("r1").build(), values("data", "c"), null, null));
		assertEquals(List.of("c", "b"), retries(table));
		assertEquals(1, resolver.delete(HttpRetryContentProvider.getUri("r2").build(), null, null));
		assertEquals(List.of("c"), retries(table));
	}

	@Test
	public void retryRefusesADuplicateOidAndAnUnknownUri() {
		Uri table = insertRetries();
		// A repeated oid yields Uri.EMPTY, and a path with an extra segment after the oid is
		// rejected.
		assertEquals(Uri.EMPTY, resolver.insert(table, values("oid", "r1", "data", "x")));
		assertThrows(IllegalArgumentException.class, () -> retries(HttpRetryContentProvider.getUri("r1/x").build()));
	}
}
