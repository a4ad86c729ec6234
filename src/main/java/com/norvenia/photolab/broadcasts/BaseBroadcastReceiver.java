/*
 * Base receiver that passes each incoming intent through Utils.applyClassLoaderToIntent, both in
 * onReceive and before peekService; subclasses call super.onReceive first so their intent is
 * prepared.
 */
package com.norvenia.photolab.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.norvenia.photolab.utils.Utils;

public class BaseBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.applyClassLoaderToIntent(context, intent);
    }

    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, Utils.applyClassLoaderToIntent(myContext, service));
    }

}
