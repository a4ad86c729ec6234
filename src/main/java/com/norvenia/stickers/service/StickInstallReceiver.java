/*
 * Watches package broadcasts and reacts only to packages whose name starts with the sticker-group
 * prefix. For any such broadcast it notifies observers of the sticker collection URI so lists can
 * refresh. Only for ACTION_PACKAGE_ADDED does it also open the collection screen, passing along
 * the installed package name.
 */
package com.norvenia.stickers.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.data.StickerCollectionSource;

public class StickInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new StringBuilder().append(intent.getAction()).append("; ").append(intent.getData()).append("; replacing:").append(intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
        if (intent.getData() != null) {
            // Package broadcasts carry a package: URI, whose scheme-specific part is the package
            // name.
            String pkg = intent.getData().getEncodedSchemeSpecificPart();
            String filter = "com.norvenia.stickers_group.";
            if (pkg != null && pkg.startsWith(filter)) {

                // Sent for every action on a matching package, including removal, so the
                // collection source can reload.
                context.getContentResolver().notifyChange(StickerCollectionSource.collectionUri, null);

                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {

                    Intent startIntent = new Intent(context, SticksCollection.class);
                    // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP
                    // with SINGLE_TOP reuses an existing collection screen instead of stacking
                    // another.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startIntent.putExtra("installed_pkg", pkg);

                    context.startActivity(startIntent);

                }
            }
        }
    }
}
