package com.norvenia.photolab.activities;

/**
 * Turns a back press during progress into showing the result, once a result is already held.
 */
class ResultBackPressedListener
    implements BaseActivity.OnBackPressedListener
{

    final ResultActivity activity;

    ResultBackPressedListener(ResultActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean handleBackPressed(boolean isUp)
    {
        // Both a result and a pending progress event are required. The press is then consumed, and
        // showResult drops the progress event.
        if(activity.hasResultEvent() && activity.hasProgressEvent())
        {
            activity.showResult();
            return true;
        } else
        {
            return false;
        }
    }
}
