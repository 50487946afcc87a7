/* Stand-in for the MSA OAID SDK (service not available here): the callback of its OAID permission
   request. OAID is not supported here, so no request is made and nothing calls it. */
package com.bun.miitmdid.interfaces;

import java.util.List;

public interface IPermissionCallbackListener {
    void onGranted(String[] grantedPermissions);

    void onDenied(List<String> deniedPermissions);

    void onAskAgain(List<String> askAgainPermissions);
}
