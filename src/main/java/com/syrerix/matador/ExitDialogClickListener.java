/*
 * Handles a click for a dialog tied to MainActivity.UpdateCheckTask: when the task's minVersion is
 * 44 or lower only the dialog closes, while any higher value, say 45, finishes the whole activity
 * instead.
 */
package com.syrerix.matador;

import android.app.AlertDialog;
import android.view.View;

public final class ExitDialogClickListener implements View.OnClickListener {
    public final MainActivity.UpdateCheckTask owner;
    public final AlertDialog dialog;

    public ExitDialogClickListener(MainActivity.UpdateCheckTask updateCheckTask, AlertDialog dialog) {
        owner = updateCheckTask;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (owner.minVersion <= 44)
            dialog.dismiss();
        else
            owner.activity.finish();
    }
}
