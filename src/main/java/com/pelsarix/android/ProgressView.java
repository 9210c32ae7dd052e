package com.pelsarix.android;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Modal progress indicator with an optional message. It cannot be cancelled by the user, so only
 * hide() closes it.
 */
public class ProgressView {

    private ProgressDialog progressDialog;

    public ProgressView(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
    }

    public void setText(String text) {
        progressDialog.setMessage(text);
    }

    public void show() {
        progressDialog.show();
    }

    public void hide() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
