/*
 * Builds the backup settings screen and handles the Aliyun Drive login round trip. The login row
 * starts OriginalWebActivity for a result under REQ_ALIYUN_LOGIN, and onActivityResult passes the
 * returned code to AliyunCloudUtils.authorize. On success, its callback switches the stored cloud
 * type to 1 and refreshes both rows. cloudTypeItem and aliyunItem are kept as fields so these
 * callbacks can rewrite the rows' detail text after the screen is built.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import android.content.Intent;

import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import cloudapi.AliyunCloudApi;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.AliyunCloudUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.other.OriginalWebActivity;

/**
 * Backup settings: the cloud drive (WebDAV or Aliyun Drive) with its account, what is uploaded
 * and when, automatic sync, and the local backups' interval, count and reminder.
 */
public class SettingBackupActivity extends BaseSettingActivity {

    /**
     * Request code that ties the login page's result back to onActivityResult; results with any
     * other code are ignored there.
     */
    private static final int REQ_ALIYUN_LOGIN = 1;

    /**
     * Aliyun Drive authorisation page, under AliyunCloudApi.driveUrl(). OriginalWebActivity catches
     * the redirect to the registered callback address and returns the code after it. The client id
     * is the app's registration with Aliyun Drive, which is not in the source.
     */
    private static final String ALIYUN_AUTHORIZE_PATH = "oauth/authorize"
            + "?client_id=YOUR_ALIPAN_CLIENT_ID"
            + "&redirect_uri=https://openapi.alipan.com/oauth/authorize/callback"
            + "&scope=user:base,file:all:read,file:all:write"
            + "&response_type=code";

    private QMUICommonListItemView cloudTypeItem;
    private QMUICommonListItemView aliyunItem;

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_backup;
    }

    @Override
    protected int getTitleRes() {
        return R.string.scr_title_backup;
    }

    @Override
    protected void addItems() {
        section(R.string.scr_sec_cloud);
        // Changing the cloud type re-reads the login state into the Aliyun row. If this callback
        // runs before aliyunItem is assigned, the null check in refreshAliyunState makes it do
        // nothing.
        cloudTypeItem = addChoice(R.string.scr_cloud_type, "sp_key_of_back_up_cloud_pan_type", 0, R.array.scr_cloud_types, null, this::refreshAliyunState);
        addLink(R.string.scr_webdav_account, SettingWebDavActivity.class);
        aliyunItem = addAction(R.string.scr_aliyun_login, null, v -> startActivityForResult(new Intent(this, OriginalWebActivity.class)
                .putExtra("url", AliyunCloudApi.driveUrl() + ALIYUN_AUTHORIZE_PATH)
                .putExtra("title", getString(R.string.scr_aliyun_login)), REQ_ALIYUN_LOGIN));
        // Called once aliyunItem exists, so the row shows the current login state as soon as the
        // screen opens.
        refreshAliyunState();
        addChoice(R.string.scr_cloud_content, "sp_key_of_back_up_cloud_content", 0, R.array.scr_cloud_contents, null, null);
        addChoice(R.string.scr_network_type, "sp_key_of_back_up_network_type", 0, R.array.scr_network_types, null, null);
        // This key is upper case, unlike the others. Preference keys are case-sensitive, so any
        // code reading it must use exactly this spelling.
        addSwitch(R.string.scr_auto_sync, "SP_KEY_OF_IS_AUTO_SYNC", false, null);
        addSwitch(R.string.scr_pull_restore, "sp_key_of_is_enable_pull_restore_data", true, null);

        section(R.string.scr_sec_local_backup);
        addChoice(R.string.scr_backup_time, "sp_key_of_back_up_time", 0, R.array.scr_backup_times, null, null);
        // Keeps 2 local backups by default, allowing from 1 to 999.
        addNumber(R.string.scr_backup_keep_qty, "sp_key_of_back_up_keep_qty", 2, 1, 999, null);
        addSwitch(R.string.scr_backup_hint, "sp_key_of_is_backup_hint", true, null);
        addSwitch(R.string.scr_backup_settings, "sp_key_of_is_backup_settings", true, null);
    }

    /**
     * Sets the Aliyun row's detail text from VipSyncUtils.isAliyunCloudLoggedIn on every call
     * instead of tracking login state in this class. It does nothing while aliyunItem is still
     * null.
     */
    private void refreshAliyunState() {
        if (aliyunItem != null) {
            aliyunItem.setDetailText(getString(VipSyncUtils.isAliyunCloudLoggedIn()
                    ? R.string.scr_aliyun_logged_in : R.string.scr_aliyun_logged_out));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return that carries data is handled. A cancelled or empty return
        // leaves the preference and the rows unchanged.
        if (requestCode == REQ_ALIYUN_LOGIN && resultCode == RESULT_OK && data != null) {
            String code = data.getStringExtra("code");
            AliyunCloudUtils.authorize(this, code, true, new AliyunCloudUtils.LoginCallback() {
                @Override
                public void onSuccess() {
                    // Backups go to the drive just logged in to.
                    PreferenceUtils.putInt2("sp_key_of_back_up_cloud_pan_type", 1);
                    // Writing the preference does not redraw the row, so its text is set by hand.
                    // Index 1 of scr_cloud_types must therefore stay the label for stored value 1.
                    cloudTypeItem.setDetailText(getResources().getStringArray(R.array.scr_cloud_types)[1]);
                    refreshAliyunState();
                }

                @Override
                public void onFailure(String error) {
                    ToastHelper.showShortToast(error);
                    // Refreshes on failure as well, so the row shows whatever login state is left
                    // after the failed attempt.
                    refreshAliyunState();
                }
            });
        }
    }
}
