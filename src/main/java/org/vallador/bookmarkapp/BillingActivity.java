/*
 * Base activity that wraps in-app billing for a one-time "premium" item. setupBilling creates the
 * IabHelper. Once setup succeeds, it marks billing as supported and queries the inventory,
 * including details for "premium". The inventory listener calls the subclass hooks: setPremium
 * when premium is owned, then getSkuDetails. requestBilling launches the purchase flow. Its result
 * passes through onActivityResult into the helper and then to mPurchaseFinishedListener, which
 * calls completePurchasePremium. onDestroy disposes the helper.
 */
package org.vallador.bookmarkapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import java.util.ArrayList;
import java.util.List;

import org.vallador.bookmarkapp.billing.util.IabHelper;
import org.vallador.bookmarkapp.billing.util.IabResult;
import org.vallador.bookmarkapp.billing.util.Inventory;
import org.vallador.bookmarkapp.billing.util.Purchase;

public abstract class BillingActivity extends ActionBarActivity {
    /**
     * Set from the inventory query or from a finished purchase, and kept only in memory for this
     * activity.
     */
    private boolean mIsPremium = false;
    private boolean mIsSubscriber = false;

    /**
     * Stays false until setup succeeds. Until then, requestBilling shows an alert instead of
     * launching a purchase.
     */
    private boolean billingSupported = false;

    /**
     * Lets the helper recognise the purchase screen's result in onActivityResult. Both purchase
     * flows use it.
     */
    private static final int REQUEST_CODE_PURCHASE_PREMIUM = 1;

    private IabHelper mBillingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        tearDownBilling();
    }

    protected void setupBilling() {
        // The public key is joined from four string resources in this exact order; reordering them
        // changes the key.
        String secret = getString(R.string.pub_himi6) + getString(R.string.pub_himi5) + getString(R.string.pub_himi4) + getString(R.string.pub_himi9);
        mBillingHelper = new IabHelper(this, secret);

        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On failure, billingSupported stays false and no inventory query is made.
                if (!result.isFailure()) {
                    billingSupported = true;

                    List<String> additionalSkuList = new ArrayList<String>();
                    additionalSkuList.add("premium");

                    // Passing true asks for SKU details as well, which lets getSkuDetails show a
                    // price.
                    mBillingHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
                }
            }
        });
    }

    private void tearDownBilling() {
        try {
            if (mBillingHelper != null) {
                mBillingHelper.dispose();
            }
        } catch (Exception e) {

        }

        // The reference is cleared even when dispose throws, so the helper is never reused after
        // onDestroy.
        mBillingHelper = null;
    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            // Do we have the premium upgrade?
            mIsPremium = inventory.hasPurchase("premium");
            // setPremium runs only for an owned purchase, while getSkuDetails runs on every
            // successful query.
            if (mIsPremium) {
                setPremium();
            }

            getSkuDetails(inventory);
        }
    };

    /**
     * Called after a new premium purchase succeeds.
     */
    protected abstract void completePurchasePremium();

    /**
     * Does nothing by default. Subclasses override it to read prices from the inventory.
     */
    protected void getSkuDetails(Inventory inventory) {

    }

    protected abstract void setPremium();

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // -1005: the user cancelled the purchase
            if (result == null || result.getResponse() != -1005) {

                // A missing result or purchase shows a failure alert. A failed result that still
                // has a purchase returns silently.
                if (result == null || purchase == null) {
                    alert(R.string.msg_purchase_failure);
                } else {
                    if (result.isFailure()) {
                        return;
                    }

                    if (purchase.getSku().equals("premium")) {
                        mIsPremium = true;
                        completePurchasePremium();
                    }

                    if (purchase.getSku().equals(SKU_SUBSCRIPTION)) {
                        mIsSubscriber = true;
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected boolean isPremiumUser() {
        return mIsPremium;
    }

    protected boolean isSubscriber() {
        return mIsSubscriber;
    }

    /**
     * Needs setupBilling to have finished successfully. Any exception while launching the flow is
     * shown as a purchase failure alert.
     */
    protected void requestBilling() {
        if (!billingSupported) {
            alert(R.string.msg_not_support_purchase);
        } else {
            try {
                mBillingHelper.launchPurchaseFlow(this, "premium", REQUEST_CODE_PURCHASE_PREMIUM,
                        mPurchaseFinishedListener);
            } catch (Exception e) {
                alert(R.string.msg_purchase_failure);
            }
        }
    }

    private static final String SKU_SUBSCRIPTION = "";

    protected void requestSubscriptionBilling() {
        // If subscriptions are not supported, this method does nothing.
        if (mBillingHelper.subscriptionsSupported()) {
            mBillingHelper.launchSubscriptionPurchaseFlow(this, SKU_SUBSCRIPTION, REQUEST_CODE_PURCHASE_PREMIUM,
                    mPurchaseFinishedListener);
        }

    }

    protected void cancelSubscription() {
        // Opens this app's page in the store app through the market scheme.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    protected void alert(int rid) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(getString(rid));
        // A null listener makes OK simply dismiss the dialog.
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }
}
