/*
 * Pages one fragment per configured tab, with each fragment created by its tab and each title
 * localized. setTabs rebuilds a map from each tab's id to its position and refreshes the pager.
 * instantiateItem records each created page against its tab id and destroyItem removes it.
 * getItemPosition uses these records to tell the pager where an existing page now sits, or
 * POSITION_NONE when its tab is gone. Lookups for positions outside the list fall back to
 * defaults.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.util.LongSparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.Utils;

import java.util.HashMap;
import java.util.List;

public class ConfiguredTabPageAdapter extends FragmentPagerAdapter implements Validable {

    public static final String TAG = Utils.getTag(ConfiguredTabPageAdapter.class);

    private final Context context;

    @Override
    public final boolean isValid() {
        return tabs != null;
    }

    private List<Tab> tabs;
    // Mapping between the items in the list and position in the adapter.
    private final LongSparseArray<Integer> idToPosition = new LongSparseArray<>();
    // HashMap that holds all of the Objects created by instantiateItem.
    private final HashMap<Object, Long> objectToId = new HashMap<>();

    public ConfiguredTabPageAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    public final void setTabs(List<Tab> tabs) {
        this.tabs = tabs;
        idToPosition.clear();
        if (this.tabs != null) {
            // Ids are read through getItemId, so the map and the page records use the same tab
            // longId. If two tabs share an id, the later position overwrites the earlier one.
            for (int i = 0, count = this.tabs.size(); i < count; ++i) {
                idToPosition.append(getItemId(i), i);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public final long getItemId(int position) {
        Tab tab = getTab(position);
        // With no tab, the base class id is used, which is the position.
        return tab != null? tab.longId : super.getItemId(position);
    }

    @Override
    public final Fragment getItem(int position) {
        Tab tab = getTab(position);
        return tab != null? tab.getTabFragment(context) : null;
    }

    @Override
    public final int getCount() {
        return tabs != null? tabs.size() : 0;
    }

    public final Tab getTab(int position) {
        if (tabs == null || tabs.size() <= position || position < 0) {
            return null;
        }
        return tabs.get(position);
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        Tab tab = getTab(position);
        return tab != null? LocalizedString.getLocalized(context, tab.title) : null;
    }

    public final int getTabId(int position) {
        Tab tab = getTab(position);
        return tab != null? tab.id : position;
    }

    public final String getLegacyId(int position) {
        Tab tab = getTab(position);
        return tab != null? tab.legacyId : null;
    }

    public final int getTabType(int position) {
        Tab tab = getTab(position);
        // Positions outside the list report the mixed-content list type.
        return tab != null? tab.type : Tab.MIXED_CONTENT_LIST;
    }

    @Override
    public final int getItemPosition(Object object) {
        Long id = objectToId.get(object);
        if (id != null) {
            // A page whose tab id is no longer mapped gets POSITION_NONE, so the pager removes it.
            // A mapped id returns the tab's current index.
            return idToPosition.get(id, Integer.valueOf(POSITION_NONE))
                    .intValue();
        }
        return POSITION_NONE;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        objectToId.remove(object);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // A page is created only for a position inside the tab list. Any other position throws
        // instead of reaching the base class.
        if (tabs != null && getCount() > position && position >= 0) {
            long itemId = getItemId(position);
            Object object = super.instantiateItem(container, position);
            objectToId.put(object, itemId);
            return object;
        }
        throw new IllegalStateException("this should only be called when the cursor is valid");
    }
}
