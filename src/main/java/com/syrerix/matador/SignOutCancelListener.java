/*
 * Closes the sign-out confirmation dialog on Cancel, leaving settings and data untouched.
 */
package com.syrerix.matador;

import android.content.DialogInterface;

public final class SignOutCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
