/*
 * Drives the support and thanks screens with the billing client available here and feeds them
 * purchase updates built in the test. A paid gift must set PAID_ONE in default preferences and
 * close the screen. A pending or cancelled purchase must only show a toast. The thanks screen's
 * close-forever choice must set CLOSED_FOREVER once its confirmation dialog is accepted.
 */
package com.fenvidex.leonardravenhillsermons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** With no store on this machine billing answers unpaid; paid purchases here are made by the tests. */
public class SupportTest extends AppTest {

    /**
     * These are the five one-time gift buttons; each must read Not available while billing is
     * unavailable.
     */
    private static final int[] GIFTS = {R.id.onetime10, R.id.onetime25, R.id.onetime50, R.id.onetime100, R.id.onetime250};

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** A purchase as the store hands it over; purchaseState 4 is pending. */
    private static Purchase purchase(String sku, int state) throws JSONException {
        // The billing library reads purchaseState 0 as purchased, so the tests below use 0 for a
        // completed gift.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"token\"}", "signature");
    }

    private static SharedPreferences prefs(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private static String opened(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A store link has no component, so its URI is returned. A screen gives its class name
        // relative to the package, such as .PromoActivity. If nothing was started, the intent is
        // null and this throws.
        return intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getShortClassName();
    }

    @Test
    public void withNoStoreTheGiftsAreNotAvailable() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // Runs what setup posted to the main thread, so the button labels and the toast are final
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();

        for (int gift : GIFTS) {
            Button button = support.findViewById(gift);
            assertEquals("Not available", button.getText().toString());
            assertFalse(button.isEnabled());
        }
        assertEquals("Sorry In-App payments not available!", ShadowToast.getTextOfLatestToast());
        support.findViewById(R.id.testimony).performClick();
        assertEquals("market://details?id=com.example.app", opened(support));
        support.findViewById(R.id.no_thanks).performClick();
        assertTrue(support.isFinishing());
    }

    @Test
    public void aPaidGiftIsRememberedAndPendingOrCancelledOnesAreOnlyTold() throws JSONException {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        support.getSkuPrices();

        // A pending purchase must only show a toast; the flag and finishing checks after the
        // cancel cover both this case and the cancel.
        support.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase("onetime50", 4)));
        assertEquals("Purchase is Pending. Please wait or complete transaction if needed.", ShadowToast.getTextOfLatestToast());
        // A cancelled update carries no purchases, so null is passed as the list.
        support.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs(support).getBoolean("PAID_ONE", false));
        assertFalse(support.isFinishing());

        // Only with state 0 is the gift recorded and the screen closed.
        support.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase("onetime50", 0)));
        assertTrue(prefs(support).getBoolean("PAID_ONE", false));
        assertEquals("God Bless you!", ShadowToast.getTextOfLatestToast());
        assertTrue(support.isFinishing());
    }

    @Test
    public void theThanksScreenLinksClosesForeverAfterConfirmingAndTakesAGift() throws JSONException {
        ThanksActivity thanks = Robolectric.buildActivity(ThanksActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not available", ((Button) thanks.findViewById(R.id.support_button)).getText().toString());
        thanks.findViewById(R.id.testimony).performClick();
        assertEquals("market://details?id=com.example.app", opened(thanks));
        thanks.findViewById(R.id.all_apps).performClick();
        assertEquals(".PromoActivity", opened(thanks));

        thanks.findViewById(R.id.close_forever).performClick();
        // The flag is checked after pressing the dialog's positive button; idle() then runs any
        // work that click posted to the main thread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs(thanks).getBoolean("CLOSED_FOREVER", false));
        assertTrue(thanks.isFinishing());

        // A second thanks screen in the same test still sees the preferences just written, and it
        // must take a paid gift the same way the support screen does.
        ThanksActivity again = Robolectric.buildActivity(ThanksActivity.class).setup().get();
        again.getSkuPrices();
        again.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase("onetime25", 0)));
        assertTrue(prefs(again).getBoolean("PAID_ONE", false));
        assertTrue(again.isFinishing());
    }
}
