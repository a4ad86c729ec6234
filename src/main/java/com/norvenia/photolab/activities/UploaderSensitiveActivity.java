/*
 * Base for screens that react to upload errors from their own session. The session id comes from
 * saved state, else from the "session_id" extra, else a new id, and it is written back on every
 * state save. A sticky UploaderError with a matching id is shown and removed from the bus, and it
 * closes the screen only for a CropNRotateActivity.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.UploaderError;
import com.norvenia.photolab.utils.ErrorLocalization;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class UploaderSensitiveActivity extends ToolbarActivity {
    /**
     * Stays -1 until onCreate assigns it; resetSessionId replaces it with a new id.
     */
    private double sessionId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionId = savedInstanceState != null
                ? savedInstanceState.getDouble("session_id")
                : getIntent().getDoubleExtra("session_id", BaseEvent.newSessionId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("session_id", sessionId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(UploaderError event) {
        if (event.sessionId != sessionId) return;
        ErrorLocalization.showError(this, "UploadReceiver", event.error);
        EventBus.getDefault().removeStickyEvent(UploaderError.class);
        if (this instanceof CropNRotateActivity) {
            finish();
        }
    }

    public double getScaleFactor() {
        return sessionId;
    }

    public final double resetSessionId() {
        return sessionId = BaseEvent.newSessionId();
    }
}
