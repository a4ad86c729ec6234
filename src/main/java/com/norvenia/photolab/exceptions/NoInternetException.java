/*
 * An IOException whose message is the app's no-connection string, read from the given Context when
 * the exception is built.
 */
package com.norvenia.photolab.exceptions;

import android.content.Context;

import com.norvenia.aiportraits.R;

import java.io.IOException;

public class NoInternetException extends IOException {

    public NoInternetException(Context context) {
        super(context.getString(R.string.no_connection));
    }

}
