package com.norvenia.stickers.fragments;

import android.os.Bundle;

/**
 * onPositive receives the dialog's arguments. onNegative is called only from the negative button.
 */
public interface AskDialogFrag$PositiveClickListener {
    void onPositive(Bundle args);
    void onNegative();
}
