/*
 * Runs a one-at-a-time runtime permission flow for an Activity over a fixed table of entries, each
 * with a label, a rationale text and a request code. requestPermissions asks for the first missing
 * entry. The host activity must forward onRequestPermissionsResult and onActivityResult here, and
 * those handlers either ask again, explain with a dialog, send the user to the app's settings
 * page, or report success. The Callback set through setCallback receives onGranted once every
 * entry is granted, so it needs to be set before the flow starts.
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

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;

public class PermissionHelper {

    private Activity activity;
    private Callback callback;

    /**
     * One table row: name goes into the go-to-settings message, rationale into the retry dialog,
     * and requestCode into the system request.
     */
    private static class PermissionItem{
        public String name;
        public String permission;
        public String rationale;
        public int requestCode;

        public PermissionItem(String name, String permission, String rationale, int requestCode) {
            this.name = name;
            this.permission = permission;
            this.rationale = rationale;
            this.requestCode = requestCode;
        }
    }

    /**
     * Single entry, built when the helper is constructed; its code 114 is one of the two codes
     * onRequestPermissionsResult accepts.
     */
    private PermissionItem[] permissionItems = {
            new PermissionItem(ResourceUtils.getString(R.string.permission_desc_read_phone),
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    ResourceUtils.getString(R.string.desc_read_phone_rationale), 114)
    };

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Linear search by permission string that returns the first matching row's rationale, or null
     * when nothing matches.
     */
    private String getPermissionMessage(String permission){
        if(permissionItems != null){
            for (PermissionItem permissionItem : permissionItems) {
                if(permissionItem != null && permissionItem.permission != null && permissionItem.permission.equals(permission)){
                    return permissionItem.rationale;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup, but returns the row's name.
     */
    private String getPermissionLabel(String permission){
        if(permissionItems != null){
            for (PermissionItem permissionItem : permissionItems) {
                if(permissionItem != null && permissionItem.permission != null && permissionItem.permission.equals(permission)){
                    return permissionItem.name;
                }
            }
        }
        return null;
    }


    /**
     * 跳转到权限页面
     *
     * @param requestCode 请求码，{@link Activity#onActivityResult(int, int, Intent)}中用到
     */
    private boolean openAppSettings(int requestCode) {
        try {
            // Opens this app's details page in system settings. Because it is started for a
            // result, coming back from settings arrives in onActivityResult with requestCode. Any
            // failure is logged and reported as false.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            intent.setData(uri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Throwable e) {
            Log.e("PermissionHelper", "", e);
            return false;
        }
    }

    public void requestPermissions() {
        try {
            // Only the first missing permission is requested before returning; later entries are
            // requested as onRequestPermissionsResult calls back into this method after each
            // answer. onGranted fires only when the loop finds nothing missing.
            for (PermissionItem permissionItem : permissionItems) {
                int hasLocationPermission = ContextCompat.checkSelfPermission(activity, permissionItem.permission);
                if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{permissionItem.permission},
                            permissionItem.requestCode);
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

    /**
     * Returns true for an empty table and stops at the first permission that is not granted.
     */
    public boolean hasAllPermissions() {
        for (PermissionItem item : permissionItems) {
            int hasPermissions = ContextCompat.checkSelfPermission(activity, item.permission);
            if (hasPermissions != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 12348 is the code the settings dialog launches openAppSettings with. After the user
        // comes back, success is reported only if everything is now granted; otherwise nothing
        // happens.
        if (requestCode == 12348) {
            if (hasAllPermissions() && callback != null) {
                callback.onGranted();
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 113
                || requestCode == 114) {
            // Only the first permission and result are inspected, which matches the
            // single-permission requests made above. An empty result array, as when a request is
            // interrupted, skips the dialogs and falls through to the checks below.
            if (grantResults.length > 0
                    && permissions != null
                    && permissions.length > 0
                    && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 是否应该显示权限请求
                boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]);
                // When the system still allows asking, a non-cancelable dialog explains and
                // retries; otherwise the dialog offers the app's settings page.
                if (shouldShowRequestPermissionRationale) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(R.string.title_tips)
                            .setMessage(getPermissionMessage(permissions[0]))
                            .setPositiveButton(AppContextHolder.getContext().getString(R.string.sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    requestPermissions();
                                }
                            });
                    builder.setCancelable(false);
                    builder.show();

                } else {
                    // 需要跳转到设置打开权限
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(R.string.title_tips)
                            .setMessage(activity.getString(R.string.desc_require_permission) + getPermissionLabel(permissions[0]) + activity.getString(R.string.desc_jump_to_settings))
                            .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    openAppSettings(12348);
                                }
                            })
                            .setNegativeButton(AppContextHolder.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    builder.setCancelable(false);
                    builder.show();
                }
            } else if (!hasAllPermissions()) {
                requestPermissions();
            } else if (callback != null) {
                callback.onGranted();
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onGranted();
    }
}
