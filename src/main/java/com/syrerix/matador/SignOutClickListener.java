/*
 * Opens a confirmation dialog before signing out, built on the settings activity it was given; Ok
 * goes to SignOutConfirmListener, which receives this listener to reach that activity, and Cancel
 * goes to SignOutCancelListener, which only dismisses.
 */
package com.syrerix.matador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public final class SignOutClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public SignOutClickListener(SettingsActivity settingsActivity) {
        activity = settingsActivity;
    }

    @Override
    public void onClick(View v) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage("Are you sure you want to Sign out?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new SignOutConfirmListener(this));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new SignOutCancelListener());
        alertDialog.show();
    }
}
