/*
 * Robolectric tests that drive the sign-in SDK through its public calls against an in-process
 * AccountServer, whose base URL is handed over in a system property. setUp resets the SDK
 * singleton and initializes it with the server's key, with alerts on and language 1. Most tests
 * then reach RegisterActivity through startLogin or showGuestBinding, fill the form and tap
 * Register. Every callback answer becomes one line of text in results, and awaitResults polls that
 * list while worker threads answer. Tests then check the server's logged requests, saved
 * preferences, alerts and log lines.
 */
package com.fenranix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenranix.auth.activity.MemberArticleActivity;
import com.fenranix.auth.activity.RegisterActivity;
import com.fenranix.auth.api.ApiComponent;
import com.fenranix.auth.listener.SuperSDKCallback;
import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;
import com.fenranix.auth.server.AccountServer;
import com.fenranix.auth.utils.DialogUtil;
import com.fenranix.auth.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuperSDKManagerTest {
    /**
     * The server is built with this key and setUp initializes the SDK with it; initializing with
     * any other key gets the refusal with code 999 checked in
     * aRefusingServerIsReportedWithItsCodesText.
     */
    static final String GAME_KEY = "game-key";
    private AccountServer server;
    private Activity game;
    private SuperSDKManager sdk;
    /**
     * Each callback answer as one line, in arrival order; awaitResults counts it and the asserts
     * index into it.
     */
    final List<String> results = new ArrayList<>();
    final SuperSDKCallback callback = new SuperSDKCallback() {
        @Override
        public void onSuccess(Info info) {
            // A success is written as type, session and account with single spaces so a test can
            // split it; a missing field prints as null, as in "Logout null null".
            results.add(info.getCallbackType() + " " + info.getSession() + " " + info.getAccount());
        }

        @Override
        public void onFail(ErrorInfo errorInfo) {
            // A failure is written as "fail", the code, then the message, which keeps its own
            // spaces.
            results.add("fail " + errorInfo.getErrorCode() + " " + errorInfo.getErrorMessage());
        }
    };

    /** Plays the device: Google Play services installed. */
    public static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        // The SDK checks for this package before registering; without it a valid form fails with
        // "Google Play Services Not Installed".
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    /** Lets worker threads answer and the main looper run until the callback has heard n results. */
    public static void awaitResults(List<String> results, int n) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, and idles the main looper
        // each round so that callbacks posted from worker threads run; it stops as soon as n lines
        // are in.
        for (int i = 0; i < 500 && results.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting the exact count also catches answers beyond n; the list itself is the failure
        // message.
        assertEquals(results.toString(), n, results.size());
    }

    @Before
    public void setUp() throws Exception {
        server = new AccountServer(GAME_KEY);
        // The SDK reads this property when it sends, as the later switch to port 1 in
        // aRefusingServerIsReportedWithItsCodesText shows.
        System.setProperty(ApiComponent.BASE_URL_SETTING, server.baseUrl());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        ReflectionHelpers.setStaticField(SuperSDKManager.class, "instance", null); // one per app, and each test has its own
        sdk = SuperSDKManager.instance(game);
        // Only the third argument is tied to the server: it must equal GAME_KEY for requests to be
        // accepted.
        sdk.initialize(1, "g1", GAME_KEY, 3);
        // With alerts on, refusals also show an AlertDialog that alert() reads, and language 1
        // gives the English texts the tests compare.
        sdk.setAlertEnable(true);
        sdk.setSdkLanguage(1);
    }

    @After
    public void tearDown() {
        // Stops this test's server so the next setUp can start a fresh one.
        server.stop();
    }

    private RegisterActivity openRegisterScreen() {
        sdk.startLogin(game, callback);
        // Robolectric records started activities rather than running them, so the screen is built
        // here from the recorded intent.
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
    }

    /**
     * Each call overwrites all three fields, so one screen can be reused for several forms.
     */
    private static void fill(Activity screen, String account, String password, String again) {
        ((EditText) screen.findViewById(R.id.et_account)).setText(account);
        ((EditText) screen.findViewById(R.id.et_pwd)).setText(password);
        ((EditText) screen.findViewById(R.id.et_pwd2)).setText(again);
    }

    /** Taps Register a second after the last tap (the clock here starts near zero). */
    private static void tapRegister(Activity screen) {
        // SystemClock.sleep advances Robolectric's paused clock instead of blocking, so the
        // one-second gap costs no real time.
        SystemClock.sleep(1000);
        screen.findViewById(R.id.btnregister).performClick();
        // Idling runs what the click posted to the main looper, such as alerts; server answers
        // still need awaitResults.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the message of the latest alert shown since the last ShadowAlertDialog.reset, or
        // null when there is none.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aNewPlayerRegistersAndIsSignedIn() throws Exception {
        installPlayServices();
        RegisterActivity screen = openRegisterScreen();
        fill(screen, "player1", "secret1", "secret1");
        tapRegister(screen);
        awaitResults(results, 1);
        // A success line splits into type, session and account.
        String[] registered = results.get(0).split(" ");
        assertEquals("Register", registered[0]);
        assertEquals("player1", registered[2]);
        // A successful registration closes the screen.
        assertTrue(screen.isFinishing());

        // The server logs each request as its path, a space, then its fields; the first one must
        // be the register-and-bind call carrying the account and a verify field.
        String request = server.received().get(0);
        assertTrue(request, request.startsWith("member/regBind ") && request.contains("account=player1") && request.contains("verify="));
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(game);
        // The session handed to the game is the one saved in preferences, and the saved account
        // reads back in clear.
        assertEquals(registered[1], prefs.getSession());
        assertEquals("player1", prefs.getDecryptAccount());
        // Registering also logs an event under the LogEventManager tag.
        assertTrue(ShadowLog.getLogsForTag("LogEventManager").stream().anyMatch(l -> l.msg.equals("register by wecan")));
    }

    @Test
    public void eachInvalidFormIsRefusedWithItsMessage() {
        RegisterActivity screen = openRegisterScreen();
        // Each row holds account, password, repeated password and the expected alert. The rows run
        // in order on one screen and check an empty account, an empty password, accounts of 4 and
        // 21 characters, a 5-character password, then two passwords that differ.
        String[][] forms = {
                {"", "secret1", "secret1", "Please enter an account."},
                {"player1", "", "", "Please enter a password."},
                {"play", "secret1", "secret1", "The account must be 5 to 20 characters long."},
                {"p23456789012345678901", "secret1", "secret1", "The account must be 5 to 20 characters long."},
                {"player1", "short", "short", "The password must be 6 to 20 characters long."},
                {"player1", "secret1", "secret2", "The two passwords differ."}};
        for (String[] form : forms) {
            fill(screen, form[0], form[1], form[2]);
            tapRegister(screen);
            // Each new alert becomes the latest, so alert() reads the one this row produced.
            assertEquals(form[3], alert());
        }
        fill(screen, "player1", "secret1", "secret1");
        ((CheckBox) screen.findViewById(R.id.checkBox)).setChecked(false);
        // With alerts off and earlier alerts cleared, the terms refusal must reach only the
        // callback.
        sdk.setAlertEnable(false);
        ShadowAlertDialog.reset();
        tapRegister(screen);
        screen.findViewById(R.id.btnregister).performClick(); // taps less than a second apart count once
        // The terms check comes after the form checks and reports code -1 through the callback.
        assertEquals(List.of("fail -1 Please agree to the member terms."), results);
        assertNull(alert());

        ((CheckBox) screen.findViewById(R.id.checkBox)).setChecked(true);
        tapRegister(screen);
        // Play services were never installed in this test, so once the terms are accepted the next
        // check fails, also with code -1.
        assertEquals("fail -1 Google Play Services Not Installed", results.get(1));
    }

    @Test
    public void aRefusingServerIsReportedWithItsCodesText() throws Exception {
        installPlayServices();
        // Re-initializing with a key the server does not hold makes it refuse with code 999.
        sdk.initialize(1, "g1", "another key", 3);
        RegisterActivity screen = openRegisterScreen();
        fill(screen, "player1", "secret1", "secret1");
        tapRegister(screen);
        awaitResults(results, 1);
        // Code 999 reaches both the callback and an alert as the generic refusal text, and the
        // screen stays open for another try.
        assertEquals("fail 999 The server refused the request (error 999).", results.get(0));
        assertEquals("The server refused the request (error 999).", alert());
        assertFalse(screen.isFinishing());

        // Nothing listens on port 1, so the next request fails to connect; it is reported with
        // code -2, and its message is not compared.
        System.setProperty(ApiComponent.BASE_URL_SETTING, "http://localhost:1/");
        tapRegister(screen);
        awaitResults(results, 2);
        assertTrue(results.get(1), results.get(1).startsWith("fail -2 "));
    }

    @Test
    public void theScreenShowsThePasswordTheRulesAndTheTermsInTheSdksLanguage() {
        // The language is set before the screen opens, so its texts and the terms URL follow
        // language 0.
        sdk.setSdkLanguage(0);
        RegisterActivity screen = openRegisterScreen();
        EditText password = screen.findViewById(R.id.et_pwd);
        // Pressing the eye icon shows the password in plain text, and releasing it hides the
        // password again; the zero times and coordinates do not matter here.
        screen.findViewById(R.id.eyea2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        screen.findViewById(R.id.eyea2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        screen.findViewById(R.id.questionicon).performClick();
        // The question icon opens an alert with the length rules as the language-0 text.
        assertEquals("帳號為 5 至 20 個字元，密碼為 6 至 20 個字元。", alert());

        CheckBox terms = screen.findViewById(R.id.checkBox);
        assertEquals("我已閱讀並同意會員條款。", terms.getText().toString());
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        Intent article = shadowOf(screen).getNextStartedActivity();
        assertEquals(MemberArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("https://www.auth-provider.example/services/?len=tw", article.getStringExtra(MemberArticleActivity.INTENT_URL));
        MemberArticleActivity page = Robolectric.buildActivity(MemberArticleActivity.class, article).setup().get();
        assertEquals("Member terms", page.getTitle().toString());
        // The article page shows the URL in a WebView, which is the first child of its content
        // view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.auth-provider.example/services/?len=tw", shadowOf(web).getLastLoadedUrl());

        sdk.setSdkLanguage(2);
        // The game's earlier recorded intents are dropped so that openRegisterScreen reads the
        // intent for this new screen.
        shadowOf(game).clearNextStartedActivities();
        RegisterActivity japanese = openRegisterScreen();
        CheckBox jaTerms = japanese.findViewById(R.id.checkBox);
        ((Spanned) jaTerms.getText()).getSpans(0, jaTerms.length(), ClickableSpan.class)[0].onClick(jaTerms);
        assertTrue(shadowOf(japanese).getNextStartedActivity().getStringExtra(MemberArticleActivity.INTENT_URL).endsWith("?len=jp"));

        sdk.setSdkLanguage(1);
        CheckBox enTerms = openRegisterScreen().findViewById(R.id.checkBox);
        // Language 1 gives the English terms text.
        assertEquals("I have read and agree to the member terms.", enTerms.getText().toString());
    }

    @Test
    public void errorCodesAreTranslatedAndDialogsBehave() {
        Context context = RuntimeEnvironment.getApplication();
        // Codes 1 to 30 all map to the generic refusal text except 26, which keeps the server's
        // raw message; 999 maps as well, while -1 keeps the raw text.
        for (int code = 1; code <= 30; code++) {
            String message = new ErrorInfo(String.valueOf(code), "raw", context).getErrorMessage();
            assertEquals(code == 26 ? "raw" : "The server refused the request (error " + code + ").", message);
        }
        assertEquals("The server refused the request (error 999).", new ErrorInfo("999", "raw", context).getErrorMessage());
        assertEquals("raw", new ErrorInfo("-1", "raw", context).getErrorMessage());

        DialogUtil.getApiErrorMsgDialog(game, "went wrong").show();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The API error dialog cannot be cancelled and has the title Notice and an OK button.
        assertFalse(shadowOf(error).isCancelable());
        assertEquals("Notice", shadowOf(error).getTitle().toString());
        assertEquals("OK", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        DialogUtil.getLoadingDialog(game, "Loading…").show();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The loading dialog is the SDK's own LoadingDialog and is showing at once.
        assertTrue(loading instanceof LoadingDialog);
    }

    @Test
    public void guestBindingMemberCentreAndServerCalls() throws Exception {
        installPlayServices();
        // showGuestBinding opens the same RegisterActivity, and success comes back as GuestBinding
        // with the bound account last.
        sdk.showGuestBinding(game, callback);
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        fill(screen, "guest01", "secret1", "secret1");
        tapRegister(screen);
        awaitResults(results, 1);
        assertTrue(results.get(0).startsWith("GuestBinding ") && results.get(0).endsWith(" guest01"));

        sdk.showMemberCenter(game, callback);
        AlertDialog centre = ShadowAlertDialog.getLatestAlertDialog();
        // With an account signed in, the member centre is an alert whose message is that account;
        // its positive button logs out, which is reported with null session and account.
        assertEquals("guest01", shadowOf(centre).getMessage().toString());
        centre.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Logout null null", results.get(1));
        sdk.showMemberCenter(game, callback);
        // After logging out, the member centre refuses at once with code -1.
        assertEquals("fail -1 No account is signed in.", results.get(2));
        new SharedPreferencesUtils(game).setSession("s");
        sdk.logout(game);
        // logout clears the saved session to an empty string.
        assertEquals("", new SharedPreferencesUtils(game).getSession());

        sdk.sendSidToServer("guest01", "s7", callback);
        sdk.getProductList(callback);
        // The two server calls answer from worker threads in no fixed order, hence containsAll;
        // with the three earlier lines they make five.
        awaitResults(results, 5);
        assertTrue(results.containsAll(List.of("SendSid null null", "ProductList null null")));
        // sendSidToServer saves the sid it was given.
        assertEquals("s7", new SharedPreferencesUtils(game).getSid());

        Bundle data = new Bundle();
        data.putString("level", "5");
        sdk.logEvent(game, "level_up", data);
        // logEvent logs the event name followed by the bundle's contents, which show as level=5.
        assertTrue(ShadowLog.getLogsForTag("LogEventManager").stream().anyMatch(l -> l.msg.startsWith("level_up") && l.msg.contains("level=5")));
    }
}
