/* Small replacement for XXPermissions v26 (com.hjq.permissions, not served): one permission. */
package com.hjq.permissions.permission.base;

public interface IPermission {

    /** The android.permission name. */
    String getPermissionName();
}
