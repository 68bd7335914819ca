/*
 * Checks that PermissionManager's check methods return true when what they need is already held,
 * and otherwise ask for it. They ask either through a runtime permission request under the
 * caller's request code or through a dialog. Each test gets a newly built activity, and
 * setUpActivity puts usage access back to the default mode. The helpers read Robolectric's
 * shadows: requested turns the activity's last permission request into text when its code matches,
 * and click presses a dialog button and runs the main looper. The SDK test changes a static field
 * and restores it before returning.
 */
package org.valrorex.spotlight.sensors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.valrorex.spotlight.model.AppTestCase;

public class PermissionManagerTest extends AppTestCase {

    private Activity activity;

    @Before
    public void setUpActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test starts with usage access not granted; tests that need it set MODE_ALLOWED
        // themselves.
        usageAccess(AppOpsManager.MODE_DEFAULT);
    }

    /**
     * Returns null when nothing was requested or when the last request used another code.
     * Otherwise it returns the requested names as Arrays.toString prints them, for example
     * "[android.permission.RECORD_AUDIO]". Only the latest request is visible, so a later call
     * hides an earlier one.
     */
    private String requested(int requestCode) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == null || request.requestCode != requestCode ? null : Arrays.toString(request.requestedPermissions);
    }

    /**
     * Presses a button of the most recent dialog. The AlertDialog passes the click to its listener
     * through a message on the main thread, so the looper is idled for the listener to run before
     * the test asserts.
     */
    private void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Usage access is granted in the system settings; until then its mode is the default one. */
    private void usageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void notGrantedPermissionsAreAskedFor() {
        // Three checks in a row, each expected to return false and to ask for its single
        // permission under the code it was given: 1, 2 and 3.
        assertFalse(PermissionManager.checkStepPermission(activity, 1));
        assertEquals("[android.permission.ACTIVITY_RECOGNITION]", requested(1));
        assertFalse(PermissionManager.checkEnvironPermissions(activity, 2));
        assertEquals("[android.permission.RECORD_AUDIO]", requested(2));
        assertFalse(PermissionManager.checkNotificationPermission(activity, 3));
        assertEquals("[android.permission.POST_NOTIFICATIONS]", requested(3));

        // With false as the third argument, fine and coarse location are requested together at
        // once, with no disclosure dialog.
        PermissionManager.checkLocationPermissions(activity, 4, false);
        assertEquals("[android.permission.ACCESS_FINE_LOCATION, android.permission.ACCESS_COARSE_LOCATION]", requested(4));
        // The two-argument form shows a disclosure dialog and requests nothing yet. The negative
        // button leaves it at that; the positive button, in the call with code 6, leads to the
        // request.
        PermissionManager.checkLocationPermissions(activity, 5);
        assertNull("the disclosure comes first", requested(5));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(requested(5));
        PermissionManager.checkLocationPermissions(activity, 6);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[android.permission.ACCESS_FINE_LOCATION, android.permission.ACCESS_COARSE_LOCATION]", requested(6));

        // Usage access is not a runtime permission, so the positive button of its dialog starts
        // the system's usage access settings screen instead.
        PermissionManager.enableUsageTracking(activity);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void grantedPermissionsAreNotAskedForAgain() {
        // Coarse location is not granted here, yet the location check is expected to ask for
        // nothing, as the two asserts below show.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        usageAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(PermissionManager.checkStepPermission(activity, 1));
        assertTrue(PermissionManager.checkEnvironPermissions(activity, 2));
        assertTrue(PermissionManager.checkNotificationPermission(activity, 3));
        PermissionManager.checkLocationPermissions(activity, 4);
        PermissionManager.enableUsageTracking(activity);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void belowApi29StepsNeedNoPermission() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is set by reflection to P (API 28) and restored in the
        // finally block; otherwise later tests in the same run would see API 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertTrue(PermissionManager.checkStepPermission(activity, 1));
            assertNull(shadowOf(activity).getLastRequestedPermission());
            // At API 28 the movement study passes without the activity recognition permission.
            assertTrue(PermissionManager.checkStudyPermission(activity, app.getStudy("movement")));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aStudyNeedsThePermissionOfItsFirstKind() {
        // Nothing is granted yet, so events passes while apps, places and movement fail. They pass
        // once usage access, fine location and activity recognition are given below.
        assertTrue(PermissionManager.checkStudyPermission(activity, app.getStudy("events")));
        assertFalse(PermissionManager.checkStudyPermission(activity, app.getStudy("apps")));
        assertFalse(PermissionManager.checkStudyPermission(activity, app.getStudy("places")));
        assertFalse(PermissionManager.checkStudyPermission(activity, app.getStudy("movement")));
        usageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        assertTrue(PermissionManager.checkStudyPermission(activity, app.getStudy("apps")));
        assertTrue(PermissionManager.checkStudyPermission(activity, app.getStudy("places")));
        assertTrue(PermissionManager.checkStudyPermission(activity, app.getStudy("movement")));
    }
}
