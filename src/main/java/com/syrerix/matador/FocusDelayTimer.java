/*
 * Counts down once for 300 ms, with the tick interval equal to the total so ticks are ignored,
 * then gives focus to the activity's bouquet list.
 */
package com.syrerix.matador;

import android.os.CountDownTimer;

public final class FocusDelayTimer extends CountDownTimer {
    public final MainActivity.BouquetLoadTask owner;

    public FocusDelayTimer(MainActivity.BouquetLoadTask bouquetLoadTask) {
        super(300, 300);
        owner = bouquetLoadTask;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        owner.activity.bouquetList.requestFocus();
    }
}
