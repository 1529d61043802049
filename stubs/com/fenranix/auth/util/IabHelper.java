/*
 * Stand-in for Google Play in-app billing's IabHelper (Play's billing service is not part of this
 * program). It answers unpaid: setup needs the Play Store app (com.android.vending) installed; product
 * details come from the small catalogue shipped with it (catalogue.json; a product not in it has none);
 * launchPurchaseFlow starts the purchase screen for a result, and handleActivityResult turns RESULT_OK
 * carrying INAPP_PURCHASE_DATA into an owned purchase, anything else into a failure. The purchase screen
 * here (IabPurchaseScreen) never pays, so only a test returns a paid result. Owned purchases stay until
 * consumed, as Play keeps them. Every answer comes back later on the main thread.
 */
package com.fenranix.auth.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owned purchases live in one static in-memory map keyed by SKU, shared by every helper and lost
 * when the process ends, whereas Play keeps them on its servers.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final Map<String, Purchase> owned = new HashMap<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private boolean disposed;
    private String asyncOperation;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * The key is ignored, so no purchase signature is checked; the real helper verifies each
     * purchase with it.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        later(new Runnable() {
            @Override
            public void run() {
                try {
                    context.getPackageManager().getPackageInfo("com.android.vending", 0);
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (PackageManager.NameNotFoundException e) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                }
            }
        });
    }

    /**
     * moreSubsSkus is ignored, and details are looked up only for the SKUs passed, not also for
     * the owned ones as the real helper does.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        start("refresh inventory");
        later(new Runnable() {
            @Override
            public void run() {
                end();
                Inventory inventory = new Inventory();
                inventory.purchases.putAll(owned);
                if (querySkuDetails && moreItemSkus != null) {
                    for (String sku : moreItemSkus) {
                        SkuDetails details = catalogue(sku);
                        if (details != null) {
                            inventory.skuDetails.put(sku, details);
                        }
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * No setup or dispose check is made here; the real helper throws IllegalStateException when
     * setup is not done or the helper was disposed.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        start("launchPurchaseFlow");
        if (catalogue(sku) == null) {
            end();
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Unable to buy item " + sku), null);
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        activity.startActivityForResult(new Intent(activity, IabPurchaseScreen.class)
                .putExtra(IabPurchaseScreen.EXTRA_SKU, sku).putExtra(IabPurchaseScreen.EXTRA_PAYLOAD, extraData), requestCode);
    }

    /**
     * @return whether the result was the purchase screen's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        end();
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        if (resultCode != Activity.RESULT_OK || purchaseData == null) {
            // A null intent counts as a user cancel here, where the real helper reports it as a
            // bad response.
            int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
            owned.put(purchase.getSku(), purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        start("consume");
        later(new Runnable() {
            @Override
            public void run() {
                end();
                // Removal goes by SKU alone, with none of the token or item-type checks the real
                // helper makes.
                boolean consumed = owned.remove(purchase.getSku()) != null;
                listener.onConsumeFinished(purchase, consumed
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    /**
     * Answers still on their way are no longer delivered.
     */
    public void disposeWhenFinished() {
        // Only stops the answers queued through later; unlike the real helper, nothing is unbound
        // and calls made afterwards are not refused.
        disposed = true;
    }

    private void start(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation ("
                    + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        if (debug) {
            Log.d(TAG, "Starting async operation: " + operation);
        }
    }

    private void end() {
        asyncOperation = null;
    }

    private void later(final Runnable answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    answer.run();
                }
            }
        });
    }

    private static SkuDetails catalogue(String sku) {
        try (InputStream in = IabHelper.class.getResourceAsStream("catalogue.json")) {
            JSONArray products = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.getString("productId").equals(sku)) {
                    return new SkuDetails(product);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read the catalogue: " + e);
        }
        return null;
    }
}
