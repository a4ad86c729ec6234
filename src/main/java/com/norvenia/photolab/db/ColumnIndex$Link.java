package com.norvenia.photolab.db;

import android.database.Cursor;

public class ColumnIndex$Link {
    public final int id;
    public final int extras;

    /**
     * _extras is the alias that queryContentByParent gives to p.extras.
     */
    ColumnIndex$Link(Cursor c){
        id = c.getColumnIndex("_id");
        extras = c.getColumnIndex("_extras");
    }
}
