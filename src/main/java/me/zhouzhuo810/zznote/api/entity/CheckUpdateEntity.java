/*
 * Reply of the update check, read through getters, with the latest release nested in DataEntity.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Reply to the update check; code 1 means data describes the latest version.
 */
public class CheckUpdateEntity {

    private int code;
    private String msg;
    private DataEntity data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataEntity getData() {
        return data;
    }

    /**
     * Latest version: its name and code, the APK download URL, the release note, whether the
     * update is forced, and whether it is downloaded without asking.
     */
    public static class DataEntity {

        private String versionName;
        /**
         * An int, unlike the display name versionName, so it can be compared numerically; 0 when
         * absent.
         */
        private int versionCode;
        /**
         * Null when the reply gives no download link.
         */
        private String downloadUrl;
        private String upgradeNote;
        /**
         * Both flags default to false when the reply leaves them out.
         */
        private boolean forceUpdate;
        private boolean needAuto;

        public String getVersionName() {
            return versionName;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getUpgradeNote() {
            return upgradeNote;
        }

        public boolean isForceUpdate() {
            return forceUpdate;
        }

        public boolean isNeedAuto() {
            return needAuto;
        }
    }
}
