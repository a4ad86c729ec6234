package com.norvenia.photolab.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.norvenia.photolab.AppHost;
import com.norvenia.photolab.StandInServer;
import com.norvenia.photolab.WaitingSystemClock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Subscription check: at the start, the restore finds the last subscription the app stored, asks the
 * purchase server about its token and, since the server knows no such subscription, forgets it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class SubscriptionCheckTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void unknownStoredSubscriptionIsForgottenAtStart() throws Exception {
        BillingWrapper.resetLastInventoryQueryTime();
        SecurityCache.saveLastPurchaseJson(AppHost.boot(),
                "{\"productId\":\"subs_month\",\"purchaseToken\":\"token-1\",\"purchaseTime\":1}");

        Activity activity = AppHost.launch().get();
        AppHost.settle(activity, root -> "".equals(SecurityCache.getLastPurchaseJson(activity)), 30000, 30000);

        assertEquals("", SecurityCache.getLastPurchaseJson(activity));
        assertFalse(BillingWrapper.isProStored(activity));
    }
}
