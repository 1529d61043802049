/*
 * Tests ProtocolManager's agreement popup: when it appears for a uid, what it shows, how its
 * buttons close it and how it is laid out. The manager loads the agreement off the main thread, so
 * show() polls. It idles the main looper until either a new dialog is showing or the manager logs
 * a "no need" or "empty" decision. Views are then found by text in the dialog's view tree.
 */
package com.netease.ntunisdk.base.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolManagerTest {
    /** An app whose assets hold no agreement. */
    public static class NoAgreementActivity extends Activity {
        @Override
        public AssetManager getAssets() {
            // Returning the system's assets means this activity gives the manager no agreement
            // text.
            return Resources.getSystem().getAssets();
        }
    }

    private Activity activity;
    private ProtocolManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new ProtocolManager(activity);
    }

    /** Shows the agreement and lets the worker thread and then the main looper run; the popup, if any. */
    private static Dialog show(ProtocolManager manager, String uid, boolean force) throws InterruptedException {
        // Counting decisions and remembering the current dialog before the call lets the loop tell
        // this call's outcome apart from an earlier one.
        int decided = decisions();
        Dialog before = ShadowDialog.getLatestDialog();
        manager.showProtocol(uid, force);
        // Up to 200 rounds of 10 ms, about two seconds; a dialog counts as this call's only if it
        // differs from the earlier one and is showing.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != before && latest.isShowing()) return latest;
            if (decisions() > decided) return null;
        }
        throw new AssertionError("the task did not finish");
    }

    private static int decisions() {
        // Only messages starting with "no need" or "empty" under the manager's tag count, each
        // marking a decision not to show.
        return (int) ShadowLog.getLogsForTag("UniSDK-protocol-manager").stream()
                .filter(l -> l.msg.startsWith("no need") || l.msg.startsWith("empty")).count();
    }

    private static List<View> views(View view, List<View> into) {
        // Depth-first with the parent before its children, so withText returns the earliest match
        // in tree order.
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    private static TextView withText(Dialog dialog, String start) {
        for (View view : views(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            // Matches by prefix; buttons are TextViews, so they are found by their label too.
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) return (TextView) view;
        }
        throw new AssertionError("no view shows " + start);
    }

    private static void tap(Dialog dialog, String button) {
        ((Button) withText(dialog, button)).performClick();
        // Idles the main looper so that work the click posted runs before the dialog is checked as
        // closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPlayerSeesTheAgreementUntilAccepting() throws InterruptedException {
        Dialog popup = show(manager, "u1", false);
        assertNotNull(popup);
        withText(popup, "User Agreement");
        TextView text = withText(popup, "Welcome.");
        // The text needs LinkMovementMethod for its links to be tappable; it holds two URL spans,
        // the first to the terms page.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("https://game.example/terms", links[0].getURL());
        assertEquals(2, links.length);

        // Reject closes the popup without recording acceptance, so the next non-forced show opens
        // it again. Accept records acceptance for u1 only.
        tap(popup, "Reject");
        Dialog again = show(manager, "u1", false);
        assertNotNull("a reject leaves it to show again", again);
        tap(again, "Accept");
        assertNull(show(manager, "u1", false));
        assertNotNull("acceptance is per uid", show(manager, "u2", false));
    }

    @Test
    public void forceShowsAfterAcceptanceButAnEmptyAgreementNever() throws InterruptedException {
        tap(show(manager, "u1", false), "Accept");
        // force shows the popup even after acceptance has been recorded.
        assertNotNull(show(manager, "u1", true));

        ProtocolManager none = new ProtocolManager(Robolectric.buildActivity(NoAgreementActivity.class).setup().get());
        // With no agreement, the manager logs a decision and shows nothing, forced or not.
        assertNull(show(none, "u1", true));
        assertNull(show(none, "u1", false));
    }

    @Test
    public void aShowingPopupIsLaidOutAgainAndTheUidIsKept() throws InterruptedException {
        Dialog popup = show(manager, "u1", false);
        RuntimeEnvironment.setQualifiers("w800dp-h400dp");
        manager.onConfigurationChanged();
        // After the change the popup takes nine tenths of the screen width in pixels; for example,
        // 1000 pixels gives 1000 * 9 / 10 = 900.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels * 9 / 10, popup.getWindow().getAttributes().width);

        // setProtocolUid stores the uid in the data that getProtocolData returns.
        manager.setProtocolUid("game-7");
        assertEquals("game-7", manager.getProtocolData().gameUid);
    }
}
