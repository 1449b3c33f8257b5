package com.velneza.sdk.rewarded;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AgLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * This class is responsible for persisting rewarded ads in the database
 */

public class Storage extends SQLiteOpenHelper {

    /**
     * Default delay between rewarded ad processing retries
     */
    private static final Integer retryDelaySeconds = 30;

    /**
     * Storage constructor
     * @param context android context
     */
    Storage(Context context) {
        // The application context is passed on, so the helper does not hold on to the caller's
        // context.
        super(context.getApplicationContext(),
                "rewarded_ads.db",
                null,
                databaseVersion);
    }

    /**
     * Save an ad in the database
     * @param adItem item to save
     * @return true on success, false otherwise
     */
    Boolean insertItem(AdItem adItem) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        // save current item with default retry time
        values.put("state", adItem.getState().getValue());
        values.put("rguid", adItem.getRguid());
        values.put("offer_id", adItem.getOfferId());
        // Every insert gets now + 30,000 ms, whatever the item carries. Example: inserted at
        // 1,000,000 gives 1,030,000.
        values.put("next_update_time", new Date().getTime() + 1000 * retryDelaySeconds);

        // UNIQUE(rguid, offer_id) ON CONFLICT REPLACE means re-adding a pair replaces its row.
        // State resets to Pending and the reward columns become empty. insert returns -1 only on
        // error.
        long insertId = db.insert("rewarded_ads", null, values);
        if (insertId < 0) {
            AgLog.e("Could not save ad");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Helper function to query ads from the database
     * @param query SQL query
     * @param args sql query argumnets
     * @return collection of query results
     */
    Collection<AdItem> queryItems(String query, String[] args) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);

        ArrayList<AdItem> items = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
				
				int tokensToReward = 0;
				String tokensName = null;
				
				try {
				// A missing or unreadable column leaves the defaults: 0 tokens and a null name.
				tokensToReward = cursor.getInt(cursor.getColumnIndex("reward_tokens"));
				} catch (Exception e) {
					AgLog.w("Failed to get tokens from db: "+ e.toString());
				}
				
				try {
				tokensName = cursor.getString(cursor.getColumnIndex("rewardTokensName"));
				} catch (Exception e) {
					AgLog.w("Failed to get token name from db: "+ e.toString());
				}
				
                items.add(
					new AdItem(
                        AdItem.State.values()[cursor.getInt(cursor.getColumnIndex("state"))],
                        cursor.getString(cursor.getColumnIndex("rguid")),
                        cursor.getString(cursor.getColumnIndex("offer_id")),
                        cursor.getLong(cursor.getColumnIndex("next_update_time")),
						tokensToReward,
						tokensName
					)
				);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return items;
    }

    /**
     * Retrieves all ads pending for processing at the current date
     * @return ads with status Pending ready for processing at curent date
     */
    Collection<AdItem> queryPendingItems() {
        // Get oldest first items from the database
        return queryItems("SELECT * " +
                         "FROM rewarded_ads " +
                         "WHERE state = ? " +
                         " AND (next_update_time <= ? OR next_update_time IS NULL) " +
                         "ORDER BY next_update_time",
                new String[]{
                        Integer.toString(AdItem.State.Pending.getValue()),
                        Long.toString(new Date().getTime())
                }
        );
    }

    /**
     * Retrieves all ads with a given state from the database
     * @return items in state
     */
    Collection<AdItem> queryItemsByState(AdItem.State state) {
        return queryItems(
                "SELECT * " +
                "FROM rewarded_ads " +
                "WHERE state = ? " +
                " ORDER BY next_update_time",
                new String[] {
                        Integer.toString(state.getValue())
                }
        );
    }

    /**
     * Delete given ad from the database
     * @param item
     * @return number of items deleted
     */
    int deleteItem(AdItem item) {
        SQLiteDatabase db = getWritableDatabase();
        // Returns 0 or 1, since (rguid, offer_id) is unique.
        return db.delete(
                "rewarded_ads",
                "rguid = ? AND offer_id = ?",
                new String[] {
                        item.getRguid(),
						item.getOfferId()
                }
        );
    }

    /**
     * Sums the rows removed. Returns 0 for an empty collection.
     */
    int deleteItems(Collection<AdItem> items) {
        int deletedItems = 0;
        for (Iterator<AdItem> iterator = items.iterator(); iterator.hasNext(); ) {
            AdItem item = iterator.next();
            deletedItems += deleteItem(item);
        }

        return deletedItems;
    }

    Boolean updateItem(String rguid, String offerId, AdItem.State state, @Nullable Integer retryDelay,@Nullable Integer tokensToReward,@Nullable String tokensName ) {
        // SQLiteOpenHelper hands out a writable database here unless it can only open read-only.
        SQLiteDatabase db = getReadableDatabase();
        ContentValues values = new ContentValues();

        //update states
        values.put("state", state.getValue());


        // retryDelay is in seconds. Example: 45 stores now + 45,000 ms. Null or ≤ 0 keeps the
        // earlier time.
        if (retryDelay != null && retryDelay > 0)
            values.put("next_update_time", new Date().getTime() + retryDelay * 1000);
        
		// Null token fields leave the stored values, so Pending and Failed updates keep any
		// earlier reward data.
		if (tokensToReward != null)
            values.put("reward_tokens", tokensToReward);
			
		if (tokensName != null)
			values.put("rewardTokensName", tokensName);
		
        int updateCount = db.update(
                "rewarded_ads",
                values,
                "rguid = ? AND offer_id = ?",
                new String[]{rguid, offerId}
        );
        // Zero rows means no row has this rguid/offer_id pair.
        if (updateCount <= 0) {
            // something went wrong. could not update
            AgLog.e("Failed to update rewarded ad");
            return false;
        }

        return true;
    }

    /**
     * Database version
     * Increase this number to modify table schema. That will force SQLiteOpenHelper parent
     * object to call onUpgrade method in a safe way to modify the table and reorganize data
     */
    private static final Integer databaseVersion = 2;

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE rewarded_ads (" +
                "state INTEGER(8), " +
                "rguid VARCHAR(255), " +
                "offer_id VARCHAR(255), " +
                "next_update_time INTEGER, " +
				"reward_tokens INTEGER, " +
				"rewardTokensName VARCHAR(255), " +
				"UNIQUE(rguid, offer_id) ON CONFLICT REPLACE "+
                ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrading from version 1 adds only the name column. All other columns are expected to
        // exist already.
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL("ALTER TABLE rewarded_ads ADD COLUMN rewardTokensName VARCHAR(255);");
        }
    }
}
