/*
 * Stand-in for the device's main thread under Robolectric (the host): runs the main looper while
 * the app's background work (HTTP requests, downloads) goes on.
 */
package standin;

import android.os.Looper;
import android.view.View;

import org.robolectric.util.ReflectionHelpers;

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

    /**
     * Tells the window's scroll listeners that the view scrolled, as the next drawn frame does on a
     * device; Robolectric's frames draw nothing.
     */
    public static void scrolled(View view) {
        ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** Runs the main looper with its clock moved on by the given milliseconds. */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
