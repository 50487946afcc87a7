/*
 * Backs up the note database to a JSON file plus a zip of the compressed media folder, optionally
 * uploads both to WebDAV or through AliyunCloudUtils, and separately exports chosen notes as a
 * JSON and zip pair for sharing. backupLocalAsync is the main entry: it opens a Realm, calls
 * buildLocalBackup to write the local files, then passes the resulting paths to
 * backupWithNetworkCheck, which applies the network rule before backupToCloud uploads. Progress
 * and completion travel through BackupProgressEvent posts, toasts and the callback interfaces
 * declared at the bottom. MyApplication's backing-up flag is raised inside buildLocalBackup and
 * cleared on the finishing paths. Old local and remote copies are pruned by trimOldLocalBackups
 * and trimCloudBackups.
 */
package me.zhouzhuo810.zznote.utils;

import android.graphics.Color;
import android.util.JsonWriter;
import android.view.Gravity;

import com.hjq.toast.ToastUtils;
import com.qmuiteam.qmui.util.QMUIColorHelper;
import com.yanzhenjie.andserver.util.Executors;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.BuildUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.IoUtils;
import me.zhouzhuo810.magpiex.utils.EventUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.ChooseBackup;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.common.bean.FunctionMarkdownEntity;
import me.zhouzhuo810.zznote.common.bean.LocalBackupResultEntity;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.entity.NoteHistoryColor;
import me.zhouzhuo810.zznote.entity.NoteMapNodeTable;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.entity.NoteSearchWord;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.entity.NoteTableCol;
import me.zhouzhuo810.zznote.entity.NoteTableRow;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.entity.NoteTheme;
import me.zhouzhuo810.zznote.event.BackupProgressEvent;
import me.zhouzhuo810.zznote.service.ImageBackupService;
import me.zhouzhuo810.zznote.widget.drawview.IPenConfig;

import org.litepal.LitePal;

import threadpool.AppExecutors;
import webdav.DavResource;
import webdav.WebDavClient;
import webdavimpl.WebDavClientImpl;

/**
 * Declared abstract and holding only static members, so it is never instantiated; all shared state
 * lives in preferences, the Realm and LitePal databases and the file system rather than in fields.
 */
public abstract class BackupUtils2 {
    /**
     * Appends a "settings" array to a JSON object the caller has already opened, so the writer
     * must be positioned inside an object because name() is called first. Every entry is an object
     * {key, value, type}, where type 0 tags an int, 1 a string and 2 a boolean, matching the
     * getter used on that line. A null writer returns at once and the enclosing object then has no
     * settings key.
     */
    private static void writeSettings(JsonWriter writer) throws IOException {
        if (writer == null) {
            return;
        }
        writer.name("settings").beginArray();
        // Each int value is read with the second argument as its fallback, so a device that never
        // changed a setting still exports a concrete number instead of leaving the entry out.
        writer.beginObject().name("key").value("sp_key_of_draw_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_draw_color", IPenConfig.PEN_CORLOUR)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_draw_stroke_width").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_draw_stroke_width", 20)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_replace_dialog_bg_alpha").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_replace_dialog_bg_alpha", 102)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_replace_dialog_mask_alpha").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_replace_dialog_mask_alpha", 76)).name("type").value(0).endObject();
        // The boolean block starts here: values come from getBoolean2 and carry type 2, so the
        // type field alone tells them apart from the int entries above and the string entries
        // further down.
        writer.beginObject().name("key").value("sp_key_of_is_read_mode").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_read_mode", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_tool_text_just_last_color").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_tool_text_just_last_color", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_tool_bg_just_last_color").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_tool_bg_just_last_color", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_read_mode_hide_tool").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_hide_tool", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_read_mode_show_float_button").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_show_float_button", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_draw_page_line").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_draw_page_line", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_share_enable_gradient").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_gradient", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_read_mode_double_click").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_double_click", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_read_mode_voice_key").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_voice_key", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_no_pic_mode").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_no_pic_mode", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_audio_bar").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_audio_bar", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_tool").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_tool", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_number").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_number", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_show_tool_text").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_show_tool_text", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_show_tool_setting_btn").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_show_tool_setting_btn", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_show_tool_text_markdown").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_show_tool_text_markdown", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_title_center").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_title_center", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_exit_copy").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_exit_copy", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_save_tts_file").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_save_tts_file", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_save_ok_hint").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_recycle_confirm_hint").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_recycle_confirm_hint", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_auto_delete").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_delete", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_auto_save").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_save", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_new_version_markdown").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_new_version_markdown", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_pwd").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_finger_printer").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_finger_printer", false)).name("type").value(2).endObject();
        // Back to an int entry among the booleans; the order of entries inside the array carries
        // no meaning, only the type field says how to read each value.
        writer.beginObject().name("key").value("sp_key_of_note_show_mode").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0)).name("type").value(0).endObject();
        // The settings password comes from VipSyncUtils instead of a direct preference read, and
        // is exported as a type 1 string entry like the other text values.
        writer.beginObject().name("key").value("sp_key_of_setting_pswd").name("value").value(VipSyncUtils.getSettingPassword()).name("type").value(1).endObject();
        // The function order preferences are stored as text and exported verbatim through
        // getString2, which takes no fallback argument, unlike the int and boolean reads.
        writer.beginObject().name("key").value("sp_key_of_function_sort").name("value").value(PreferenceUtils.getString2("sp_key_of_function_sort")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_function_sort_markdown").name("value").value(PreferenceUtils.getString2("sp_key_of_function_sort_markdown")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_table_function_sort").name("value").value(PreferenceUtils.getString2("sp_key_of_table_function_sort")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_mind_map_function_sort").name("value").value(PreferenceUtils.getString2("sp_key_of_mind_map_function_sort")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_sort_style").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1)).name("type").value(0).endObject();
        // Background picture paths for list, folder and editor screens, each in a day and a night
        // variant, are exported as raw path strings; the image files themselves are not part of
        // this array.
        writer.beginObject().name("key").value("sp_key_of_note_list_pic_path").name("value").value(PreferenceUtils.getString2("sp_key_of_note_list_pic_path")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_list_pic_path_night").name("value").value(PreferenceUtils.getString2("sp_key_of_note_list_pic_path_night")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_dir_pic_path").name("value").value(PreferenceUtils.getString2("sp_key_of_note_dir_pic_path")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_dir_pic_path_night").name("value").value(PreferenceUtils.getString2("sp_key_of_note_dir_pic_path_night")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_edit_pic_path").name("value").value(PreferenceUtils.getString2("sp_key_of_note_edit_pic_path")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_edit_pic_path_night").name("value").value(PreferenceUtils.getString2("sp_key_of_note_edit_pic_path_night")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_time_style").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_time_style", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_time_format").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_time_format", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_crop_style").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_crop_style", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_color_picker_style").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_color_picker_style", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_edit_fast_time_style").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_edit_fast_time_style", 0)).name("type").value(0).endObject();
        // Spacing, padding, font size and line-count values are plain ints with the literal
        // fallback shown, for example a line spacing of 6 and an edit padding of 16 when unset.
        writer.beginObject().name("key").value("sp_key_of_line_spacing").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing", 6)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_char_spacing").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_char_spacing", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_char_spacing_markdown").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_char_spacing_markdown", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_edit_padding").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_line_spacing_widget").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing_widget", 2)).name("type").value(0).endObject();
        // Color fallbacks here are resolved from app resources at export time, so the fallback
        // value written depends on the resources of the running build.
        writer.beginObject().name("key").value("sp_key_of_last_gap_line_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_last_gap_line_color", ResourceUtils.getResourceInt(R.color.text_main_day))).name("type").value(0).endObject();
        // A fallback parsed from hex text by Color.parseColor becomes a packed ARGB int; the same
        // literal serves as fallback for the four watermark and border keys.
        writer.beginObject().name("key").value("sp_key_of_note_custom_water_text_color_day").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_water_text_color_day", Color.parseColor("#A0888888"))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_water_text_color_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_water_text_color_night", Color.parseColor("#A0888888"))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_share_border_color_day").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_share_border_color_day", Color.parseColor("#A0888888"))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_share_border_color_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_share_border_color_night", Color.parseColor("#A0888888"))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_font_size").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_fast_words_font_size").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_fast_words_font_size", 12)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_list_font_size").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_stagger_lines").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_stagger_lines", 5)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_grid_lines").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_grid_lines", 3)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_def_lines").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_def_lines", 1)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_time_line_lines").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_time_line_lines", 2)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_img_text_lines").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_img_text_lines", 3)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_dir_font_size").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_font_size", 16)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_dir_min_line_height").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_min_line_height", 55)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_list_min_line_height").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_list_min_line_height", 55)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_widget_min_line_height").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_widget_min_line_height", 45)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_line_spacing_markdown").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing_markdown", 6)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_tool_text_size").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_tool_text_size", 16)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_tool_text_size_markdown").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_tool_text_size_markdown", 16)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_widget_font_size").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_widget_font_size", 14)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_font_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color", ResourceUtils.getResourceInt(R.color.note_font_default_day))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_tool_icon_color_day").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_icon_color_day", ResourceUtils.getResourceInt(R.color.text_main_day))).name("type").value(0).endObject();
        // The value expression is long enough that the chain continues on the next line, but the
        // entry shape {key, value, type 0} is the same as every other int entry.
        writer.beginObject().name("key").value("sp_key_of_note_custom_todo_uncheck_color_day").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_todo_uncheck_color_day", ResourceUtils.getResourceInt(R.color.todo_uncheck_default)))
                .name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_todo_uncheck_color_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_todo_uncheck_color_night", ResourceUtils.getResourceInt(R.color.todo_uncheck_default)))
                .name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_tool_icon_color_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_icon_color_night", ResourceUtils.getResourceInt(R.color.tool_icon_default_night))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_tool_bg_color_day").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_day", ResourceUtils.getResourceInt(R.color.tool_bg_default_day))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_tool_bg_color_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_night", ResourceUtils.getResourceInt(R.color.tool_bg_default_night))).name("type").value(0).endObject();
        // The tool text color fallback is the main text color with its alpha set to 0.7 by
        // QMUIColorHelper, so the exported fallback differs from the raw resource color.
        writer.beginObject().name("key").value("sp_key_of_note_custom_tool_text_color_day").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_text_color_day", QMUIColorHelper.setColorAlpha(ResourceUtils.getResourceInt(R.color.text_main_day), 0.7f))).name("type").value(0).endObject();
        // The night variant applies the same 0.7 alpha to the night tool icon color, not to the
        // day text color.
        writer.beginObject().name("key").value("sp_key_of_note_custom_tool_text_color_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_text_color_night", QMUIColorHelper.setColorAlpha(ResourceUtils.getResourceInt(R.color.tool_icon_default_night), 0.7f))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_dir_custom_font_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color", ResourceUtils.getResourceInt(R.color.text_main_day))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_edit_time_color_day").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_edit_time_color_day", ResourceUtils.getResourceInt(R.color.edit_time_color_day))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_edit_time_color_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_edit_time_color_night", ResourceUtils.getResourceInt(R.color.edit_time_color_night))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_edit_char_color_day").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_edit_char_color_day", ResourceUtils.getResourceInt(R.color.edit_char_color_day))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_edit_char_color_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_edit_char_color_night", ResourceUtils.getResourceInt(R.color.edit_char_color_night))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_theme_icon_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_theme_icon_color", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_theme_icon_color_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_theme_icon_color_night", 0)).name("type").value(0).endObject();
        // Theme icon colors fall back to the colorAccent resource, named with its full package
        // path here, which resolves to the same R class as the import.
        writer.beginObject().name("key").value("sp_key_of_theme_icon_color_value").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_theme_icon_color_value", ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_theme_icon_color_value_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_theme_icon_color_value_night", ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_dir_custom_font_color_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color_night", ResourceUtils.getResourceInt(R.color.text_main_night))).name("type").value(0).endObject();
        // The widget font color falls back first to the stored main font color and only then to
        // the resource default, so an unset widget color exports whatever main font color the user
        // picked.
        writer.beginObject().name("key").value("sp_key_of_note_custom_font_color_widget").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_widget", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color", ResourceUtils.getResourceInt(R.color.note_font_default_day)))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_font_color_markdown").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_markdown", ResourceUtils.getResourceInt(R.color.note_font_default_day))).name("type").value(0).endObject();
        // These label texts fall back to string resources fetched through AppContextHolder, so the
        // fallback written follows the locale active at export time.
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_yellow_text").name("value").value(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_yellow_text", AppContextHolder.getContext().getString(R.string.yellow_label))).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_blue_text").name("value").value(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_blue_text", AppContextHolder.getContext().getString(R.string.blue_label))).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_green_text").name("value").value(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_green_text", AppContextHolder.getContext().getString(R.string.green_label))).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_red_text").name("value").value(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_red_text", AppContextHolder.getContext().getString(R.string.red_label))).name("type").value(1).endObject();
        // Each color code has separate editor, widget, background and widget-title values; they
        // are exported as independent keys even where their fallbacks share a resource.
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_yellow").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", ResourceUtils.getResourceInt(R.color.code_yellow_text))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_yellow_widget").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget", ResourceUtils.getResourceInt(R.color.code_yellow_text))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_blue").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", ResourceUtils.getResourceInt(R.color.code_blue_text))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_blue_widget").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget", ResourceUtils.getResourceInt(R.color.code_blue_text))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_green").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", ResourceUtils.getResourceInt(R.color.code_green_text))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_green_widget").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget", ResourceUtils.getResourceInt(R.color.code_green_text))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_red").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", ResourceUtils.getResourceInt(R.color.code_red_text))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_red_widget").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget", ResourceUtils.getResourceInt(R.color.code_red_text))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_yellow_bg").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg", ResourceUtils.getResourceInt(R.color.code_yellow_bg))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_yellow_widget_bg").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget_bg", ResourceUtils.getResourceInt(R.color.code_yellow_widget_bg))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_yellow_widget_title_bg").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget_title_bg", ResourceUtils.getResourceInt(R.color.code_yellow_widget_bg))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_blue_bg").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg", ResourceUtils.getResourceInt(R.color.code_blue_bg))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_blue_widget_bg").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget_bg", ResourceUtils.getResourceInt(R.color.code_blue_widget_bg))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_blue_widget_title_bg").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget_title_bg", ResourceUtils.getResourceInt(R.color.code_blue_widget_bg))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_green_bg").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg", ResourceUtils.getResourceInt(R.color.code_green_bg))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_green_widget_bg").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget_bg", ResourceUtils.getResourceInt(R.color.code_green_widget_bg))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_green_widget_title_bg").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget_title_bg", ResourceUtils.getResourceInt(R.color.code_green_widget_bg))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_red_bg").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg", ResourceUtils.getResourceInt(R.color.code_red_bg))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_red_widget_bg").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget_bg", ResourceUtils.getResourceInt(R.color.code_red_widget_bg))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_color_code_red_widget_title_bg").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget_title_bg", ResourceUtils.getResourceInt(R.color.code_red_widget_bg))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_font_color_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night", ResourceUtils.getResourceInt(R.color.note_font_default_night))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_font_color_night_markdown").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night_markdown", ResourceUtils.getResourceInt(R.color.note_font_default_night))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_bg_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color", ResourceUtils.getResourceInt(R.color.note_bg_default))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_bg_color_markdown").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color_markdown", ResourceUtils.getResourceInt(R.color.note_bg_default))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_widget_bg_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_widget_bg_color", ResourceUtils.getResourceInt(R.color.widget_bg_default))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_widget_title_bg_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_widget_title_bg_color", ResourceUtils.getResourceInt(R.color.widget_bg_default))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_white_rect_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_white_rect_color", ResourceUtils.getResourceInt(R.color.tips_text_compact))).name("type").value(0).endObject();
        // The font color fallback is the platform constant Color.RED, while the background
        // fallback below is a parsed ARGB literal with partial alpha.
        writer.beginObject().name("key").value("sp_key_of_note_font_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_font_color", Color.RED)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_font_bg_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_font_bg_color", Color.parseColor("#80d76c00"))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_sign_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", ResourceUtils.getResourceInt(R.color.note_font_default_day))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_white_rect").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_white_rect", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_screen_adapt_enable").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_note_screen_adapt_enable", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_long_click_search_mode").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_note_long_click_search_mode", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_click_see_big_img").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_click_see_big_img", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_dir_sort").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_dir_sort", true)).name("type").value(2).endObject();
        // This key is spelled in upper case; it is written exactly as the preference key, so
        // whatever reads the array has to match that case.
        writer.beginObject().name("key").value("SP_KEY_OF_IS_ENABLE_DIR_DEF_OPEN").name("value").value(PreferenceUtils.getBoolean2("SP_KEY_OF_IS_ENABLE_DIR_DEF_OPEN", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_exit_def_dir").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_exit_def_dir", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_upload_btn").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_upload_btn", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_scan_btn").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_scan_btn", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_crop").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_web_sign").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_web_sign", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_phone_sign").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_phone_sign", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_email_sign").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_email_sign", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_list_bg").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_list_bg", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_list_bg_night").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_list_bg_night", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_dic_bg").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_dic_bg", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_dir_bg_night").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_dir_bg_night", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_edit_bg").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_edit_bg_night").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg_night", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_widget_title").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_widget_title", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_app_widget_hide_time").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_app_widget_hide_time", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_widget_bg_pic").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_widget_bg_pic", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_sui_shou_ji").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_sui_shou_ji", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_search_mode_show_toolbar").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_search_mode_show_toolbar", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_pull_restore_data").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_pull_restore_data", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_def_markdown").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_def_markdown", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_home_search_word_location").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_home_search_word_location", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_search_sign").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_search_sign", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_search_word_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_search_word_color", ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_custom_search_word_bg_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_search_word_bg_color", ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorRed))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_draw_bg_black").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_draw_bg_black", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_img_alpha").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_img_alpha", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_img_system_browser").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_img_system_browser", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_backup_hint").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_backup_hint", true)).name("type").value(2).endObject();
        // Backup schedule and network choice are exported too; the network type is the same
        // preference backupWithNetworkCheck reads, where 0 allows any network.
        writer.beginObject().name("key").value("sp_key_of_back_up_time").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_back_up_time", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_back_up_network_type").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_back_up_network_type", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_mind_map_def_text_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_text_color", Color.WHITE)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_mind_map_def_bg_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_bg_color", ResourceUtils.getResourceInt(R.color.mind_map_default_color))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_mind_map_def_line_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_line_color", ResourceUtils.getResourceInt(R.color.mind_map_default_color))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_mind_map_def_border_color").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_border_color", ResourceUtils.getResourceInt(R.color.mind_map_default_color))).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_tool_bar_lines").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_tool_bar_lines_markdown").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines_markdown", 1)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_speech_speed").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_speech_speed", 5)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_speech_pitch").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_speech_pitch", 5)).name("type").value(0).endObject();
        // The voice type is kept as a string entry with the text "0" as fallback, even though it
        // looks numeric, so it is tagged type 1.
        writer.beginObject().name("key").value("sp_key_of_tool_voice_type").name("value").value(PreferenceUtils.getStringOrDefault("sp_key_of_tool_voice_type", "0")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_time_qty_orientation").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_time_qty_orientation", 1)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_insert_pic_quality").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_insert_pic_quality", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_time_type_edit").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_time_type_edit", 0)).name("type").value(0).endObject();
        // Alpha values use the 0 to 255 range of a color channel, for example 153 for the edit
        // background and 255 for the fully opaque widget background.
        writer.beginObject().name("key").value("sp_key_of_note_edit_bg_alpha").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_edit_bg_alpha", 153)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_widget_bg_alpha").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_widget_bg_alpha", 255)).name("type").value(0).endObject();
        // One entry per function returned by FunctionSortUtils.loadFunctionSort(true), keyed by
        // the header prefix plus the function code; a function with code 5 produces the key
        // "sp_key_of_tool_text_header5" with the function name as value. The cast is unchecked, so
        // the list has to hold FunctionEntity items or the loop throws ClassCastException.
        for (FunctionEntity entity : (List<FunctionEntity>) FunctionSortUtils.loadFunctionSort(true)) {
            writer.beginObject().name("key").value("sp_key_of_tool_text_header" + entity.getFunctionCode()).name("value").value(entity.getName()).name("type").value(1).endObject();
        }
        // Same scheme for the markdown toolbar, using the markdown header prefix and
        // FunctionMarkdownEntity items; the number of entries depends on how many functions each
        // loader returns.
        for (FunctionMarkdownEntity entity : (List<FunctionMarkdownEntity>) FunctionMarkdownUtils.loadFunctionList(true)) {
            writer.beginObject().name("key").value("sp_key_of_tool_markdown_text_header" + entity.getFunctionCode()).name("value").value(entity.getName()).name("type").value(1).endObject();
        }
        // The cloud content type exported here is the value backupToCloud switches on to decide
        // between JSON only, JSON plus zip, or JSON plus individual media files.
        writer.beginObject().name("key").value("sp_key_of_back_up_cloud_content").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_back_up_cloud_content", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_disable_slide_close_edit").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_disable_slide_close_edit", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_disable_slide_close_edit_markdown").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_disable_slide_close_edit_markdown", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_list_first_line_bold").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_note_list_first_line_bold", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_list_first_line_big").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_note_list_first_line_big", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_list_round_border").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_note_list_round_border", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_list_show_ellipse").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_note_list_show_ellipse", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_time_auto_break").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_time_auto_break", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_address_auto_break").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_address_auto_break", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_auto_fast_tab").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_fast_tab", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_new_note_tab").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_new_note_tab", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_screen_light").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_screen_light", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_fast_words_enable").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_fast_words_enable", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_share_enable_water").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_water", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_share_enable_time").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_time", false)).name("type").value(2).endObject();
        // The share watermark text falls back to a fixed literal string when the user never set
        // one.
        writer.beginObject().name("key").value("sp_key_of_share_water_text").name("value").value(PreferenceUtils.getStringOrDefault("sp_key_of_share_water_text", "来自晨光记事的分享")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_share_water_position").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_share_water_position", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_share_time_type").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_share_time_type", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_share_time_format").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_share_time_format", 1)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_share_enable_rect").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_rect", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_share_enable_dash_line").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_dash_line", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_todo_del_line").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_todo_del_line", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_todo_voice").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_todo_voice", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_todo_space").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_todo_space", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_last_scroll_y").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_last_scroll_y", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_auto_order_list").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_order_list", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_edit_slide_bar_enable").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_edit_slide_bar_enable", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_last_scroll_y_markdown").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_last_scroll_y_markdown", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_night_mode_auto").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_auto", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_agree_privacy").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_agree_privacy", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_night_mode_hand").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_hand", false)).name("type").value(2).endObject();
        // Night mode start and end are stored as text times such as 19:00 and 07:00, so they are
        // exported as type 1 strings.
        writer.beginObject().name("key").value("sp_key_of_custom_night_mode_start_time").name("value").value(PreferenceUtils.getStringOrDefault("sp_key_of_custom_night_mode_start_time", "19:00")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_custom_night_mode_end_time").name("value").value(PreferenceUtils.getStringOrDefault("sp_key_of_custom_night_mode_end_time", "07:00")).name("type").value(1).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_todo_text_color").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_todo_text_color", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_is_enable_fast_word_sort").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_sort", true)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_insert_table_def_hnad_wh").name("value").value(PreferenceUtils.getBoolean2("sp_key_of_insert_table_def_hnad_wh", false)).name("type").value(2).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_choose_pic_style").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_choose_pic_style", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_tool_bar_position").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_position", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_tool_bar_position_markdown").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_position_markdown", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_number_bar_position").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_number_bar_position", 0)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_list_bg_alpha").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_list_bg_alpha", 153)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_dir_bg_alpha").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_bg_alpha", 153)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_list_bg_alpha_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_list_bg_alpha_night", 153)).name("type").value(0).endObject();
        // The keep count exported here is the same preference trimOldLocalBackups reads to decide
        // how many local backups survive, with 2 as fallback.
        writer.beginObject().name("key").value("sp_key_of_back_up_keep_qty").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_back_up_keep_qty", 2)).name("type").value(0).endObject();
        writer.beginObject().name("key").value("sp_key_of_note_dir_bg_alpha_night").name("value").value(PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_bg_alpha_night", 153)).name("type").value(0).endObject();
        // Closes only the settings array; the enclosing object stays open so buildLocalBackup can
        // go on writing fastWords.
        writer.endArray();
    }

    /**
     * Asynchronously lists the local JSON backup folder, pairs each file with a same-named zip in
     * the image backup folder, sorts the pairs, mirrors the first one into app-private storage on
     * scoped-storage builds and deletes pairs beyond the keep count. The work runs in the map step
     * of an Observable scheduled by AsyncUtils.applySchedulers; the result list goes to an empty
     * consumer and errors are only printed. The returned Disposable can cancel it, though
     * buildLocalBackup ignores it.
     */
    public static Disposable trimOldLocalBackups() {
        return Observable.just(FileUtils.getBackupPath())
                .map(s -> {
                    List<ChooseBackup> backuPList = new ArrayList<>();
                    // A missing backup folder skips everything, including the scoped-storage copy
                    // and the pruning, and yields an empty list.
                    File dir = new File(s);
                    if (dir.exists()) {
                        File[] files = dir.listFiles();
                        if (files != null) {
                            for (File finalF : files) {
                                // Subdirectories are removed with File.delete, which succeeds only
                                // for an empty directory; they never enter the list in either
                                // case.
                                if (finalF.isDirectory()) {
                                    finalF.delete();
                                } else {
                                    if (finalF.exists()) {
                                        ChooseBackup bp = new ChooseBackup();
                                        String fileName = finalF.getName();
                                        // Pairs by the base name before the first dot:
                                        // "backup.json" looks for "backup.zip" in the image backup
                                        // folder, and "a.b.json" looks for "a.zip". A name without
                                        // a dot gets no image pair and is kept with only its JSON
                                        // path.
                                        if (fileName.contains(".")) {
                                            String imgPath = FileUtils.getImageBackupPath() + fileName.substring(0, fileName.indexOf(".")) + ".zip";
                                            File f = new File(imgPath);
                                            if (f.exists()) {
                                                bp.setImageName(f.getName());
                                                bp.setImagePath(f.getAbsolutePath());
                                            }
                                        }
                                        bp.setName(finalF.getName());
                                        bp.setPath(finalF.getAbsolutePath());
                                        backuPList.add(bp);
                                    }
                                }
                            }
                        }
                        try {
                            // Orders by name descending, so when names sort by time the newest
                            // backup lands at index 0; null entries would sort first. A sorting
                            // failure is printed and the list stays in listing order.
                            Collections.sort(backuPList, new Comparator<ChooseBackup>() {
                                @Override
                                public int compare(ChooseBackup cs1, ChooseBackup cs2) {
                                    if (cs1 == null) {
                                        if (cs2 == null) {
                                            return 0;
                                        }
                                        return -1;
                                    } else {
                                        if (cs2 == null) {
                                            return 1;
                                        }
                                        String name1 = cs1.getName();
                                        String name2 = cs2.getName();
                                        return name2.compareTo(name1);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // keep a copy of the newest backup inside the app's private files dir
                        if (BuildUtils.isScopedStorage()) {
                            if (!backuPList.isEmpty()) {
                                ChooseBackup bp = backuPList.get(0);
                                String path = bp.getPath();
                                String imgPath = bp.getImagePath();
                                String rootDir = MyApplication.getINSTANCE().getFilesDir().getAbsolutePath();
                                String jsonSaveDirPath = rootDir + File.separator + "jsonBackup";
                                String imgSaveDirPath = rootDir + File.separator + "imageBackup";
                                // Clearing happens before the copy, so if the source cannot be
                                // opened the private folders are left empty rather than holding an
                                // older pair.
                                FileUtils.deleteDirContents(jsonSaveDirPath);
                                FileUtils.deleteDirContents(imgSaveDirPath);
                                FileUtils.ensureDir(jsonSaveDirPath);
                                FileUtils.ensureDir(imgSaveDirPath);

                                if (path != null) {
                                    String jsonTargetPath = jsonSaveDirPath + File.separator + bp.getName();
                                    // Only FileNotFoundException is caught; any other exception
                                    // from the copy leaves the map step, reaches the error
                                    // consumer, which prints it, and the pruning below does not
                                    // run.
                                    try {
                                        FileInputStream is = new FileInputStream(path);
                                        FileOutputStream os = new FileOutputStream(jsonTargetPath);
                                        FileUtils.copyStream(is, os);
                                        IoUtils.closeQuietly(is);
                                        IoUtils.closeQuietly(os);
                                    } catch (FileNotFoundException ignored) {
                                    }
                                }
                                if (imgPath != null) {
                                    String imgTargetPath = imgSaveDirPath + File.separator + bp.getImageName();
                                    try {
                                        FileInputStream is = new FileInputStream(imgPath);
                                        FileOutputStream os = new FileOutputStream(imgTargetPath);
                                        FileUtils.copyStream(is, os);
                                        IoUtils.closeQuietly(is);
                                        IoUtils.closeQuietly(os);
                                    } catch (FileNotFoundException ignored) {
                                    }
                                }
                            }
                        }
                        // Pruning example: with a keep count of 2 and five entries sorted
                        // descending, indices 2, 3 and 4 are deleted together with their paired
                        // zips, leaving indices 0 and 1. The preference is read again on each
                        // pass, so the stored value at that moment decides.
                        if (backuPList.size() > PreferenceUtils.getIntOrDefault("sp_key_of_back_up_keep_qty", 2)) {
                            for (int i = 0; i < backuPList.size(); i++) {
                                if (i > PreferenceUtils.getIntOrDefault("sp_key_of_back_up_keep_qty", 2) - 1) {
                                    ChooseBackup bp = backuPList.get(i);
                                    String path = bp.getPath();
                                    String imgPath = bp.getImagePath();
                                    // The JSON and the zip of a pair are deleted independently; an
                                    // entry without a paired zip only loses its JSON file.
                                    if (path != null) {
                                        FileUtils.deleteFile(path);
                                    }
                                    if (imgPath != null) {
                                        FileUtils.deleteFile(imgPath);
                                    }
                                }
                            }
                        }
                    }
                    // The returned list still includes the pruned entries; it only reaches the
                    // subscriber, which does nothing with it.
                    return backuPList;
                })
                .compose(AsyncUtils.applySchedulers())
                .subscribe(new Consumer<List<ChooseBackup>>() {
                    @Override
                    public void accept(List<ChooseBackup> r) {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        e.printStackTrace();
                    }
                });

    }

    /**
     * Exports the given note ids to the share directory as fileName.zip with attachments and
     * fileName.json with note data, on an andserver Executors thread, reporting through callback.
     * The zip is written first and its return value ignored; success is judged only by which files
     * exist afterwards. A null callback is allowed, since every call on it is guarded.
     */
    public static void exportNotesZip(String fileName,
                                      Long[] allIds,
                                      ZipExportCallback callback) {
        Executors.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }

                String dirPath = FileUtils.getShareDir().getAbsolutePath();
                // zipNotesWithImages returns null when the notes have no attachments or zipping
                // fails; the outcome check below looks at the file on disk, not at this return
                // value.
                zipNotesWithImages(allIds, dirPath, fileName + ".zip");

                try {
                    String jsonPath = dirPath + File.separator + fileName + ".json";
                    // Opens its own Realm on this executor thread, as writeJsonBackup does not
                    // receive one from the caller.
                    writeJsonBackup(allIds, jsonPath);
                    String basePath = dirPath + File.separator + fileName;
                    if (callback != null) {
                        File jsonFile = new File(basePath + ".json");
                        File zipFile = new File(basePath + ".zip");
                        // Outcome: JSON and zip both present gives onSuccessWithZip, JSON only
                        // gives onSuccess, no JSON gives onFail with a resource message. Any
                        // throwable from writing becomes onFail with its message, which may be
                        // null.
                        if (jsonFile.exists()) {
                            if (zipFile.exists()) {
                                callback.onSuccessWithZip(jsonFile.getAbsolutePath(), jsonFile.getName(), zipFile.getAbsolutePath(), zipFile.getName());
                            } else {
                                callback.onSuccess(jsonFile.getAbsolutePath(), jsonFile.getName());
                            }
                        } else {
                            callback.onFail(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.json_backup_missing));
                        }
                    }
                } catch (Throwable e) {
                    if (callback != null) {
                        callback.onFail(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Deletes older entries from the ZzNote folder under the configured WebDAV URL, keeping
     * keepCount of the newest .json files and keepCount of the newest other files. The folder URL
     * is built the same way as in backupToCloud, so both places must change together.
     */
    public static void trimCloudBackups(WebDavClient webDav, int keepCount) throws IOException {
        String url = PreferenceUtils.getString2("sp_key_of_webdav_url");
        String backupUrl;
        // A base URL ending in a slash gets "ZzNote" appended directly, otherwise "/ZzNote", so
        // both spellings of the preference produce exactly one separator.
        if (url.endsWith("/")) {
            backupUrl = url + "ZzNote";
        } else {
            backupUrl = url + "/ZzNote";
        }
        // A null listing skips trimming entirely and the method returns without deleting anything.
        List<DavResource> webDavFiles = webDav.list(backupUrl);
        if (webDavFiles != null) {
            // Newest modification time first; a null resource or a null date compares as smaller
            // than the other side, so such entries tend to sort toward the front and are counted
            // early.
            Collections.sort(webDavFiles, new Comparator<DavResource>() {
                @Override
                public int compare(DavResource m1, DavResource m2) {
                    if (m1 == null) {
                        return -1;
                    }
                    if (m2 == null) {
                        return 1;
                    }
                    if (m1.getModified() == null) {
                        return -1;
                    }
                    if (m2.getModified() == null) {
                        return 1;
                    }
                    return Long.compare(m2.getModified().getTime(), m1.getModified().getTime());
                }
            });
            // Example with keepCount 2 and .json files in order a, b, c, d: a and b reach counts 1
            // and 2 and are kept, c and d reach 3 and 4 and are queued for deletion. Every entry
            // whose name does not end in .json is counted in the second group the same way.
            int jsonFileCount = 0;
            int zipFileCount = 0;
            List<String> jsonFiles = new ArrayList<>();
            List<String> zipFiles = new ArrayList<>();
            for (DavResource webDavFile : webDavFiles) {
                // Entries without a name are neither counted nor deleted.
                if (webDavFile.getName() == null) {
                    continue;
                }
                if (webDavFile.getName().endsWith(".json")) {
                    jsonFileCount++;
                    if (jsonFileCount > keepCount) {
                        jsonFiles.add(webDavFile.getPath());
                    }
                } else {
                    zipFileCount++;
                    if (zipFileCount > keepCount) {
                        zipFiles.add(webDavFile.getPath());
                    }
                }
            }
            // Deletion happens only after the whole listing is classified, so deleting never
            // disturbs the iteration above.
            for (String file : jsonFiles) {
                // Each queued path becomes a full URL through WebDavUtils.buildWebDavUrl; a null
                // result skips that file. An exception from delete leaves the loop and the
                // remaining files stay on the server.
                String fileUrl = WebDavUtils.buildWebDavUrl(file);
                if (fileUrl == null) {
                    continue;
                }
                webDav.delete(fileUrl);
            }
            for (String file : zipFiles) {
                String fileUrl = WebDavUtils.buildWebDavUrl(file);
                if (fileUrl == null) {
                    continue;
                }
                webDav.delete(fileUrl);
            }
        }
    }

    /**
     * Uploads the finished local backup according to preferences: pan type 0 uses WebDAV
     * synchronously on the current thread, any other value goes through AliyunCloudUtils callbacks
     * and this method returns before that upload completes. shouldNotify picks the toast wording,
     * zipPath is the image zip or null, and callback receives onFinish on the completing paths.
     */
    private static void backupToCloud(boolean shouldNotify,
                                      String zipPath,
                                      String jsonPath,
                                      String jsonName,
                                      BackupCallback callback) throws IOException {
        int net = PreferenceUtils.getInt2("sp_key_of_back_up_cloud_pan_type");
        if (net == 0) {
            // WebDAV URL and credentials are read fresh from preferences on every call, so changes
            // in settings apply to the next backup without restarting anything.
            String url = PreferenceUtils.getString2("sp_key_of_webdav_url");
            String webDavName = PreferenceUtils.getString2("sp_key_of_webdav_username");
            String webDavPwd = PreferenceUtils.getString2("sp_key_of_webdav_pwd");

            WebDavClient webDav = new WebDavClientImpl();
            webDav.setCredentials(webDavName, webDavPwd);
            String backupUrl;
            if (url.endsWith("/")) {
                backupUrl = url + "ZzNote";
            } else {
                backupUrl = url + "/ZzNote";
            }

            // Creates the ZzNote folder on first use so the put calls below have a parent
            // collection.
            if (!webDav.exists(backupUrl)) {
                webDav.createDirectory(backupUrl);
            }

            // Content preference: 1 uploads the JSON only, 2 uploads the JSON plus the image zip,
            // and 0 or any other value uploads the JSON plus individual media files into
            // ZzNotePicture. The JSON upload below happens in every case.
            int backupType = PreferenceUtils.getIntOrDefault("sp_key_of_back_up_cloud_content", 0);
            boolean uploadImage = false;
            boolean uploadPic = true;
            switch (backupType) {
                case 1:
                    uploadPic = false;
                    break;
                case 2:
                    uploadImage = true;
                    uploadPic = false;
                    break;
            }

            File file = new File(jsonPath);
            // A missing JSON file is skipped without error; it is sent as text/plain under its
            // local file name.
            if (file.exists()) {
                webDav.put(backupUrl + File.separator + file.getName(), file, "text/plain");
            }
            // The zip goes up only when content type 2 is chosen and a zip was produced; its
            // progress is a single media event of 1 of 1.
            if (zipPath != null && uploadImage) {
                EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.media, 1, 1));
                File zip = new File(zipPath);
                if (zip.exists()) {
                    webDav.put(backupUrl + File.separator + zip.getName(), zip, "application/zip");
                }
            }

            // Individual media sync: files from the compress directory are uploaded into per-year
            // folders under ZzNotePicture, skipping names already present on the server.
            if (uploadPic) {
                String backupUrl2;
                if (url.endsWith("/")) {
                    backupUrl2 = url + "ZzNotePicture";
                } else {
                    backupUrl2 = url + "/ZzNotePicture";
                }
                if (!webDav.exists(backupUrl2)) {
                    webDav.createDirectory(backupUrl2);
                }
                // organizeByYear runs first and its exceptions are swallowed, so a failed
                // reorganisation does not stop the upload that follows.
                PhotoArchiver webDavPic = new PhotoArchiver(webDav, backupUrl2);
                try {
                    webDavPic.organizeByYear();
                } catch (Exception e) {
                }
                // Remote names are collected recursively across the year folders and compared by
                // file name only, so a changed local file whose name is unchanged is not uploaded
                // again.
                List<DavResource> webDavFiles = webDavPic.listFilesRecursive("");
                // A null listing of the compress directory leaves the upload list empty, so only
                // the toasts and completion steps run.
                File[] files = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().listFiles();
                List<File> uploadFiles = new ArrayList<>();
                if (files != null) {
                    for (File picFile : files) {
                        if (picFile.isDirectory()) {
                            continue;
                        }
                        String name = picFile.getName();
                        if (!containsFileName(webDavFiles, name)) {
                            // Only names that FileUtils classifies as image or voice files are
                            // uploaded; other files in the directory, such as a .nomedia marker,
                            // are left out.
                            if (FileUtils.isImageFile(name)
                                    || FileUtils.isVoiceFile(name)) {
                                uploadFiles.add(picFile);
                            }
                        }
                    }
                }
                int total = uploadFiles.size();
                // Collects distinct four-digit years from each file's lastModified before any
                // upload, so each year folder is ensured once; files modified in two different
                // years give two ensureFolder calls.
                List<String> years = new ArrayList<>();
                for (File picFile : uploadFiles) {
                    long time = picFile.lastModified();
                    String date = DateFormatUtils2.format2(new Date(time), "yyyy");
                    if (!years.contains(date)) {
                        years.add(date);
                    }
                }
                for (String year : years) {
                    webDavPic.ensureFolder(year);
                }

                // The counter only advances for files still present, so if a file vanishes between
                // listing and upload the last progress event shows fewer than total.
                int i = 1;
                for (File picFile : uploadFiles) {
                    if (picFile.exists()) {
                        EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.media, i, total));
                        // The year folder is chosen from the file's own lastModified date, the
                        // same date used above to ensure the folder exists.
                        webDavPic.uploadToYearFolder(picFile.getAbsolutePath(), picFile.getName(), new Date(picFile.lastModified()));
                        i++;
                    }
                }
            }
            // Picks one of several fixed toast texts by the content preference; with shouldNotify,
            // types 1 and 2 also append one of two words chosen by whether zipPath is null. A
            // content value other than 0, 1 or 2 shows no toast.
            if (shouldNotify) {
                int type = PreferenceUtils.getIntOrDefault("sp_key_of_back_up_cloud_content", 0);
                switch (type) {
                    case 0:
                        ToastUtils.show("\u672c\u5730\u548c\u4e91\u7aef\u6587\u672c\u5907\u4efd\u6210\u529f\uff0c\u672c\u5730\u548c\u4e91\u7aef\u56fe\u7247(\u5305\u542b\u5f55\u97f3)\u5907\u4efd\u6210\u529f");
                        break;
                    case 1:
                        ToastUtils.show("\u672c\u5730\u548c\u4e91\u7aef\u6587\u672c\u5907\u4efd\u6210\u529f\uff0c\u672c\u5730\u56fe\u7247(\u5305\u542b\u5f55\u97f3)\u5907\u4efd"
                                + (zipPath == null ? "\u5931\u8d25" : "\u6210\u529f")
                                + ", \u56fe\u7247\u672a\u5907\u4efd\u5230\u4e91\u7aef");
                        break;
                    case 2:
                        ToastUtils.show("\u672c\u5730\u548c\u4e91\u7aef\u6587\u672c\u5907\u4efd\u6210\u529f\uff0c\u672c\u5730\u548c\u4e91\u7aef\u56fe\u7247(\u5305\u542b\u5f55\u97f3)\u5907\u4efd"
                                + (zipPath == null ? "\u5931\u8d25" : "\u6210\u529f"));
                        break;
                }
            } else {
                int type = PreferenceUtils.getIntOrDefault("sp_key_of_back_up_cloud_content", 0);
                switch (type) {
                    case 0:
                        ToastUtils.show("\u672c\u5730\u548c\u4e91\u7aef\u6587\u672c\u5907\u4efd\u6210\u529f\uff0c\u672c\u5730\u548c\u4e91\u7aef\u56fe\u7247(\u5305\u542b\u5f55\u97f3)\u5907\u4efd\u6210\u529f");
                        break;
                    case 1:
                        ToastUtils.show("\u672c\u5730\u548c\u4e91\u7aef\u6587\u672c\u5907\u4efd\u6210\u529f\uff0c\u6ca1\u6709\u53ef\u5907\u4efd\u7684\u56fe\u7247(\u5305\u542b\u5f55\u97f3)");
                        break;
                    case 2:
                        ToastUtils.show("\u672c\u5730\u548c\u4e91\u7aef\u6587\u672c\u5907\u4efd\u6210\u529f\uff0c\u6ca1\u6709\u53ef\u5907\u4efd\u7684\u56fe\u7247(\u5305\u542b\u5f55\u97f3)");
                        break;
                }
            }
            // Completion is posted, onFinish called and the backing-up flag cleared before old
            // cloud files are trimmed, so the trim runs after the caller was told the backup
            // finished, and any exception it throws still propagates to the caller.
            EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.complete, 1, 1));
            if (callback != null) {
                callback.onFinish();
            }
            MyApplication.setIsBackuping(false);


            // Keeps up to 500 of each kind on the server; trimCloudBackups describes how the two
            // groups are counted.
            trimCloudBackups(webDav, 500);
        } else {
            // On this path every content value except 1 uploads individual media files, including
            // value 2; the image zip is not uploaded here.
            boolean uploadPictures = PreferenceUtils.getIntOrDefault("sp_key_of_back_up_cloud_content", 0) != 1;

            // Folder ids for JSON and images are resolved first, and all later steps run inside
            // its callbacks, each path ending with a complete event and onFinish.
            AliyunCloudUtils.ensureBackupFolders(new AliyunCloudUtils.BackupFoldersCallback() {
                @Override
                public void onFolderIds(String jsonFolderId, String imageFolderId) {
                    File file = new File(jsonPath);
                    if (file.exists()) {
                        // The JSON upload must succeed before any media is listed or uploaded; its
                        // failure handler ends the backup with an error toast.
                        AliyunCloudUtils.uploadFile(null, jsonFolderId, file, new AliyunCloudUtils.CreateFolderCallback() {
                            @Override
                            public void onSuccess(String fileName) {
                                if (uploadPictures) {
                                    File[] files = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().listFiles();
                                    if (files != null) {
                                        // Lists what is already in the image folder so
                                        // hasFileAliDisk can skip names already uploaded; the
                                        // listing result is a raw List passed straight through.
                                        AliyunCloudUtils.listAllFiles(null, imageFolderId, new AliyunCloudUtils.FileListCallback() {
                                            @Override
                                            public void onResult(String token, List webDavFiles) {
                                                ToastUtils.show(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.uploading_images));
                                                List<File> uploadFiles = new ArrayList<>();
                                                for (File file : files) {
                                                    String name = file.getName();
                                                    if (!ImageBackupService.hasFileAliDisk(webDavFiles, name)) {
                                                        if (FileUtils.isImageFile(name)
                                                                || FileUtils.isVoiceFile(name)) {
                                                            uploadFiles.add(file);
                                                        }
                                                    }
                                                }
                                                // Uploads one file at a time through
                                                // uploadFilesSequentially; only after the last one
                                                // are completion posted, old JSON files trimmed and
                                                // the done toast shown.
                                                uploadFilesSequentially(uploadFiles, imageFolderId, 0, new FinishCallback() {
                                                    @Override
                                                    public void onFinish() {
                                                        EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.complete, 1, 1));
                                                        if (callback != null) {
                                                            callback.onFinish();
                                                        }

                                                        AliyunCloudUtils.trimCloudFiles(null, jsonFolderId, null);

                                                        ToastUtils.show(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.cloud_backup_done));
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure() {
                                                EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.complete, 1, 1));
                                                if (callback != null) {
                                                    callback.onFinish();
                                                }
                                                ToastUtils.show(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.cloud_backup_failed));
                                            }
                                        });
                                    } else {
                                        // With no readable compress directory the backup ends here
                                        // with completion and onFinish but without the done toast
                                        // or the trim.
                                        EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.complete, 1, 1));
                                        if (callback != null) {
                                            callback.onFinish();
                                        }
                                    }
                                } else {
                                    // JSON only: completion, trimming of the JSON folder and the
                                    // done toast follow directly after the JSON upload.
                                    EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.complete, 1, 1));
                                    if (callback != null) {
                                        callback.onFinish();
                                    }


                                    AliyunCloudUtils.trimCloudFiles(null, jsonFolderId, null);

                                    ToastUtils.show(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.cloud_backup_done));
                                }
                            }

                            @Override
                            public void onFailure(String msg) {
                                // A failed JSON upload ends the backup: the flag is cleared and
                                // the error toast appends the server message when there is one.
                                EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.complete, 1, 1));
                                if (callback != null) {
                                    callback.onFinish();
                                }
                                MyApplication.setIsBackuping(false);
                                ToastUtils.show(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.cloud_backup_error) + (msg == null ? "" : msg));
                            }
                        });
                    } else {
                        // A missing local JSON file finishes quietly with no toast and no upload.
                        MyApplication.setIsBackuping(false);
                        EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.complete, 1, 1));
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                }

                @Override
                public void onNameError(String msg) {
                    MyApplication.setIsBackuping(false);
                    EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.complete, 1, 1));
                    if (callback != null) {
                        callback.onFinish();
                    }
                    if (msg != null) {
                        ToastUtils.show(msg);
                    }
                }
            });
        }
    }

    /**
     * Uploads files[index] and, from its callback, calls itself with index + 1, so uploads run
     * strictly one after another without a loop; files must be non-null. For three files the
     * progress events read 1/3, 2/3, 3/3 and then callback.onFinish runs; an empty list finishes
     * at once.
     */
    public static void uploadFilesSequentially(List<File> files, String parentId, int index, FinishCallback callback) {
        if (index < files.size()) {
            AliyunCloudUtils.uploadFile(null, parentId, files.get(index), new AliyunCloudUtils.CreateFolderCallback() {
                @Override
                public void onSuccess(String fileName) {
                    // Progress is posted only for successful uploads, as the number of files done
                    // out of the list size.
                    EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.media, index + 1, files.size()));
                    uploadFilesSequentially(files, parentId, index + 1, callback);
                }

                @Override
                public void onFailure(String msg) {
                    // A failed upload is skipped and the chain carries on, so one bad file does
                    // not stop the rest or the final callback.
                    uploadFilesSequentially(files, parentId, index + 1, callback);
                }
            });
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Linear scan comparing fileName with each resource name by exact, case-sensitive equality; an
     * empty list returns false. fileName must be non-null because equals is called on it.
     */
    public static boolean containsFileName(List<DavResource> files, String fileName) {
        if (CollectionUtils.isEmpty(files)) {
            return false;
        }

        for (DavResource file : files) {
            if (fileName.equals(file.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs a full local backup on an AppExecutors thread, then uploads it when cloud backup is
     * enabled. callback receives onStart first, onError on an exception, and onFinish from the
     * finally block in every case, besides any onFinish from the branches inside.
     */
    public static void backupLocalAsync(String name,
                                        BackupCallback callback) {
        AppExecutors.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                // The Realm is opened inside the runnable because Realm instances are tied to the
                // thread that opened them; buildLocalBackup uses it for all note queries.
                Realm realm = Realm.getDefaultInstance();
                try {
                    LocalBackupResultEntity backupResult = buildLocalBackup(realm, name);
                    String zipPath = backupResult.getImgPath();
                    String jsonPath = backupResult.getJsonPath();
                    String jsonName = backupResult.getJsonName();
                    backupResult.getImgName();

                    // Notification wording for the cloud step depends on whether a media zip was
                    // produced, that is whether the returned image path is non-empty.
                    boolean shouldNotify = !MagpieStrings.isEmpty(zipPath);

                    if (VipSyncUtils.isCloudBackupEnabled()) {
                        backupWithNetworkCheck(shouldNotify, zipPath, jsonPath, jsonName, callback);
                    } else {
                        MyApplication.setIsBackuping(false);
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                } catch (Exception e) {
                    // Any exception from building or uploading is printed and reported through
                    // onError with its localized message, which may be null.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e.getLocalizedMessage());
                    }
                } finally {
                    // buildLocalBackup already closes this Realm on its normal path, so the
                    // isClosed check keeps a second close from happening; on its early-return
                    // paths this is where the Realm is closed.
                    if (realm != null && !realm.isClosed()) {
                        realm.close();
                    }
                    MyApplication.setIsBackuping(false);
                    if (callback != null) {
                        callback.onFinish();
                    }
                }
            }
        });
    }

    /**
     * Applies the network preference before uploading: 0 uploads on any connection, any other
     * value only over Wi-Fi. Without Wi-Fi the local backup stands, a toast reports it and
     * completion is signalled here instead of in backupToCloud.
     */
    public static void backupWithNetworkCheck(boolean shouldNotify,
                                              String zipPath,
                                              String jsonPath,
                                              String jsonName,
                                              BackupCallback callback) throws IOException {
        int net = PreferenceUtils.getIntOrDefault("sp_key_of_back_up_network_type", 0);
        if (net == 0) {
            backupToCloud(shouldNotify, zipPath, jsonPath, jsonName, callback);
        } else {
            // NetworkHelper checks the current connection at call time; a connection that drops
            // later is not rechecked.
            boolean connected = NetworkHelper.isWifiConnected(AppContextHolder.getContext());
            if (connected) {
                backupToCloud(shouldNotify, zipPath, jsonPath, jsonName, callback);
            } else {
                if (shouldNotify) {
                    // When called from backupLocalAsync, shouldNotify true already means zipPath
                    // is non-empty, so the suffix takes the non-null branch.
                    ToastUtils.show(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.local_backup_not_wifi) + (zipPath == null ? "\u5931\u8d25" : "\u6210\u529f"));
                } else {
                    ToastUtils.show(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.local_backup_done_not_wifi));
                }

                MyApplication.setIsBackuping(false);
                EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.complete, 1, 1));
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }
    }

    /**
     * Writes the full local backup: zips the compress directory into the image backup folder, then
     * streams every folder, note, style, table, mind map, optional settings and word lists into
     * fileName.json in the backup folder. Returns an entity with the paths set only when the JSON
     * was completed; on out-of-memory or when no folders are returned it comes back with no fields
     * set. It closes the passed Realm on the normal path.
     */
    public static LocalBackupResultEntity buildLocalBackup(Realm realm, String fileName) throws IOException {
        LocalBackupResultEntity backupResultEntity = new LocalBackupResultEntity();
        String saveDir = FileUtils.getBackupPath();
        File saveDirFile = new File(saveDir);
        if (!saveDirFile.exists()) {
            saveDirFile.mkdirs();
        }
        String name = fileName + ".json";
        // The path is built without a separator, so FileUtils.getBackupPath must end with one; the
        // same holds for getImageBackupPath below.
        String path = saveDir + name;

        // The backing-up flag is raised here and cleared by the finishing paths in
        // backupLocalAsync, backupWithNetworkCheck and backupToCloud.
        MyApplication.setIsBackuping(true);
        File imgDir = new File(FileUtils.getImageBackupPath());
        if (!imgDir.exists()) {
            imgDir.mkdirs();
        }

        EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.prepare, 1, 1));
        LogUtils2.startTiming("BackupService zip image");

        String zipName = fileName + ".zip";
        String zipPath = FileUtils.getImageBackupPath() + zipName;
        File zipFile = new File(zipPath);
        File rootDir = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory();
        boolean hasImg = false;
        String imgSavePath = null;
        File[] files = rootDir.listFiles();
        // A null or empty compress directory produces no zip, leaving hasImg false and
        // imgBackupPath null in the JSON.
        if (files != null && files.length > 0) {
            List<File> fileList = new ArrayList<>();
            for (File file : files) {
                if (file.exists()) {
                    fileList.add(file);
                }
            }

            // Skips zipping only when the sole file is the .nomedia marker; a directory holding
            // .nomedia plus one image passes both files to the zip writer.
            if (fileList.size() != 1 || !fileList.get(0).getName().equals(".nomedia")) {
                try {
                    // hasImg reflects what the zip writer reports; an exception is printed and
                    // leaves hasImg false, so the backup carries on without an image archive.
                    hasImg = BackupZipWriter.zipFiles(fileList, zipFile, zipName);
                    if (hasImg) {
                        imgSavePath = zipPath;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        LogUtils2.endTiming("BackupService zip image");

        EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.text, 1, 1));
        List<NoteDir> dirs = NoteRepository.getAllDirs(realm);

        // Only notes returned by queryUnlockedNotes are checked for a missing folder below.
        List<Note> allNotes = NoteRepository.queryUnlockedNotes(realm);
        if (allNotes != null) {
            // reassign notes whose folder no longer exists
            for (Note note : allNotes) {
                // Each note whose dirId no longer exists is moved to dirId 123 in its own
                // transaction; any transaction already open on this Realm is cancelled first so
                // beginTransaction does not fail, which discards that transaction's pending
                // changes.
                if (!NoteRepository.isDirExists(realm, note.getDirId())) {
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.beginTransaction();
                    note.setDirId(123L);
                    realm.commitTransaction();
                }
            }
        }

        // A null folder list skips writing the JSON entirely and returns the empty entity without
        // closing the Realm.
        if (dirs != null) {
            File jsonFile = new File(path);
            FileUtils.createFileIfMissing(jsonFile);
            FileOutputStream fos = new FileOutputStream(jsonFile);
            // The version number 4 is written into the header of this full backup, while the note
            // export in writeJsonBackup writes 3.
            int platformVersionCode = 4;
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
            try {
                // The header records where media originally lived and the zip path, which is
                // written as JSON null when no zip was made.
                writer.beginObject()
                        .name("version").value(platformVersionCode)
                        .name("fileName").value(name)
                        .name("platform").value("android")
                        .name("originImgPath").value(com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath())
                        .name("imgBackupPath").value(imgSavePath)
                        .name("dir")
                        .beginArray();
                for (NoteDir dir : dirs) {
                    writer.beginObject()
                            .name("id").value(dir.getId())
                            .name("name").value(dir.getName())
                            .name("sortNum").value(dir.getSortNum())
                            .name("pwd").value(dir.getPassword())
                            .name("hideNumber").value(dir.isHideNumber())
                            .name("number").value(dir.getNumber())
                            .name("pid").value(dir.getPid())
                            .name("bgColor").value(dir.getBgColor())
                            .name("expand").value(dir.isExpand())
                            .name("layoutMode").value(dir.getLayoutMode())
                            .name("sortStyle").value(dir.getSortStyle())
                            .name("dirCount").value(dir.getDirCount());

                    // Notes are fetched per folder; a null result closes the folder object without
                    // a "notes" key rather than with an empty array.
                    List<Note> notes = NoteRepository.queryNotesByDirSorted(realm, dir.getId());
                    if (notes == null) {
                        writer.endObject();
                        continue;
                    }
                    writer.name("notes").beginArray();
                    for (Note note : notes) {
                        // previewContent falls back to the title cut to 160 characters when the
                        // stored preview is null.
                        writer.beginObject()
                                .name("id").value(note.getId())
                                .name("time").value(note.getTime())
                                .name("date").value(note.getDate())
                                .name("title").value(note.getTitle())
                                .name("content").value(note.getContent())
                                .name("previewContent").value(note.getPreviewContent() == null ? abbreviatePreview(note.getTitle()) : note.getPreviewContent())
                                .name("timeMills").value(note.getTimeMills())
                                .name("level").value(note.getLevel())
                                .name("isDelete").value(note.isDelete())
                                .name("picFilePath").value(note.getPicFilePath())
                                .name("voiceFilePath").value(note.getVoiceFilePath())
                                .name("voiceDuration").value(note.getVoiceDuration())
                                .name("dirId").value(note.getDirId())
                                .name("pwd").value(note.getPassword())
                                .name("firstLetter").value(note.getFirstLetter())
                                .name("createTimeMills").value(note.getCreateTimeMills())
                                .name("colorCode").value(note.getColorCode())
                                .name("customColor").value(note.getCustomColor())
                                .name("isHint").value(note.isHint())
                                .name("isTop").value(note.isTop())
                                .name("hintTime").value(note.getHintTime())
                                .name("bgFilePath").value(note.getBgFilePath())
                                .name("isMarkdown").value(note.isMarkdown())
                                .name("lastSelection").value(note.getLastSelection())
                                .name("lastScrollY").value(note.getLastScrollY())
                                .name("lastWebScrollY").value(note.getLastWebScrollY())
                                .name("firstImgPath").value(note.getFirstImgPath())
                                .name("styles")
                                .beginArray();
                        // Stored styles of types 10, 14, 13, 11 and 15 are left out; types 10, 14,
                        // 15 and 11 are then rebuilt from the content text by the parsers below,
                        // so their positions follow the current content.
                        List<NoteTextStyle> styles = LitePal.where("noteId = ? AND spanType != ? AND spanType != ? AND spanType != ? AND spanType != ? AND spanType != ?",
                                        note.getId() + "", "10", "14", "13", "11", "15")
                                .find(NoteTextStyle.class);
                        // Parsed spans are appended after the stored ones, so the styles array
                        // lists database spans first, then image, table, mind map and checkbox
                        // spans.
                        List<NoteTextStyle> imgSpans = parseImageSpans(note.getContent());
                        if (!CollectionUtils.isEmpty(imgSpans)) {
                            styles.addAll(imgSpans);
                        }
                        List<NoteTextStyle> tableSpans = parseTableSpans(note.getContent());
                        if (!CollectionUtils.isEmpty(tableSpans)) {
                            styles.addAll(tableSpans);
                        }
                        List<NoteTextStyle> mindMapSpans = parseMindMapSpans(note.getContent());
                        if (!CollectionUtils.isEmpty(mindMapSpans)) {
                            styles.addAll(mindMapSpans);
                        }
                        List<NoteTextStyle> checkArray = parseCheckboxSpans(note.getContent());
                        if (!CollectionUtils.isEmpty(checkArray)) {
                            styles.addAll(checkArray);
                        }
                        if (!CollectionUtils.isEmpty(styles)) {
                            for (NoteTextStyle style : styles) {
                                writer.beginObject();
                                writer.name("id")
                                        .value(style.getId())
                                        .name("noteId")
                                        .value(note.getId())
                                        .name("spanType")
                                        .value(style.getSpanType())
                                        .name("textSize")
                                        .value(style.getTextSize())
                                        .name("textColor")
                                        .value(style.getTextColor())
                                        .name("spanStart")
                                        .value(style.getSpanStart())
                                        .name("imgPath")
                                        .value(style.getImgPath())
                                        .name("relativeId")
                                        .value(style.getRelativeId())
                                        .name("checked")
                                        .value(style.isChecked())
                                        .name("createTime")
                                        .value(style.getCreateTime())
                                        .name("spanEnd")
                                        .value(style.getSpanEnd())
                                        .name("alignType")
                                        .value(style.getAlignType());
                                writer.endObject();
                            }
                        }
                        writer.endArray();
                        writer.endObject();
                    }
                    writer.endArray();
                    writer.endObject();
                }
                writer.endArray();
            } catch (OutOfMemoryError error) {
                IoUtils.closeQuietly(writer);
                IoUtils.closeQuietly(fos);
                ToastUtils.show(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.backup_out_of_memory));
                EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.complete, 1, 1));
                return backupResultEntity;
            }
            try {
                writer.name("tables").beginArray();
                // All tables in the database are exported, not only those of the notes written
                // above; rows and columns are fetched with one query per table and per row.
                List<NoteTable> tables = LitePal.findAll(NoteTable.class);
                if (!CollectionUtils.isEmpty(tables)) {
                    for (NoteTable table : tables) {
                        writer.beginObject()
                                .name("id").value(table.getId())
                                .name("baseObjId").value(table.getBaseObjId())
                                .name("createTime").value(table.getCreateTime())
                                .name("updateTime").value(table.getUpdateTime())
                                .name("noteId").value(table.getNoteId())
                                .name("handWH").value(table.isHandWH())
                                .name("rows");
                        writer.beginArray();

                        List<NoteTableRow> rows = LitePal.where("tableId = ?", table.getId() + "")
                                .find(NoteTableRow.class);
                        if (!CollectionUtils.isEmpty(rows)) {
                            for (NoteTableRow row : rows) {
                                writer.beginObject()
                                        .name("id").value(row.getId())
                                        .name("baseObjId").value(row.getBaseObjId())
                                        .name("tableId").value(row.getTableId())
                                        .name("rowIndex").value(row.getRowIndex())
                                        .name("createTime").value(row.getCreateTime())
                                        .name("updateTime").value(row.getUpdateTime())
                                        .name("rowHeight").value(row.getRowHeight())
                                        .name("noteId").value(row.getNoteId())
                                        .name("cols");
                                writer.beginArray();

                                List<NoteTableCol> cols = LitePal.where("rowId = ?", row.getId() + "")
                                        .find(NoteTableCol.class);
                                if (!CollectionUtils.isEmpty(cols)) {
                                    for (NoteTableCol col : cols) {
                                        writer.beginObject()
                                                .name("id").value(col.getId())
                                                .name("baseObjId").value(col.getBaseObjId())
                                                .name("rowId").value(col.getRowId())
                                                .name("colIndex").value(col.getColIndex())
                                                .name("isBold").value(col.isBold())
                                                .name("isItalic").value(col.isItalic())
                                                .name("textColor").value(col.getTextColor())
                                                .name("textSize").value(col.getTextSize())
                                                .name("bgColor").value(col.getBgColor())
                                                .name("borderWidth").value(col.getBorderWidth())
                                                .name("borderColor").value(col.getBorderColor())
                                                .name("gravity").value(col.getGravity() == 0 ? Gravity.CENTER : col.getGravity())
                                                .name("text").value(col.getText())
                                                .name("padding").value(col.getPadding())
                                                .name("noteId").value(col.getNoteId())
                                                .name("createTime").value(col.getCreateTime())
                                                .name("updateTime").value(col.getUpdateTime())
                                                .name("colWidth").value(col.getColWidth())
                                                .name("tableId").value(col.getTableId());
                                        writer.endObject();
                                    }
                                }
                                writer.endArray();
                                writer.endObject();
                            }
                        }
                        writer.endArray();
                        writer.endObject();
                    }
                }
                writer.endArray();

                writer.name("mindMaps").beginArray();
                // Each mind map is written starting from its root node, the one with pid 0; a map
                // without such a node is skipped entirely.
                List<NoteMapTable> mapTables = LitePal.findAll(NoteMapTable.class);
                if (!CollectionUtils.isEmpty(mapTables)) {
                    for (NoteMapTable mapTable : mapTables) {
                        NoteMapNodeTable mapNode =
                                LitePal.where("tableId = ? AND pid = ?", mapTable.getId() + "", "0")
                                        .findFirst(NoteMapNodeTable.class);
                        if (mapNode == null) {
                            continue;
                        }
                        writer.beginObject()
                                .name("id").value(mapTable.getId())
                                .name("baseObjId").value(mapTable.getBaseObjId())
                                .name("createTime").value(mapTable.getCreateTime())
                                .name("updateTime").value(mapTable.getUpdateTime())
                                .name("noteId").value(mapTable.getNoteId())
                                .name("node");
                        writer.beginObject()
                                .name("id").value(mapNode.getId())
                                .name("baseObjId").value(mapNode.getBaseObjId())
                                .name("pid").value(mapNode.getPid())
                                .name("tableId").value(mapNode.getTableId())
                                .name("content").value(mapNode.getContent())
                                .name("bgColor").value(mapNode.getBgColor())
                                .name("textSize").value(mapNode.getTextSize())
                                .name("lineColor").value(mapNode.getLineColor())
                                .name("borderColor").value(mapNode.getBorderColor())
                                .name("textColor").value(mapNode.getTextColor())
                                .name("position").value(mapNode.getPosition())
                                .name("createTime").value(mapNode.getCreateTime())
                                .name("updateTime").value(mapNode.getUpdateTime())
                                .name("noteId").value(mapNode.getNoteId())
                                .name("nodes");
                        writer.beginArray();

                        // Child nodes are written recursively inside the root's "nodes" array,
                        // producing one nested object per node.
                        writeMapNodes(writer, mapTable.getId(), mapNode.getId());

                        writer.endArray();
                        writer.endObject();
                        writer.endObject();
                    }
                }
                writer.endArray();

                // Settings are included unless the user switched the option off; the fallback of
                // true means they are written by default.
                if (PreferenceUtils.getBoolean2("sp_key_of_is_backup_settings", true)) {
                    writeSettings(writer);
                }

                writer.name("fastWords").beginArray();
                // Fast words, search words and themes are ordered by sortIndex, ties broken by the
                // newest createTime.
                List<NoteFastWord> fastWords = LitePal.order("sortIndex, createTime desc").find(NoteFastWord.class);
                if (!CollectionUtils.isEmpty(fastWords)) {
                    for (NoteFastWord word : fastWords) {
                        writer.beginObject();
                        writer.name("id").value(word.getId());
                        writer.name("baseObjId").value(word.getBaseObjId());
                        writer.name("title").value(word.getTitle());
                        writer.name("content").value(word.getContent());
                        writer.name("index").value(word.getIndex());
                        writer.name("markdown").value(word.isMarkdown());
                        writer.name("createTime").value(word.getCreateTime());
                        writer.name("sortIndex").value(word.getSortIndex());
                        writer.endObject();
                    }
                }
                writer.endArray();

                writer.name("searchWords").beginArray();
                List<NoteSearchWord> searchWords = LitePal.order("sortIndex, createTime desc").find(NoteSearchWord.class);
                if (!CollectionUtils.isEmpty(searchWords)) {
                    for (NoteSearchWord word : searchWords) {
                        writer.beginObject();
                        writer.name("id").value(word.getId());
                        writer.name("baseObjId").value(word.getBaseObjId());
                        writer.name("title").value(word.getTitle());
                        writer.name("content").value(word.getContent());
                        writer.name("createTime").value(word.getCreateTime());
                        writer.name("sortIndex").value(word.getSortIndex());
                        writer.endObject();
                    }
                }
                writer.endArray();

                writer.name("themes").beginArray();
                List<NoteTheme> themes = LitePal.order("sortIndex, createTime desc").find(NoteTheme.class);
                if (!CollectionUtils.isEmpty(themes)) {
                    for (NoteTheme theme : themes) {
                        writer.beginObject();
                        writer.name("id").value(theme.getId());
                        writer.name("name").value(theme.getName());
                        writer.name("note").value(theme.getNote());
                        writer.name("content").value(theme.getContent());
                        writer.name("createTime").value(theme.getCreateTime());
                        writer.name("updateTime").value(theme.getUpdateTime());
                        writer.name("sortIndex").value(theme.getSortIndex());
                        writer.endObject();
                    }
                }
                writer.endArray();

                writer.name("historyColors").beginArray();
                List<NoteHistoryColor> historyColors = LitePal.findAll(NoteHistoryColor.class);
                if (!CollectionUtils.isEmpty(historyColors)) {
                    for (NoteHistoryColor color : historyColors) {
                        writer.beginObject();
                        writer.name("id").value(color.getId());
                        writer.name("color").value(color.getColor());
                        writer.name("colorType").value(color.getColorType());
                        writer.name("useTimes").value(color.getUseTimes());
                        writer.name("lastUseTime").value(color.getLastUseTime());
                        writer.name("createTime").value(color.getCreateTime());
                        writer.endObject();
                    }
                }
                writer.endArray();

                // Closing the top-level object, flushing and closing must happen before the trim
                // below, so the new JSON is complete on disk when the folder is listed.
                writer.endObject();
                writer.flush();
                IoUtils.closeQuietly(writer);
                IoUtils.closeQuietly(fos);

                // The last backup time is stored only when the whole JSON was written without
                // running out of memory.
                PreferenceUtils.putLong2("sp_key_of_last_back_up_time", System.currentTimeMillis());

                // Pruning runs asynchronously and its Disposable is not kept, so this method
                // returns without waiting for old backups to be removed.
                trimOldLocalBackups();

                // The image name is always set while the image path stays null when no zip exists;
                // callers test the path to tell whether media was archived.
                backupResultEntity.setJsonName(name);
                backupResultEntity.setJsonPath(path);
                backupResultEntity.setImgName(zipName);
                backupResultEntity.setImgPath(imgSavePath);
            } catch (OutOfMemoryError error) {
                // Out of memory after the notes: the file is closed truncated and the entity keeps
                // no paths, but the not-cloud toast and the Realm close below still run.
                IoUtils.closeQuietly(writer);
                IoUtils.closeQuietly(fos);
                ToastUtils.show(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.backup_out_of_memory));
            }
            // When cloud backup is disabled, this method shows the local-only toast and posts the
            // complete event itself, since backupLocalAsync will not call backupWithNetworkCheck.
            if (!VipSyncUtils.isCloudBackupEnabled()) {
                if (hasImg) {
                    ToastUtils.show(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.local_backup_not_wifi) + (imgSavePath == null ? "\u5931\u8d25" : "\u6210\u529f"));
                } else {
                    ToastUtils.show(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.local_backup_done_not_wifi));
                }
                EventUtils.post(new BackupProgressEvent(BackupProgressEvent.BackupFileType.complete, 1, 1));
            }
            // Closes the Realm the caller passed in; backupLocalAsync checks isClosed before its
            // own close.
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
            return backupResultEntity;
        }

        return backupResultEntity;
    }

    /**
     * Writes every node whose pid equals the given id, each with a nested "nodes" array filled by
     * a recursive call on that node's id. Recursion depth equals the tree depth, and the pid links
     * must form a tree for it to end.
     */
    private static void writeMapNodes(JsonWriter writer, long tableId, long pid) throws IOException {
        List<NoteMapNodeTable> childNodes =
                LitePal.where("tableId = ? AND pid = ?", tableId + "", pid + "")
                        .find(NoteMapNodeTable.class);
        if (!CollectionUtils.isEmpty(childNodes)) {
            for (NoteMapNodeTable childNode : childNodes) {
                writer.beginObject()
                        .name("id").value(childNode.getId())
                        .name("baseObjId").value(childNode.getBaseObjId())
                        .name("pid").value(childNode.getPid())
                        .name("tableId").value(childNode.getTableId())
                        .name("content").value(childNode.getContent())
                        .name("bgColor").value(childNode.getBgColor())
                        .name("textSize").value(childNode.getTextSize())
                        .name("lineColor").value(childNode.getLineColor())
                        .name("position").value(childNode.getPosition())
                        .name("borderColor").value(childNode.getBorderColor())
                        .name("textColor").value(childNode.getTextColor())
                        .name("noteId").value(childNode.getNoteId())
                        .name("createTime").value(childNode.getCreateTime())
                        .name("updateTime").value(childNode.getUpdateTime())
                        .name("nodes");
                writer.beginArray();

                writeMapNodes(writer, tableId, childNode.getId());

                writer.endArray();
                writer.endObject();
            }
        }
    }

    /**
     * Writes the chosen notes, then the tables and mind maps that belong to them, into one JSON
     * object at savePath. It opens and closes its own Realm; findNotesByIds must return a non-null
     * list because it is iterated without a check.
     */
    private static void writeJsonBackup(Long[] noteIds, String savePath) throws IOException {

        Realm realm = Realm.getDefaultInstance();
        List<Note> allNotes = NoteRepository.findNotesByIds(realm, noteIds);

        File jsonFile = new File(savePath);
        FileUtils.createFileIfMissing(jsonFile);
        FileOutputStream fos = new FileOutputStream(jsonFile);

        // Version 3 marks this export layout: notes sit directly in a "notes" array with no folder
        // objects, and tables, rows, columns and maps carry no baseObjId.
        int platformVersionCode = 3;

        JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
        writer.beginObject()
                .name("version").value(platformVersionCode)
                .name("originImgPath").value(com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath())
                .name("notes")
                .beginArray();
        for (Note note : allNotes) {
            writer.beginObject()
                    .name("id").value(note.getId())
                    .name("time").value(note.getTime())
                    .name("date").value(note.getDate())
                    .name("title").value(note.getTitle())
                    .name("content").value(note.getContent())
                    .name("previewContent").value(note.getPreviewContent() == null ? abbreviatePreview(note.getTitle()) : note.getPreviewContent())
                    .name("timeMills").value(note.getTimeMills())
                    .name("level").value(note.getLevel())
                    .name("isDelete").value(note.isDelete())
                    .name("picFilePath").value(note.getPicFilePath())
                    .name("voiceFilePath").value(note.getVoiceFilePath())
                    .name("voiceDuration").value(note.getVoiceDuration())
                    .name("dirId").value(note.getDirId())
                    .name("pwd").value(note.getPassword())
                    .name("firstLetter").value(note.getFirstLetter())
                    .name("createTimeMills").value(note.getCreateTimeMills())
                    .name("colorCode").value(note.getColorCode())
                    .name("customColor").value(note.getCustomColor())
                    .name("isHint").value(note.isHint())
                    .name("isTop").value(note.isTop())
                    .name("hintTime").value(note.getHintTime())
                    .name("bgFilePath").value(note.getBgFilePath())
                    .name("isMarkdown").value(note.isMarkdown())
                    .name("lastSelection").value(note.getLastSelection())
                    .name("lastScrollY").value(note.getLastScrollY())
                    .name("lastWebScrollY").value(note.getLastWebScrollY())
                    .name("firstImgPath").value(note.getFirstImgPath())
                    .name("styles")
                    .beginArray();

            // Styles are assembled exactly as in buildLocalBackup: stored spans minus the
            // regenerated types, then spans parsed from the content.
            List<NoteTextStyle> styles = LitePal.where("noteId = ? AND spanType != ? AND spanType != ? AND spanType != ? AND spanType != ? AND spanType != ?",
                            note.getId() + "", "10", "14", "13", "11", "15")
                    .find(NoteTextStyle.class);
            List<NoteTextStyle> imgSpans = parseImageSpans(note.getContent());
            if (!CollectionUtils.isEmpty(imgSpans)) {
                styles.addAll(imgSpans);
            }
            List<NoteTextStyle> tableSpans = parseTableSpans(note.getContent());
            if (!CollectionUtils.isEmpty(tableSpans)) {
                styles.addAll(tableSpans);
            }
            List<NoteTextStyle> mindMapSpans = parseMindMapSpans(note.getContent());
            if (!CollectionUtils.isEmpty(mindMapSpans)) {
                styles.addAll(mindMapSpans);
            }
            List<NoteTextStyle> checkArray = parseCheckboxSpans(note.getContent());
            if (!CollectionUtils.isEmpty(checkArray)) {
                styles.addAll(checkArray);
            }
            if (!CollectionUtils.isEmpty(styles)) {
                for (NoteTextStyle style : styles) {
                    writer.beginObject();
                    writer.name("id").value(style.getId())
                            .name("noteId").value(note.getId())
                            .name("spanType").value(style.getSpanType())
                            .name("textSize").value(style.getTextSize())
                            .name("textColor").value(style.getTextColor())
                            .name("spanStart").value(style.getSpanStart())
                            .name("imgPath").value(style.getImgPath())
                            .name("relativeId").value(style.getRelativeId())
                            .name("checked").value(style.isChecked())
                            .name("createTime").value(style.getCreateTime())
                            .name("spanEnd").value(style.getSpanEnd())
                            .name("alignType").value(style.getAlignType());
                    writer.endObject();
                }
            }
            writer.endArray();
            writer.endObject();
        }
        writer.endArray();
        // The Realm is closed once the notes are written; everything after this reads only through
        // LitePal, so no Realm object is touched afterwards.
        if (realm != null) {
            try {
                if (!realm.isClosed()) {
                    realm.close();
                }
            } catch (Exception ignored) {
            }
        }
        writer.name("tables").beginArray();
        // Tables are looked up per note id; ids with no tables add nothing, and a duplicated id in
        // noteIds writes its tables twice.
        for (Long id : noteIds) {
            List<NoteTable> tables = LitePal.where("noteId = ?", "" + id).find(NoteTable.class);
            if (CollectionUtils.isEmpty(tables)) {
                continue;
            }
            for (NoteTable table : tables) {
                writer.beginObject()
                        .name("id").value(table.getId())
                        .name("createTime").value(table.getCreateTime())
                        .name("updateTime").value(table.getUpdateTime())
                        .name("noteId").value(table.getNoteId())
                        .name("handWH").value(table.isHandWH())
                        .name("rows");
                writer.beginArray();

                List<NoteTableRow> rows = LitePal.where("tableId = ?", table.getId() + "")
                        .find(NoteTableRow.class);
                if (!CollectionUtils.isEmpty(rows)) {
                    for (NoteTableRow row : rows) {
                        writer.beginObject()
                                .name("id").value(row.getId())
                                .name("tableId").value(row.getTableId())
                                .name("rowIndex").value(row.getRowIndex())
                                .name("createTime").value(row.getCreateTime())
                                .name("updateTime").value(row.getUpdateTime())
                                .name("rowHeight").value(row.getRowHeight())
                                .name("noteId").value(row.getNoteId())
                                .name("cols");
                        writer.beginArray();
                        List<NoteTableCol> cols = LitePal.where("rowId = ?", row.getId() + "")
                                .find(NoteTableCol.class);
                        if (!CollectionUtils.isEmpty(cols)) {
                            for (NoteTableCol col : cols) {
                                writer.beginObject()
                                        .name("id").value(col.getId())
                                        .name("rowId").value(col.getRowId())
                                        .name("colIndex").value(col.getColIndex())
                                        .name("isBold").value(col.isBold())
                                        .name("isItalic").value(col.isItalic())
                                        .name("textColor").value(col.getTextColor())
                                        .name("textSize").value(col.getTextSize())
                                        .name("bgColor").value(col.getBgColor())
                                        .name("borderWidth").value(col.getBorderWidth())
                                        .name("borderColor").value(col.getBorderColor())
                                        .name("gravity").value(col.getGravity() == 0 ? Gravity.CENTER : col.getGravity())
                                        .name("text").value(col.getText())
                                        .name("padding").value(col.getPadding())
                                        .name("noteId").value(col.getNoteId())
                                        .name("createTime").value(col.getCreateTime())
                                        .name("updateTime").value(col.getUpdateTime())
                                        .name("colWidth").value(col.getColWidth())
                                        .name("tableId").value(col.getTableId());
                                writer.endObject();
                            }
                        }
                        writer.endArray();
                        writer.endObject();
                    }
                }
                writer.endArray();
                writer.endObject();
            }
        }
        writer.endArray();

        writer.name("mindMaps").beginArray();
        // Mind maps follow the same per-id lookup, skipping any map without a root node of pid 0.
        for (Long id : noteIds) {
            List<NoteMapTable> tables = LitePal.where("noteId = ?", "" + id).find(NoteMapTable.class);
            if (CollectionUtils.isEmpty(tables)) {
                continue;
            }
            for (NoteMapTable table : tables) {
                NoteMapNodeTable parentNode = LitePal.where("tableId = ? AND pid = ?", table.getId() + "", "0")
                        .findFirst(NoteMapNodeTable.class);
                if (parentNode == null) {
                    continue;
                }
                writer.beginObject()
                        .name("id").value(table.getId())
                        .name("createTime").value(table.getCreateTime())
                        .name("updateTime").value(table.getUpdateTime())
                        .name("noteId").value(table.getNoteId())
                        .name("node");
                writer.beginObject()
                        .name("id").value(parentNode.getId())
                        .name("pid").value(parentNode.getPid())
                        .name("tableId").value(parentNode.getTableId())
                        .name("content").value(parentNode.getContent())
                        .name("bgColor").value(parentNode.getBgColor())
                        .name("textSize").value(parentNode.getTextSize())
                        .name("lineColor").value(parentNode.getLineColor())
                        .name("borderColor").value(parentNode.getBorderColor())
                        .name("textColor").value(parentNode.getTextColor())
                        .name("position").value(parentNode.getPosition())
                        .name("createTime").value(parentNode.getCreateTime())
                        .name("updateTime").value(parentNode.getUpdateTime())
                        .name("noteId").value(parentNode.getNoteId())
                        .name("nodes");
                writer.beginArray();

                writeMapNodes(writer, table.getId(), parentNode.getId());

                writer.endArray();
                writer.endObject();
                writer.endObject();
            }
        }
        writer.endArray();
        writer.endObject();

        writer.flush();
        IoUtils.closeQuietly(writer);
        IoUtils.closeQuietly(fos);
    }

    /**
     * Returns "" for null and the first 160 characters of longer text; a 200-character title
     * yields its first 160 characters, a 50-character one is returned whole.
     */
    private static String abbreviatePreview(String str) {
        if (str == null) return "";
        return str.length() > 160 ? str.substring(0, 160) : str;
    }

    /**
     * Collects the picture, voice and inline attachments of the given notes through
     * AttachmentUtils and zips them to targetDir/targetZipName. Returns the zip path on success,
     * or null when there are no files, the zip writer reports failure or it throws IOException.
     */
    public static String zipNotesWithImages(Long[] noteIds, String targetDir, String targetZipName) {
        List<File> fileList = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        List<Note> allNotes = NoteRepository.findNotesByIds(realm, noteIds);
        if (allNotes != null) {
            for (Note note : allNotes) {
                String content = note.getContent();
                String voicePath = note.getVoiceFilePath();
                fileList.addAll(AttachmentUtils.collectAttachments(content, note.getPicFilePath(), voicePath));
            }
        }

        // The Realm is closed before zipping; only the gathered File list is needed past this
        // point.
        if (!realm.isClosed()) {
            realm.close();
        }
        if (fileList.size() == 0) {
            return null;
        }

        String zipPath = targetDir + File.separator + targetZipName;
        boolean zipResult;
        try {
            zipResult = BackupZipWriter.zipFilesToPath(fileList, zipPath, targetZipName);
            if (zipResult) {
                return zipPath;
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Finds each non-overlapping "<img>path</img>" in the content and returns a type 10 span for
     * every path whose file exists; null input returns null. Example: "ab<img>/x/p.jpg</img>"
     * gives spanStart 2, spanEnd 3 and imgPath "p.jpg" when that file exists. The dot in the
     * pattern does not match line breaks, so a tag split across lines is not found.
     */
    public static List<NoteTextStyle> parseImageSpans(String str) {
        if (str == null) {
            return null;
        }
        List<NoteTextStyle> array = new ArrayList<>();
        String t1 = "<img>";
        String t2 = "</img>";
        String reg1 = t1 + "(.*?)" + t2;
        Pattern p = Pattern.compile(reg1);
        Matcher m = p.matcher(str);
        while (m.find()) {
            String sp = m.group();
            int start = m.start();
            if (sp != null) {
                String path = sp.substring(sp.indexOf(t1) + t1.length(), sp.length() - t2.length());
                // The path is normalised before the existence check, and only the bare file name
                // is kept, so the span refers to the media by name rather than by full path.
                path = FileUtils.normalizePath(path);
                File file = new File(path);
                if (file.exists()) {
                    NoteTextStyle style = new NoteTextStyle();
                    // Id and createTime both come from System.nanoTime at creation, so spans
                    // created in the same run differ but are not stable across backups.
                    style.setId(System.nanoTime());
                    style.setCreateTime(System.nanoTime());
                    style.setImgPath(file.getName());
                    style.setSpanStart(start);
                    style.setSpanEnd(start + 1);
                    style.setSpanType(10);
                    array.add(style);
                }
            }
        }
        return array;
    }

    /**
     * Finds "<table>path,id</table>" markers and returns a type 14 span with relativeId set to the
     * number after the last comma. Example: "<table>/d/t.png,42</table>" gives path "/d/t.png" and
     * relativeId 42. Splitting at the last comma lets the path itself contain commas; a marker
     * without a comma or with a non-numeric id throws, is printed and skipped.
     */
    public static List<NoteTextStyle> parseTableSpans(String str) {
        if (str == null) {
            return null;
        }
        List<NoteTextStyle> array = new ArrayList<>();
        String t1 = "<table>";
        String t2 = "</table>";
        String reg1 = t1 + "(.*?)" + t2;
        Pattern p = Pattern.compile(reg1);
        Matcher m = p.matcher(str);
        while (m.find()) {
            String sp = m.group();
            if (sp != null) {
                int start = m.start();
                try {
                    String path = sp.substring(sp.indexOf(t1) + t1.length(), sp.lastIndexOf(","));
                    String ids = sp.substring(sp.lastIndexOf(",") + 1, sp.lastIndexOf(t2));
                    long uniqueId = Long.parseLong(ids);
                    path = FileUtils.normalizePath(path);
                    File file = new File(path);
                    if (file.exists()) {
                        NoteTextStyle style = new NoteTextStyle();
                        style.setId(System.nanoTime());
                        style.setCreateTime(System.nanoTime());
                        style.setImgPath(file.getName());
                        style.setSpanStart(start);
                        style.setSpanEnd(start + 1);
                        style.setRelativeId(uniqueId);
                        style.setSpanType(14);
                        array.add(style);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return array;
    }

    /**
     * Same marker layout and splitting as table spans, but for "<mindMap>" tags, producing type 15
     * spans with the map id in relativeId.
     */
    public static List<NoteTextStyle> parseMindMapSpans(String str) {
        if (str == null) {
            return null;
        }
        List<NoteTextStyle> array = new ArrayList<>();
        String t1 = "<mindMap>";
        String t2 = "</mindMap>";
        String reg1 = t1 + "(.*?)" + t2;
        Pattern p = Pattern.compile(reg1);
        Matcher m = p.matcher(str);
        while (m.find()) {
            String sp = m.group();
            if (sp != null) {
                int start = m.start();
                try {
                    String path = sp.substring(sp.indexOf(t1) + t1.length(), sp.lastIndexOf(","));
                    String ids = sp.substring(sp.lastIndexOf(",") + 1, sp.lastIndexOf(t2));
                    long uniqueId = Long.parseLong(ids);
                    path = FileUtils.normalizePath(path);
                    File file = new File(path);
                    if (file.exists()) {
                        NoteTextStyle style = new NoteTextStyle();
                        style.setId(System.nanoTime());
                        style.setCreateTime(System.nanoTime());
                        style.setImgPath(file.getName());
                        style.setSpanStart(start);
                        style.setSpanEnd(start + 1);
                        style.setRelativeId(uniqueId);
                        style.setSpanType(15);
                        array.add(style);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return array;
    }

    /**
     * Turns each of two bracketed markers into a type 11 span: the first pattern gives checked
     * true, the second checked false. All matches of the first pattern come before those of the
     * second in the returned list, regardless of their order in the text; null input returns null.
     */
    public static List<NoteTextStyle> parseCheckboxSpans(String str) {
        if (str == null) {
            return null;
        }
        List<NoteTextStyle> array = new ArrayList<>();
        String reg1 = "\\[\u221a\\]";
        Pattern p = Pattern.compile(reg1);
        Matcher m = p.matcher(str);
        while (m.find()) {
            String sp = m.group();
            int start = m.start();
            if (sp != null) {
                NoteTextStyle style = new NoteTextStyle();
                // spanEnd is always start + 1, marking only the first character of the
                // three-character marker as the span position.
                style.setId(System.nanoTime());
                style.setCreateTime(System.nanoTime());
                style.setSpanStart(start);
                style.setChecked(true);
                style.setSpanEnd(start + 1);
                style.setSpanType(11);
                array.add(style);
            }
        }

        String reg2 = "\\[\u00d7\\]";
        Pattern p1 = Pattern.compile(reg2);
        Matcher m1 = p1.matcher(str);
        while (m1.find()) {
            String sp = m1.group();
            int start = m1.start();
            if (sp != null) {
                NoteTextStyle style = new NoteTextStyle();
                style.setId(System.nanoTime());
                style.setCreateTime(System.nanoTime());
                style.setSpanStart(start);
                style.setChecked(false);
                style.setSpanEnd(start + 1);
                style.setSpanType(11);
                array.add(style);
            }
        }
        return array;
    }

    /**
     * Progress callbacks for backupLocalAsync and backupToCloud; onFinish can be reached from more
     * than one path within one backup, as traced in backupLocalAsync.
     */
    public interface BackupCallback {
        void onStart();

        void onFinish();

        void onError(String msg);
    }

    /**
     * Result callbacks for exportNotesZip; exactly one of onFail, onSuccessWithZip or onSuccess
     * follows onStart, chosen by which exported files exist.
     */
    public interface ZipExportCallback {
        void onStart();

        void onFail(String msg);

        void onSuccessWithZip(String jsonPath, String jsonName, String zipPath, String zipName);

        void onSuccess(String jsonPath, String jsonName);
    }

    /**
     * Single-step completion signal used by uploadFilesSequentially once every file has been
     * tried.
     */
    public interface FinishCallback {
        void onFinish();
    }
}
