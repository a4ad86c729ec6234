/*
 * Launches MainActivity, waits for its toolbar Buy item, and triggers it. It scans started
 * activities for ProBannerActivity and builds that screen from the captured intent, then waits for
 * it to finish. Afterwards it sends the store's purchases-updated broadcast and waits until a
 * showing dialog's message equals the no-items string. Pro must stay unstored both times.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;
import com.norvenia.photolab.inapp.BillingWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Unpaid: the main screen's Buy opens the purchase screen, whose purchase flow the store
 * ends as cancelled, so it closes and nothing unlocks; a restore (the store's purchases-updated
 * broadcast) finds no purchase to restore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class BuyRestoreUnpaidTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void buyEndsCancelledAndRestoreFindsNothing() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppHost.settle(main, root -> main.getToolbarMenu().findItem(R.id.buy).isVisible(), 60000, 60000);
        assertTrue(main.getToolbarMenu().performIdentifierAction(R.id.buy, 0));

        Intent banner;
        // Activities started earlier in the launch come first and are skipped; the loop reads the
        // queue until the banner's intent is reached.
        do {
            banner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!ProBannerActivity.class.getName().equals(banner.getComponent().getClassName()));
        // Robolectric only records started activities, so the captured intent is used to build and
        // set up the purchase screen with its extras.
        Activity purchase = Robolectric.buildActivity(ProBannerActivity.class, banner).setup().get();
        AppHost.settle(purchase, root -> purchase.isFinishing(), 20000, 20000);
        assertTrue("the purchase screen stays open", purchase.isFinishing());
        assertFalse(BillingWrapper.isProStored(main));

        main.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // Other dialogs of the start (consent, warnings) may be showing too: the restore's answer is one of them.
        String nothing = main.getString(R.string.inapp_no_items_to_restore);
        AppHost.settle(main, root -> showsMessage(nothing), 20000, 20000);
        assertTrue("no dialog says " + nothing, showsMessage(nothing));
        assertFalse(BillingWrapper.isProStored(main));
    }

    private static boolean showsMessage(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that are no longer showing are skipped.
            TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            // AlertDialog puts its message in android.R.id.message; contentEquals compares
            // characters, so styled text with the same characters matches.
            if (message != null && text.contentEquals(message.getText())) return true;
        }
        return false;
    }
}
