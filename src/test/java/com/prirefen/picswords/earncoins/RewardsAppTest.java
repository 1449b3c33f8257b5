/*
 * Robolectric tests of the rewards screens against a RewardsServer that each test starts and
 * stops. signIn registers an account, launches LoadingActivity and returns the MainActivity it
 * starts. The tests then check the balance, the offer list, refreshing, a failed request and
 * claiming rewards. Background work is awaited with Host.runUntil given a condition, or with
 * Host.runFor. Data.getAccount() holds the balance the app stored, which the tests compare with
 * the server's own value from server.points.
 */
package com.prirefen.picswords.earncoins;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.prirefen.picswords.R;
import com.prirefen.picswords.earncoins.libs.TextDrawable;
import com.prirefen.picswords.earncoins.util.Data;
import com.prirefen.picswords.earncoins.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.Host;
import standin.RewardsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RewardsAppTest {
    private static final String DEVICE = "test-device-1";
    private RewardsServer server;

    @Before
    public void startServer() throws Exception {
        server = new RewardsServer(null);
        // The app reads this id as its device, so it matches the account the server keys by
        // DEVICE.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the app as the launcher does and returns the screen it hands over to. */
    private MainActivity signIn(int points) throws Exception {
        // Utils.getPhoneId() is passed as the account's password, so this sign-in succeeds;
        // aRejectedSignIn uses a different one.
        server.setAccount(DEVICE, Utils.getPhoneId(), points);
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class).putExtra("OfferPos", 2);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        // LoadingActivity finishes itself after handing over, so waiting for that ensures the next
        // intent exists.
        Host.runUntil(loading::isFinishing);
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // OfferPos must reach MainActivity unchanged.
        assertEquals(2, next.getIntExtra("OfferPos", -1));
        // visible() attaches the window so that views are laid out, which the scroll and bounds
        // checks need.
        return Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
    }

    private static Object balanceIcon(MainActivity main) {
        // Index 0 is the left drawable, where the balance is drawn.
        return ((TextView) main.findViewById(R.id.action_points)).getCompoundDrawables()[0];
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void signInOpensTheRewardsScreenWithTheBalanceAndOffers() throws Exception {
        MainActivity main = signIn(1500);
        Host.runFor(100);

        assertEquals(1500, Data.getAccount().getInt("current_point"));
        assertTrue(balanceIcon(main) instanceof TextDrawable);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) main.findViewById(R.id.tabs);
        assertEquals("Coins x 100 = Game Coins", ((TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(0)).getText().toString());
        ScrollView list = (ScrollView) main.offerFragment.getView();
        ViewGroup offers = (ViewGroup) list.getChildAt(0);
        assertEquals("Bronze-100", offers.getChildAt(0).getTag());
        View offer = offers.getChildAt(2);
        assertTrue(list.getScrollY() > 0);
        // The third offer, at OfferPos 2, must lie fully inside the visible part of the list.
        assertTrue(offer.getTop() >= list.getScrollY() && offer.getBottom() <= list.getScrollY() + list.getHeight());
    }

    @Test
    public void aRejectedSignInStaysAndShowsTheError() throws Exception {
        // The mismatched password makes the server reject the sign-in.
        server.setAccount(DEVICE, "another password", 0);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Host.runUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Wrong password for " + DEVICE, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, loading.findViewById(R.id.textViewError).getVisibility());
        assertFalse(loading.isFinishing());
        assertNull(shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void refreshRedrawsABalanceChangedOnTheServer() throws Exception {
        MainActivity main = signIn(1500);
        // Kept to check, by identity, that refresh builds a new drawable rather than keeping the
        // old one.
        Object before = balanceIcon(main);
        server.setAccount(DEVICE, Utils.getPhoneId(), 900);

        shadowOf(main).clickMenuItem(R.id.action_points_refresh);
        Host.runUntil(() -> Data.getAccount().getInt("current_point") == 900);

        assertNotSame(before, balanceIcon(main));
    }

    @Test
    public void aFailedRequestDismissesTheDialogAndToasts() throws Exception {
        MainActivity main = signIn(1500);
        // Stopping the server makes the refresh fail, and the stored balance must stay 1500.
        server.stop();

        shadowOf(main).clickMenuItem(R.id.action_points_refresh);
        Host.runUntil(() -> ShadowToast.getLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Request failed"));
        assertFalse(org.robolectric.shadows.ShadowProgressDialog.getLatestDialog().isShowing());
        assertEquals(1500, Data.getAccount().getInt("current_point"));
    }

    @Test
    public void aRewardWithEnoughPointsTakesThemOnTheServer() throws Exception {
        MainActivity main = signIn(1500);
        Button bronze = (Button) ((ViewGroup) ((ViewGroup) main.offerFragment.getView()).getChildAt(0)).getChildAt(0);

        bronze.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("player@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Bronze-100 costs 100 points: 1500 becomes 1400 both on the server and locally.
        Host.runUntil(() -> server.rewardRequests().size() == 1 && Data.getAccount().getInt("current_point") == 1400);

        Map<String, String> request = server.rewardRequests().get(0);
        assertEquals("Bronze-100", request.get("payment_name"));
        assertEquals("player@example.com", request.get("payment_account"));
        assertEquals(Integer.valueOf(1400), server.points(DEVICE));
        // The success toast may come after the balance update, so it is awaited separately.
        Host.runUntil(() -> "Your reward request was received".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tooFewPointsSendNoRequest() throws Exception {
        MainActivity main = signIn(1500);
        // The fourth offer costs more than the 1500 points held.
        Button platinum = (Button) ((ViewGroup) ((ViewGroup) main.offerFragment.getView()).getChildAt(0)).getChildAt(3);

        platinum.performClick();
        // Waits long enough for a request to have reached the server before asserting that none
        // did.
        Host.runFor(500);

        assertEquals("Not enough points to request this reward!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(server.rewardRequests().isEmpty());
        assertEquals(Integer.valueOf(1500), server.points(DEVICE));
    }
}
