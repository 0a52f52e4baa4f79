/*
 * Shows a donation screen with five buttons, each tied to a one-time in-app product, and runs the
 * Google Play Billing flow for whichever is tapped. On start it connects a BillingClient, asks for
 * details of the five product ids, stores the reply in mSkuList and relabels and enables the
 * buttons. A tap calls purchase, which reconnects if needed and hands off to initiatePurchase;
 * that picks the matching entry in mSkuList and launches the Play purchase screen. Results come
 * back through onPurchasesUpdated to handlePurchase, which records a flag in default shared
 * preferences, consumes the purchase and closes the screen. Each tap and billing outcome is also
 * logged as a Firebase Analytics event.
 */
package com.fenvidex.leonardravenhillsermons;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class SupportActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Replaced with a newly built client whenever a call finds it not ready, so listeners always
     * reach the latest instance; onDestroy ends whichever one is current.
     */
    private BillingClient billingClient;
    /**
     * Product ids sent in the details query; handlePurchase matches incoming purchases against
     * this list, so it stays null until getSkuPrices has run.
     */
    List<String> skuList;
    /**
     * Details from the last successful non-empty query; null until then, and initiatePurchase
     * launches nothing while it is null or empty.
     */
    private List<SkuDetails> mSkuList;
    Button onetime10,onetime25,onetime50,onetime100,onetime250;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar can return null when the theme has no action bar; the catch lets the
        // screen still load its layout in that case.
        try
        {
            this.getSupportActionBar().hide();
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        catch (NullPointerException e){}
        setContentView(R.layout.activity_support);

        onetime10 = findViewById(R.id.onetime10);
        onetime25 = findViewById(R.id.onetime25);
        onetime50 = findViewById(R.id.onetime50);
        onetime100 = findViewById(R.id.onetime100);
        onetime250 = findViewById(R.id.onetime250);

        Button noThanks = findViewById(R.id.no_thanks);
        Button testimony = findViewById(R.id.testimony);

        TextView tv3 = findViewById(R.id.about3);
        // Lets links inside this text respond to taps instead of showing as plain text.
        tv3.setMovementMethod(LinkMovementMethod.getInstance());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        onetime10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("TapPayOnetime10", null);
                purchase("onetime10");
            }
        });

        onetime25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("TapPayOnetime25", null);
                purchase("onetime25");
            }
        });

        onetime50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("TapPayOnetime50", null);
                purchase("onetime50");
            }
        });

        onetime100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("TapPayOnetime100", null);
                purchase("onetime100");
            }
        });

        onetime250.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("TapPayOnetime250", null);
                purchase("onetime250");
            }
        });

        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("TapOnetimeSkip", null);
                finish();
            }
        });

        testimony.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("StayInTouchSupport", null);

                try {
                    // Opens the store listing through the market scheme; when no app handles it,
                    // the catch below falls back to the same page over https in a browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")));
                }
            }
        });

        // This client is built but not connected, so the getLocalPrices call below finds it not
        // ready and builds and connects a fresh one before querying prices.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        getLocalPrices();
    }

    /**
     * Queries prices straight away when the client is connected; otherwise it rebuilds the client,
     * connects, and queries only on an OK setup result. On any other setup result all five buttons
     * read as not available and a toast explains.
     */
    void getLocalPrices(){
        if (billingClient.isReady()) {
            getSkuPrices();
        } else {
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        getSkuPrices();

                    } else {
                        onetime10.setText(R.string.not_available);
                        onetime25.setText(R.string.not_available);
                        onetime50.setText(R.string.not_available);
                        onetime100.setText(R.string.not_available);
                        onetime250.setText(R.string.not_available);

                        showToast("Sorry In-App payments not available!");
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }

    }

    /**
     * Entry point for every price button: with a ready client it goes straight to
     * initiatePurchase, otherwise it reconnects first and shows the billing debug message as a
     * toast if setup fails.
     */
    public void purchase(final String skuId) {
        if (billingClient.isReady()) {
            mFirebaseAnalytics.logEvent("PurchaseBillingClientisReadyOnetime", null);
            initiatePurchase(skuId);
        }
        else {
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        initiatePurchase(skuId);
                    } else {
                        showToast("Error " + billingResult.getDebugMessage());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Launches the Play purchase screen for skuId using the stored details, not a new query; if
     * prices were never loaded, nothing is launched and no message is shown.
     */
    private void initiatePurchase(@NonNull final String skuId) {
        if (billingClient.isReady()) {
            mFirebaseAnalytics.logEvent("PurchaseInitiateClientOnetime", null);
            if ( mSkuList != null && mSkuList.size() > 0) {
                // Finds the position of skuId in mSkuList. With reply order onetime10, onetime25,
                // onetime50 and skuId "onetime50", index becomes 2; a later duplicate would
                // overwrite an earlier one, and with no match the index stays 0, the first entry.
                int itemIndex=0;
                int ii=0;
                for (SkuDetails skuDetails : mSkuList) {
                    if (skuDetails.getSku().equals(skuId)) {
                        itemIndex=ii;
                    }
                    ii++;
                }
                BillingFlowParams mBillingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(mSkuList.get(itemIndex)).build();
                billingClient.launchBillingFlow(this, mBillingFlowParams);
            }

        } else {
            // The same lookup as above, run only after a fresh connection reports OK; the outer
            // activity is passed explicitly because this code runs inside the listener.
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if ( mSkuList != null && mSkuList.size() > 0) {
                            int itemIndex=0;
                            int ii=0;
                            for (SkuDetails skuDetails : mSkuList) {
                                if (skuDetails.getSku().equals(skuId)) {
                                    itemIndex=ii;
                                }
                                ii++;
                            }
                            BillingFlowParams mBillingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(mSkuList.get(itemIndex)).build();
                            billingClient.launchBillingFlow(SupportActivity.this, mBillingFlowParams);
                        }

                    } else {
                        showToast("Error "+billingResult.getDebugMessage());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Rebuilds the list of five product ids on each call and asks Play for their details as
     * one-time in-app products; the reply arrives asynchronously in the listener below.
     */
    void getSkuPrices() {
        skuList = new ArrayList<>();
        skuList.add("onetime10");
        skuList.add("onetime25");
        skuList.add("onetime50");
        skuList.add("onetime100");
        skuList.add("onetime250");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mFirebaseAnalytics.logEvent("PurchaseBillingResponseOKOnetime", null);
                    // An OK reply with no products keeps mSkuList as it was and shows a toast, so
                    // the buttons are neither relabelled nor enabled.
                    if (!skuDetailsList.isEmpty()) {
                        mSkuList = skuDetailsList;
                        for (SkuDetails skuDetails : skuDetailsList) {
                            // Each button gets its label from a fixed string resource, not from
                            // the price in the returned details.
                            if (skuDetails.getSku().equals("onetime10")) {
                                onetime10.setText(getString(R.string.onetime10));
                            }
                            if (skuDetails.getSku().equals("onetime25")) {
                                onetime25.setText(getString(R.string.onetime25));
                            }
                            if (skuDetails.getSku().equals("onetime50")) {
                                onetime50.setText(getString(R.string.onetime50));
                            }
                            if (skuDetails.getSku().equals("onetime100")) {
                                onetime100.setText(getString(R.string.onetime100));
                            }
                            if (skuDetails.getSku().equals("onetime250")) {
                                onetime250.setText(getString(R.string.onetime250));
                            }

                                // This runs on every pass of the loop, so a single returned
                                // product is enough to enable and fully show all five buttons.
                                onetime10.setEnabled(true);
                                onetime25.setEnabled(true);
                                onetime50.setEnabled(true);
                                onetime100.setEnabled(true);
                                onetime250.setEnabled(true);

                                onetime10.setAlpha(1);
                                onetime25.setAlpha(1);
                                onetime50.setAlpha(1);
                                onetime100.setAlpha(1);
                                onetime250.setAlpha(1);

                        }
                    }
                    else {
                        showToast( "Purchase item not found: ");
                    }
                } else {
                    // A failed query leaves mSkuList unchanged and marks every button as not
                    // available.
                    mFirebaseAnalytics.logEvent("PurchaseBillingNotAvailableOnetime", null);
                    onetime10.setText(R.string.not_available);
                    onetime25.setText(R.string.not_available);
                    onetime50.setText(R.string.not_available);
                    onetime100.setText(R.string.not_available);
                    onetime250.setText(R.string.not_available);

                    showToast( "Sorry In-App payments not available!");
                }
            }
        });
    }

    /**
     * Acts only on purchases whose ids include one from skuList, so getSkuPrices must have run
     * first. State 1 is handled as completed, 2 as pending and 0 as unknown, each with its own
     * toast; any other state is ignored.
     */
    void handlePurchase(Purchase purchase) {
        // Runs once per known id, so a purchase that lists several of these ids is handled once
        // for each of them.
        for(String sku: skuList) {
            if (purchase.getSkus().contains(sku) && purchase.getPurchaseState() == 1) {
                finish();
                mFirebaseAnalytics.logEvent("PurchaseAcknowledgedOnetime", null);
                // The flag is written with apply, which saves in the background and does not wait
                // for the write to finish.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                pref.getBoolean("PAID_ONE", false);
                pref.edit().putBoolean("PAID_ONE", true).apply();

                showToast("God Bless you!");

                // Consuming the purchase token lets the same product be bought again, which the
                // repeatable donation buttons need.
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    }
                };

                billingClient.consumeAsync(consumeParams, listener);

            } else if (purchase.getSkus().contains(sku) && purchase.getPurchaseState() == 2) {
                showToast("Purchase is Pending. Please wait or complete transaction if needed.");
            } else if (purchase.getSkus().contains(sku) && purchase.getPurchaseState() == 0) {
                showToast( "Purchase Status Unknown");
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // A null list with an OK code falls through to the generic error toast rather than the
        // cancel toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase: purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            showToast( "Purchase Canceled");
        } else {
            showToast("Something went wrong! Purchase not completed! " + billingResult.getDebugMessage());
        }
    }

    /**
     * Shows a long toast centred on screen with larger text.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        ViewGroup group = (ViewGroup) toast.getView();
        // getView can return null on newer Android versions; the size change is then skipped and
        // the toast keeps its default text.
        if (group != null) {
            TextView messageTextView = (TextView) group.getChildAt(0);
            // The value is in scaled pixels, the default unit of TextView.setTextSize.
            messageTextView.setTextSize(18);
        }
        toast.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the connection of whichever client was built last.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

}
