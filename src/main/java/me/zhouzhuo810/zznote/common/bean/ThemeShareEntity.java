/*
 * Plain mutable holder that pairs an image path string with a list of BackupEntity setting
 * entries; it has no logic of its own, and both fields stay null until their setters are called.
 */
package me.zhouzhuo810.zznote.common.bean;

import java.util.List;

public class ThemeShareEntity {

    private String originImgPath;

    private List<BackupEntity.SettingEntity> settings;

    public String getOriginImgPath() {
        return originImgPath;
    }

    public List<BackupEntity.SettingEntity> getSettings() {
        return settings;
    }

    public void setOriginImgPath(String originImgPath) {
        this.originImgPath = originImgPath;
    }

    public void setSettings(List<BackupEntity.SettingEntity> settings) {
        this.settings = settings;
    }
}
