/*
 * Checks DatabaseHandler's word table under Robolectric. A new database must hold the five shipped
 * words with their letters, image, hint and starting values. An upgrade from version 1 to 2 must
 * put back missing shipped words without touching changed or extra rows. The count helper runs a
 * count query on WORDS with a given where clause.
 */
package com.prirefen.picswords.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static int count(SQLiteDatabase db, String where) {
        // count(*) always yields one row, so moveToFirst cannot fail; the where text is pasted
        // into the query, and "1" counts every row.
        try (Cursor cursor = db.rawQuery("select count(*) from WORDS where " + where, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void aFreshInstallHoldsTheShippedWordList() {
        SQLiteDatabase db = new DatabaseHandler(context).getReadableDatabase();

        assertEquals(5, count(db, "1"));
        // Indexes follow the select list: 1 letters, 2 image, 3 suggestion, 4 score, 5 unlocked, 6
        // solved.
        try (Cursor cursor = db.rawQuery("select word, letters, image, suggestion, score, unlocked, solved from WORDS where word = 'TRAIN'", null)) {
            cursor.moveToFirst();
            assertEquals("NIRTAOPSLEKD", cursor.getString(1));
            assertEquals("train", cursor.getString(2));
            assertEquals("It runs on rails", cursor.getString(3));
            assertEquals(20, cursor.getInt(4));
            assertEquals(0, cursor.getInt(5));
            assertEquals(0, cursor.getInt(6));
        }
    }

    @Test
    public void anUpgradeAddsTheMissingWordsAndKeepsTheRest() {
        DatabaseHandler handler = new DatabaseHandler(context);
        SQLiteDatabase db = handler.getWritableDatabase();
        // Leaves 4 rows: the 5 shipped words minus CLOCK and GUITAR, plus OLDWORD, with APPLE
        // marked solved.
        db.execSQL("delete from WORDS where word in ('CLOCK', 'GUITAR')");
        db.execSQL("update WORDS set solved = 1 where word = 'APPLE'");
        db.execSQL("insert into WORDS (word, letters, image, suggestion, score, unlocked, solved) values ('OLDWORD', 'X', 'x', 'x', 1, 1, 1)");

        handler.onUpgrade(db, 1, 2);

        // 4 rows plus the 2 restored words gives 6; APPLE staying solved shows that existing rows
        // are not overwritten.
        assertEquals(6, count(db, "1"));
        assertEquals(1, count(db, "word = 'GUITAR'"));
        assertEquals(1, count(db, "word = 'APPLE' and solved = 1"));
        assertEquals(1, count(db, "word = 'OLDWORD'"));
    }
}
