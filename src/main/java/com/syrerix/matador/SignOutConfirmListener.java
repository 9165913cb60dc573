/*
 * Performs sign-out after Ok: cache clearing starts on a new thread while everything else runs on
 * the calling thread.
 */
package com.syrerix.matador;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

public final class SignOutConfirmListener implements DialogInterface.OnClickListener {
    public final SignOutClickListener owner;

    public SignOutConfirmListener(SignOutClickListener signOutClickListener) {
        owner = signOutClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        new Thread(new ClearCacheRunnable(this)).start();

        Global.edGlobal.clear();
        Global.edGlobal.apply();

        SQLiteDatabase db = Global.db.sqliteDatabase;
        // A null where clause deletes every row, so all three favourites tables are emptied.
        db.delete("fav_channel", null, null);
        db.delete("fav_movies", null, null);
        db.delete("fav_series", null, null);

        Intent intent = new Intent(owner.activity.getApplicationContext(), LoginActivity.class);
        owner.activity.startActivity(intent);
        // LoginActivity is started first, then finishAffinity closes this activity and those below
        // it in the task, which leaves only the login screen.
        owner.activity.finishAffinity();
    }
}
