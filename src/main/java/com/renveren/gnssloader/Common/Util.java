/*
 * Static helpers that the screens call directly. Two of them scan the running-service list, one
 * matching by package name and one by class name. Another posts an alert dialog after a delay, and
 * only the dialog's OK button can close it. The last checks that both external-storage permissions
 * are granted. The methods share no state, and any of them can be called in any order.
 */
package com.renveren.gnssloader.Common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.renveren.gnssloader.R;

/**
 * Helpers shared by the screens: running-service checks, delayed alert dialogs and the storage
 * permission check.
 */
public class Util {

    /**
     * Package of the "Space" app, the one named by GpsService's AUTOSTART action.
     */
    public static final String SPACE_PACKAGE = "com.renveren.android.space";

    /**
     * Returns true as soon as any running service belongs to that package, whatever its class.
     * Integer.MAX_VALUE asks the system for every entry rather than a capped count. An empty list
     * gives false.
     */
    public static boolean isServiceSpaceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SPACE_PACKAGE.equals(service.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the fully qualified class name with each running service's component class name;
     * the package is not compared. Returns false when nothing matches.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves both string resources through the given context and hands the texts to the String
     * overload, so both ids must exist or getString throws.
     */
    public static void showAlertDlg(int messageId, int titleId, Context context, int delay) {
        showAlertDlg(context.getString(messageId), context.getString(titleId), context, delay);
    }

    /**
     * Shows a dialog with the title, the message and an OK button after delay ms, from the main
     * thread.
     */
    public static void showAlertDlg(final String message, final String title, final Context context, int delay) {
        // A Handler created here posts to the Looper of the calling thread, so that thread needs
        // one. The context must still be able to show a window once delay ms have passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create();
                // Together with the next line, this blocks both the back key and outside taps, so
                // the OK button, which cancels the dialog, is the only way to close it.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }, delay);
    }

    /**
     * True only when READ and WRITE external storage are both granted; either one missing is
     * enough to return false.
     */
    public static boolean isHaveAllGrantsDangerousPermissions(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
