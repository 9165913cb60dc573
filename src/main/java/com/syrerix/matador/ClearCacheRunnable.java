/*
 * Clears Glide's disk cache for the settings activity reached through owner.owner; Glide requires
 * this off the main thread, hence a Runnable.
 */
package com.syrerix.matador;

import com.bumptech.glide.Glide;

public final class ClearCacheRunnable implements Runnable {
    public final SignOutConfirmListener owner;

    public ClearCacheRunnable(SignOutConfirmListener signOutConfirmListener) {
        owner = signOutConfirmListener;
    }

    @Override
    public void run() {
        Glide.get(owner.owner.activity).clearDiskCache();
    }
}
