/*
 * Runs one consumable in-app purchase through IabHelper, has the server verify it, and then
 * reports the outcome to the static SuperSDKManager callback before finishing. onCreate reads an
 * IabModel from the intent, checks that the store app is installed, starts the asynchronous helper
 * setup and shows a loading dialog. The setup listener registers the purchases-updated receiver
 * and queries inventory for the single product id. The inventory listener builds the Info result,
 * then either consumes a purchase already owned or launches the purchase flow. A finished matching
 * purchase is consumed too, and a successful consume calls callPaymentApi, which sends the
 * purchase data and signature that onActivityResult stored.
 */
package com.fenranix.auth.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fenranix.auth.LoadingDialog;
import com.fenranix.auth.Logger;
import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.api.ApiComponent;
import com.fenranix.auth.listener.HttpCallBack;
import com.fenranix.auth.listener.SuperSDKCallback;
import com.fenranix.auth.model.IabModel;
import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;
import com.fenranix.auth.model.callback.ProductInfo;
import com.fenranix.auth.util.IabBroadcastReceiver;
import com.fenranix.auth.util.IabHelper;
import com.fenranix.auth.util.IabResult;
import com.fenranix.auth.util.Inventory;
import com.fenranix.auth.util.Purchase;
import com.fenranix.auth.util.SkuDetails;
import com.fenranix.auth.utils.EncryptionUtils;
import com.fenranix.auth.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IcanIabActivity extends BaseActivity implements IabBroadcastReceiver.IabBroadcastListener {

    private IabHelper mIabHelper;
    private IabBroadcastReceiver mIabBroadcastReceiver;
    /**
     * Set to true once a purchase of the requested product comes back; the inventory listener
     * opens checkout only while this is false, so a later inventory query does not start a second
     * purchase.
     */
    private boolean afterPurchase = false;
    public static final String EXTRA_BUNDLE = "extra_bundle";
    public static final String EXTRA_MODEL = "extra_model";
    /**
     * Read from the intent in onCreate; supplies the public key, product id, extra text and
     * standalone flag used throughout.
     */
    private IabModel mIabModel;
    /**
     * Copied from a SuperSDKManager static field; failure and success are both reported through it
     * before finish.
     */
    private SuperSDKCallback mSuperSDKCallback;
    private Logger mLogger;
    /**
     * Built by the inventory listener from the product's SKU details and handed to onSuccess only
     * after the server accepts the payment.
     */
    private Info mInfo;
    /**
     * Request code passed to launchPurchaseFlow; onActivityResult compares against it for results
     * the helper does not handle.
     */
    private static final int RC_REQUEST = 10001;
    private LoadingDialog customProgressDialog = null;
    /**
     * Raw purchase JSON and its signature taken from the checkout result intent; both stay null
     * until onActivityResult runs.
     */
    private String purchaseData;
    private String dataSignature;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化布局
        initLayout();

        // Both come from static fields, so SuperSDKManager must set them before this activity
        // starts, or the first showLog or onFail call throws a NullPointerException.
        mLogger = SuperSDKManager.mLogger;
        mSuperSDKCallback = SuperSDKManager.mSuperSDKCallback;
        //取得 IabModel
        Bundle bundle = getIntent().getBundleExtra(EXTRA_BUNDLE);
        // Starting the activity without the bundle extra makes getBundleExtra return null, so this
        // line throws.
        mIabModel = bundle.getParcelable(EXTRA_MODEL);

        //檢查 IabModel 資料
        checkArguments();
        // checkArguments calls finish but onCreate keeps running afterwards, so this return is
        // what stops billing setup when the store app is missing.
        if (isFinishing()) {
            return;
        }

        //開始進行AppBill
        payAppBill();

        //顯示 progressbar
        showProgressbar();
    }

    /**
     * 初始化布局
     */
    private void initLayout() {
        // A transparent full-screen root, so the user sees only the loading dialog and the
        // checkout screens over the previous activity.
        RelativeLayout layoutBase = new RelativeLayout(this);
        RelativeLayout.LayoutParams paramBase = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutBase.setPadding(0, 0, 0, 0);
        layoutBase.setBackgroundColor(Color.TRANSPARENT);
        layoutBase.setLayoutParams(paramBase);
        setContentView(layoutBase);
    }

    /**
     * 檢查參數
     */
    private void checkArguments() {
        //檢查是否有安裝Google Play App
        if (!checkGooglePlayAppInstalled()) {
            mLogger.showLog(0,"Google Play App Not Installed");
            mSuperSDKCallback.onFail(new ErrorInfo("-1", "Google Play App Not Installed", this));
            finish();
        }

    }

    /**
     * 開始進行AppBill
     */
    private void payAppBill() {
        // Create the helper, passing it our context and the public key to verify signatures with
        mLogger.showLog(2, "Creating IAB helper.");
        mIabHelper = new IabHelper(this, mIabModel.getPublicKey());

        // enable debug logging (for a production application, you should set this to false).
        mIabHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mLogger.showLog(2, "Starting setup.");
        // mFinishedListener is a field initializer, assigned when the activity is constructed, so
        // it already exists by the time onCreate reaches this call.
        mIabHelper.startSetup(mFinishedListener);

    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after the setup listener or receivedBroadcast queries inventory; it ends in a
        // consume, a checkout launch, or a failure report.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            mLogger.showLog(2, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                mLogger.showLog(0,"Failed to query inventory: " + result);
                mSuperSDKCallback.onFail(new ErrorInfo("-1", "Failed to query inventory: " + result, IcanIabActivity.this));
                finish();
                return;
            }

            mLogger.showLog(2, "Query inventory was successful.");

            // Check for gas delivery -- if we own gas, we should fill up the tank immediately
            Purchase gasPurchase = inventory.getPurchase(mIabModel.getProductId());

            SkuDetails skuDetails = inventory.getSkuDetails(mIabModel.getProductId());
            // Without the SKU details there is no title, description or price to put in Info, so
            // the flow stops here.
            if(skuDetails == null){
                mLogger.showLog(0,"skuDetails is null");
                mSuperSDKCallback.onFail(new ErrorInfo("-1", "skuDetails is null", IcanIabActivity.this));
                finish();
                return;
            }
            // Info is filled in before the owned-or-buy branch, so both consume paths report the
            // same product details on success.
            mInfo = new Info("purchase");
            ProductInfo productInfo = new ProductInfo();
            productInfo.setProductId(mIabModel.getProductId());
            productInfo.setProductTitle(skuDetails.getTitle());
            productInfo.setProductContent(skuDetails.getDescription());
            productInfo.setPrice(skuDetails.getPrice());
            mInfo.setProductInfo(productInfo);

            // An owned, unconsumed purchase is consumed instead of buying again; its consume
            // listener then runs server verification just as a fresh purchase would.
            if (gasPurchase != null) {
                // If we have gas, we consume it. Otherwise, we keep our mIsTankFull to false (i.e. no gas)
                mLogger.showLog(2, "We have gas. Consuming it.");
                try {
                    mIabHelper.consumeAsync(gasPurchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    mLogger.showLog(0,"Error consuming gas. Another async operation in progress.");
                    mSuperSDKCallback.onFail(new ErrorInfo("-1", "Error consuming gas. Another async operation in progress.", IcanIabActivity.this));
                    finish();
                }
                // Returns whether or not consumeAsync threw, so the closing log line runs only on
                // the checkout path.
                return;

            } else {// 若商家沒有消耗型商品，就轉頁開始消耗型商品
                mLogger.showLog(2, "gasPurchase = null or verifyDeveloperPayload(gasPurchase) is false");
                if (!afterPurchase) {//判斷是否已走過google結帳頁，還是第一次進入，若未走過google結帳頁，就開始前進google結帳制頁
                    // The current millisecond time is appended to the extra text, so each payload
                    // differs; for example extra "abc" at time 123 gives "abc_123".
                    String time = String.valueOf(System.currentTimeMillis());
                    SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(getApplicationContext());
                    //payload | accountRel | sid | productId | extra  ====> 登入id | 真實id | sid | productId | extra_特殊碼
                    String payload = sharedPreferencesUtils.getDecryptAccount() + "|" + sharedPreferencesUtils.getDecryptAccount() + "|" + sharedPreferencesUtils.getSid() + "|" + mIabModel.getProductId() + "|" +mIabModel.getExtra()+"_"+time;
                    // Base64.DEFAULT inserts line breaks in long output and ends with a newline,
                    // so the payload is sent with those characters included.
                    payload = Base64.encodeToString(payload.getBytes(),Base64.DEFAULT);
                    mLogger.showLog(0,">>>>>" + payload);
                    try {
                        // Checkout opens as an activity; its result arrives in onActivityResult
                        // with RC_REQUEST, and from there the helper calls
                        // mPurchaseFinishedListener.
                        mIabHelper.launchPurchaseFlow(IcanIabActivity.this, mIabModel.getProductId(), RC_REQUEST, mPurchaseFinishedListener, payload);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        mLogger.showLog(0,"mGotInventoryListener error : "+e.getMessage());
                        mSuperSDKCallback.onFail(new ErrorInfo("-1", "mGotInventoryListener error : " + e.getMessage(), IcanIabActivity.this));
                        finish();
                    }
                }
            }

            mLogger.showLog(2, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Reached through handleActivityResult after checkout; a failure here ends the activity
        // without any server call.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            mLogger.showLog(2, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                mLogger.showLog(0,"OnIabPurchaseFinishedListener : Error purchasing : " + result.toString());
                mSuperSDKCallback.onFail(new ErrorInfo("-1", "OnIabPurchaseFinishedListener : Error purchasing : " + result.toString(), IcanIabActivity.this));
                finish();
                return;
            }

            mLogger.showLog(2, "Purchase successful.");

            // Only a purchase of the requested product is accepted. afterPurchase is set before
            // consuming, so an inventory query triggered afterwards does not reopen checkout.
            if (purchase.getSku().equals(mIabModel.getProductId())) {
                mLogger.showLog(2, "Purchase is gas. Starting gas consumption. purchase.getSku() = " + purchase.getSku());
                afterPurchase = true;
                try {
                    mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    mLogger.showLog(0,"error : " + e.getMessage());
                    mSuperSDKCallback.onFail(new ErrorInfo("-1", "error : " + e.getMessage(), IcanIabActivity.this));
                    finish();
                }
            } else {
                mLogger.showLog(0,"OnIabPurchaseFinishedListener error : Purchase successful but purchase.sku != productId");
                mSuperSDKCallback.onFail(new ErrorInfo("-1", "OnIabPurchaseFinishedListener error : Purchase successful but purchase.sku != productId", IcanIabActivity.this));
                finish();
            }
        }
    };

    // Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Shared by both consume paths: the already-owned purchase from the inventory query and
        // the fresh one from checkout.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            mLogger.showLog(2, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // We know this is the "gas" sku because it's the only one we consume,
            // so we don't check which sku was consumed. If you have more than one
            // sku, you probably should check...
            if (result.isSuccess()) {
                // successfully consumed, so verify the payment with the server
                mLogger.showLog(2, "Consumption successful. Provisioning.");
                // The server call happens only after Google Play has confirmed the consume, so the
                // product can be bought again whatever the server answers.
                callPaymentApi();
            } else {
                mLogger.showLog(2, "OnConsumeFinishedListener error: Error while consuming :" + result);
                mSuperSDKCallback.onFail(new ErrorInfo("-1", "OnConsumeFinishedListener error: Error while consuming : " + result, IcanIabActivity.this));
                finish();
            }

            mLogger.showLog(2, "End consumption flow.");
        }
    };

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        try {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(mIabModel.getProductId());
            // true asks for SKU details as well, which the inventory listener needs; null adds no
            // subscription ids.
            mIabHelper.queryInventoryAsync(true, skuList, null, mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            mLogger.showLog(2, "Error querying inventory. Another async operation in progress.");
        }
    }

    private IabHelper.OnIabSetupFinishedListener mFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            mLogger.showLog(2, "Setup finished.");

            if (!result.isSuccess()) {
                // Oh noes, there was a problem.
                mLogger.showLog(2, "Problem setting up in-app billing: " + result);
                mSuperSDKCallback.onFail(new ErrorInfo("-1", "Problem setting up in-app billing: " + result.toString(), IcanIabActivity.this));
                finish();
                return;
            }

            // Registered only after setup succeeds; onDestroy unregisters only when this field is
            // non-null, so the two stay paired.
            mIabBroadcastReceiver = new IabBroadcastReceiver(IcanIabActivity.this);
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            registerReceiver(mIabBroadcastReceiver, broadcastFilter);


            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            mLogger.showLog(2, "Setup successful. Querying inventory.");
            try {
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add(mIabModel.getProductId());
                // The list holds just the one product id, so getSkuDetails in the inventory
                // listener can only find that product.
                mIabHelper.queryInventoryAsync(true, skuList, null, mGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                mLogger.showLog(0,"error = " + e.getMessage());
                mSuperSDKCallback.onFail(new ErrorInfo("-1", "Error : " + e.getMessage(), IcanIabActivity.this));
                finish();
            }
        }
    };


    /**
     * 檢查是否有安裝Google Play App
     */
    private boolean checkGooglePlayAppInstalled() {
        // Scans every installed package, including ones kept with their data after uninstall, and
        // returns true on the first match of either store package name.
        PackageManager pm = getApplication().getPackageManager();
        String google_package = "com.google.market";
        String android_vending = "com.android.vending";

        // 取得所有已安裝的程式資訊，包括系統內建的
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(google_package) || packageInfo.packageName.equals(android_vending)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 顯示 progressbar
     */
    private void showProgressbar() {
        mLogger.showLog(3,"showProgressbar method");
        try {
            Resources r = getResources();

            // getIdentifier returns 0 when there is no mipmap named ic_dialog_loading, and that 0
            // is passed to LoadingDialog unchanged.
            int logoResId = r.getIdentifier("ic_dialog_loading","mipmap", getPackageName());

            // The dialog is created once and reused; onDestroy dismisses it and clears the field.
            if(customProgressDialog == null) {
                try {
                    customProgressDialog = new LoadingDialog(this,"處理中...",logoResId);

                } catch (Exception e){
                    mLogger.showLog(0,"customProgressDialog error = $e");
                    mSuperSDKCallback.onFail(new ErrorInfo("-1", "customProgressDialog error : " + e.toString(), IcanIabActivity.this));
                    finish();
                }
            }
            mLogger.showLog(2,"show dialog");
            customProgressDialog.show();
        } catch (Exception e) {
            mLogger.showLog(0,"Can't show Loading Dialog : "+e.getMessage());
            mSuperSDKCallback.onFail(new ErrorInfo("-1", "customProgressDialog error : " + e.toString(), IcanIabActivity.this));
            finish();
        }

    }

    /**
     * Counts retries of callPaymentApi across calls; it is a field, so its value carries over from
     * one failed attempt to the next.
     */
    private int count = 0;
    /**
     * 呼叫付款檢查Api
     */
    private void callPaymentApi() {
        mLogger.showLog(3,"callPaymentApi method");
        mLogger.showLog(2, "inapp_data_signature = " + dataSignature);
        mLogger.showLog(2, "inapp_purchase_data = " + purchaseData);

        SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(getApplicationContext());
        HashMap<String, String> map = new HashMap<String, String>();
        // Seconds since the epoch, unlike the millisecond time used in the purchase payload.
        map.put("time", String.valueOf(System.currentTimeMillis() / 1000L));//time
        map.put("platform", "G");//platform
        map.put("account", sharedPreferencesUtils.getDecryptAccount());//account
        map.put("game_id", SuperSDKManager.gameID);//game_id
        map.put("network", "w");//network
        map.put("product_id", mIabModel.getProductId());//product_id
        map.put("sid", sharedPreferencesUtils.getSid());//sid
        map.put("standalone", mIabModel.getStandAlone());//stand_alone
        map.put("to_account", sharedPreferencesUtils.getDecryptAccount());//to_account
        map.put("extra", mIabModel.getExtra());//extra
        map.put("inapp_purchase_data",purchaseData);
        map.put("inapp_data_signature",dataSignature);
        // verify is computed by EncryptionUtils.md5VerifyCode2 from the entries put so far, so it
        // must be added last; an entry changed after this line would not be covered by it.
        map.put("verify", EncryptionUtils.md5VerifyCode2(map));//verify

        mLogger.showLog(2, "data 21 = " + map.toString());

        ApiComponent apiComponent = new ApiComponent();
        // The result arrives asynchronously through HttpCallBack; the activity stays open with the
        // dialog showing until one of the branches calls finish.
        apiComponent.callPaymentVerifyApi(map, new HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                mSuperSDKCallback.onSuccess(mInfo);
                // An empty string clears any payment left in preferences by an earlier run that
                // gave up.
                sharedPreferencesUtils.setPayment("");
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFail(String errorCode, String reason) {
                mLogger.showLog(0,"fail reason : "+reason);
                // onFail is reported on every failed attempt, before the retry decision, so the
                // callback can receive several failures and then a success.
                mSuperSDKCallback.onFail(new ErrorInfo("-1" ,"json parameter : " + map.toString(), IcanIabActivity.this));
                Handler handler = new Handler();
                // Retries after 500 ms. With count starting at 0, failures raise it to 1, 2 and 3
                // and call again each time, making four attempts in all; after the fourth failure
                // count is 3, so the map is saved instead.
                handler.postDelayed(new Runnable(){

                    public void run(){
                        if (count < 3) {
                            count++;
                            callPaymentApi();
                        } else {
                            Toast.makeText(IcanIabActivity.this,"內購失敗",Toast.LENGTH_SHORT).show();
                            Gson gson = new Gson();
                            // Gson serializes the same map that was sent, including verify, and
                            // stores it as the pending payment; a later success clears that entry
                            // again.
                            String json = gson.toJson(map);
                            sharedPreferencesUtils.setPayment(json);
                            finish();
                        }
                    }
                }, 500); // 500是延時時長
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLogger.showLog(2, "Destroy helper");
        // Dismissing the dialog here keeps it from outliving the activity's window.
        if (customProgressDialog != null) {
            customProgressDialog.dismiss();
            customProgressDialog = null;
        }
        if (mIabBroadcastReceiver != null) {
            unregisterReceiver(mIabBroadcastReceiver);
        }
        // Drops the setup listener reference once the activity is gone.
        if(mFinishedListener != null){
            mFinishedListener = null;
        }
        try{
        if (mIabHelper != null) {
            // disposeWhenFinished lets the helper release its resources after any asynchronous
            // operation still running; any exception it throws is logged and the reference is
            // still cleared.
            mIabHelper.disposeWhenFinished();

            mIabHelper = null;
        }
        }catch (Exception e){
            mLogger.showLog(0,"mIabHelper exception : " + e.toString());
            mIabHelper = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null result intent ends the activity without calling onFail, so the callback receives
        // no result for this purchase.
        if (data == null) {
            finish();
            mLogger.showLog(0,"data is null!!!");
            return;
        }

        mLogger.showLog(2, "onActivityResult : requestCode = " + requestCode + " , resultCode = " + resultCode + " , data = " + data.toString());

        // Both extras are stored before the helper handles the result, because its listeners go on
        // to consume and then call callPaymentApi, which sends them.
        purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Pass on the activity result to the helper for handling
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            if (requestCode == RC_REQUEST) {
                // Reached only when the helper declines the result; RESPONSE_CODE defaults to 0
                // when the extra is absent.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                if (resultCode == Activity.RESULT_OK) {
                    String sku = null;
                    try {
                        // The product id is parsed only for the log line; a parse failure reports
                        // onFail and finishes.
                        sku = new JSONObject(purchaseData).getString("productId");
                        mLogger.showLog(2, "responseCode = " + responseCode + " , You have bought the " + sku);
                    } catch (JSONException e) {
                        mLogger.showLog(0,"Failed to parse purchase data : " + e.getMessage());
                        mSuperSDKCallback.onFail(new ErrorInfo("-1", "Failed to parse purchase data : " + e.getMessage(), this));
                        finish();
                    }
                }

            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            mLogger.showLog(2, "onActivityResult handled by IABUtil.");
        }
    }
}
