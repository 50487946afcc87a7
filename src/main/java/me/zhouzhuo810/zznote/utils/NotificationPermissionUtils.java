/*
 * Checks and requests the two permissions reminders rely on: app notifications and exact alarms.
 * The check methods return at once; the open and request methods send the user to the matching
 * system settings page, and the result shows only on a later check.
 */
package me.zhouzhuo810.zznote.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/**
 * The two system permissions reminders need: posting notifications and exact alarms.
 */
public abstract class NotificationPermissionUtils {

    public static boolean isNotificationEnabled(Context context) {
        // Reflects whether the user has turned this app's notifications off as a whole.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens the system page where the user can allow this app's notifications.
     */
    public static void openNotificationSettings(Context context) {
        Intent intent;
        // The per-app notification page exists from Android 8; older systems get the app's details
        // page, named by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        }
        // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start the settings page.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * True when the app may set exact alarms (always before Android 12).
     */
    public static boolean hasAlarmPermission(Context context) {
        // Before Android 12 exact alarms need no grant, so the check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A missing alarm service counts as no permission.
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    /**
     * Opens the system page where the user can allow exact alarms for this app.
     */
    public static void requestAlarmPermission(Activity activity) {
        // Below Android 12 nothing opens, since the permission is already held; the package URI
        // takes the user straight to this app's entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
    }
}
