/*
 * Robolectric tests of the in-app purchase screen, IcanIabActivity, which
 * SuperSDKManager.startPurchase starts against an in-process AccountServer. setUp saves a
 * signed-in account, a sid and an old kept payment, so the payload and the verify request carry
 * these values. buy starts the screen and lets its first steps run; paid builds the answer Play
 * gives after payment, which a test hands back with receiveResult. The server logs every request,
 * and verifications filters out the payment/verify ones, so a test can count verify attempts and
 * read their fields.
 */
package com.fenranix.auth.activity;

import static com.fenranix.auth.SuperSDKManagerTest.awaitResults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.api.ApiComponent;
import com.fenranix.auth.listener.PurchaseCallback;
import com.fenranix.auth.listener.SuperSDKCallback;
import com.fenranix.auth.model.IabModel;
import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;
import com.fenranix.auth.server.AccountServer;
import com.fenranix.auth.util.IabHelper;
import com.fenranix.auth.util.IabPurchaseScreen;
import com.fenranix.auth.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IcanIabActivityTest {
    private AccountServer server;
    private Activity game;
    private final List<String> results = new ArrayList<>();
    private ActivityController<IcanIabActivity> controller;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is a singleton, so each test resets it and initializes it afresh.
        ReflectionHelpers.setStaticField(SuperSDKManager.class, "instance", null);
        SuperSDKManager.instance(game).initialize(1, "g1", "game-key", 3);
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(game);
        prefs.setDecryptAccount("player1");
        prefs.setSid("s7");
        // A payment kept from before; a verified purchase empties it.
        prefs.setPayment("{\"old\":1}");
        useServer("game-key");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void useServer(String gameKey) throws Exception {
        // Stopping the old server first lets a test switch to one that refuses, as
        // useServer("another key") does.
        if (server != null) server.stop();
        server = new AccountServer(gameKey);
        System.setProperty(ApiComponent.BASE_URL_SETTING, server.baseUrl());
    }

    /** Plays the device: the Play Store app installed. */
    private static void installPlayStore() {
        PackageInfo vending = new PackageInfo();
        // Without this package the purchase fails at once with "Google Play App Not Installed".
        vending.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vending);
    }

    /** The game buys a product: the purchase screen starts and its first answers come back. */
    private IcanIabActivity buy(String productId) {
        IabModel model = new IabModel();
        model.setProductId(productId);
        // standalone and extra are sent on to the verify request, and extra also goes into the
        // payload.
        model.setStandAlone("0");
        model.setExtra("order-1");
        SuperSDKManager.instance(game).startPurchase(game, model, new PurchaseCallback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                results.add("fail " + errorInfo.getErrorMessage());
            }
        });
        // Building the screen from the recorded intent runs its start-up, and idling then runs its
        // first posted steps, such as fetching details or launching the purchase screen.
        controller = Robolectric.buildActivity(IcanIabActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** What Play's purchase screen answers when the player has paid. */
    private static Intent paid(String productId) {
        // Response code 0 marks a completed payment; the purchase JSON names the product so it
        // matches the one bought.
        return new Intent().putExtra(IabHelper.RESPONSE_CODE, 0).putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "sig")
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, "{\"productId\":\"" + productId + "\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"tok\"}");
    }

    private List<String> verifications() {
        // Requests are logged as the path followed by the fields, so the path prefix picks out
        // verify calls.
        return server.received().stream().filter(r -> r.startsWith("payment/verify ")).collect(Collectors.toList());
    }

    @Test
    public void withoutThePlayStoreThePurchaseFailsOnce() {
        IcanIabActivity screen = buy("gem_60");
        // The callback hears exactly one failure and the screen closes.
        assertEquals(List.of("fail Google Play App Not Installed"), results);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aProductNotInTheCatalogueHasNoDetails() {
        installPlayStore();
        IcanIabActivity screen = buy("gem_999");
        // gem_999 is not in the catalogue the test device offers, so no details come back.
        assertEquals(List.of("fail skuDetails is null"), results);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePurchaseScreenAnswersUnpaid() {
        installPlayStore();
        IcanIabActivity screen = buy("gem_60");
        // A loading dialog stays showing while the purchase screen is open.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        ShadowActivity.IntentForResult purchase = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(IabPurchaseScreen.class.getName(), purchase.intent.getComponent().getClassName());
        // The developer payload is Base64 of account, account, sid, product and extra joined by
        // "|", with an underscore and a 13-digit millisecond time added to extra.
        String payload = new String(Base64.decode(purchase.intent.getStringExtra("developerPayload"), Base64.DEFAULT));
        assertTrue(payload, payload.matches("player1\\|player1\\|s7\\|gem_60\\|order-1_\\d{13}"));

        IabPurchaseScreen store = Robolectric.buildActivity(IabPurchaseScreen.class, purchase.intent).setup().get();
        // The purchase screen, run as built, returns its own result; handing that back makes the
        // purchase fail with response 3 and send no verify request.
        shadowOf(screen).receiveResult(purchase.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("fail OnIabPurchaseFinishedListener : Error purchasing : ") && results.get(0).contains("response 3"));
        assertTrue(screen.isFinishing());
        // Destroying the screen dismisses its loading dialog.
        controller.pause().stop().destroy();
        assertFalse(loading.isShowing());
        assertTrue(verifications().isEmpty());
    }

    @Test
    public void aPaidPurchaseIsConsumedAndVerified() throws Exception {
        installPlayStore();
        IcanIabActivity screen = buy("gem_60");
        final List<Info> infos = new ArrayList<>();
        final SuperSDKCallback toGame = ReflectionHelpers.getField(screen, "mSuperSDKCallback");
        // The screen's callback to the SDK is wrapped so the test can read the Info with product
        // details while the game still hears of the success.
        ReflectionHelpers.setField(screen, "mSuperSDKCallback", new SuperSDKCallback() {
            @Override public void onSuccess(Info info) { infos.add(info); toGame.onSuccess(info); }
            @Override public void onFail(ErrorInfo errorInfo) { toGame.onFail(errorInfo); }
        });
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, paid("gem_60"));
        awaitResults(results, 1);
        assertEquals("success", results.get(0));
        // Title, description and price come from the catalogue's details for gem_60.
        assertEquals("60 Gems|A pouch of 60 gems|NT$30", infos.get(0).getProductInfo().getProductTitle() + "|"
                + infos.get(0).getProductInfo().getProductContent() + "|" + infos.get(0).getProductInfo().getPrice());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        String verify = verifications().get(0);
        // The verify request carries the platform, both accounts, game id, network, product, sid,
        // standalone, extra, Play's signature and the URL-encoded purchase JSON.
        for (String field : new String[]{"platform=G", "account=player1", "to_account=player1", "game_id=g1", "network=w", "product_id=gem_60",
                "sid=s7", "standalone=0", "extra=order-1", "inapp_data_signature=sig", "inapp_purchase_data=%7B%22productId"}) {
            assertTrue(field, verify.contains(field));
        }
        // time is a 10-digit count of seconds, followed by another field or by the end.
        assertTrue(verify, verify.matches(".*time=\\d{10}(&.*|$)"));
        // Once verification succeeds, the kept payment is emptied.
        assertEquals("a kept payment is cleared", "", game.getSharedPreferences("ican_sdk", 0).getString("payment", null));
    }

    @Test
    public void aRefusedVerificationIsRetriedThreeTimesThenKept() throws Exception {
        // A server built with another key refuses every verify.
        useServer("another key");
        installPlayStore();
        IcanIabActivity screen = buy("gem_60");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, paid("gem_60"));
        // Each round waits for one more failure line and checks that exactly one more verify was
        // sent. It then checks that the next try waits 500 ms: none after 499 ms, one after the
        // last 1 ms. Four attempts are the first try plus three retries.
        for (int attempt = 1; attempt <= 4; attempt++) {
            awaitResults(results, attempt);
            assertEquals(attempt, verifications().size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
            assertEquals(attempt, verifications().size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        // 200 ms of real time gives any further verify the chance to reach the server before the
        // count is held at four.
        Thread.sleep(200);
        assertEquals(4, verifications().size());
        assertTrue(results.get(0).startsWith("fail json parameter : "));
        // The player also sees a toast with the compared text.
        assertEquals("內購失敗", ShadowToast.getTextOfLatestToast());
        String kept = game.getSharedPreferences("ican_sdk", 0).getString("payment", null);
        // The unverified payment is kept as JSON, with its product id and verify field, in the
        // same preferences entry.
        assertTrue(kept, kept.contains("\"product_id\":\"gem_60\"") && kept.contains("\"verify\""));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aStillOwnedPurchaseIsConsumedWithoutBuyingAgain() throws Exception {
        installPlayStore();
        // A separate IabHelper buys gem_60 beforehand, so the product is still owned, and the
        // game's recorded intent from that purchase is dropped.
        IabHelper play = new IabHelper(game, null);
        play.launchPurchaseFlow(game, "gem_60", 5, (result, purchase) -> { }, "earlier");
        play.handleActivityResult(5, Activity.RESULT_OK, paid("gem_60"));
        shadowOf(game).getNextStartedActivity();

        IcanIabActivity screen = buy("gem_60");
        awaitResults(results, 1);
        assertEquals("success", results.get(0));
        // An owned product is consumed and verified at once, without opening the purchase screen.
        assertNull("no purchase screen", shadowOf(screen).getNextStartedActivity());
        assertTrue(verifications().get(0).contains("product_id=gem_60"));
    }
}
