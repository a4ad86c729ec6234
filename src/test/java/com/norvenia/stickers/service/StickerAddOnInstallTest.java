package com.norvenia.stickers.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.norvenia.photolab.AppHost;
import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.models.StickersGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sticker add-on: the system's PACKAGE_ADDED for the add-on package of the "hearts" group
 * (sticker_collection.sql) notifies the sticker collection and opens it on the installed package; it
 * names the group, and its list, loaded, counts the group as loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerAddOnInstallTest {

    private static final String ADD_ON = "com.norvenia.stickers_group.hearts";

    @Test
    public void installedAddOnOpensTheCollectionWithItsGroupLoaded() throws Exception {
        Application app = AppHost.boot();
        assertFalse(group(app, "hearts").isLoaded());

        PackageInfo addOn = new PackageInfo();
        addOn.packageName = ADD_ON;
        shadowOf(app.getPackageManager()).installPackage(addOn);
        AppHost.deliverToManifestReceivers(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + ADD_ON)));

        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(n -> n.uri.equals(StickerCollectionSource.collectionUri)));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SticksCollection.class.getName(), opened.getComponent().getClassName());
        assertEquals(ADD_ON, opened.getStringExtra("installed_pkg"));
        SticksCollection collection = Robolectric.buildActivity(SticksCollection.class, opened).setup().get();
        assertTrue(AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Hearts"));
        // Its list loads, and the group that a tapped sticker is checked against counts as loaded.
        AppHost.settle(collection, root -> group(app, "hearts").isLoaded(), 30000, 30000);
        assertTrue(group(app, "hearts").isLoaded());
    }

    /** The group as a tapped sticker of the collection reads it. */
    private static StickersGroup group(Application app, String name) {
        try (Cursor cursor = new StickerCollectionSource(app).queryCollection(name)) {
            return StickerCollectionSource.parseGroups(cursor).get(1);
        }
    }
}
