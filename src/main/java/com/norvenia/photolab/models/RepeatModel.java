/*
 * Describes an ad or link that repeats through a tab's content list, where start is the first slot
 * and position is the period. getByTab gathers these rules from two sources: link entries in the
 * tab's JSON extras read through DbHelper, and models supplied by Settings. fillContentList then
 * splices the matching content into an existing list in place.
 */
package com.norvenia.photolab.models;

import android.content.Context;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RepeatModel {
    public static final String TAG = Utils.getTag(RepeatModel.class);
    public final int position;
    public final int start;
    public final TypedContent content;

    public RepeatModel(TypedContent content, int position, int start) {
        this.content = content;
        this.position = position;
        this.start = start;
    }

    // Inserts each repeated ad or link after every item whose position matches its start and period
    public static List<TypedContent> fillContentList(List<TypedContent> contentList, ArrayList<RepeatModel> adsRepeatModels, int firstAdPositionInTab) {
        // Returns the input unchanged, not a copy, when either list is empty per Utils.isEmpty.
        if (Utils.isEmpty(adsRepeatModels) || Utils.isEmpty(contentList)) {
            return contentList;
        }
        // ListIterator.add inserts before the element the next next() would return. Inserted items
        // are therefore never visited or counted, and the counter advances only for original
        // items.
        ListIterator<TypedContent> it = contentList.listIterator();
        int currentAdPositionInTab = firstAdPositionInTab;
        while (it.hasNext()) {
            it.next();
            for (RepeatModel repeateModel : adsRepeatModels) {
                if (repeateModel == null) {
                    continue;
                }
                // Example: firstAdPositionInTab 0, start 2, position 3. Counter 1 gives
                // realPosition 0, so an item is inserted after the second original. Counter 4
                // gives 3, the next after the fifth, and so on every third.
                int realPosition = currentAdPositionInTab + 1 - repeateModel.start;
                if ((currentAdPositionInTab >= repeateModel.start - 1)
                        && ((realPosition % repeateModel.position) == 0)) {
                    // Content of any other type never gets inserted, even when its slot matches.
                    // Several rules matching one slot insert in list order.
                    if (repeateModel.content instanceof AdModel ||
                            repeateModel.content instanceof LinkModel) {
                        it.add(repeateModel.content);
                    }
                }
            }
            currentAdPositionInTab++;
        }

        return contentList;
    }

    public static ArrayList<RepeatModel> getByTab(Context context, DbHelper db, int tab_id, String tabLegacyId) {
        ArrayList<RepeatModel> adsRepeatModels = new ArrayList<>();

        // The database step is skipped when tab_id is not positive or db is null; Settings is
        // still consulted below.
        if (tab_id > 0 && db != null) {
            try {
                String tabContent = db.getTabExtras(tab_id);
                Content.Screen.Options options = Helper.getGson().fromJson(tabContent, Content.Screen.Options.class);
                if (options == null) {
                    // A null parse result returns null at once, so Settings models are not added
                    // in that case.
                    return null;
                }

                if (options.links != null && options.links.length > 0) {
                    for (Content.Link mLink : options.links) {
                        // Links with a negative start or a period of 1 or less are dropped.
                        if (mLink.start >= 0 && mLink.position > 1) {
                            adsRepeatModels.add(new RepeatModel(new LinkModel(mLink), mLink.position, mLink.start));
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        ArrayList<RepeatModel> settingsRepeatModels = Settings.getAdsRepeatModels(context, tabLegacyId);
        if (!Utils.isEmpty(settingsRepeatModels)) {
            adsRepeatModels.addAll(settingsRepeatModels);
        }

        // Callers get null, never an empty list, when no rule was found.
        return Utils.isEmpty(adsRepeatModels) ? null : adsRepeatModels;
    }

}
