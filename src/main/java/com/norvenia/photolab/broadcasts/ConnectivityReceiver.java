/*
 * Posts an OnConnectionEvent on the default EventBus whenever a broadcast arrives while
 * Utils.isConnected reports a connection; a broadcast received while disconnected posts nothing.
 */
package com.norvenia.photolab.broadcasts;

import android.content.Context;
import android.content.Intent;

import com.norvenia.photolab.events.OnConnectionEvent;
import com.norvenia.photolab.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class ConnectivityReceiver extends BaseBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must run before the intent is read, so the base class has prepared it.
        super.onReceive(context, intent);
        if (Utils.isConnected(context)) {
            EventBus.getDefault().post(new OnConnectionEvent());
        }
    }

}
