/*
 * Account, membership and backup-state helpers that all read or write app preferences.
 * checkVipStatus queries a cloud API asynchronously and turns the response into the long argument
 * list of VipCheckCallback.onVipChecked. It also keeps a cached permanent-membership flag that a
 * later call can use to skip the network. The backup helpers pick the active cloud target from a
 * shared type preference, and needsAutoSync compares the last-edit time written by
 * updateLastEditTime with the last backup time.
 */
package me.zhouzhuo810.zznote.utils;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cloudapi.AliyunCloudApi;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.api.entity.VipLeftDayEntity;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

/**
 * 账号相关
 */
public abstract class VipSyncUtils {

    /**
     * 检查各VIP等级
     *
     * @param noCache 为 true 且已缓存永久会员时直接回调缓存结果
     * @param verCode 提交给服务端的码
     * @param callback vip检查完成后的回调
     */
    public static void checkVipStatus(boolean noCache, String verCode, BaseActivity.VipCheckCallback callback) {
        // With noCache true and the cached permanent flag set, the callback gets a fixed answer
        // (member, permanent, remaining days 1) and no request is made; a null callback is allowed
        // throughout.
        if (noCache && PreferenceUtils.getBoolean2("sp_key_of_cache_forever_vp", false)) {
            if (callback != null) {
                callback.onVipChecked(true, true, 1, false, false, false, false, 1200, null, 0, null, 10000);
            }
            return;
        }
        // The stored device id, version info, verCode and build fields are sent together; the
        // answer arrives in exactly one of the two lambdas below.
        String deviceId = PreferenceUtils.getString2("sp_key_of_device_id");
        AliyunCloudApi.api().checkVip(deviceId, DeviceUtils.getVersionName(), DeviceUtils.getVersionCode(),
                verCode, Build.MODEL, Build.BRAND, Build.DEVICE, Build.PRODUCT)
                .compose(AsyncUtils.applySchedulers()).subscribe(resp -> {
                    VipLeftDayEntity.DataEntity data = resp.getData();
                    // Code 1 is the only response treated as a membership result; any other code
                    // goes to the non-member branch further down.
                    if (resp.getCode() == 1) {
                        boolean hasVip;
                        boolean isForever;
                        boolean forceCustomRewardBtn = false;
                        int leftDays = 0;
                        boolean estIsForever = false;
                        boolean disableOAID = false;
                        boolean disableOneDay = true;
                        boolean biddingAd = false;
                        int biddingMinPrice = 1200;
                        // Defaults used when data is null; posIds starts as an empty list here,
                        // while the failure handler passes null instead.
                        List<String> posIds = new ArrayList<>();
                        long bgDelayTime = 10000;
                        long splashStartTime = 0;
                        String combinePosId = null;
                        if (data != null) {
                            forceCustomRewardBtn = data.isCustomBtn();
                            leftDays = data.getLeftDays();
                            estIsForever = data.isForever();
                            disableOAID = data.isDisableOAID();
                            disableOneDay = data.isDisableOneDay();
                            posIds = data.getPosIds();
                            biddingAd = data.isBidding();
                            bgDelayTime = data.getBgDelayTime();
                            combinePosId = data.getCombinePosId();
                            biddingMinPrice = data.getPrice();
                            splashStartTime = data.getSplashStartTime();

                            // The config JSON is saved whatever the membership outcome, but only
                            // when data is present.
                            PreferenceUtils.putString2("sp_key_of_gm_config_json", data.getConfigJson());
                        }
                        // The widget dialog preference is cleared for every non-permanent account,
                        // including members who still have days left.
                        if (!estIsForever) {
                            PreferenceUtils.remove2("sp_key_of_is_enable_widget_add_dialog");
                        }
                        // Membership holds when days remain or the account is permanent; leftDays
                        // 0 with isForever false goes to the else branch.
                        if (leftDays > 0 || estIsForever) {
                            hasVip = true;
                            isForever = estIsForever;
                            // Only a permanent member caches true, so the short-circuit at the top
                            // of this method never applies to time-limited members.
                            PreferenceUtils.putBoolean2("sp_key_of_cache_forever_vp", isForever);
                            if (callback != null) {
                                callback.onVipChecked(hasVip, isForever, leftDays, forceCustomRewardBtn,
                                        disableOAID, disableOneDay, biddingAd, biddingMinPrice, posIds,
                                        splashStartTime, combinePosId, bgDelayTime);
                            }
                        } else {
                            // Non-member: the cache and both add-dialog preferences are cleared,
                            // but leftDays and the server's other settings are still forwarded.
                            PreferenceUtils.putBoolean2("sp_key_of_cache_forever_vp", false);
                            PreferenceUtils.remove2("sp_key_of_is_enable_tile_add_dialog");
                            PreferenceUtils.remove2("sp_key_of_is_enable_widget_add_dialog");
                            if (callback != null) {
                                callback.onVipChecked(false, false, leftDays, forceCustomRewardBtn,
                                        disableOAID, disableOneDay, biddingAd, biddingMinPrice, posIds,
                                        splashStartTime, combinePosId, bgDelayTime);
                            }
                        }
                    } else {
                        // Non-success code: the same clearing as a non-member, remaining days
                        // reported as 0, while any data sent along still supplies the other
                        // settings.
                        PreferenceUtils.putBoolean2("sp_key_of_cache_forever_vp", false);
                        PreferenceUtils.remove2("sp_key_of_is_enable_tile_add_dialog");
                        PreferenceUtils.remove2("sp_key_of_is_enable_widget_add_dialog");
                        boolean forceCustomRewardBtn = false;
                        boolean disableOAID = false;
                        boolean disableOneDay = true;
                        boolean biddingAd = false;
                        int biddingMinPrice = 1200;
                        long splashStartTime = 0;
                        List<String> posIds = new ArrayList<>();
                        long bgDelayTime = 10000;
                        String combinePosId = null;
                        if (data != null) {
                            forceCustomRewardBtn = data.isCustomBtn();
                            disableOAID = data.isDisableOAID();
                            disableOneDay = data.isDisableOneDay();
                            posIds = data.getPosIds();
                            biddingAd = data.isBidding();
                            bgDelayTime = data.getBgDelayTime();
                            combinePosId = data.getCombinePosId();
                            biddingMinPrice = data.getPrice();
                            splashStartTime = data.getSplashStartTime();

                            PreferenceUtils.putString2("sp_key_of_gm_config_json", data.getConfigJson());
                        }
                        if (callback != null) {
                            callback.onVipChecked(false, false, 0, forceCustomRewardBtn,
                                    disableOAID, disableOneDay, biddingAd, biddingMinPrice, posIds,
                                    splashStartTime, combinePosId, bgDelayTime);
                        }
                    }
                }, throwable -> {
                    boolean forceCustomRewardBtn = false;
                    // Request failure: the cache is cleared so the next call goes to the network.
                    // The callback gets fixed values, with 0 where the other paths default to 1200
                    // and null instead of an id list.
                    PreferenceUtils.putBoolean2("sp_key_of_cache_forever_vp", false);
                    if (callback != null) {
                        callback.onVipChecked(false, false, 0, forceCustomRewardBtn, false,
                                true, false, 0, null, 0,
                                null, 10000);
                    }
                });
    }

    /**
     * 当前阿里云号是否登陆
     *
     * @return true 表示登陆了，false表示没有登陆
     */
    public static boolean isAliyunCloudLoggedIn() {
        int type = PreferenceUtils.getInt2("sp_key_of_back_up_cloud_pan_type");
        String token = PreferenceUtils.getString2("sp_key_of_aliyun_cloud_refresh_token");
        // Logged in means the backup type preference is 1 and a refresh token is stored.
        return type == 1 && !TextUtils.isEmpty(token);
    }

    /**
     * 是否已正确配置了WebDav
     *
     * @return true 表示配置了，false表示没有
     */
    public static boolean isWebDavConfigured() {
        String webDavUrl = PreferenceUtils.getString2("sp_key_of_webdav_url");
        // Side effect: an empty URL is replaced by a built-in default and saved, although the
        // result below does not depend on the URL.
        if (TextUtils.isEmpty(webDavUrl)) {
            webDavUrl = "https://dav.jianguoyun.com/dav/";
            PreferenceUtils.putString2("sp_key_of_webdav_url", webDavUrl);
        }
        int type = PreferenceUtils.getInt2("sp_key_of_back_up_cloud_pan_type");
        String userName = PreferenceUtils.getString2("sp_key_of_webdav_username");
        String pswd = PreferenceUtils.getString2("sp_key_of_webdav_pwd");
        // Requires type 0 plus a non-empty user name and password; because isAliyunCloudLoggedIn
        // reads the same type key, the two can never both be true.
        return type == 0 && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pswd);
    }

    /**
     * 是否启用了云备份服务
     *
     * @return true 表示启用了，false表示没有
     */
    public static boolean isCloudBackupEnabled() {
        return isWebDavConfigured() || isAliyunCloudLoggedIn();
    }

    /**
     * 获取设置密码
     *
     * @return 设置密码
     */
    public static String getSettingPassword() {
        // Returns the stored value, or an encoded built-in default when none is saved. Every
        // occurrence of the getDefaultFileCompressDirectory path plus a separator is removed from
        // it.
        String encryptPswd = PreferenceUtils.getStringOrDefault("sp_key_of_setting_pswd", PasswordCrypto.encode("1235789"));
        return encryptPswd.replace(com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator, "");
    }

    /**
     * 是否需要自动同步备份数据
     *
     * @return true 表示需要，false表示不需要
     */
    public static boolean needsAutoSync() {
        long lastEditTime = getLastEditTime();
        // -1 means no edit was ever recorded, so no sync is needed. Otherwise a sync is wanted
        // only when the edit is newer than the last backup and auto sync is on. An edit at 2000
        // with a backup at 1500 and auto sync on gives true; a backup at 2500 gives false.
        if (lastEditTime != -1) {
            long lastAutoSyncTime = PreferenceUtils.getLong2("sp_key_of_last_back_up_time");
            if (lastEditTime > lastAutoSyncTime) {
                boolean isAutoSync = PreferenceUtils.getBoolean2("SP_KEY_OF_IS_AUTO_SYNC", false);
                return isAutoSync;
            }
        }
        return false;
    }

    /**
     * 是否同意了隐私政策
     *
     * @return 是否同意了隐私政策
     */
    public static boolean isPrivacyAgreed() {
        return PreferenceUtils.getBoolean2("sp_key_of_is_agree_privacy", false);
    }

    /**
     * 获取最后一次编辑笔记的时间
     *
     * @return 最后一次编辑笔记的时间
     */
    public static long getLastEditTime() {
        // Returns -1 until an edit is recorded, which needsAutoSync treats as never edited.
        return PreferenceUtils.getLongOrDefault("sp_key_of_last_edit_time", -1);
    }

    /**
     * 更新最后笔记修改时间
     */
    public static void updateLastEditTime() {
        // Stamps the current time, so needsAutoSync sees an edit newer than the last backup.
        PreferenceUtils.putLong2("sp_key_of_last_edit_time", System.currentTimeMillis());
    }
}
