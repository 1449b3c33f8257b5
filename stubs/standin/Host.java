/*
 * Stand-in for the device's main thread under Robolectric (the host): runs the main looper while
 * the app's background work (HTTP requests, downloads) goes on.
 */
package standin;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    /** Runs the main looper, its clock moving on with the real one, until the condition holds; throws after ten seconds. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting on the main looper");
            }
            runFor(10);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper with its clock moved on by the given milliseconds. */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
