/*
 * Checks and requests the Android permissions the study sensors need: usage-stats access through
 * AppOpsManager, fine and coarse location, activity recognition, notifications and microphone. The
 * request methods only start a request, or a dialog that leads to one, and return at once. The
 * user's answer comes back later to the activity's permission result for the given requestCode.
 * For usage access, the answer only shows on a later check. checkStudyPermission only reads the
 * current state and never prompts.
 */
package org.valrorex.spotlight.sensors;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import org.valrorex.spotlight.R;
import org.valrorex.spotlight.model.StudyListing;

/**
 * Helper class to check for appropriate permission based on the type of study.
 */
public class PermissionManager {

    /**
     * Prompts the user to grant access to app usage statistics on their device
     * if it has not been granted yet.
     */
     public static void enableUsageTracking (Activity activity) {

         // Usage access is an app-op switched on in system settings, not a runtime permission, so
         // requestPermissions cannot ask for it. The dialog can only send the user to the settings
         // screen.
         if (!checkForAppsPermission(activity)) {

             DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                         case DialogInterface.BUTTON_POSITIVE:

                             // No result comes back from this screen; the next call to
                             // checkForAppsPermission shows whether the user switched access on.
                             activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                             break;

                         // Cancel does nothing beyond closing the dialog, so while access stays
                         // off every later call shows the prompt again.
                         case DialogInterface.BUTTON_NEGATIVE:
                     }
                 }
             };

             new AlertDialog.Builder(activity)
                     .setMessage(activity.getString(R.string.prompt_app_usage_permission))
                     .setPositiveButton(R.string.ok_pf, listener)
                     .setNegativeButton(R.string.cancel_pf, listener)
                     .show();
         }
     }

    /**
     * Only MODE_ALLOWED counts as granted, so MODE_DEFAULT and MODE_IGNORED both give false.
     * checkOpNoThrow reports a denial as a mode instead of throwing.
     */
    private static boolean checkForAppsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, but fine and coarse are requested together. With
     * showPrompt true, the system request starts only from the dialog's positive button; with
     * false it starts directly. Nothing happens when fine location is already granted, and nothing
     * is returned.
     */
    public static void checkLocationPermissions(Activity activity, int requestCode, boolean showPrompt) {

        // Check that the user hasn't revoked permissions by going to Settings.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (showPrompt) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                        requestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                        }
                    }
                };
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.location_permission_disclosure))
                        .setPositiveButton(R.string.location_permission_disclosure_ok, listener)
                        .setNegativeButton(R.string.not_now, listener)
                        .show();
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        requestCode);
            }
        }
    }

    public static void checkLocationPermissions(Activity activity, int requestCode) {
        checkLocationPermissions(activity,requestCode,true);
    }

    /**
     * Returns false whenever a request was started. The grant arrives later via the activity's
     * permission result for requestCode, not through this return value. Below API 29 activity
     * recognition is no runtime permission, so it always returns true there.
     */
    public static boolean checkStepPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                    requestCode);
            return false;
        }
        return true;
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so below that this
     * returns true without asking. From 33 on, false means a request was started.
     */
    public static boolean checkNotificationPermission(Activity activity, int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        requestCode);
                return false;
            }
        }
        return true;
    }


    /**
     * RECORD_AUDIO is checked on every API level; false means a request was started and the answer
     * arrives through the permission result for requestCode.
     */
    public static boolean checkEnvironPermissions(Activity activity, int requestCode) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    requestCode);
            return false;
        }
        return true;
    }

    /**
     * Only the first set flag is tested, in the order apps, geo, activities, so a study with both
     * trackApps and trackGeo is judged on usage access alone. A study with none of the three flags
     * gives true.
     */
    public static boolean checkStudyPermission(Activity activity, StudyListing study) {

        if (study.trackApps)
        {
            return checkForAppsPermission(activity);
        }
        else if (study.trackGeo)
        {
            return (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED);
        }

        else if (study.trackActivities)
        {
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION)
                    == PackageManager.PERMISSION_GRANTED);
        }

        else
            return true;


    }

}
