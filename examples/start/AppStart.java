/*
 * The rewards app's start: Robolectric is the host. It starts the rewards stand-in, launches
 * LoadingActivity, lets it sign in, then prints what MainActivity shows and writes a screenshot to
 * target/app-screen.png. It does the host's part only and taps nothing. Run it as the README says.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.prirefen.picswords.earncoins.LoadingActivity;
import com.prirefen.picswords.earncoins.util.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.Host;
import standin.RewardsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics makes decor.draw paint real pixels into the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * The ANDROID_ID given to the device before LoadingActivity starts; Utils.getDeviceId reads it
     * back.
     */
    static final String DEVICE_ID = "5f3c9a7e21b04d68";

    @Test
    public void start() throws Exception {
        RewardsServer server = new RewardsServer(new File("stubs/rewards-accounts.properties"));
        try {
            // The host's part: a device has an ANDROID_ID, Robolectric's none until it is given one.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
            System.out.println("Device id: " + DEVICE_ID);
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            Host.runUntil(() -> loading.isFinishing());
            // Robolectric records the activity LoadingActivity started instead of launching it; if
            // none was started, next is null and the next line throws.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The recorded intent is passed on so its extras reach the screen; visible() attaches
            // the window so the decor view is laid out and has a size.
            Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
            Host.runFor(1000);
            System.out.println("Screen: " + main.getClass().getSimpleName() + ", title \"" + main.getTitle() + "\"");
            // getString throws JSONException when the stored account has no current_point.
            System.out.println("Balance: " + Data.getAccount().getString("current_point") + " points");
            View decor = main.getWindow().getDecorView();
            printViews(decor);
            // A decor view of zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/app-screen.png")) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/app-screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first. Button is tested before TextView because Button is a TextView,
     * so buttons print as offers with their tag; hidden or empty texts are skipped.
     */
    private static void printViews(View view) {
        if (view instanceof Button) {
            System.out.println("Offer: " + ((Button) view).getText() + " [" + view.getTag() + "]");
        } else if (view instanceof android.widget.TextView && view.isShown() && ((android.widget.TextView) view).length() > 0) {
            System.out.println("Text: " + ((android.widget.TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
