package com.zalsatix.view;

import android.app.Activity;
import android.app.ProgressDialog;

import com.zalsatix.eventbrowser.R;

/**
 * Progress dialog for an upload: shows the percentage of bytes sent until it is closed.
 */
public class IliProgressBar {

    private final ProgressDialog dialog;

    private IliProgressBar(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Shows a new progress dialog over the activity; returns null when the activity is finishing
     * and cannot show one.
     */
    public static IliProgressBar create(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(R.string.videoUpload);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.show();
        return new IliProgressBar(dialog);
    }

    /**
     * Shows how much of the upload is done.
     */
    public void update(long completedBytes, long totalBytes) {
        int percent = totalBytes <= 0 ? 0 : (int) (completedBytes * 100 / totalBytes);
        dialog.setProgress(Math.min(100, Math.max(0, percent)));
    }

    /**
     * Dismisses the dialog.
     */
    public void close() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
