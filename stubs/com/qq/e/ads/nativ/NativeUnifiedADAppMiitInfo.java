/* Stand-in for Tencent GDT ads SDK (service not available here): the app details of a download ad. No ad ever loads, so nothing
   implements it. */
package com.qq.e.ads.nativ;

public interface NativeUnifiedADAppMiitInfo {
    String getAppName();

    String getAuthorName();

    long getPackageSizeBytes();

    String getPermissionsUrl();

    String getPrivacyAgreement();

    String getVersionName();
}
