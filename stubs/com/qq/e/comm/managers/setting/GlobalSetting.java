/* Stand-in for Tencent GDT ads SDK (service not available here): the SDK-wide settings; kept as given, nothing is sent anywhere. */
package com.qq.e.comm.managers.setting;

import java.util.HashMap;
import java.util.Map;

public class GlobalSetting {
    private static final Map<String, String> extraUserData = new HashMap<>();
    private static boolean enableCollectAppInstallStatus;
    private static boolean agreePrivacyStrategy;
    private static boolean enableMediationTool;
    private static int personalizedState;

    private GlobalSetting() {
    }

    public static void setExtraUserData(Map<String, String> data) {
        extraUserData.clear();
        if (data != null) {
            extraUserData.putAll(data);
        }
    }

    public static void setEnableCollectAppInstallStatus(boolean enable) {
        enableCollectAppInstallStatus = enable;
    }

    public static void setAgreePrivacyStrategy(boolean agree) {
        agreePrivacyStrategy = agree;
    }

    public static void setEnableMediationTool(boolean enable) {
        enableMediationTool = enable;
    }

    public static void setPersonalizedState(int state) {
        personalizedState = state;
    }
}
