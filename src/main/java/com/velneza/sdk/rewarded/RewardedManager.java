package com.velneza.sdk.rewarded;

import android.content.Context;
import android.os.Handler;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.rest.AdApiServiceSimple;
import com.velneza.sdk.rest.ApiFactory;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This component is responsible for handling rewarded ads
 */

public class RewardedManager {

    /**
     * Maximum number of simultaneous requests to the ad server
     */
    private static final Integer maxConcurrent = 3;

    /**
     * Handler used to schedule future processing of a queue of pending rewarded ads
     */
    private Handler handler;

    /**
     * Callback to get rewarded ads results
     */
    private Listener listener;

    /**
     * Number of current items in processing state
     */
    private AtomicLong processingCount;

    /**
     * Storage object to save, retrieve and update rewarded ads state
     */
    private final Storage storage;

    /**
     * Singleton instance of this class
     */
    private static RewardedManager instance;

    /**
     * Lock object needed in thread safe manner to inform about rewarded completed notification
     */
    private final Object lock = new Object();

    /**
     * Initialize class instance
     * @param context Android context
     */
    public static void with(Context context) {
        // Replaces any earlier instance without touching it. The new manager opens the same
        // database and checks the queue again at once.
        instance = new RewardedManager(context);
    }

    /**
     * Singleton getter
     * @return Singleton RewardedManager instance
     */
    public static RewardedManager getInstance() {
        if (instance == null)
            throw new NullPointerException("Initialize " + RewardedManager.class.getName() + " using " + RewardedManager.class.getSimpleName() + ".with(<context>) before usage");
        else
            return instance;
    }

    /**
     * Constructor
     * @param context Android context
     */
    public RewardedManager(Context context) {
        storage = new Storage(context);
        processingCount = new AtomicLong();
        // Runs during construction so that ads left Pending by an earlier app run are checked at
        // startup. Scheduling goes through new Handler(), which binds to the calling thread's
        // Looper, so construct on a thread that has one, such as the main thread.
        processQueue(); // check if we have some pending ads on app startup
    }

    /**
     * Set rewarded ads listener
     * Immediately inform listener of cached rewarded states to not make it wait for another
     * rewarded ad to get this results.
     * Only one listener is possible
     * @param listener listener instance
     */
    public void setListener(Listener listener) {
        // A second listener is rejected even if it is the same object. removeListener must come
        // first.
        if (this.listener != null)
            throw new IllegalStateException("Only one rewarded ads listener allowed");

        this.listener = listener;

        // Return already processed state
        Collection<AdItem> items = storage.queryItemsByState(AdItem.State.Succeeded);
        AdItem item;
        for (Iterator<AdItem> iterator = items.iterator(); iterator.hasNext(); ) {
            item = iterator.next();
			
			AgLog.d("Rguid = "+ item.getRguid() + ", OfferId = " + item.getOfferId() + ", RewardTokens = " + item.getRewardTokens()+ ", TokensName = " + item.getRewardTokensName());

            this.listener.onRewardSucceeded(
                    item.getRguid(),
                    item.getOfferId(),
                    item.getRewardTokens(),
                    item.getRewardTokensName()
                    );
        }
        // Rows are deleted only after every callback has returned. If a callback throws, the rows
        // stay and are delivered again to the next listener.
        int numberDeleted = storage.deleteItems(items);
        AgLog.i("Number of successful rewarded ads removed from the database: " + numberDeleted);

        // Failed results are replayed the same way, after all successes.
        items = storage.queryItemsByState(AdItem.State.Failed);
        for (Iterator<AdItem> iterator = items.iterator(); iterator.hasNext(); ) {
            item = iterator.next();
            this.listener.onRewardFailed(
                    item.getRguid(),
                    item.getOfferId()
            );
        }
        numberDeleted = storage.deleteItems(items);
        AgLog.i("Number of failed rewarded ads removed from the database: " + numberDeleted);

    }

    /**
     * Remove rewarded ads listener
     * Results of items processed while no listener is set stay in the storage until a new
     * listener is set
     * @param listener
     */
    public void removeListener(Listener listener) {
        // Passing null while no listener is set is accepted and changes nothing.
        if (this.listener != listener )
            throw new IllegalStateException("Trying to remove not owned rewarded ads listener");

        this.listener = null;
    }

    /**
     * Add new pending rewarded ad to the storage
     * @param rguid Rewarded guid
     * @param offerId Offer id
     * @return true on success, false otherwise
     */
    public Boolean addPendingAd(String rguid, String offerId) {
        AgLog.d("Adding new pending rewarded ad: " + rguid + " / " + offerId);
		
		// The null next update time is not used: Storage.insertItem always stores now plus 30 s.
		AdItem adItem = new AdItem(AdItem.State.Pending, rguid, offerId, null, null,null);

        Boolean ret = storage.insertItem(adItem);

        
        // Example: insert at t = 0 stores next_update_time = 30,000. This check at 20,000 finds
        // nothing due, so it reschedules itself for the remaining 30,000 − 20,000 = 10,000 ms.
        scheduleCheck(1000 * 20);

        return ret;
    }

    /**
     * Unset handler and attach new with delay specified
     * @param delay delay in milliseconds for processing pending rewarded ads queue
     */
    private void scheduleCheck(long delay) {
        // Checks already posted are not removed and still fire. Items being checked are in the
        // Processing state, so a duplicate check does not request them again.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        }, delay);
    }

    /**
     * Checks if an ad in pending state is ready to be processed, schedules processing if not
     */
    private void processQueue() {
        // Check if any pending ads
        Collection<AdItem> items = storage.queryPendingItems();
        if (items.isEmpty()) {
            AgLog.d("No rewarded ads pending");
            // No items pending. Check if there are any items pending with delay
            items = storage.queryItemsByState(AdItem.State.Pending);
            // The earliest next_update_time comes first. SQLite sorts NULL first in ascending
            // order, so a row with no time gives a zero delay.
            if (!items.isEmpty()) {
                // Check if we should schedule this operation in a future
                AdItem itemForScheduling = items.iterator().next();

                Long delay = 0L;
                Long itemNextUpdateTime = itemForScheduling.getNextUpdateTime();
                if (itemNextUpdateTime == null) {
                    delay = 0L;
                } else {
                    // This can be negative if the time passed between the two queries. Handler
                    // treats a negative delay as zero.
                    delay = itemNextUpdateTime - new Date().getTime();
                }


                AgLog.i("Scheduling rewarded manager in " + (delay / 1000) + " seconds");
                // we found some pending item but time for processing has not come yet
                scheduleCheck(delay);
            }
        } else {
            AgLog.d("Number of pending rewarded ads: " + items.size());
			
            // There is some unprocessed items found. Process it
            for (final Iterator<AdItem> iterator = items.iterator();
                 processingCount.get() < maxConcurrent &&
                 iterator.hasNext();) {

                final AdItem item = iterator.next();

                // Counted before the request is sent. Each of the three callbacks decrements
                // exactly once.
                processingCount.incrementAndGet();
                // Mark this ad as being processed in the storage
                storage.updateItem(item.getRguid(), item.getOfferId(), AdItem.State.Processing, null,null,null );

                // Get status directly asynchronously
                ApiFactory
                    .getInstance()
                    .createAdApiService()
                    .checkRewarded(
                            item.getRguid(),
							item.getOfferId(),
                            new AdApiServiceSimple.CheckRewardedListener() {
                                @Override
                                public void onRewardedCompleted(Integer rewardedTokens, String rewardedTokensName) {

                                    handleCompleted(rewardedTokens, rewardedTokensName, item);
									
                                }

                                @Override
                                public void onRewardedPending(Integer nextPollingDelay) {
                                    handlePending(nextPollingDelay, item);
                                }

                                @Override
                                public void onRewardedFailed(ErrorCode errorCode) {
                                   handleFailed(errorCode, item);
                                }
                            }
                    );
            }
        }
    }

    /**
     * Handle ad pending callback
     * @param nextPollingDelay interval after which the processing should be retried
     */
    private void handlePending(Integer nextPollingDelay, AdItem item) {

        // Decremented before the null check so the slot is freed on every path.
        processingCount.decrementAndGet();

        if (item == null) {
            AgLog.e("Invalid null reward item");
        } else {

            AgLog.i("Rewarded ad received pending status: " + item.toString());
            // Update time when this ad should be updated again
            storage.updateItem(item.getRguid(), item.getOfferId(), AdItem.State.Pending, nextPollingDelay, null,null);
            // Try scheduling next ad if possible
            processQueue();

        }
    }

    /**
     * Handle ad successful callback
     * Broadcasts reward succeeded event
     */
    private void handleCompleted( Integer rewardedTokens, String rewardedTokensName , AdItem item) {
        processingCount.decrementAndGet();

        if (item == null) {
            AgLog.e("Invalid null reward item");
        } else {

            AgLog.i("Rewarded ad completed: " + item.toString());

            // Update storage status
            storage.updateItem(item.getRguid(), item.getOfferId(), AdItem.State.Succeeded, null,rewardedTokens,rewardedTokensName );
            // Notify listener

            synchronized (lock) {
                // inform caller
                if (listener != null) {
					AgLog.d("rewardSucceeded -> Rguid = "+ item.getRguid() + ", OfferId = " + item.getOfferId() + ", RewardTokens = " + item.getRewardTokens()+ ", TokensName = " + item.getRewardTokensName());
					
                    listener.onRewardSucceeded(
                            item.getRguid(),
                            item.getOfferId(),
                            rewardedTokens,
                            rewardedTokensName
                            );
                    // Deleted only after delivery. Without a listener the row stays Succeeded.
                    storage.deleteItem(item);
                }
            }
            // Try scheduling next ad if possible
            processQueue();
        }
    }

    /**
     * Handle ad failed callback
     * Broadcasts reward failed event
     */
    private void handleFailed(ErrorCode reason, AdItem item) {

        processingCount.decrementAndGet();

        AgLog.e("Failed to retrieve rewarded ad "+ reason);

        // Update storage status
        storage.updateItem(item.getRguid(), item.getOfferId(), AdItem.State.Failed, null, null,null);
        // Notify listener
        synchronized (lock) {
            // inform caller
            if (listener != null) {
                listener.onRewardFailed(item.getRguid(), item.getOfferId());
                storage.deleteItem(item);
            }
        }

        // Try scheduling next ad if possible
        processQueue();
    }

    /**
     * Listener interface
     */
    public interface Listener {
        public void onRewardSucceeded(String rguid, String offerId, Integer rewardedTokens,String rewardedTokensName);
        public void onRewardFailed(String rguid, String offerId);
    }
}
