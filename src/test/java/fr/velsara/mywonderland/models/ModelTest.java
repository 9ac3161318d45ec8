/*
 * Checks that Model makes a profile table of exactly six columns in wonder.db, that a row in it
 * survives reopening through the one-argument constructor, and that passing true as the second
 * argument leaves the table empty. open lets Model open and close the file, then reopens that file
 * directly for the checks.
 */
package fr.velsara.mywonderland.models;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private SQLiteDatabase open(Model model) {
		model.openDB();
		// Model's handle is closed first; the caller must close each database that open returns
		// before the next open, as the test does.
		model.closeDB();
		return SQLiteDatabase.openDatabase(context.getDatabasePath("wonder.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Test
	public void createsProfileTableKeepsItsRowsAndRenewStartsAgain() {
		SQLiteDatabase db = open(new Model(context, true));
		Set<String> columns = new HashSet<>();
		try (Cursor c = db.rawQuery("PRAGMA table_info(profile)", null)) {
			while (c.moveToNext()) {
				columns.add(c.getString(c.getColumnIndex("name")));
			}
		}
		assertEquals(new HashSet<>(Arrays.asList("id", "login", "display_name", "mail", "classe", "has_avatar")), columns);
		ContentValues row = new ContentValues();
		row.put("id", 1);
		row.put("login", "alice");
		db.insertOrThrow("profile", null, row);
		db.close();

		db = open(new Model(context));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "profile"));
		db.close();

		db = open(new Model(context, true));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "profile"));
		db.close();
	}
}
