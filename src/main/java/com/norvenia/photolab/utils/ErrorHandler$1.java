/*
 * Snackbar callback that, while its snackbar is shown, listens on the default EventBus for
 * HideSnackbarsEvent and dismisses the snackbar when one arrives. It keeps
 * ErrorHandler.visibleSnackbarCount in step with its registration.
 */
package com.norvenia.photolab.utils;

import com.google.android.material.snackbar.Snackbar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class ErrorHandler$1 extends Snackbar.Callback {
    final  Snackbar snackbar;
    ErrorHandler$1(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    @Override
    public final void onShown(Snackbar snackbar) {
        EventBus.getDefault().register(this);
        ErrorHandler.visibleSnackbarCount++;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void handle(ErrorHandler.HideSnackbarsEvent event) {
        if(this.snackbar.isShownOrQueued()) {
            this.snackbar.dismiss();
        }
    }

    @Override
    public final void onDismissed(Snackbar snackbar, int event) {
        if(snackbar != null) {
            snackbar.removeCallback(this);
        }

        // The count drops only when this callback was registered, so a snackbar dismissed before
        // being shown does not lower it.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
            ErrorHandler.visibleSnackbarCount--;
        }

    }
}
