/*
 * Reuses RecentCursorAdapter as it is, passing every constructor argument straight through, and
 * only fixes the section of every item at 0.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.os.Bundle;

import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;

public class PhotoChooserRecentAdapter extends RecentCursorAdapter {

    /**
     * Saved state and both listeners go to the base class unchanged.
     */
    public PhotoChooserRecentAdapter(Context context, Bundle savedInstanceState, OnItemClickListener itemClickListener, MultiChoiceController.OnMultiChoiceListener multiChoiceListener) {
        super(context, savedInstanceState, itemClickListener, multiChoiceListener);
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }
}
