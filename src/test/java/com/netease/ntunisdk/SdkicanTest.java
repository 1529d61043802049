/*
 * Drives the ican channel end to end under Robolectric, the way a Unity game reaches it. Each test
 * starts a local AccountServer and points ApiComponent at it through a system property, then
 * launches AndroidPlugin, and from there calls the Sdkican instance that SdkU3d holds. What the
 * game is told is read back from the log under UnityPlayer's tag, so assertions compare ordered
 * lists of callback strings. Screens the SDK opens are caught as intents started from the plugin
 * activity and then built as real activities. Background network work is waited on in bounded
 * loops that sleep and idle the main looper.
 */
package com.netease.ntunisdk;

import static com.fenranix.auth.SuperSDKManagerTest.installPlayServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;

import com.fenranix.auth.R;
import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.activity.IcanIabActivity;
import com.fenranix.auth.activity.RegisterActivity;
import com.fenranix.auth.api.ApiComponent;
import com.fenranix.auth.model.IabModel;
import com.fenranix.auth.model.callback.Info;
import com.fenranix.auth.server.AccountServer;
import com.fenranix.auth.util.IabHelper;
import com.fenranix.auth.utils.LocaleManager;
import com.fenranix.auth.utils.SharedPreferencesUtils;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkU3d;
import com.netease.ntunisdk.unisdk4UnityPlugin.AndroidPlugin;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/** The channel as the game reaches it: AndroidPlugin starts it, then the game calls SdkU3d's instance. */
@RunWith(RobolectricTestRunner.class)
public class SdkicanTest {
    private AccountServer server;
    private ActivityController<AndroidPlugin> main;
    private Sdkican sdk;

    @Before
    public void start() throws Exception {
        // One server per test, and stop() shuts it down after each test, so received() only ever
        // holds that test's requests.
        server = new AccountServer("ghost2-app-key");
        // Must be set before launch(), because the SDK built there has to read this server's
        // address.
        System.setProperty(ApiComponent.BASE_URL_SETTING, server.baseUrl());
        launch();
    }

    /** The game starts: a new AndroidPlugin and channel, as after a restart. */
    private void launch() throws Exception {
        // Clearing both the SdkU3d instance and SuperSDKManager's static singleton makes the next
        // setup build a fresh channel. SharedPreferences survive, and the returning-player test
        // relies on that to find the saved session.
        SdkU3d.destroyInst();
        ReflectionHelpers.setStaticField(SuperSDKManager.class, "instance", null);
        main = Robolectric.buildActivity(AndroidPlugin.class).setup();
        sdk = (Sdkican) SdkU3d.getInst();
        AndroidPlugin.init();
        // Runs whatever init posted to the main thread, so OnFinishInit has already been heard
        // when launch() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** What the game heard from the SDK, as "Method(payload)". */
    private static List<String> game() {
        // Keeps only messages that start with "UniSdkListener." and cuts that 15-character prefix,
        // so "UniSdkListener.OnLoginDone(0)" becomes "OnLoginDone(0)".
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(l -> l.msg)
                .filter(m -> m.startsWith("UniSdkListener.")).map(m -> m.substring(15)).collect(Collectors.toList());
    }

    private static String last() {
        List<String> heard = game();
        // Fails on an empty list; the tests call it only after OnFinishInit has been heard.
        return heard.get(heard.size() - 1);
    }

    /** The screen the game's activity opened last. */
    private Intent opened() {
        // getNextStartedActivity consumes the intent it returns, so each call yields the next
        // started screen, or null once none is left.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private void register(String account) throws InterruptedException {
        // The screen is built from the intent the SDK started, so it gets the extras the SDK put
        // on it.
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, opened()).setup().get();
        ((EditText) screen.findViewById(R.id.et_account)).setText(account);
        ((EditText) screen.findViewById(R.id.et_pwd)).setText("secret1");
        ((EditText) screen.findViewById(R.id.et_pwd2)).setText("secret1");
        // Robolectric's SystemClock.sleep advances the paused clock by one second without waiting
        // for real.
        SystemClock.sleep(1000);
        screen.findViewById(R.id.btnregister).performClick();
        // Registration finishes off the main thread. The loop waits until the game hears one more
        // callback, idling the main looper so posted callbacks run. It gives up after 500 rounds
        // of 10 ms, about five seconds, and leaves the failure to the caller's assertion.
        int heard = game().size();
        for (int i = 0; i < 500 && game().size() == heard; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String alert() {
        // Reads the newest AlertDialog built since the last reset.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void initTurnsTheScreenAsConfiguredAndAlwaysFinishes() {
        assertEquals(List.of("OnFinishInit(0)"), game());
        assertEquals("configured 2: landscape", 0, SuperSDKManager.screenOrientation);
        assertEquals("ghost2", SuperSDKManager.gameID);
        assertTrue(sdk.hasFeature("FEATURE_HAS_MANAGER") && sdk.hasFeature("FEATURE_HAS_LOGOUT"));
        // Re-running init with SCR_ORIENTATION "1" changes the orientation to 1, so the property
        // set on the SDK overrides the configured value.
        sdk.setPropStr("SCR_ORIENTATION", "1");
        SdkU3d.init();
        assertEquals(1, SuperSDKManager.screenOrientation);
        // With gameID cleared and orientation "3", init does not set gameID again, yet it still
        // reports OnFinishInit(0); three inits give three successful finishes.
        SuperSDKManager.gameID = null;
        sdk.setPropStr("SCR_ORIENTATION", "3");
        SdkU3d.init();
        assertNull("not initialised", SuperSDKManager.gameID);
        assertEquals(List.of("OnFinishInit(0)", "OnFinishInit(0)", "OnFinishInit(0)"), game());
    }

    @Test
    public void loginRegistersThenSessionAndUidFollowTheLoginState() throws Exception {
        // Before any login the session reads "not_login" and the uid is empty.
        assertEquals("not_login", sdk.getLoginSession());
        assertEquals("", sdk.getLoginUid());
        installPlayServices();
        sdk.login();
        register("player1");
        assertEquals("OnLoginDone(0)", last());
        assertTrue(sdk.hasLogin());
        assertEquals("Register", sdk.getPropStr("LOGIN_TYPE"));
        // After registering, the uid is "0" and the session equals the one SharedPreferencesUtils
        // stored; auth type 1 goes with a registered account.
        assertEquals("0", sdk.getLoginUid());
        assertEquals(new SharedPreferencesUtils(main.get()).getSession(), sdk.getLoginSession());
        assertEquals(1, sdk.getAuthType());

        sdk.logout();
        assertEquals("OnLogoutDone(0)", last());
        assertFalse(sdk.hasLogin());
        // Logout clears both the SESSION property and the stored session, and getLoginSession
        // falls back to "not_login".
        assertNull(sdk.getPropStr("SESSION"));
        assertEquals("not_login", sdk.getLoginSession());
        assertEquals("", new SharedPreferencesUtils(main.get()).getSession());
    }

    @Test
    public void aReturningPlayerIsSignedInWithoutTheScreenUntilLoggingOut() throws Exception {
        installPlayServices();
        sdk.login();
        register("player1");
        String session = sdk.getLoginSession();
        // Relaunching keeps the first login's stored session. The second login therefore completes
        // with no screen and reports LOGIN_TYPE "wecan".
        launch();
        sdk.login();
        assertNull("no screen", opened());
        assertEquals("OnLoginDone(0)", last());
        assertEquals("wecan", sdk.getPropStr("LOGIN_TYPE"));
        assertEquals(session, sdk.getLoginSession());

        // Once logout has removed the stored session, the next login opens RegisterActivity again.
        sdk.logout();
        sdk.login();
        assertEquals(RegisterActivity.class.getName(), opened().getComponent().getClassName());
    }

    private void pressBack() {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, opened()).setup().get();
        // Back is sent as a down event followed by an up event, as a real key press arrives; the
        // screen must be finishing afterwards.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backOnTheRegisterScreenFailsTheLoginAndTheBinding() {
        sdk.login();
        pressBack();
        // A cancelled login shows the alert and reports code 10, and the player stays logged out.
        assertEquals("Sign-in was cancelled.", alert());
        assertEquals("OnLoginDone(10)", last());
        assertFalse(sdk.hasLogin());

        // Forgets the login's alert, so alert() below reads the one raised by the binding's back
        // press.
        ShadowAlertDialog.reset();
        sdk.guestBind();
        pressBack();
        assertEquals("Sign-in was cancelled.", alert());
        // A cancelled binding only shows the alert: the game's list still holds just the two
        // earlier callbacks.
        assertEquals("the game hears nothing more", List.of("OnFinishInit(0)", "OnLoginDone(10)"), game());
    }

    @Test
    public void aGuestIsOfferedBindingAfterLogin() throws Exception {
        installPlayServices();
        sdk.login();
        // Discards the login screen's intent, so register() below builds the binding screen that
        // the guest login opens next.
        opened();
        // Completes the login by calling the SDK's callback directly with guest Info, skipping any
        // screen.
        SuperSDKManager.mSuperSDKCallback.onSuccess(new Info("Guest", "guest-session", "g"));
        assertEquals("OnLoginDone(0)", last());
        // A guest login gives auth type 2, and setting LOGIN_TYPE to "GUEST" keeps it at 2.
        assertEquals(2, sdk.getAuthType());
        sdk.setPropStr("LOGIN_TYPE", "GUEST");
        assertEquals(2, sdk.getAuthType());
        register("guest01"); // the binding screen opened after the login
        // Finishing the binding logs the guest out, so the game hears OnLogoutDone(0), not a
        // second login.
        assertEquals("a bound guest is logged out", "OnLogoutDone(0)", last());
        assertFalse(sdk.hasLogin());

        sdk.guestBind();
        assertEquals(RegisterActivity.class.getName(), opened().getComponent().getClassName());
    }

    @Test
    public void ordersArePaidAndCheckedButAGuestIsAskedToBind() throws Exception {
        OrderInfo order = new OrderInfo("order-1", "gem_60");
        // A guest's order check opens the binding screen and tells the game nothing.
        sdk.setPropStr("LOGIN_TYPE", "Guest");
        sdk.checkOrder(order);
        assertEquals(RegisterActivity.class.getName(), opened().getComponent().getClassName());
        assertEquals(List.of("OnFinishInit(0)"), game());

        sdk.setPropStr("LOGIN_TYPE", "Register");
        // Without the com.android.vending package, the purchase screen alerts and reports
        // orderStatus 3.
        sdk.checkOrder(order); // without the Play Store
        Robolectric.buildActivity(IcanIabActivity.class, opened()).setup();
        assertEquals("Google Play App Not Installed", alert());
        // substring(17, length - 1) removes a 17-character "Method(" prefix and the closing
        // parenthesis, leaving the JSON payload.
        assertEquals(3, new JSONObject(last().substring(17, last().length() - 1)).getInt("orderStatus"));

        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        // Installing a package named com.android.vending is enough for the purchase screen to go
        // on to billing.
        shadowOf(main.get().getPackageManager()).installPackage(vending);
        sdk.setPropStr("USERINFO_HOSTID", "s7");
        sdk.checkOrder(order);
        IcanIabActivity purchase = Robolectric.buildActivity(IcanIabActivity.class, opened()).setup().get();
        // Reads, by reflection, the public key the purchase screen's private IabModel was given.
        assertEquals("set-to-the-play-console-public-key", ReflectionHelpers.<IabModel>getField(purchase, "mIabModel").getPublicKey());
        shadowOf(Looper.getMainLooper()).idle();
        // Answers the billing request the screen started with RESULT_OK and purchase data naming
        // gem_60.
        shadowOf(purchase).receiveResult(shadowOf(purchase).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, "{\"productId\":\"gem_60\"}"));
        // Waits for a third callback: OnFinishInit, the status-3 result above, then this check's
        // result.
        for (int i = 0; i < 500 && game().size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject checked = new JSONObject(last().substring(17, last().length() - 1));
        // Status 2 with the same order and product marks the purchase as checked, and the server's
        // first request carries the order id as extra.
        assertEquals("order-1 gem_60 2", checked.getString("orderId") + " " + checked.getString("productId") + " " + checked.getInt("orderStatus"));
        assertTrue(server.received().get(0).contains("extra=order-1"));
    }

    @Test
    public void theManagerLogsOutAndExtendFuncReachesTheSdk() throws Exception {
        // Seeding the stored account and session, UIN "0" and login state 1 makes the SDK treat
        // the player as logged in without any login flow.
        new SharedPreferencesUtils(main.get()).setDecryptAccount("player1");
        new SharedPreferencesUtils(main.get()).setSession("s");
        sdk.setPropStr("UIN", "0");
        sdk.setLoginStat(1);
        sdk.openManager();
        AlertDialog centre = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the manager's dialog logs the player out.
        centre.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnLogoutDone(0)", last());
        assertFalse(sdk.hasLogin());
        sdk.setPropStr("LOGIN_TYPE", "Guest");
        // For a guest, the manager opens the binding screen instead of its dialog.
        sdk.openManager();
        assertEquals(RegisterActivity.class.getName(), opened().getComponent().getClassName());

        // For logEvent, every field except methodId goes into the event Bundle, whereas
        // sendCustomEvent keeps methodId in its Bundle.
        sdk.extendFunc("{\"methodId\":\"logEvent\",\"eventName\":\"level_up\",\"level\":5}");
        sdk.sendCustomEvent("shop", "{\"methodId\":\"m\",\"item\":\"hat\"}");
        List<String> events = ShadowLog.getLogsForTag("LogEventManager").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals("level_up Bundle[{level=5}]", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("shop Bundle[{") && events.get(1).contains("methodId=m") && events.get(1).contains("item=hat"));

        // Each pair is the language sent and the one expected. The unknown "xx" and the lowercase
        // "tw" both leave the earlier Japanese setting in place, while "TW" and "EN" switch it.
        for (String[] language : new String[][]{{"JP", "jp"}, {"xx", "jp"}, {"tw", "jp"}, {"TW", "tw"}, {"EN", "en"}}) {
            sdk.extendFunc("{\"methodId\":\"setSdkLanguage\",\"language\":\"" + language[0] + "\"}");
            assertEquals(language[0], language[1], LocaleManager.isTWLanguage() ? "tw" : LocaleManager.isJPLanguage() ? "jp" : "en");
        }
        sdk.extendFunc("{\"methodId\":\"setAlertEnable\",\"enable\":false}");
        assertFalse(SuperSDKManager.instance(main.get()).isShowAlert());
        // A setAlertEnable without an enable field, an unknown methodId and text that is not JSON
        // must each return without throwing.
        sdk.extendFunc("{\"methodId\":\"setAlertEnable\"}");
        sdk.extendFunc("{\"methodId\":\"nothing\"}");
        sdk.extendFunc("not json");

        sdk.setPropStr("UIN", "0");
        sdk.setPropStr("USERINFO_HOSTID", "s9");
        sdk.extendFunc("{\"methodId\":\"sendSidToServer\"}");
        sdk.extendFunc("{\"methodId\":\"getProductList\"}");
        sdk.notifyGameLoginSuccess();
        // Polls for up to 500 rounds until three requests arrive. sendSidToServer and
        // notifyGameLoginSuccess must each send member/sendSid with sid s9 and account 0, and the
        // sid is also stored locally.
        for (int i = 0; i < 500 && server.received().size() < 3; i++) Thread.sleep(10);
        assertEquals(2, server.received().stream().filter(r -> r.startsWith("member/sendSid ") && r.contains("sid=s9") && r.contains("account=0")).count());
        assertEquals("s9", new SharedPreferencesUtils(main.get()).getSid());

        assertEquals("ican", sdk.getChannel());
        assertEquals("1.1.4", sdk.getSDKVersion());
        assertEquals("1.1.4", sdk.getUniSDKVersion());
    }

    @Test
    public void theAgreementIsReachedThroughTheSdkAndLaidOutOnTurning() throws Exception {
        // The agreement popup appears only after a background load, so the loop waits up to 200
        // rounds of 10 ms for it.
        sdk.getProtocolManager().showProtocol("u1", true);
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog popup = ShadowDialog.getLatestDialog();
        int before = popup.getWindow().getAttributes().width;
        // Switching to a wider screen and passing the change to the plugin activity must resize
        // the popup that is already showing.
        RuntimeEnvironment.setQualifiers("w900dp-h400dp");
        main.configurationChange();
        assertTrue(before != popup.getWindow().getAttributes().width);
    }
}
