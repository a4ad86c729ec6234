package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.ads.consent.ConsentStatus;
import com.norvenia.photolab.utils.GDPRChecker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen asks a user who is not pro for consent (the consent form), and the
 * choice is kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class GdprConsentTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void mainScreenAsksForConsent() throws Exception {
        Activity activity = AppHost.launch().get();
        AppHost.settle(activity, root -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000, 60000);

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no consent form", form);
        assertEquals(ConsentStatus.UNKNOWN, GDPRChecker.getConsentStatus(activity));
        // "No, show me ads that are less relevant"
        shadowOf(form).clickOnItem(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, GDPRChecker.getConsentStatus(activity));
    }
}
