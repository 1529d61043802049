/*
 * Adapts a third-party login, payment and member-center SDK to the SdkBase channel interface. init
 * creates the shared superSDKManager, and every call into the channel SDK later goes through that
 * field, so init must run first. Login stores LOGIN_TYPE, UIN and SESSION as props. getAuthType,
 * getLoginSession and getLoginUid read those props back, and a "Guest" LOGIN_TYPE sends checkOrder
 * and openManager to the guest-binding screen instead. Results return through loginDone,
 * logoutDone and checkOrderDone, and failures are shown in an AlertDialog, which requires myCtx to
 * be an Activity.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.listener.PurchaseCallback;
import com.fenranix.auth.listener.SuperSDKCallback;
import com.fenranix.auth.model.IabModel;
import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Sdkican extends SdkBase
{
    private static final String TAG = "UniSDK ican";

    /**
     * getSDKVersion and getUniSDKVersion both return this one value.
     */
    private static final String SDK_VERSION = "1.1.4";
    private static final String CHANNEL_NAME = "ican";

    /**
     * Assigned only in init; any method below that runs before init dereferences a null field.
     */
    private SuperSDKManager superSDKManager;
    
    public Sdkican(Context ctx)
    {
        super(ctx);
    }

    @Override
    public void init(OnFinishInitListener listener)
    {
        UniSdkUtils.d(TAG, "begin init ... ");
        
        setFeature("FEATURE_HAS_MANAGER", true);
        setFeature("FEATURE_HAS_LOGOUT", true);
        
        // 正确在初始化SDK
        superSDKManager = SuperSDKManager.instance(myCtx);
        final String gameId = getPropStr("APPID");
        UniSdkUtils.d(TAG, "gameId = " + gameId);
        final String gameKey = getPropStr("APP_KEY");
        // Only the key's length is logged, so the key itself never reaches the log.
        UniSdkUtils.d(TAG, "gameKey length = " + (gameKey == null ? 0 : gameKey.length()));
        // Defaults to 2 when unset. A value of 1 passes 1 as the first initialize argument and 2
        // passes 0. Any other value, for example 3, skips initialize entirely, yet finishInit(0)
        // still reports success.
        final int scrOrientation = getPropInt("SCR_ORIENTATION", 2);
        if (scrOrientation == 1) {
        	superSDKManager.initialize(1, gameId, gameKey, 0);
        } else if (scrOrientation == 2) {
        	superSDKManager.initialize(0, gameId, gameKey, 0);
        }
        
        // 初始化完成
        listener.finishInit(0);
    }
    
    @Override
    public void login()
    {
        UniSdkUtils.d(TAG, "begin login ... ");
        UniSdkUtils.d(TAG, "userAgent = " + System.getProperty("http.agent"));

        // 调用登录接口
        superSDKManager.startLogin(myCtx, new SuperSDKCallback() {
            @Override
            public void onSuccess(Info info) {
                // The callback type is saved as LOGIN_TYPE, and the guest checks in getAuthType,
                // checkOrder and openManager later read it.
                String callbackType = info.getCallbackType();
                UniSdkUtils.d(TAG, "callbackType = " + callbackType);
            	setPropStr("LOGIN_TYPE", callbackType);
            	
            	String token = info.getSession();
                UniSdkUtils.d(TAG, "session length = " + (token == null ? 0 : token.length()));
            	// UIN is fixed to "0" on every login, so the session token is the only per-account
            	// value stored. getLoginUid and sendSidToServer therefore always see "0".
            	setPropStr("UIN", "0");
        		setPropStr("SESSION", token);
        		setLoginStat(1);
                loginDone(0);

                // A guest login is first reported as a success to the game, and the binding screen
                // opens right after.
                if ("Guest".equals(callbackType)) {
                	showGuestBinding();
                }
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
            	// 用户登录失败
                UniSdkUtils.e(TAG, "ErrorInfo," + errorInfo.getErrorCode() + "," + errorInfo.getErrorMessage());
                // The cast fails if myCtx is not an Activity. After the dialog, loginDone(10)
                // reports the failure.
                new AlertDialog.Builder((Activity)myCtx).setMessage(errorInfo.getErrorMessage()).create().show();
                loginDone(10);
            }

        });
    }
    
    @Override
    public void guestBind()
    {
        UniSdkUtils.d(TAG, "begin guestBind ... ");

        showGuestBinding();
    }

	private void showGuestBinding()
	{
        UniSdkUtils.d(TAG, "showGuestBinding ... ");

	    // On success, the session is dropped only when the callback type is "GuestBinding":
	    // channel logout, then the common props are reset, then logoutDone(0). Any other success
	    // type changes nothing. Failure only shows a dialog.
	    superSDKManager.showGuestBinding(myCtx, new SuperSDKCallback() {
	        @Override
	        public void onSuccess(Info info) {
	            String callbackType = info.getCallbackType();
	            UniSdkUtils.d(TAG, "callbackType = " + callbackType);

	            if ("GuestBinding".equals(callbackType)) {
		            // 进行登出
	                superSDKManager.logout((Activity)myCtx);
		            resetCommonProp();
		            logoutDone(0);
	            }
	        }

	        @Override
	        public void onFail(ErrorInfo errorInfo) {
                UniSdkUtils.e(TAG, "ErrorInfo," + errorInfo.getErrorCode() + "," + errorInfo.getErrorMessage());
	            new AlertDialog.Builder((Activity)myCtx).setMessage(errorInfo.getErrorMessage()).create().show();
	        }
	    });
	}

    @Override
	public int getAuthType()
	{
		// Matching ignores case here, whereas checkOrder and openManager compare "Guest" exactly.
		if ("Guest".equalsIgnoreCase(getPropStr("LOGIN_TYPE"))) {
			return 2;
		}
		
		return super.getAuthType();
	}

    @Override
    public String getLoginSession()
    {
        // Callers get the sentinel "not_login" rather than an empty or null session when nobody is
        // logged in.
        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }
    
    @Override
    public String getLoginUid() {
        // Returns an empty string when logged out; otherwise it returns the stored UIN, which
        // login sets to "0".
        if (!hasLogin()) {
            return "";
        } else {
            return getPropStr("UIN");
        }
    }

    @Override
    public void checkOrder(final OrderInfo order)
    {
        UniSdkUtils.d(TAG, "begin checkOrder ... ");

    	// A guest cannot buy. The binding screen opens and the method returns without calling
    	// checkOrderDone, so this order gets no status here.
    	if ("Guest".equals(getPropStr("LOGIN_TYPE"))) {
    		showGuestBinding();
    		return;
    	}
    	
        // 调用充值接口
        String productId = order.getProductId();
        String serverId = getPropStr("USERINFO_HOSTID");
        // APP_SECRET is passed as the purchase public key, and only its length is logged.
        String publicKey = getPropStr("APP_SECRET");
        String orderId = order.getOrderId();
        // STANDALONE falls back to "0" when the prop is absent.
        String standAlone = getPropStr("STANDALONE", "0");
        UniSdkUtils.d(TAG, "productId = " + productId);
        UniSdkUtils.d(TAG, "serverId = " + serverId);
        UniSdkUtils.d(TAG, "publicKey length = " + (publicKey == null ? 0 : publicKey.length()));
        UniSdkUtils.d(TAG, "extra = " + orderId);
        UniSdkUtils.d(TAG, "standAlone = " + standAlone);
        
        IabModel model = new IabModel();
        model.setProductId(productId);
        model.setStandAlone(standAlone);
        model.setPublicKey(publicKey);
        // The game's order id travels to the channel purchase in the model's extra field.
        model.setExtra(orderId);
        superSDKManager.startPurchase((Activity)myCtx, model, new PurchaseCallback() {
            @Override
            public void onSuccess() {
        		UniSdkUtils.d(TAG, "Purchase,onSuccess");
        		// Success marks the order with status 2 and failure (below) with 3. Both paths
        		// hand the same OrderInfo to checkOrderDone.
        		order.setOrderStatus(2);
                checkOrderDone(order);
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
          		UniSdkUtils.e(TAG, "Purchase,ErrorInfo," + errorInfo.getErrorCode() + "," + errorInfo.getErrorMessage());
                new AlertDialog.Builder((Activity)myCtx).setMessage(errorInfo.getErrorMessage()).create().show();
          		order.setOrderStatus(3);
                checkOrderDone(order);
            }

        });
    }
    
    @Override
    public void logout()
    {
        UniSdkUtils.d(TAG, "begin logout ... ");

    	// 执行登出
        superSDKManager.logout((Activity)myCtx);
    	// The order is channel logout first, then the prop reset, then the game is notified with
    	// logoutDone(0).
    	resetCommonProp();
        logoutDone(0);
    }

    @Override
    public void openManager()
    {
        UniSdkUtils.d(TAG, "begin openManager ... ");

        if ("Guest".equals(getPropStr("LOGIN_TYPE"))) {
        	showGuestBinding();
    		return;
    	}
        
        // 调用用户中心接口
        superSDKManager.showMemberCenter(myCtx, new SuperSDKCallback() {
            @Override
            public void onSuccess(Info info) {
                UniSdkUtils.d(TAG, "showMemberCenter,onSuccess");
		        resetCommonProp();
                logoutDone(0);
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                UniSdkUtils.e(TAG, "showMemberCenter,ErrorInfo," + errorInfo.getErrorCode() + "," + errorInfo.getErrorMessage());
                new AlertDialog.Builder((Activity)myCtx).setMessage(errorInfo.getErrorMessage()).create().show();
            }

        });
    }
    
    @Override
    public void extendFunc(String extStr)
    {
        UniSdkUtils.d(TAG, "extendFunc : " + extStr);
    	
        try {
            // methodId selects the action, and an unknown methodId does nothing. Malformed JSON or
            // any other exception is logged and swallowed, so the caller gets no error back.
            JSONObject extDataJson = new JSONObject(extStr);
            String methodId = extDataJson.optString("methodId");
            if ("logEvent".equals(methodId)) {
				String eventName = extDataJson.optString("eventName");
				Bundle eventData = new Bundle();
				// Every key except eventName and methodId becomes a string entry in the Bundle.
				// For example, {"methodId":"logEvent","eventName":"x","level":5} yields eventName
				// "x" and a Bundle holding level="5", because optString turns the number into
				// text.
				Iterator<String> iterator = extDataJson.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					if (!"eventName".equals(key) && !"methodId".equals(key)) {
						eventData.putString(key, extDataJson.optString(key));
					}
				}
			
				superSDKManager.logEvent(myCtx, eventName, eventData);
            } else if ("getProductList".equals(methodId)) {
    	        superSDKManager.getProductList(new SuperSDKCallback() {
    	            @Override
    	            public void onSuccess(Info info) {

    	            }

    	            @Override
    	            public void onFail(ErrorInfo errorInfo) {

    	            }

    	        });            	
            } else if ("sendSidToServer".equals(methodId)) {
                // Sends the same UIN and USERINFO_HOSTID pair as gameLoginSuccess, but a failure
                // here also shows a dialog.
                String account = getPropStr("UIN");
                String sid = getPropStr("USERINFO_HOSTID");
                UniSdkUtils.d(TAG, "sendSidToServer account = " + account);
                UniSdkUtils.d(TAG, "sendSidToServer SID = " + sid);
    	        superSDKManager.sendSidToServer(account, sid, new SuperSDKCallback() {
    	            @Override
    	            public void onSuccess(Info info) {
                        UniSdkUtils.d(TAG, "sendSidToServer onSuccess");
    	            }

    	            @Override
    	            public void onFail(ErrorInfo errorInfo) {
                        UniSdkUtils.d(TAG, "sendSidToServer onFail");
                        new AlertDialog.Builder((Activity)myCtx).setMessage(errorInfo.getErrorMessage()).create().show();
    	            }
    	        	
    	        });            	
            } else if ("setSdkLanguage".equals(methodId)) {
                String language = extDataJson.optString("language");
                // TW, EN and JP map to 0, 1 and 2. Any other code, including a missing one, leaves
                // the SDK language untouched.
                if ("TW".equals(language)) {
                	superSDKManager.setSdkLanguage(0);
                } else if ("EN".equals(language)) {
                	superSDKManager.setSdkLanguage(1);
                } else if ("JP".equals(language)) {
                	superSDKManager.setSdkLanguage(2);
                }
            } else if ("setAlertEnable".equals(methodId)) {
                // optBoolean yields false when "enable" is missing or not a boolean, so a bare
                // call turns alerts off.
                boolean enable = extDataJson.optBoolean("enable");
                superSDKManager.setAlertEnable(enable);
            }

        } catch (Exception e) {
            UniSdkUtils.e(TAG, "extendFunc failed: " + e.getMessage());
        }
    }
    
    /**
     * 自定义事件跟踪
     * @param eventId 事件Id
     * @param data 事件数据, 一般是一段json
     */
    @Override
    protected void trackCustomEvent(String eventId, String data) { 
        UniSdkUtils.d(TAG, "trackCustomEvent, eventName :"+eventId);
        UniSdkUtils.d(TAG, "trackCustomEvent, json :"+ data);

    	try {
    		// Unlike the logEvent branch of extendFunc, every key is copied, with no filtering. A
    		// JSONException from bad data is printed and the event is dropped.
    		JSONObject extDataJson = new JSONObject(data);

			Bundle eventData = new Bundle();
			Iterator<String> iterator = extDataJson.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				eventData.putString(key, extDataJson.optString(key));
			}

			superSDKManager.logEvent(myCtx, eventId, eventData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    @Override
	protected void gameLoginSuccess() {
		// Runs after the game reports its own login. It sends UIN, which is always "0" after a
		// channel login, together with USERINFO_HOSTID. Failures are only logged.
		String account = getPropStr("UIN");
        String sid = getPropStr("USERINFO_HOSTID");
        UniSdkUtils.d(TAG, "sendSidToServer account = " + account);
        UniSdkUtils.d(TAG, "sendSidToServer SID = " + sid);
        superSDKManager.sendSidToServer(account, sid, new SuperSDKCallback() {
            @Override
            public void onSuccess(Info info) {
            	UniSdkUtils.d(TAG, "sendSidToServer onSuccess");
            }
            @Override
            public void onFail(ErrorInfo errorInfo) {
            	UniSdkUtils.d(TAG, "sendSidToServer onFail");
            }
        	
        });
    }

    @Override
    public String getChannel()
    {
        return CHANNEL_NAME;
    }

    @Override
    public String getSDKVersion()
    {
        return SDK_VERSION;
    }
    
    @Override
    protected String getUniSDKVersion()
    {
    	return SDK_VERSION;
    }

    @Override
    public void upLoadUserInfo()
    {

    }
}
