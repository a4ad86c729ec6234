/*
 * Copies an ad settings entry and records in ids the chain of entry ids it was derived through,
 * ending with otherSettings.id.
 */
package com.norvenia.photolab.ads;

import com.norvenia.photolab.models.config.Settings;

public class ChildAdSettings extends Settings.Ads.AdSettings {
    public final int[] ids;
    final boolean hasParent;

    ChildAdSettings(Settings.Ads.AdSettings sourceSettings, Settings.Ads.AdSettings otherSettings, boolean hasParent) {
        super(sourceSettings);
        if(otherSettings instanceof ChildAdSettings) {
            ChildAdSettings otherChild = (ChildAdSettings) otherSettings;
            // Example: otherSettings is a child with ids [3, 7] and id 9, giving [3, 7, 9]; a
            // plain entry with id 9 gives [9].
            ids = new int[otherChild.ids.length + 1];
            System.arraycopy(otherChild.ids, 0, ids, 0, otherChild.ids.length);
        } else {
            ids = new int[1];
        }
        ids[ids.length - 1] = otherSettings.id;
        this.hasParent = hasParent;
    }

    public final int getLastId() {
        return ids[ids.length - 1];
    }
}
