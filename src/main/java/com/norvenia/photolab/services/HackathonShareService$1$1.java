package com.norvenia.photolab.services;

import com.norvenia.photolab.utils.Utils;

/**
 * Posted to the main looper, so this check runs on the same thread as onStartCommand, which writes
 * lastParams.
 */
class HackathonShareService$1$1 implements Runnable {
    final HackathonShareService$1 shareTask;

    HackathonShareService$1$1(HackathonShareService$1 shareTask) {
        this.shareTask = shareTask;
    }

    @Override
    public void run() {
        // Stop only if no newer request has replaced this one
        if (Utils.isEquals(this.shareTask.service.lastParams, this.shareTask.params)) {
            this.shareTask.service.stopSelf();
        }

    }
}
