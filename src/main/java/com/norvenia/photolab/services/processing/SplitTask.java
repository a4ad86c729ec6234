/*
 * Keyed unit of work that is finished once result or error is non-null. It counts as succeeded
 * only when result is non-null, whether or not error is also set.
 */
package com.norvenia.photolab.services.processing;

public abstract class SplitTask<Key, Result, Error> {
    public final Key key;
    public Result result;
    public Error error;

    public SplitTask(Key key) {
        this.key = key;
    }

    public final boolean isFinished() {
        return result != null || error != null;
    }

    public final boolean isSucceeded() {
        return result != null;
    }
}
