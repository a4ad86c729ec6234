package com.norvenia.photolab.utils;

/**
 * Change notification with no arguments. Any old or new value has to be read elsewhere.
 */
public interface ConfigurationChangeListener$Callback {

    void onChanged();

}
