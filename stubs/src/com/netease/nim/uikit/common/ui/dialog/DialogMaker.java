// Stand-in for the NetEase NIM UIKit (com.netease.nim.uikit, not served by any registry): only the members the app calls.
package com.netease.nim.uikit.common.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/** The UIKit's one progress dialog. */
public class DialogMaker {

    private static ProgressDialog progressDialog;

    /** Shows the progress dialog with message (replacing one already shown). */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.show();
        return progressDialog;
    }

    /** Dismisses the progress dialog, if one is shown. */
    public static void dismissProgressDialog() {
        ProgressDialog d = progressDialog;
        progressDialog = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (IllegalArgumentException windowGone) {
                // its activity is already gone
            }
        }
    }
}
