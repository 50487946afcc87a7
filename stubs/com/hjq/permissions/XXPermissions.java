/* Small replacement for XXPermissions v26 (com.hjq.permissions, not served): checks and requests
 * permissions through the platform (ContextCompat / the activity's permission request; for
 * MANAGE_EXTERNAL_STORAGE from Android 11 on, Environment.isExternalStorageManager and the
 * all-files-access settings page) and gives the granted and denied ones to the callback. */
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class XXPermissions {

    private static final AtomicInteger REQUEST_KEYS = new AtomicInteger();

    private final Activity activity;
    private final List<IPermission> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(IPermission permission) {
        permissions.add(permission);
        return this;
    }

    public XXPermissions permissions(IPermission... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    /**
     * Asks for the permissions not yet granted (ordinary ones first, then all-files access) and
     * then calls back once with every permission sorted into granted and denied. When all are
     * granted already the callback runs at once.
     */
    public void request(final OnPermissionCallback callback) {
        final List<IPermission> all = new ArrayList<>(permissions);
        final List<String> runtime = new ArrayList<>();
        boolean needManager = false;
        for (IPermission permission : all) {
            if (isGrantedPermission(activity, permission)) {
                continue;
            }
            if (isSpecial(permission)) {
                needManager = true;
            } else {
                runtime.addAll(platformNames(permission));
            }
        }
        if (runtime.isEmpty() && !needManager) {
            deliver(all, callback);
            return;
        }
        final boolean askManager = needManager;
        final Runnable afterRuntime = () -> {
            if (askManager) {
                requestManager(() -> deliver(all, callback));
            } else {
                deliver(all, callback);
            }
        };
        if (runtime.isEmpty()) {
            afterRuntime.run();
            return;
        }
        // Only a ComponentActivity ever gets the callback in this stub, whereas XXPermissions
        // requests through a fragment of its own and calls back from any activity, for dialogs and
        // settings pages alike.
        if (activity instanceof ComponentActivity) {
            final ActivityResultLauncher<?>[] holder = new ActivityResultLauncher<?>[1];
            ActivityResultLauncher<String[]> launcher = ((ComponentActivity) activity).getActivityResultRegistry().register(
                    "XXPermissions#" + REQUEST_KEYS.incrementAndGet(),
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    (Map<String, Boolean> result) -> {
                        holder[0].unregister();
                        afterRuntime.run();
                    });
            holder[0] = launcher;
            launcher.launch(runtime.toArray(new String[0]));
        } else {
            // the result goes to the activity's onRequestPermissionsResult: no callback follows
            ActivityCompat.requestPermissions(activity, runtime.toArray(new String[0]), 0);
        }
    }

    /** Opens the all-files-access page and runs then once the user comes back. */
    private void requestManager(final Runnable then) {
        if (!(activity instanceof ComponentActivity)) {
            // no result can be had here: the page is opened and no callback follows
            activity.startActivity(managerIntent(activity));
            return;
        }
        final ActivityResultLauncher<?>[] holder = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<Intent> launcher = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "XXPermissions#" + REQUEST_KEYS.incrementAndGet(),
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    holder[0].unregister();
                    then.run();
                });
        holder[0] = launcher;
        try {
            launcher.launch(managerIntent(activity));
        } catch (ActivityNotFoundException e) {
            holder[0].unregister();
            then.run();
        }
    }

    private void deliver(List<IPermission> all, OnPermissionCallback callback) {
        List<IPermission> granted = new ArrayList<>();
        List<IPermission> denied = new ArrayList<>();
        for (IPermission permission : all) {
            (isGrantedPermission(activity, permission) ? granted : denied).add(permission);
        }
        if (callback != null) {
            callback.onResult(granted, denied);
        }
    }

    /** MANAGE_EXTERNAL_STORAGE from Android 11 on: granted on a settings page, not by a dialog. */
    private static boolean isSpecial(IPermission permission) {
        return Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission.getPermissionName())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** The platform permissions that stand for this one (storage access before Android 11). */
    private static List<String> platformNames(IPermission permission) {
        if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission.getPermissionName())) {
            return Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return Collections.singletonList(permission.getPermissionName());
    }

    public static boolean isGrantedPermission(Context context, IPermission permission) {
        if (isSpecial(permission)) {
            return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
        }
        for (String name : platformNames(permission)) {
            if (ContextCompat.checkSelfPermission(context, name) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isGrantedPermissions(Context context, IPermission... permissions) {
        for (IPermission permission : permissions) {
            if (!isGrantedPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /** Denied and the system will no longer ask (meant for after a request was refused). */
    public static boolean isDoNotAskAgainPermission(Activity activity, IPermission permission) {
        if (isSpecial(permission) || isGrantedPermission(activity, permission)) {
            return false;
        }
        for (String name : platformNames(permission)) {
            if (ContextCompat.checkSelfPermission(activity, name) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDoNotAskAgainPermissions(Activity activity, List<IPermission> permissions) {
        for (IPermission permission : permissions) {
            if (isDoNotAskAgainPermission(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static void startPermissionActivity(Activity activity, IPermission permission) {
        startPermissionActivity(activity, Collections.singletonList(permission));
    }

    public static void startPermissionActivity(Activity activity, IPermission[] permissions) {
        startPermissionActivity(activity, Arrays.asList(permissions));
    }

    public static void startPermissionActivity(Activity activity, List<IPermission> permissions) {
        startPermissionActivity(activity, permissions, -1);
    }

    /**
     * Opens the all-files-access page when that permission is among them, else the app's settings
     * page; with a requestCode of 0 or more the activity gets a result for it.
     */
    public static void startPermissionActivity(Activity activity, List<IPermission> permissions, int requestCode) {
        boolean manager = false;
        for (IPermission permission : permissions) {
            manager |= isSpecial(permission);
        }
        Intent intent = manager ? managerIntent(activity) : appDetailsIntent(activity);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            activity.startActivityForResult(appDetailsIntent(activity), requestCode);
        }
    }

    private static Intent managerIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
    }

    private static Intent appDetailsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }
}
