/*
 * Wraps a Dialog that shows the progressdialog layout. Because it can't be cancelled, back presses
 * and outside taps leave it up until dismiss is called.
 */
package com.app.clutchaura.utils;

import android.app.Dialog;
import android.content.Context;

import com.app.clutchaura.R;

/** A progress dialog that the user cannot cancel. */
public class LoadingDialog {

    private final Dialog dialog;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.progressdialog);
        dialog.setCancelable(false);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
