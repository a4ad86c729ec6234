package com.norvenia.photolab.db;

import android.database.Cursor;

public class ColumnIndex$Combo {
    public final int virtualId;
    public final int extras;

    /**
     * virtual_id and _extras are the aliases that queryContentByParent gives to p.content_id and
     * p.extras.
     */
    ColumnIndex$Combo(Cursor c){
        virtualId = c.getColumnIndex("virtual_id");
        extras = c.getColumnIndex("_extras");
    }
}
