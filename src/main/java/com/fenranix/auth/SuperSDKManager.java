package com.fenranix.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.fenranix.auth.activity.IcanIabActivity;
import com.fenranix.auth.activity.RegisterActivity;
import com.fenranix.auth.api.ApiComponent;
import com.fenranix.auth.event.LogEventManager;
import com.fenranix.auth.listener.HttpCallBack;
import com.fenranix.auth.listener.PurchaseCallback;
import com.fenranix.auth.listener.SuperSDKCallback;
import com.fenranix.auth.model.IabModel;
import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;
import com.fenranix.auth.utils.EncryptionUtils;
import com.fenranix.auth.utils.LocaleManager;
import com.fenranix.auth.utils.SharedPreferencesUtils;

import java.util.HashMap;

/**
 * The ican SDK's entry: account screens, language, events and the server calls a game makes. The
 * screens report to the callback kept in {@link #mSuperSDKCallback}.
 */
public class SuperSDKManager {
    public static SuperSDKCallback mSuperSDKCallback;
    public static Logger mLogger = new Logger();
    /** 0 landscape, 1 portrait. */
    public static int screenOrientation;
    public static String gameID;
    public static String gameKey;

    private static SuperSDKManager instance;
    private final Context context;
    private boolean showAlert = true;

    private SuperSDKManager(Context context) {
        this.context = context;
    }

    public static SuperSDKManager instance(Context context) {
        if (instance == null) {
            instance = new SuperSDKManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @param logLevel the most detailed log level written, 0 (errors) to 3 (verbose)
     */
    public void initialize(int screenOrientation, String gameId, String gameKey, int logLevel) {
        SuperSDKManager.screenOrientation = screenOrientation;
        SuperSDKManager.gameID = gameId;
        SuperSDKManager.gameKey = gameKey;
        mLogger.setLevel(logLevel);
    }

    /** Whether the SDK shows its own dialog for an error, besides reporting it. */
    public boolean isShowAlert() {
        return showAlert;
    }

    public void setAlertEnable(boolean enable) {
        showAlert = enable;
    }

    /**
     * @param language 0 Traditional Chinese, 1 English, 2 Japanese
     */
    public void setSdkLanguage(int language) {
        LocaleManager.setLanguage(language);
    }

    /**
     * Signs the player in again with the session the register screen kept, while auto-login is
     * on; otherwise opens the register screen.
     */
    public void startLogin(Context context, SuperSDKCallback callback) {
        mSuperSDKCallback = callback;
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(context);
        if (prefs.getIsAutoLogin() && !prefs.getSession().isEmpty()) {
            callback.onSuccess(new Info(prefs.getLoginType(), prefs.getSession(), prefs.getDecryptAccount()));
            return;
        }
        openRegisterScreen(context);
    }

    /**
     * The register screen, binding the guest to the account made there: its success is reported as
     * "GuestBinding".
     */
    public void showGuestBinding(Context context, final SuperSDKCallback callback) {
        mSuperSDKCallback = new SuperSDKCallback() {
            @Override
            public void onSuccess(Info info) {
                callback.onSuccess(new Info("GuestBinding", info.getSession(), info.getAccount()));
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                callback.onFail(errorInfo);
            }
        };
        openRegisterScreen(context);
    }

    private void openRegisterScreen(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void logout(Activity activity) {
        forgetSession(activity);
    }

    private static void forgetSession(Context context) {
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(context);
        prefs.setSession("");
        prefs.setIsAutoLogin(false);
    }

    /**
     * Shows the signed-in account with a choice to log out; logging out is the success reported.
     */
    public void showMemberCenter(final Context context, final SuperSDKCallback callback) {
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(context);
        if (prefs.getSession().isEmpty()) {
            callback.onFail(new ErrorInfo("-1", context.getString(R.string.not_signed_in), context));
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.member_center)
                .setMessage(prefs.getDecryptAccount())
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        forgetSession(context);
                        callback.onSuccess(new Info("Logout"));
                    }
                })
                .setNegativeButton(R.string.confirm_btn, null)
                .show();
    }

    /**
     * Buys the model's product through Google Play and has the server verify the payment.
     */
    public void startPurchase(Activity activity, IabModel model, final PurchaseCallback callback) {
        mSuperSDKCallback = new SuperSDKCallback() {
            @Override
            public void onSuccess(Info info) {
                callback.onSuccess();
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                callback.onFail(errorInfo);
            }
        };
        Bundle bundle = new Bundle();
        bundle.putParcelable(IcanIabActivity.EXTRA_MODEL, model);
        activity.startActivity(new Intent(activity, IcanIabActivity.class).putExtra(IcanIabActivity.EXTRA_BUNDLE, bundle));
    }

    public void logEvent(Context context, String eventName, Bundle eventData) {
        new LogEventManager(context).logEvent(eventName, eventData);
    }

    public void getProductList(SuperSDKCallback callback) {
        new ApiComponent(context, mLogger).getProductListApi(signed(new HashMap<String, String>()), reportTo(callback, "ProductList"));
    }

    /**
     * Tells the server which game server the account plays on; the id is kept for purchases.
     */
    public void sendSidToServer(String account, String sid, SuperSDKCallback callback) {
        new SharedPreferencesUtils(context).setSid(sid);
        HashMap<String, String> form = new HashMap<>();
        form.put("account", account);
        form.put("sid", sid);
        new ApiComponent(context, mLogger).sendSidApi(signed(form), reportTo(callback, "SendSid"));
    }

    private static HashMap<String, String> signed(HashMap<String, String> form) {
        form.put("game_id", gameID);
        form.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        form.put("verify", EncryptionUtils.md5VerifyCode2(form));
        return form;
    }

    private HttpCallBack reportTo(final SuperSDKCallback callback, final String callbackType) {
        return new HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                callback.onSuccess(new Info(callbackType));
            }

            @Override
            public void onFail(String errorCode, String message) {
                callback.onFail(new ErrorInfo(errorCode, message, context));
            }
        };
    }
}
