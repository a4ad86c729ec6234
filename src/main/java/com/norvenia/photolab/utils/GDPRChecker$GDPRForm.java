package com.norvenia.photolab.utils;

import com.norvenia.photolab.activities.BaseActivity;

/**
 * Common contract of both consent forms. dismiss2 reports whether a form was actually closed.
 */
public interface GDPRChecker$GDPRForm {
    boolean dismiss2();

    void show(BaseActivity baseActivity);
}
