/*
 * Handler bound to the given looper that also keeps the main looper, which need not be the same
 * one.
 */
package com.misadex;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadHandler extends Handler {
    public final Looper mainLooper;

    public MainThreadHandler(Looper looper) {
        super(looper);
        this.mainLooper = Looper.getMainLooper();
    }
}
