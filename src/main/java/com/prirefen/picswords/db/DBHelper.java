package com.prirefen.picswords.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Fills WORDS from the asset words.txt: one word a line, its columns separated by "|" in the order
 * word, letters, image, suggestion, score, unlocked, solved.
 */
class DBHelper {
	static final String WORD_LIST = "words.txt";

	/**
	 * Inserts each listed word that WORDS does not hold yet, so rows already there keep their
	 * progress. The connection is the helper's own and stays open.
	 */
	static void initialize(SQLiteDatabase db, Context context) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(WORD_LIST), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] c = line.split("\\|");
				db.execSQL("insert into WORDS (word, letters, image, suggestion, score, unlocked, solved) "
						+ "select ?, ?, ?, ?, ?, ?, ? where not exists (select 1 from WORDS where word = ?)",
						new Object[] {c[0], c[1], c[2], c[3], Integer.parseInt(c[4]), Integer.parseInt(c[5]), Integer.parseInt(c[6]), c[0]});
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the word list " + WORD_LIST, e);
		}
	}

	/**
	 * Brings an older database to the shipped list: the words it lacks are added.
	 */
	static void upgrade(SQLiteDatabase db, Context context) {
		initialize(db, context);
	}
}
