package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's action toolbar, an AppCompat Toolbar that layouts name by this class.
 */
public class Toolbar extends androidx.appcompat.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
