/*
 * Builds and shows a loading dialog with a message, then dismisses it later. createLoadingDialog
 * returns a dialog that is already showing, so the caller keeps that reference and later passes it
 * to closeDialog.
 */
package com.brivofen.powersequencerapp;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The loading dialog shown while the app waits for a device.
 */
public class WeiboDialogUtils {

    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tipTextView = view.findViewById(R.id.tipTextView);
        tipTextView.setText(msg);
        Dialog loadingDialog = new Dialog(context, R.style.MainScreenDialog);
        // With cancelable off, the back key and taps outside leave the dialog up until code
        // dismisses it.
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(view);
        loadingDialog.show();
        return loadingDialog;
    }

    public static void closeDialog(Dialog mDialogUtils) {
        // A null dialog or one already hidden is ignored, so an extra close, or a close before any
        // dialog exists, does nothing.
        if (mDialogUtils != null && mDialogUtils.isShowing()) {
            mDialogUtils.dismiss();
        }
    }
}
