package com.zalsatix.eventbrowser.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Helpers for Android's run-time permissions (API 23 and later).
 */
public class RuntimePermissionsUtil {

    private RuntimePermissionsUtil() {
    }

    /**
     * True when the permission has to be asked for: on API 23 and later, when it is not granted.
     */
    public static boolean shouldAskPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user for the permission; the answer arrives in the activity's
     * onRequestPermissionsResult with the given request code.
     */
    public static void askPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Tells the callback how a permission request ended: granted, denied (it may be asked again),
     * or blocked (denied with "don't ask again", so it can only be granted in the app settings).
     */
    public static void receivedPermissionResult(Activity activity, int requestCode, String permission, PermissionActions actions) {
        if (!shouldAskPermission(activity, permission)) {
            actions.permissionGranted(requestCode);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            actions.permissionDenied(requestCode);
        } else {
            actions.permissionBlocked(requestCode);
        }
    }

    /**
     * Answers of a permission request.
     */
    public interface PermissionActions {

        /**
         * The permission was granted.
         */
        void permissionGranted(int requestCode);

        /**
         * The permission was denied; it may be asked for again.
         */
        void permissionDenied(int requestCode);

        /**
         * The permission was denied with "don't ask again".
         */
        void permissionBlocked(int requestCode);
    }
}
