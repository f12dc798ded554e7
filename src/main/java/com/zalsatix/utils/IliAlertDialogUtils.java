package com.zalsatix.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.Nullable;

import com.zalsatix.eventbrowser.R;

/**
 * Helpers shared by the app's alert dialogs.
 */
public class IliAlertDialogUtils {

    private IliAlertDialogUtils() {
    }

    /**
     * Gives the dialog its "OK" button. A null listener only closes the dialog.
     */
    public static void setPositiveButton(AlertDialog.Builder builder, @Nullable DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(R.string.ok, listener);
    }
}
