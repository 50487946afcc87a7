/*
 * Shows a settings page where the WebDAV address, user name and password are edited and kept in
 * PreferenceUtils, with a connection test row and a help row that opens a page in the browser.
 * initView finds the views, builds the theme holder, calls initSettingItems to add two sections of
 * rows to groupListView, then runs loadDonateStatus and switchDayNightMode, which recolors those
 * rows, so the rows must exist first. Each edit row goes through showEditDialog, which writes or
 * removes one preference key, updates the row text and calls updateSardine. The test row reads the
 * stored address, asks the object returned by updateSardine whether it exists, and posts
 * WebDavSettingChangeEvent on success.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import theme.DisposableHolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.qmuiteam.qmui.util.QMUIViewHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListSectionHeaderFooterView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.event.WebDavSettingChangeEvent;
import me.zhouzhuo810.zznote.utils.BrowserUtils;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.CryptoUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.donate.DonateActivity;

import org.greenrobot.eventbus.EventBus;

import cloudapi.AliyunCloudApi;

public class SettingWebDavActivity extends BaseActivity {

    /**
     * Holds the per-view theme bindings built in initView; switchDayNightMode calls setTheme on
     * it, so it must be built before that method runs.
     */
    private DisposableHolder skinManager;
    /**
     * Receives both sections from initSettingItems; switchDayNightMode walks its direct children
     * to recolor item rows and section headers.
     */
    QMUIGroupListView groupListView;

    /**
     * Hidden or shown by loadDonateStatus, and opens DonateActivity on click; it must be found in
     * initView before loadDonateStatus subscribes, because the result callback uses it.
     */
    private TextView donateEntry;

    /**
     * Sends the device id, app version name and code, nick name, model, brand, SDK level and
     * channel to checkDonate, with the subscription bound to this activity's lifecycle through
     * AutoDispose.
     */
    private void loadDonateStatus(){
        AliyunCloudApi.getApi().checkDonate("noteDonate", PreferenceUtils.getString("sp_key_of_device_id"),
                DeviceUtils.getVersionName(), DeviceUtils.getVersionCode(),
                PreferenceUtils.getString("sp_key_of_nick_name"), Build.MODEL,
                Build.BRAND, Build.VERSION.SDK_INT, DeviceUtils.getChannel())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    // A null result leaves the entry as it was laid out; code 1 shows it, any
                    // other code hides it, and errors are only printed.
                    if (result != null) {
                        donateEntry.setVisibility(result.getCode() == 1 ? View.VISIBLE : View.GONE);
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Opens a text dialog prefilled with the current value of key; confirm saves the text,
     * refreshes the row and calls updateSardine, while cancel changes nothing. isNeedEncrypt
     * affects only what the row displays.
     */
    private void showEditDialog(QMUICommonListItemView item, boolean isNeedEncrypt, String title, String hint, final String key) {
        DialogUtils.showEditDialogWithInputType(this,
                isNightMode(),
                false,
                title,
                hint,
                PreferenceUtils.getString(key),
                true,
                new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String text) {
                        // Empty input removes the key rather than storing an empty string, so
                        // later reads of the key behave as if it had never been set.
                        if (text.isEmpty()) {
                            PreferenceUtils.remove(key);
                        } else {
                            PreferenceUtils.putString(key, text);
                        }
                        // When isNeedEncrypt is set, only the row's detail text shows the
                        // CryptoUtils output; the preference keeps the plain text the user typed.
                        String showN = text;
                        if (isNeedEncrypt) {
                            showN = CryptoUtils.encrypt(text);
                        }
                        item.setDetailText(showN);
                        // Runs after the preference write, so it sees the value that was just
                        // confirmed.
                        updateSardine();

                        ToastHelper.show(getString(R.string.toast_update_success));
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }
    /**
     * Builds five rows: URL, user name, password and test in the first section, and the help row
     * alone in a second section.
     */
    private void initSettingItems() {
        String weburl = PreferenceUtils.getString("sp_key_of_webdav_url");
        // On a first visit with no stored address, the default is written back, so testConnection
        // and later reads get a value even before the user edits it.
        if (TextUtils.isEmpty(weburl)) {
            weburl = "https://dav.jianguoyun.com/dav/";
            PreferenceUtils.putString("sp_key_of_webdav_url", weburl);
        }
        String username = PreferenceUtils.getString("sp_key_of_webdav_username");
        String pwd = PreferenceUtils.getString("sp_key_of_webdav_pwd");

        final QMUICommonListItemView url = groupListView.createItemView(getString(R.string.label_of_web_dav_url));
        url.setDetailText(TextUtils.isEmpty(weburl) ? "https://dav.jianguoyun.com/dav/" : weburl);

        url.setOrientation(QMUICommonListItemView.VERTICAL);
        url.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        final QMUICommonListItemView username1 = groupListView.createItemView(getString(R.string.label_of_web_dav_username));
        username1.setDetailText(username);

        username1.setOrientation(QMUICommonListItemView.VERTICAL);
        username1.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        final QMUICommonListItemView pwd1 = groupListView.createItemView(getString(R.string.label_of_web_dav_pwd));
        // The stored password is shown only through CryptoUtils.encrypt, never as typed.
        pwd1.setDetailText(CryptoUtils.encrypt(pwd));

        pwd1.setOrientation(QMUICommonListItemView.VERTICAL);
        pwd1.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        // The test row's detail starts as a prompt, and testConnection replaces it only when the
        // check succeeds.
        final QMUICommonListItemView test = groupListView.createItemView(getString(R.string.label_test_connection));
        test.setDetailText(getString(R.string.label_click_test));

        test.setOrientation(QMUICommonListItemView.VERTICAL);
        test.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        final QMUICommonListItemView backup = groupListView.createItemView(getString(R.string.label_backup));
        backup.setDetailText(getString(R.string.label_help));

        backup.setOrientation(QMUICommonListItemView.VERTICAL);
        backup.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        // Each of the first three rows edits its own preference key; only the password row passes
        // true, so only its displayed text goes through CryptoUtils.
        QMUIGroupListView.Section section = QMUIGroupListView.newSection(this)
                .addItemView(url, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditDialog(url, false, getString(R.string.label_of_web_dav_url),
                                getString(R.string.hint_of_web_dav), "sp_key_of_webdav_url");
                    }
                })
                .addItemView(username1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditDialog(username1, false, getString(R.string.label_of_web_dav_username),
                                getString(R.string.hint_of_web_dav_username), "sp_key_of_webdav_username");
                    }
                })
                .addItemView(pwd1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditDialog(pwd1, true, getString(R.string.label_of_web_dav_pwd),
                                getString(R.string.hint_of_web_dav_pwd), "sp_key_of_webdav_pwd");
                    }
                })
                .addItemView(test, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        testConnection(test);
                    }
                });
        section.addTo(groupListView);
        // The help row only opens a documentation page in the browser and stores nothing.
        QMUIGroupListView.newSection(this)
                .addItemView(backup, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 浏览器打开
                        BrowserUtils.openUrl(SettingWebDavActivity.this,
                                "https://docs.example/android/Backup/WebDAVBackup.html");
                    }
                })
                .addTo(groupListView);

        // All five detail texts get 12 dp; the rows are already built here, so their detail views
        // exist.
        url.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        username1.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        pwd1.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        test.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        backup.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    }

    /**
     * Shows the progress dialog, then runs the existence check inside map so that the schedulers
     * composed after it also apply to the check; closeDialog is called on both the result path and
     * the error path.
     */
    private void testConnection(final QMUICommonListItemView itemView) {
        showDialog();
        Observable.just("")
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String s) throws Exception {
                        // The address is read from preferences when the check runs, so an edit
                        // confirmed just before the test is used.
                        String weburl = PreferenceUtils.getString("sp_key_of_webdav_url");
                        // Returns whether the stored address exists according to the object
                        // updateSardine returns; any exception thrown here ends in the error
                        // callback below.
                        return updateSardine().exists(weburl);
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    // Only a positive check changes the row text and posts
                    // WebDavSettingChangeEvent on the default EventBus; a false result shows the
                    // failure toast and leaves the row unchanged.
                    if (result) {
                        ToastHelper.show(getString(R.string.label_success));
                        itemView.setDetailText(getString(R.string.label_success_try));
                        EventBus.getDefault().post(new WebDavSettingChangeEvent());
                    } else {
                        ToastHelper.show(getString(R.string.label_failed));
                    }
                    closeDialog();
                }, throwable -> {
                    ToastHelper.show(getString(R.string.label_failed));
                    closeDialog();
                });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_web_dav;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with no data on back, whether or not anything was changed.
                setResult(Activity.RESULT_OK, null);
                finish();
                overridePendingTransition(R.anim.anim_do_no_thing, R.anim.anim_do_no_thing);
            }
        });

        groupListView = findViewById(R.id.group_list_view);

        donateEntry = findViewById(R.id.tv_donate);
        donateEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(SettingWebDavActivity.this, DonateActivity.class);
                startActivity(it);
            }
        });

        // Must be built before switchDayNightMode runs at the end of this method, because that
        // method calls setTheme on it.
        skinManager = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, R.attr.titlebar_content)
                .backgroundColor(R.id.ll_back, R.attr.custom_titlebar_btn_selector)
                .backgroundColor(2131298010, R.attr.label_blue)
                .backgroundColor(2131297504, R.attr.custom_selector)
                .backgroundColor(2131297506, R.attr.custom_selector)
                .textColor(R.id.tv_version, 2130970799)
                .create();

        // Rows are added before switchDayNightMode so that its loops find them among
        // groupListView's children.
        initSettingItems();

        ResourceUtils.scaleView(groupListView);
        loadDonateStatus();
        // A failure while applying the theme is only printed, so the page still opens.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSwipeBack() {
    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        // Both branches color rows and headers the same way: any row whose title contains the
        // backup label gets red text, other rows and the headers get white at night or gray by
        // day, and row backgrounds switch between the dark and light selector drawables.
        if (isNightMode()) {
            skinManager.setTheme(R.style.TranslucentTheme_dark);
            int count = groupListView.getChildCount();
            for (int i = 0; i < count; i++) {
                View childAt = groupListView.getChildAt(i);
                if (childAt instanceof QMUICommonListItemView) {
                    QMUIViewHelper.setBackgroundKeepingPadding(childAt, R.drawable.selector_group_list_item_content_bg_dark);
                    QMUICommonListItemView childItem = (QMUICommonListItemView) childAt;
                    if (childItem.getText().toString().contains(getString(R.string.label_backup))) {
                        childItem.getTextView().setTextColor(getResources().getColor(R.color.colorRed));
                    } else {
                        childItem.getTextView().setTextColor(getResources().getColor(R.color.qmui_config_color_white));
                    }
                } else if (childAt instanceof QMUIGroupListSectionHeaderFooterView) {
                    ((QMUIGroupListSectionHeaderFooterView) childAt).getTextView().setTextColor(getResources().getColor(R.color.qmui_config_color_white));
                }
            }
        } else {
            skinManager.setTheme(R.style.TranslucentTheme);
            int count = groupListView.getChildCount();
            for (int i = 0; i < count; i++) {
                View childAt = groupListView.getChildAt(i);
                if (childAt instanceof QMUICommonListItemView) {
                    QMUIViewHelper.setBackgroundKeepingPadding(childAt, R.drawable.selector_group_list_item_content_bg);
                    QMUICommonListItemView childItem = (QMUICommonListItemView) childAt;
                    if (childItem.getText().toString().contains(getString(R.string.label_backup))) {
                        childItem.getTextView().setTextColor(getResources().getColor(R.color.colorRed));
                    } else {
                        childItem.getTextView().setTextColor(getResources().getColor(com.qmuiteam.qmui.R.color.qmui_config_color_gray_3));
                    }
                } else if (childAt instanceof QMUIGroupListSectionHeaderFooterView) {
                    ((QMUIGroupListSectionHeaderFooterView) childAt).getTextView().setTextColor(getResources().getColor(com.qmuiteam.qmui.R.color.qmui_config_color_gray_3));
                }
            }
        }
        // Then, in either mode, any item row that has a switch gets a checkable drawable tinted
        // with the theme color; rows whose getSwitch is null are skipped.
        int color = DrawableUtils.getThemeColor();
        int count = groupListView.getChildCount();
        for (int i = 0; i < count; i++) {
            View childAt = groupListView.getChildAt(i);
            if (childAt instanceof QMUICommonListItemView) {
                QMUICommonListItemView childItem = (QMUICommonListItemView) childAt;
                final CompoundButton switchView = childItem.getSwitch();
                if (switchView != null) {
                    switchView.setButtonDrawable(DrawableUtils.createCheckableDrawable(this,
                            R.drawable.ic_checkbox_enable,
                            R.drawable.ic_checkbox_disable,
                            color));
                }
            }
        }
    }
}
