/*
 * Gates user actions behind login and a profile nickname. Each check returns true when the action
 * may go ahead. Otherwise it shows a dialog and returns false, and the dialog's positive button
 * opens the authentication or profile screen. nicknameRequired runs loginRequired first, so a
 * logged-out user sees only the login dialog. When removeMeFromBackstack is set and the context is
 * an Activity, that activity finishes after it starts the target screen.
 */
package com.zalsatix.eventbrowser.authentication.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.utils.IliAlertDialogUtils;

public class UserDataRequired {

    public boolean nicknameRequired(final Context context, final boolean removeMeFromBackstack) {
        // A false here means the login dialog is already showing, so no second dialog is stacked
        // on it.
        if (!loginRequired(context, removeMeFromBackstack)){
            return false;
        }
        // Reached only once the login check has passed, so the cached profile is read for a
        // logged-in user or for an app without authentication.
        String nickname = IliApplication.getInstance().getCacheTree().getProfile().getNickname();
        // A nickname made only of whitespace counts as missing.
        if (nickname == null || nickname.trim().isEmpty()) {

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (context == null) {
                        return;
                    }
                    Intent intent = new Intent(context, IliApplication.getInstance().getDispatcher().getProfileActivityClass());
                    context.startActivity(intent);
                    // Finishing after startActivity takes the calling screen off the back stack,
                    // so pressing back from the profile screen does not return to it.
                    if (removeMeFromBackstack && context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            };
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppSpecializedDialogs)
                    .setTitle(R.string.actionRequired)
                    .setMessage(R.string.needNickname);
            IliAlertDialogUtils.setPositiveButton(builder, onClickListener);
            builder.show();

            // The dialog does not block, so the caller must stop its action on false instead of
            // waiting for the user's choice.
            return false;
        }

        return true;
    }

    public boolean loginRequired(final Context context, final boolean removeMeFromBackstack) {
        boolean appHasAuthentication = IliApplication.getInstance().getPreferencesManager().getAppHasAuthentication();
        // Login is demanded only when authentication is enabled for the app and the user is not
        // logged in; in every other case this returns true with no dialog.
        if (!IliApplication.getInstance().getPreferencesManager().getLoggedIn() && appHasAuthentication) {

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (context == null) {
                        return;
                    }
                    Intent intent = new Intent(context, IliApplication.getInstance().getDispatcher().getAuthenticaitonActivityClass());
                    context.startActivity(intent);
                    if (removeMeFromBackstack && context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            };
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppSpecializedDialogs)
                    .setTitle(R.string.actionRequired)
                    .setMessage(R.string.needLogin);
            IliAlertDialogUtils.setPositiveButton(builder, onClickListener);
            builder.show();

            return false;
        } else {
            return true;
        }
    }
}
