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
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The sticker add-on: the system's PACKAGE_ADDED for the add-on package of the "hearts" group
 * (sticker_collection.sql) refreshes the sticker collection, where the group now counts as loaded,
 * and opens the collection on the installed package, which names the group.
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
        assertTrue(group(app, "hearts").isLoaded());
        // What the collection then announces for the installed package.
        assertEquals(List.of("Hearts"), new StickerCollectionSource(app).getGroupTitles("hearts"));
    }

    /** The group as the collection lists it, once its loaded state is brought up to date as the collection's loader does. */
    private static StickersGroup group(Application app, String name) {
        StickerCollectionSource source = new StickerCollectionSource(app);
        source.updateLoadedState(false);
        try (Cursor cursor = source.queryCollection(name)) {
            return StickerCollectionSource.parseGroups(cursor).get(1);
        }
    }
}
