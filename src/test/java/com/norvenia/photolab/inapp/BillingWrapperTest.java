/*
 * Checks that a fresh app context has neither a stored pro state nor a stored subscription, and
 * that a Purchase built from JSON and a signature string fails hasValidSignature and leaves the
 * pro state unset.
 */
package com.norvenia.photolab.inapp;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Without a purchase signed by the store the app stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingWrapperTest {

    @Test
    public void purchaseStateStaysUnpaid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(BillingWrapper.isProStored(context));
        assertFalse(BillingWrapper.hasStoredSubscription(context));

        // The JSON names productId pro_features_aiportraits; only the signature check decides the
        // result.
        Purchase forged = new Purchase(
                "{\"productId\":\"pro_features_aiportraits\",\"purchaseToken\":\"token\",\"purchaseTime\":1}",
                "Zm9yZ2VkIHNpZ25hdHVyZQ==");
        assertFalse(BillingWrapper.hasValidSignature(forged));
        assertFalse(BillingWrapper.isProStored(context));
    }
}
