/*
 * Maps a spinner position to a span count by adding 4, so position 0 gives 4 and position 2 gives
 * 6, then commits it under "spanCount".
 */
package com.syrerix.matador;

import android.view.View;
import android.widget.AdapterView;

public final class SpanCountSelectListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Global.spanCount = position + 4;
        Global.edGlobal.putInt("spanCount", Global.spanCount);
        Global.edGlobal.commit();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
