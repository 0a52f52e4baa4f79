/*
 * Shows a thank-you screen whose buttons each log an analytics event and then open the store page,
 * open PromoActivity, close the screen, ask before closing for good, or start a one-time in-app
 * purchase. On creation it builds a BillingClient and calls getLocalPrices, which connects if
 * needed and has getSkuPrices ask the store for the "onetime25" product; the details that come
 * back are kept in mSkuList and enable the support button. A tap on support goes through purchase
 * and initiatePurchase to launch the billing flow from mSkuList. The store then reports to
 * onPurchasesUpdated, which hands each purchase to handlePurchase.
 */
package com.fenvidex.leonardravenhillsermons;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Passes itself as the listener to every BillingClient it builds, so results from a rebuilt client
 * still arrive in onPurchasesUpdated.
 */
public class ThanksActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Kept as a field because the billing callbacks change it later: getSkuPrices enables it and
     * sets full alpha once the product is found, and failed setup or queries replace its text with
     * not_available.
     */
    Button support;
    /**
     * Stays null until getSkuPrices gets an OK, non-empty answer; until then initiatePurchase
     * launches nothing.
     */
    private List<SkuDetails> mSkuList;
    /**
     * Rebuilt by each getSkuPrices call before the query is sent, so it already holds the product
     * id by the time a billing flow can launch and handlePurchase iterates it.
     */
    List<String> skuList; // product id sku of type inapp


    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Replaced by a new client whenever isReady is false; onDestroy ends only the one held here at
     * that time.
     */
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //no status bar
        try {
            // If getSupportActionBar returns null, the exception also skips the fullscreen flag on
            // the next line, and the screen keeps its status bar.
            this.getSupportActionBar().hide();
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (NullPointerException e) {
        }

        setContentView(R.layout.activity_thanks);

// Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Button testimony = findViewById(R.id.testimony);
        Button all_apps = findViewById(R.id.all_apps);
        Button close = findViewById(R.id.close);
        Button close_forever = findViewById(R.id.close_forever);
         support = findViewById(R.id.support_button);

        testimony.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mFirebaseAnalytics.logEvent("StayInTouchThanks", null);
                try {
                    // Tries the store app's market URI first; if no app can handle it,
                    // ActivityNotFoundException sends the user to the same listing on the web
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.app")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")));
                }

            }
        });

        all_apps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("TapThanksAllApps", null);
                Intent newActivity = new Intent(ThanksActivity.this, PromoActivity.class);
                startActivity(newActivity);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Choose "CLOSE" to close this screen
                mFirebaseAnalytics.logEvent("TapThanksClose", null);
                // Closes only this screen and writes no preference, unlike the close-forever path.
                finish();

            }
        });

        close_forever.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Choose "CLOSE FOREVER" to ask for confirmation before closing for good
                mFirebaseAnalytics.logEvent("TapThanksCloseForever", null);
                // Nothing is stored here; the CLOSED_FOREVER flag is written only if the user
                // picks YES in the dialog.
                confirmForever();

            }
        });

        support.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("TapThanksOnetime25", null);

            // This id must match the one queried in getSkuPrices, since initiatePurchase picks the
            // mSkuList entry by it.
            purchase("onetime25");

            }
        });

//Instantiate BillingClient
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

// Obtain the local prices right away by querying the PlayStore for our product SKU
getLocalPrices();

    }

    /**
     * Builds a YES/NO dialog from the close_forever strings; YES stores CLOSED_FOREVER as true and
     * finishes the activity, and NO just dismisses the dialog.
     */
    public void confirmForever() {
        SpannableString message = new SpannableString(getResources().getString(R.string.close_forever_alert));
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The Material alert theme exists only from Lollipop on, so older devices fall back to
            // the default dialog theme.
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                mFirebaseAnalytics.logEvent("TapThanksCloseForeverYes", null);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ThanksActivity.this);
                // apply writes the flag to the default shared preferences in the background, so
                // finish on the next lines does not wait for the disk.
                prefs.edit().putBoolean("CLOSED_FOREVER", true).apply();
                dialog.cancel();
                finish();

            }
        })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mFirebaseAnalytics.logEvent("TapThanksCloseForeverNo", null);
                        dialog.cancel();

                    }
                })
                .setIcon(R.drawable.photo_profile_64)
                .setMessage(message)
                .setTitle(R.string.close_forever_title);

        // Create the AlertDialog object
        AlertDialog dialog = builder.create();
        // The buttons and message view can only be looked up after show(), so the recoloring and
        // the link setup below must come after this call.
        dialog.show();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // The title view has no public R id, so its id is looked up by name at run time; this
            // assumes the framework layout still uses "alertTitle".
            int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView tv = dialog.findViewById(textViewId);
            tv.setTextColor(Color.WHITE);
            positive.setTextColor(Color.WHITE);
            negative.setTextColor(Color.WHITE);

        }
        // Make links in the message clickable
        ((TextView)dialog.findViewById(android.R.id.message))
                .setMovementMethod(LinkMovementMethod.getInstance());
    }



    /**
     * At onCreate the client has just been built and has not connected yet, so the first branch
     * runs: a fresh client connects and queries prices only on OK, and any other setup result
     * marks the button as not available.
     */
    void getLocalPrices () {
        if (!billingClient.isReady()) {
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            //start the connection after initializing the billing client
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        getSkuPrices();
                    }else{
                        support.setText(R.string.not_available);

                        showToast("Sorry In-App payments not available!");

                    }
                }

                // A lost connection is ignored here; the next purchase or price call sees isReady
                // false and rebuilds the client.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }else{
            getSkuPrices();
        }
    }


    /**
     * A ready client goes straight to initiatePurchase; otherwise a new client connects first, and
     * a failed setup shows its debug message instead of launching a flow.
     */
    public void purchase (final String skuId) {
        //check if service is already connected
        if (billingClient.isReady()) {
            mFirebaseAnalytics.logEvent("PurchaseBillingClientisReadyThanks", null);
            initiatePurchase(skuId);
        }
        else {
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        initiatePurchase(skuId);
                    }else{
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
     * Launches the flow for the mSkuList entry whose id equals skuId. The scan keeps the last
     * match, and if none matches, index stays 0 and the first entry is used: with mSkuList =
     * [onetime25], cursor 0 matches and index is 0. A client that is not ready is rebuilt and the
     * same lookup runs once setup reports OK.
     */
    private void initiatePurchase(String skuId) {
        //Check if service is already connected
        if (billingClient.isReady()) {
            mFirebaseAnalytics.logEvent("PurchaseInitiateClientThanks", null);
            //Begin purchase for product ID
            if (mSkuList != null && mSkuList.size() > 0) {
                int index = 0, cursor = 0;
                for (SkuDetails mSkuDetails : mSkuList) {
                    if (mSkuDetails.getSku().equals(skuId)) {
                        index = cursor;
                    }
                    cursor += 1;
                }
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mSkuList.get(index))
                        .build();
                billingClient.launchBillingFlow(this, flowParams);
            }
        }
        else {
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        if (mSkuList != null && mSkuList.size() > 0) {
                            int index = 0, cursor = 0;
                            for (SkuDetails mSkuDetails : mSkuList) {
                                if (mSkuDetails.getSku().equals(skuId)) {
                                    index = cursor;
                                }
                                cursor += 1;
                            }
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(mSkuList.get(index))
                                    .build();
                            // ThanksActivity.this is needed because this code runs inside the
                            // anonymous listener, where plain this would be the listener.
                            billingClient.launchBillingFlow(ThanksActivity.this, flowParams);
                        }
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
     * Sends the product list as in-app type and returns at once; the answer arrives later in the
     * callback, which is the only place mSkuList is set.
     */
    void getSkuPrices() {
        //product id list for  product type INAPP
        skuList = new ArrayList<>();
        skuList.add("onetime25");


        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mFirebaseAnalytics.logEvent("PurchaseBillingResponseOKThanks", null);
                    // An OK answer with an empty list means the store knows no product with this
                    // id, so mSkuList keeps its old value.
                    if (skuDetailsList.isEmpty()) {
                        showToast("Purchase item not found: ");
                    }else{
                        mSkuList = skuDetailsList;
                        // Each pass sets the same state, so any non-empty list enables the button
                        // once.
                        for (SkuDetails skuDetails : skuDetailsList) {
                            // Enable the support button once the product is available

                            support.setEnabled(true);
                            support.setAlpha(1);

                        }
                    }
                }else {
                    mFirebaseAnalytics.logEvent("PurchaseBillingNotAvailableThanks", null);
                    support.setText(R.string.not_available);

                    showToast("Sorry In-App payments not available!");
                }
            }
        });

    }

    /**
     * Handles each id in skuList that the purchase contains. PURCHASED sets PAID_ONE, thanks the
     * user and consumes the token so the product can be bought again; PENDING and
     * UNSPECIFIED_STATE only show a message, and a purchase whose ids are all outside skuList is
     * ignored.
     */
    @SuppressWarnings("unused")
    void handlePurchase(Purchase purchase) {

        for (String sku: skuList) {
            if (purchase.getSkus().contains(sku) && (purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED)) {

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                final boolean paid_one = preferences.getBoolean("PAID_ONE", false);

                // finish only schedules the close, so the flag, toast and consume below still run
                // in this call.
                finish();
                mFirebaseAnalytics.logEvent("PurchaseAcknowledgedThanks", null);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("PAID_ONE", true).apply();
                showToast("God Bless you!");

                // Consume product so that it can be purchased again
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        int responseCode = billingResult.getResponseCode();
                    }
                };
                // The consume result arrives later in the listener above, which reads the response
                // code and takes no further action.
                billingClient.consumeAsync(consumeParams, listener);


            } else if (purchase.getSkus().contains(sku) && (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)) {
                showToast("Purchase is Pending. Please wait or complete transaction if needed.");

            } else if (purchase.getSkus().contains(sku) && (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE)) {
                showToast("Purchase Status Unknown");
            }
        }

    }



    /**
     * A purchase list comes only with OK and a non-null list. An OK result with a null list fails
     * the first test and is not USER_CANCELED, so it falls to the generic error message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

            showToast("Purchase Canceled");

        }
        else {
            // Handle any other error codes.
            showToast("Something went wrong! Purchase not completed! " + billingResult.getDebugMessage());
        }
    }

    /**
     * Shows a long toast in the middle of the screen and enlarges its text to 18sp when the toast
     * exposes its view; getView can return null, and then the default size is kept.
     */
    private void showToast(String message) {

        Toast toastToShow = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toastToShow.setGravity(Gravity.CENTER, 0, 0);
        // Enlarge the toast text
        ViewGroup group = (ViewGroup) toastToShow.getView();
        if (group != null) {
            TextView tv = (TextView) group.getChildAt(0);
            float scale = 18;
            tv.setTextSize(scale);
        }

        toastToShow.show();
    }

    @Override
    protected void onDestroy() {
        // Ends the billing connection of the current client so it does not outlive the activity; a
        // client replaced earlier by a rebuild is not ended here.
        super.onDestroy();
        // Dispose the BillingClient.
        if (billingClient != null){
            billingClient.endConnection();
        }
    }

}
