/*
 * Works through a fixed list of two location permissions, requesting the first one not yet granted
 * and calling the callback's onGranted once all are granted. The activity must pass its
 * onRequestPermissionsResult and onActivityResult calls to this helper. A denial shows a dialog
 * that either asks again or, when the system will no longer ask, offers the app settings screen
 * opened with request code 12346; returning from it rechecks all permissions. A grant loops back
 * to request the next missing permission.
 */
package me.zhouzhuo810.zznote.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;

public class PermissionHelper2 {
    private Activity activity;
    private PermissionCallback callback;

    /**
     * Requested in this order, coarse before fine, each with its own request code that
     * onRequestPermissionsResult matches.
     */
    private final PermissionItem[] permissions = new PermissionItem[]{
            new PermissionItem(ResourceUtils.getString(2131887993),
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    ResourceUtils.getString(2131887994),
                    149),
            new PermissionItem(ResourceUtils.getString(2131887051),
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    ResourceUtils.getString(2131887052),
                    103)
    };


    public PermissionHelper2(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns false, after logging, when the settings screen cannot be started.
     */
    private boolean openAppSettings(int requestCode) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Throwable e) {
            Log.e("PermissionHelper", "", e);
        }
        return false;
    }

    public void requestPermissions() {
        // Only one permission is asked for at a time; the method returns at the first missing one,
        // and onGranted runs only when none is missing. Exceptions are logged and swallowed.
        try {
            for (PermissionItem item : permissions) {
                int permission = ContextCompat.checkSelfPermission(activity, item.permission);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{item.permission}, item.requestCode);
                    return;
                }
            }
            if (callback != null) {
                callback.onGranted();
            }
        } catch (Throwable e) {
            Log.e("PermissionHelper", "", e);
        }
    }

    public boolean hasAllPermissions() {
        for (PermissionItem item : permissions) {
            int permission = ContextCompat.checkSelfPermission(activity, item.permission);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the code openAppSettings is given; if anything is still missing on return,
        // nothing more happens.
        if (requestCode == 12346) {
            if (hasAllPermissions()) {
                if (callback != null) {
                    callback.onGranted();
                }
            }
        }
    }

    private String getPermissionMessage(String permission) {
        // Null for a permission not in the list, which then shows as the dialog text.
        if (permissions != null) {
            for (PermissionItem item : permissions) {
                if (item != null && item.permission != null && item.permission.equals(permission)) {
                    return item.message;
                }
            }
        }
        return null;
    }

    private String getPermissionName(String permission) {
        if (permissions != null) {
            for (PermissionItem item : permissions) {
                if (item != null && item.permission != null && item.permission.equals(permission)) {
                    return item.name;
                }
            }
        }
        return null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permissions parameter hides the field here, and only its first entry is read.
        switch (requestCode) {
            case 149:
            case 103: {
                if (grantResults.length > 0
                        && permissions != null
                        && permissions.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    //之前已经拒绝过了, 且点击不再询问
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                        // A denial with no rationale to show means the system will not ask again,
                        // so the dialog offers the app settings screen instead.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setTitle(2131887651)
                                .setMessage(activity.getString(2131887613) +
                                        getPermissionName(permissions[0]) +
                                        activity.getString(2131887614))
                                .setPositiveButton(2131887030, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openAppSettings(12346);
                                    }
                                })
                                .setNegativeButton(ResourceUtils.getString(2131886438), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        // Not cancelable, so a button must be chosen; the negative button only
                        // closes the dialog.
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        // The rationale dialog has a single button that asks again, and it cannot
                        // be cancelled.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setTitle(2131887651)
                                .setMessage(getPermissionMessage(permissions[0]))
                                .setPositiveButton(ResourceUtils.getString(2131887606), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissions();
                                    }
                                });
                        builder.setCancelable(false);
                        builder.show();
                    }
                } else {
                    //授权完成, 检查是否还有没有授权的权限
                    if (!hasAllPermissions()) {
                        // Also reached when grantResults is empty, as with an interrupted request,
                        // so the missing permission is asked for again.
                        requestPermissions();
                    } else {
                        if (callback != null) {
                            callback.onGranted();
                        }
                    }
                }
                break;
            }
        }
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }


    public interface PermissionCallback {
        void onGranted();
    }

    /**
     * One list entry: the shown name, the permission string, the rationale message and its request
     * code.
     */
    private static class PermissionItem {
        //权限模块名称
        public String name;
        //权限
        public String permission;
        //权限描述信息
        public String message;
        //权限请求码
        public int requestCode;

        public PermissionItem(String name, String permission, String message, int requestCode) {
            this.name = name;
            this.permission = permission;
            this.message = message;
            this.requestCode = requestCode;
        }
    }
}
