/*
 * Builds the top settings screen on the base frame: app-wide switches and choices, custom rows for
 * the password, icon colours and font, links to other screens, and backup, restore and scan
 * actions. The password switch never writes its key directly; a tap starts a pattern screen with a
 * request code, and onActivityResult stores the flag and updates the switch on RESULT_OK.
 * onActivityResult also passes every result to the font handler, and any request code it doesn't
 * own goes to the scan handler. After the base initView has built the rows, the entry extras
 * scroll to one of the rows kept in fields.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.util.QMUIColorHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseBackup;
import me.zhouzhuo810.zznote.event.IconColorChangeEvent;
import me.zhouzhuo810.zznote.event.NightModeChangeEvent;
import me.zhouzhuo810.zznote.event.ReCreateEvent;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.BackupRestorer;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ScanResultHandler;
import me.zhouzhuo810.zznote.utils.SpanUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.manage.BackupManageCloudActivity;
import me.zhouzhuo810.zznote.view.act.manage.BackupManageLocalActivity;
import me.zhouzhuo810.zznote.view.act.manage.ThemeManageActivity;
import me.zhouzhuo810.zznote.view.act.other.AboutActivity;
import me.zhouzhuo810.zznote.view.act.other.CaptureActivity;
import me.zhouzhuo810.zznote.view.act.other.PwdVerifyActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseBackupRvAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

/**
 * The settings hub: app-wide settings (password, night mode, language, icon colour, font), the
 * links to the other setting screens and to the screens only it reaches (password pattern,
 * themes, local and cloud backups, about), and the backup, restore and scan-to-import actions.
 * Extras: fromDir (a folder lock asked for a password), fromRemark (restore hint), fromHome (the
 * note list menu) scroll to the rows of that subject.
 */
public class SettingActivity extends BaseSettingActivity {

    /**
     * These request codes let onActivityResult tell the pattern screens apart. Any other request
     * code goes to the scan handler.
     */
    private static final int REQ_ENABLE_PWD = 1;
    private static final int REQ_DISABLE_PWD = 2;
    private static final int REQ_VERIFY_CHANGE_PWD = 3;
    private static final int REQ_CHANGE_PWD = 4;

    /**
     * The font row. ManageFileActionClickListener hands it to FontThemeUtils, which writes the
     * chosen font's name on it.
     */
    QMUICommonListItemView fontCallback;
    /**
     * Kept so initView can scroll to these rows once they are built, and so results can update the
     * password switch.
     */
    private QMUICommonListItemView pwdItem;
    private QMUICommonListItemView homeItem;
    private QMUICommonListItemView restoreItem;
    /**
     * Separate from the base class's picture picker, so font and picture results are handled by
     * their own picker.
     */
    private FilePickerHelper fontPicker;

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected int getTitleRes() {
        return R.string.scr_title_settings;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The base initView calls addItems, so these rows exist by now. Only the first extra found
        // acts, checked in the order fromDir, fromRemark, fromHome.
        super.initView(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("fromDir", false)) {
            scrollToRow(pwdItem);
        } else if (intent.getBooleanExtra("fromRemark", false)) {
            scrollToRow(restoreItem);
        } else if (intent.getBooleanExtra("fromHome", false)) {
            scrollToRow(homeItem);
        }
    }

    @Override
    protected void addItems() {
        section(R.string.scr_sec_security);
        pwdItem = createItem(R.string.scr_app_password, QMUICommonListItemView.ACCESSORY_TYPE_SWITCH);
        pwdItem.getSwitch().setChecked(PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false));
        // The switch shows the stored state; turning it on or off goes through the pattern
        // screens first and is written on their result.
        pwdItem.setDisableSwitchSelf(true);
        // The branch follows the stored flag rather than the switch, which only mirrors the flag.
        addRow(pwdItem, v -> {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                startActivityForResult(new Intent(this, PwdVerifyActivity.class), REQ_DISABLE_PWD);
            } else {
                startActivityForResult(new Intent(this, SettingPwdActivity.class), REQ_ENABLE_PWD);
            }
        });
        // Changing the password first verifies the current one. The verify result then starts
        // SettingPwdActivity under REQ_CHANGE_PWD.
        addAction(R.string.scr_change_password, null, v -> {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                startActivityForResult(new Intent(this, PwdVerifyActivity.class), REQ_VERIFY_CHANGE_PWD);
            } else {
                ToastHelper.showShortToast(getString(R.string.scr_password_off_hint));
            }
        });
        addSwitch(R.string.scr_fingerprint, "sp_key_of_is_enable_finger_printer", false, null);
        addSwitch(R.string.scr_recycle_confirm, "sp_key_of_is_recycle_confirm_hint", true, null);

        section(R.string.scr_sec_display);
        // Both night-mode switches are stored under their own keys, and both run
        // onNightModeChanged.
        addSwitch(R.string.scr_night_auto, "sp_key_of_is_night_mode_auto", true, this::onNightModeChanged);
        addSwitch(R.string.scr_night_manual, "sp_key_of_is_night_mode_hand", false, this::onNightModeChanged);
        // The stored ints are -1, 0 and 1 for the three labels in order, with -1 as the default.
        addChoice(R.string.scr_language, "sp_key_of_choosed_language", -1, R.array.scr_language_labels,
                new int[]{-1, 0, 1}, this::onLanguageChanged);
        QMUICommonListItemView dayIconItem = createItem(R.string.scr_icon_color_day, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        // The detail text is built from the stored colour index before the row is added.
        dayIconItem.setDetailText(iconColorText(false));
        addRow(dayIconItem, new DayIconColorClickListener(this, dayIconItem));
        QMUICommonListItemView nightIconItem = createItem(R.string.scr_icon_color_night, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        nightIconItem.setDetailText(iconColorText(true));
        addRow(nightIconItem, new NightIconColorClickListener(this, nightIconItem));
        fontCallback = createItem(R.string.scr_font, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        // Shows the stored font name, or scr_font_default when none is stored.
        fontCallback.setDetailText(PreferenceUtils.getStringOrDefault("sp_key_of_note_font_name", getString(R.string.scr_font_default)));
        addRow(fontCallback, new ManageFileActionClickListener(this));
        // values is null, so the index of the chosen label is stored directly.
        addChoice(R.string.scr_color_picker_style, "sp_key_of_note_color_picker_style", 0, R.array.scr_color_picker_styles, null, null);
        // Only the flag is stored, plus a toast asking for a restart.
        addSwitch(R.string.scr_screen_adapt, "sp_key_of_note_screen_adapt_enable", false,
                () -> ToastHelper.showShortToast(getString(R.string.scr_restart_to_apply)));
        addLink(R.string.scr_theme_manage, ThemeManageActivity.class);

        section(R.string.scr_sec_more);
        addLink(R.string.scr_title_edit, SettingEditActivity.class);
        addLink(R.string.scr_title_edit_markdown, SettingEditMarkdownActivity.class);
        addLink(R.string.scr_title_function_tool, SettingFunctionToolActivity.class);
        addLink(R.string.scr_title_function_tool_markdown, SettingFunctionToolMarkdownActivity.class);
        homeItem = addLink(R.string.scr_title_home_theme, SettingHomeThemeActivity.class);
        addLink(R.string.scr_title_app_widget, SettingAppWidgetActivity.class);

        section(R.string.scr_sec_backup);
        addLink(R.string.scr_title_backup, SettingBackupActivity.class);
        QMUICommonListItemView backupNowItem = createItem(R.string.scr_backup_now, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        addRow(backupNowItem, new ManageFileClickListener(this));
        // Asks for file permission first, then lists and restores a local backup.
        restoreItem = addAction(R.string.scr_restore_local, null, v -> requestManageFilePermission(this::chooseLocalBackup));
        addLink(R.string.scr_local_backups, BackupManageLocalActivity.class);
        addLink(R.string.scr_cloud_backups, BackupManageCloudActivity.class);
        QMUICommonListItemView scanItem = createItem(R.string.scr_scan_import, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        addRow(scanItem, new ManageFileCameraClickListener(this));

        section(R.string.scr_sec_about);
        addLink(R.string.scr_about, AboutActivity.class);
    }

    /**
     * The detail text of an icon colour row, in the form of the rows of the colour list.
     */
    private CharSequence iconColorText(boolean night) {
        // A missing index reads as 0. An index outside the names array shows no name but still
        // shows the swatch and the hex value.
        int index = PreferenceUtils.getIntOrDefault(night ? "sp_key_of_theme_icon_color_night" : "sp_key_of_theme_icon_color", 0);
        String[] names = ResourceUtils.getResourceStringArray(night ? R.array.theme_color_names_night : R.array.theme_color_names);
        int color = DrawableUtils.getThemeColor(index, night);
        // Shows a 30 dp swatch, the colour's name and its hex value.
        return new SpanUtils()
                .appendSpace(UiUtils.dpToPxInt(30), color)
                .append("    ")
                .append(index >= 0 && index < names.length ? names[index] : "")
                .append(": ")
                .append(QMUIColorHelper.colorToString(color))
                .create();
    }

    /**
     * Picks the custom icon colour (entry 14 of the colour list) for day or night mode.
     */
    void showCustomIconColorDialog(final QMUICommonListItemView item, final boolean night) {
        String valueKey = night ? "sp_key_of_theme_icon_color_value_night" : "sp_key_of_theme_icon_color_value";
        // The picker opens on the colour getThemeColor returns for index 14.
        ColorPickerUtils.showColorPickerSimple(this, item, valueKey, DrawableUtils.getThemeColor(14, night), color -> {
            // The value is stored by the picker; the index 14 makes the readers use it.
            PreferenceUtils.putInt2(night ? "sp_key_of_theme_icon_color_night" : "sp_key_of_theme_icon_color", 14);
            item.setDetailText(iconColorText(night));
            // The event lets other screens recolour their icons. The widget update is guarded so
            // that a failure there doesn't stop anything already done.
            EventBus.getDefault().post(new IconColorChangeEvent());
            try {
                NoteWidgetHelper.updateAllListWidgets();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Lists the local backups, newest first and preselected, and restores the chosen one with its
     * picture zip when it has one.
     */
    private void chooseLocalBackup() {
        // The lambda receives the backups found under the backup path.
        BackupRestorer.listLocalBackups(this, new File(FileUtils.getBackupPath()), list -> {
            if (list.isEmpty()) {
                showHintDialog(getString(R.string.restore_local_no_backup));
                return;
            }
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_choose_backup, null);
            me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
            view.findViewById(R.id.rl_content).setBackgroundResource(isNightMode() ? R.drawable.bg_radius_21_res_dark : R.drawable.bg_radius_21_res_light);
            ChooseBackupRvAdapter adapter = new ChooseBackupRvAdapter(this, list);
            // Keeps a single choice: every entry is cleared, the tapped one is set, and the whole
            // list is redrawn.
            adapter.setOnItemClickListener((v, position) -> {
                for (ChooseBackup backup : list) {
                    backup.setChoosed(false);
                }
                list.get(position).setChoosed(true);
                adapter.notifyDataSetChanged();
            });
            RecyclerView rv = view.findViewById(R.id.rv);
            rv.setLayoutManager(new FixLinearLayoutManager(this));
            rv.setAdapter(adapter);
            view.findViewById(R.id.tv_cancel).setOnClickListener(v -> DialogUtils.dismissViewDialog());
            view.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
                DialogUtils.dismissViewDialog();
                // Restores only when the adapter reports a chosen path, together with its picture
                // path.
                if (adapter.getChosenPath() != null) {
                    BackupRestorer.restoreFromJson(this, adapter.getChosenPath(), adapter.getChosenImagePath(), null);
                }
            });
            DialogUtils.showViewDialog(this, view, true, null);
        });
    }

    /**
     * Notifies open screens and refreshes both kinds of home-screen widget with the new mode.
     */
    private void onNightModeChanged() {
        EventBus.getDefault().post(new NightModeChangeEvent());
        NoteWidgetHelper.updateAllDirWidgets();
        NoteWidgetHelper.updateAllListWidgets();
    }

    private void onLanguageChanged() {
        // The language is applied when an activity attaches its context, so the open screens
        // are recreated.
        EventBus.getDefault().post(new ReCreateEvent());
        // The event reaches the other open screens, while this screen recreates itself directly.
        recreate();
    }

    /**
     * Storage and camera are both granted: scan a QR code (another device's backup, a theme, a
     * shared note) to import it.
     */
    void onCameraAndStorageGranted() {
        // The scan opens in CaptureActivity. Its result comes back to onActivityResult and goes to
        // ScanResultHandler through the default branch.
        com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(this);
        integrator.setCaptureActivity(CaptureActivity.class);
        integrator.setPrompt(getString(R.string.align_qr_code_hint));
        integrator.setCameraId(0);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }

    /**
     * The custom entry of the font list: pick a font file.
     */
    @Override
    public void chooseFont() {
        // Picks only after file permission. The lazily built picker is reused for later picks.
        requestManageFilePermission(() -> {
            if (fontPicker == null) {
                fontPicker = new FilePickerHelper(this);
            }
            fontPicker.pickFile("*/*", getString(R.string.scr_choose_font), false, true);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first and handles picture picks. The font handler is then given every result
        // together with the font row, before the RESULT_OK check.
        super.onActivityResult(requestCode, resultCode, data);
        if (fontPicker != null) {
            FontThemeUtils.handleFontPickResult(this, fontPicker, fontCallback, requestCode, resultCode, data);
        }
        // A cancelled pattern screen returns here, so the stored flag and the switch stay as they
        // were.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQ_ENABLE_PWD:
                PreferenceUtils.putBoolean2("sp_key_of_is_enable_pwd", true);
                // pwdItem's switch has no listener, so setting it here only changes the display.
                pwdItem.getSwitch().setChecked(true);
                // Locked folders and their notes keep a copy of the password.
                NoteRepository.setAllDirPassword(VipSyncUtils.getSettingPassword());
                break;
            case REQ_DISABLE_PWD:
                PreferenceUtils.putBoolean2("sp_key_of_is_enable_pwd", false);
                pwdItem.getSwitch().setChecked(false);
                break;
            case REQ_VERIFY_CHANGE_PWD:
                // A successful verify moves straight on to setting the new pattern.
                startActivityForResult(new Intent(this, SettingPwdActivity.class), REQ_CHANGE_PWD);
                break;
            case REQ_CHANGE_PWD:
                NoteRepository.setAllDirPassword(VipSyncUtils.getSettingPassword());
                break;
            default:
                // Because of the early return, only RESULT_OK results reach the scan handler. Its
                // callback posts UpdateNoteListEvent so note lists reload after an import.
                ScanResultHandler.handleScanResult(this, requestCode, resultCode, data, isNightMode(),
                        PreferenceUtils.getLongOrDefault("sp_key_of_selected_dir_id_new", 123L),
                        () -> EventBus.getDefault().post(new UpdateNoteListEvent()));
                break;
        }
    }
}
