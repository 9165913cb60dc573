/*
 * Stores the chosen spinner position as Global.player and writes it under "player" with commit,
 * which saves synchronously, so the index persists immediately.
 */
package com.syrerix.matador;

import android.view.View;
import android.widget.AdapterView;

public final class PlayerSelectListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Global.player = position;
        Global.edGlobal.putInt("player", Global.player);
        Global.edGlobal.commit();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
