/*
 * Builds the RemoteViews for two home-screen widget types, a folder widget whose list rows come
 * from DirStackWidgetService and a single-note widget whose rows come from ListStackWidgetService,
 * and pushes them through AppWidgetManager. The update methods look up the installed IDs for
 * ZzNoteDirAppWidgetProvider or ZzNoteListAppWidgetProvider, call buildDirViews or buildListViews
 * per ID, then notify lv_list_dir so the collection service reloads its rows. Both builders read
 * appearance settings from PreferenceUtils and attach activity or broadcast PendingIntents with
 * fixed request codes. buildListViews also reads the note bound to the widget from Realm, copying
 * the fields it needs before the instance is closed. Updating single-note widgets also refreshes
 * all folder widgets, unless updateDir is false.
 */
package me.zhouzhuo810.zznote.utils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.qmuiteam.qmui.util.QMUIColorHelper;

import io.realm.Realm;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.appwidget.DirStackWidgetService;
import me.zhouzhuo810.zznote.appwidget.ListStackWidgetService;
import me.zhouzhuo810.zznote.appwidget.ZzNoteDirAppWidgetProvider;
import me.zhouzhuo810.zznote.appwidget.ZzNoteListAppWidgetProvider;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.view.act.QiDongActivity;
import me.zhouzhuo810.zznote.view.act.appwidget.ChooseWidgetDirActivity;
import me.zhouzhuo810.zznote.view.act.edit.DirAppWidgetBridgeActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.AddNoteDialogActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingAppWidgetActivity;

/**
 * 小部件管理类。
 *
 * 包含widget的创建、更新等操作。
 */
public abstract class NoteWidgetHelper {


    /**
     * 获取桌面小部件使用的颜色
     *
     * @param context   上下文
     * @param colorCode 颜色代码
     * @param color     颜色
     * @return 颜色数组
     */
    private static int[] getWidgetColors(Context context, int colorCode, int color) {
        // Returns three colours in a fixed order: [0] text colour, [1] body background, [2]
        // title-bar background. buildListViews reads them by these indexes, so the order must not
        // change. Case 0 is the default theme, cases 1 to 4 are the preset palettes, and case 5
        // uses a custom colour.
        switch (colorCode) {
            // Each preset looks up a widget-specific key first, then the matching non-widget key,
            // then a bundled colour resource. For example, when neither text key is set in case 0,
            // the text colour is R.color.ff212121.
            case 0:
                return new int[]{PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_widget",
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color",
                                context.getResources().getColor(R.color.ff212121))),
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_widget_bg_color",
                                context.getResources().getColor(R.color.ffffffff)),
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_widget_title_bg_color",
                                context.getResources().getColor(R.color.ffffffff))};
            case 1:
                return new int[]{PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget",
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow",
                                context.getResources().getColor(R.color.ff795548))),
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget_bg",
                                context.getResources().getColor(R.color.ffffefc2)),
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget_title_bg",
                                context.getResources().getColor(R.color.ffffefc2))};
            case 2:
                return new int[]{PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget",
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue",
                                context.getResources().getColor(R.color.ff3e5f9a))),
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget_bg",
                                context.getResources().getColor(R.color.ffb9c6e4)),
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget_title_bg",
                                context.getResources().getColor(R.color.ffb9c6e4))};
            case 3:
                return new int[]{PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget",
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green",
                                context.getResources().getColor(R.color.ff186b18))),
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget_bg",
                                context.getResources().getColor(R.color.ffc9efc9)),
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget_title_bg",
                                context.getResources().getColor(R.color.ffc9efc9))};
            case 4:
                return new int[]{PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget",
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red",
                                context.getResources().getColor(R.color.fff44336))),
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget_bg",
                                context.getResources().getColor(R.color.ffc9c9c9)),
                        PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget_title_bg",
                                context.getResources().getColor(R.color.ffc9c9c9))};
            // Custom colour case: color is the note's own custom colour, and 0 means none was set,
            // so the sign colour preference is used instead.
            case 5:
                final int signColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color",
                        context.getResources().getColor(R.color.ff212121));
                final int signFontColor;
                final int light;
                // Mixes white with the chosen colour at factor 0.1 to get the light background.
                // The chosen colour itself stays the text colour.
                if (color == 0) {
                    light = QMUIColorHelper.computeColor(Color.WHITE, signColor, 0.1f);
                    signFontColor = signColor;
                } else {
                    light = QMUIColorHelper.computeColor(Color.WHITE, color, 0.1f);
                    signFontColor = color;
                }
                // The body and the title bar both get the same light colour, made partly
                // transparent by toTranslucentColor.
                return new int[]{signFontColor, toTranslucentColor(light), toTranslucentColor(light)};
            // Any colorCode outside 0 to 5 falls back to fixed resource colours, with black text.
            default:
                return new int[]{context.getResources().getColor(R.color.colorBlack),
                        context.getResources().getColor(2131100876),
                        context.getResources().getColor(R.color.ffffffff)};
        }
    }


    /**
     * 创建文件夹小部件Intent
     */
    private static Intent buildDirIntent(Context context, Class activityClass, int appWidgetId, long noteId, boolean closeMenu) {
        // Builds an activity intent for a folder-widget button. It carries the widget ID, the note
        // ID and the closeMenu flag, plus fromWidget and fromDir markers that the target activity
        // can read.
        Intent intent = new Intent();
        ComponentName component = new ComponentName(context, ZzNoteDirAppWidgetProvider.class);
        intent.setComponent(component);
        // setClass replaces the component set just above, so the activity passed as activityClass
        // is where the intent goes.
        intent.setClass(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("noteId", noteId);
        intent.putExtra("fromWidget", true);
        intent.putExtra("fromDir", true);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("closeMenu", closeMenu);
        // Extras are ignored when PendingIntents are compared. Turning the whole intent into its
        // data URI makes intents for different widget IDs or notes distinct, so one widget's
        // PendingIntent does not overwrite another's under the same request code.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    /**
     * 创建列表小部件Intent
     */
    private static Intent buildListIntent(Context context, Class activityClass, int appWidgetId, long noteId) {
        // Same as buildDirIntent but for the single-note widget. It has no fromDir or closeMenu
        // extras, which lets target activities tell the two widget kinds apart.
        Intent intent = new Intent();
        ComponentName component = new ComponentName(context, ZzNoteListAppWidgetProvider.class);
        intent.setComponent(component);
        intent.setClass(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("noteId", noteId);
        intent.putExtra("fromWidget", true);
        intent.putExtra("appWidgetId", appWidgetId);
        // Encodes the intent into its own data URI so that intents differing only in appWidgetId
        // or noteId stay distinct PendingIntents.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    /**
     * 是否有列表小部件
     *
     * @param appWidgetId 小部件ID
     * @return 结果
     */
    public static boolean hasListWidget(int appWidgetId) {
        // Checks whether the given ID belongs to a currently installed single-note widget by
        // scanning the provider's IDs.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AppContextHolder.getContext());
            ComponentName componentName = new ComponentName(AppContextHolder.getContext(), ZzNoteListAppWidgetProvider.class);
            // An empty array, for example when no single-note widget is placed, leaves the loop
            // without a match.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            for (int id : appWidgetIds) {
                if (appWidgetId == id) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Both "not found" and any Throwable from the widget manager end here as false.
        return false;
    }

    /**
     * 构建文件夹桌面小部件。
     *
     * @param context 上下文
     * @return RemoteView
     */
    public static RemoteViews buildDirViews(Context context, int appWidgetId, boolean closeMenu) {
        // Builds the complete folder widget for one appWidgetId. closeMenu decides whether the
        // title menu row is shown and is echoed back in the "more" broadcast.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_app_widget_note_dir);

        // 快捷添加
        Intent addIntent;
        // The add button opens the quick-add dialog when that preference is on; otherwise it opens
        // the launcher activity. In both cases noteId is 0, meaning no existing note.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_widget_add_dialog", false)) {
            addIntent = buildDirIntent(context, AddNoteDialogActivity.class, appWidgetId, 0L, false);
        } else {
            addIntent = buildDirIntent(context, QiDongActivity.class, appWidgetId, 0L, false);
        }
        // 打开程序
        Intent openAppIntent = buildDirIntent(context, QiDongActivity.class, -1, 0L, false);
        // 选择文件夹
        Intent selectDirIntent = buildDirIntent(context, ChooseWidgetDirActivity.class, appWidgetId, 0L, true);
        // 配置小部件
        Intent settingIntent = buildDirIntent(context, SettingAppWidgetActivity.class, appWidgetId, 0L, true);
        // The refresh and "more" buttons send broadcasts to ZzNoteDirAppWidgetProvider instead of
        // starting activities. The provider handles them by action string.
        Intent refreshIntent = new Intent("me.zhouzhuo810.zznote.ACTION_REFRESH_DIR");
        Intent settingMoreIntent = new Intent("me.zhouzhuo810.zznote.ACTION_SETTING_MORE");
        refreshIntent.setComponent(new ComponentName(context, ZzNoteDirAppWidgetProvider.class));
        settingMoreIntent.setComponent(new ComponentName(context, ZzNoteDirAppWidgetProvider.class));
        // The provider reads dir_menu_opened to know the current menu state, so it can flip it,
        // for example through refreshDirWidgetMenu with the opposite value.
        settingMoreIntent.putExtra("dir_menu_opened", closeMenu);

        // Template intent for list-row clicks. DirStackWidgetService's rows supply the fill-in
        // extras, and DirAppWidgetBridgeActivity receives the merged result.
        Intent openDir = new Intent();
        openDir.setData(Uri.parse(openDir.toUri(Intent.URI_INTENT_SCHEME)));
        openDir.setComponent(new ComponentName(context, ZzNoteDirAppWidgetProvider.class));
        openDir.setClass(context, DirAppWidgetBridgeActivity.class);
        openDir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android 12 on, a template PendingIntent must be mutable, otherwise the fill-in
        // extras from each row cannot be merged into it.
        PendingIntent openDirPendingIntent = PendingIntent.getActivity(context, 103, openDir, AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        // Registers that template on lv_list_dir, the collection view whose rows come from
        // DirStackWidgetService.
        remoteViews.setPendingIntentTemplate(R.id.lv_list_dir, openDirPendingIntent);

        // The adapter service gets the widget ID so it can load the rows for this widget's folder.
        Intent serviceIntent = new Intent(context, DirStackWidgetService.class);
        serviceIntent.putExtra("appWidgetId", appWidgetId);
        // The data URI makes the service intent differ per widget ID, so each widget gets its own
        // row factory and does not share one bound to another ID.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // A failure to attach the adapter is only logged; the rest of the widget is still built.
        try {
            remoteViews.setRemoteAdapter(R.id.lv_list_dir, serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The widget ID extras go in before the data URI is built, so the URI differs per widget
        // and each widget's broadcast PendingIntent stays separate.
        settingMoreIntent.putExtra("appWidgetId", appWidgetId);
        refreshIntent.putExtra("appWidgetId", appWidgetId);
        settingMoreIntent.setData(Uri.parse(settingMoreIntent.toUri(Intent.URI_INTENT_SCHEME)));
        refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // Request codes 101, 105, 102, 114, 115 and 104 differ per button, so these PendingIntents
        // do not replace each other.
        PendingIntent openAddPendingIntent = PendingIntent.getActivity(context, 101, addIntent, getPendingIntentFlags());
        PendingIntent openSettingAppWidgetPendingIntent = PendingIntent.getActivity(context, 105, settingIntent, getPendingIntentFlags());
        PendingIntent selectDirPendingIntent = PendingIntent.getActivity(context, 102, selectDirIntent, getPendingIntentFlags());
        PendingIntent qiDongPendingIntent = PendingIntent.getActivity(context, 114, openAppIntent, getPendingIntentFlags());
        // Broadcast PendingIntents pass FLAG_MUTABLE on Android 12+ and no flags below.
        PendingIntent settingMorePendingIntent = PendingIntent.getBroadcast(context, 115, settingMoreIntent, AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 104, refreshIntent, AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_MUTABLE : 0);
        // Both the more icon and the title row send the same menu-toggle broadcast.
        remoteViews.setOnClickPendingIntent(R.id.ll_add_dir, openAddPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting_dir, openSettingAppWidgetPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_more_dir, settingMorePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.ll_title_dir, settingMorePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_choose_dir, selectDirPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.ll_refresh_dir, refreshPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.ll_header_dir, qiDongPendingIntent);
        // The title menu row is shown only while the menu is open, that is, when closeMenu is
        // true.
        remoteViews.setViewVisibility(R.id.ll_title_dir, closeMenu ? View.VISIBLE : View.GONE);

        // With the picture-background setting on, the list-screen background image is tried first
        // (path null, isEdit false); see loadBackgroundBitmap.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_widget_bg_pic", false)) {
            try {
                Bitmap bitmap = loadBackgroundBitmap(null, false);
                remoteViews.setImageViewBitmap(R.id.iv_bg_dir, bitmap);
                // Image alpha defaults to 255, fully opaque, when no alpha preference is stored.
                remoteViews.setInt(R.id.iv_bg_dir, "setImageAlpha", PreferenceUtils.getIntOrDefault("sp_key_of_note_widget_bg_alpha", 255));
                // No image is available, so the solid colour preferences fill the header and body
                // instead. With an image, both are made transparent so the picture shows through.
                if (bitmap == null) {
                    remoteViews.setInt(R.id.ll_header_dir, "setBackgroundColor", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_widget_title_bg_color",
                            ResourceUtils.getColor(R.color.ffffffff)));
                    remoteViews.setInt(R.id.rl_container_dir, "setBackgroundColor", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_widget_bg_color",
                            ResourceUtils.getColor(R.color.ffffffff)));
                } else {
                    remoteViews.setInt(R.id.ll_header_dir, "setBackgroundColor", Color.TRANSPARENT);
                    remoteViews.setInt(R.id.rl_container_dir, "setBackgroundColor", Color.TRANSPARENT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Picture background off: the image is cleared and the solid colours apply. Errors
            // here are ignored.
            try {
                remoteViews.setImageViewBitmap(R.id.iv_bg_dir, null);
                remoteViews.setInt(R.id.rl_container_dir, "setBackgroundColor", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_widget_bg_color",
                        ResourceUtils.getColor(R.color.ffffffff)));
                remoteViews.setInt(R.id.ll_header_dir, "setBackgroundColor", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_widget_title_bg_color",
                        ResourceUtils.getColor(R.color.ffffffff)));
            } catch (Exception e) {
            }
        }
        // The title uses the widget font colour, or R.color.ff212121 if unset. The stored font
        // size is used as a dip value, 14 by default.
        remoteViews.setTextColor(R.id.tv_title_dir, PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_widget", ResourceUtils.getColor(R.color.ff212121)));
        remoteViews.setTextViewTextSize(R.id.tv_title_dir, TypedValue.COMPLEX_UNIT_DIP, PreferenceUtils.getIntOrDefault("sp_key_of_note_widget_font_size", 14));
        // The folder name is stored per widget under the widget ID plus "_WIDGET_DIR_NAME", e.g.
        // "42_WIDGET_DIR_NAME" for widget 42. Without it, the "select folder" string is shown.
        remoteViews.setTextViewText(R.id.tv_title_dir, PreferenceUtils.getStringOrDefault(appWidgetId + "_WIDGET_DIR_NAME", ResourceUtils.getString(R.string.widget_select_dir_name)));
        return remoteViews;
    }

    /**
     * 构建列表桌面小部件。
     *
     * @param context 上下文
     * @return RemoteView
     */
    public static RemoteViews buildListViews(Context context, int appWidgetId) {
        // Builds the single-note widget for one appWidgetId, based on the Note whose appWidgetId
        // field matches. A missing note produces the "no note" hint view.
        RemoteViews remoteViews;

        // The default Realm instance is opened here and must be closed on both branches below;
        // each branch calls NoteRepository.closeRealm.
        Realm realm = Realm.getDefaultInstance();
        // Cancels an open transaction on this instance before querying.
        if (realm.isInTransaction()) {
            realm.cancelTransaction();
        }
        // Only the first note bound to this widget ID is used.
        Note note = realm.where(Note.class).equalTo("appWidgetId", appWidgetId).findFirst();
        // 内容不超过200字时使用小布局
        boolean showSmallWidget = note == null || note.getContent().length() <= 200;

        // The layout depends on content length: a note of 150 characters, or no note, uses
        // view_app_widget_note; one of 201 characters uses view_app_widget_note_with_header.
        if (showSmallWidget) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_app_widget_note);
        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_app_widget_note_with_header);
        }
        // The labels are set in code from string resources rather than left to the layout.
        remoteViews.setTextViewText(R.id.tv_add_widget, ResourceUtils.getString(R.string.widget_add_short));
        remoteViews.setTextViewText(R.id.tv_time_title, ResourceUtils.getString(R.string.time));
        remoteViews.setTextViewText(R.id.tv_fold_title, ResourceUtils.getString(R.string.fold));

        // 打开程序
        long noteId = note == null ? 0L : note.getId();
        // Every button intent carries the bound note's ID, or 0 when no note is bound.
        Intent openAppIntent = buildListIntent(context, QiDongActivity.class, appWidgetId, noteId);
        // 选择文件夹
        noteId = note == null ? 0L : note.getId();
        Intent selectDirIntent = buildListIntent(context, ChooseWidgetDirActivity.class, appWidgetId, noteId);
        // 配置小部件
        noteId = note == null ? 0L : note.getId();
        Intent settingIntent = buildListIntent(context, SettingAppWidgetActivity.class, appWidgetId, noteId);
        // 编辑笔记
        noteId = note == null ? 0L : note.getId();
        // Edit intent opening the note in SpanPicWordDetailImmersiveActivity, with the same widget
        // and note IDs.
        Intent editNoteIntent = buildListIntent(context, SpanPicWordDetailImmersiveActivity.class, appWidgetId, noteId);
        // Reset and refresh are broadcasts to ZzNoteListAppWidgetProvider, told apart by their
        // action strings.
        Intent resetIntent = new Intent("me.zhouzhuo810.zznote.ACTION_RESET_LIST");
        Intent refreshIntent = new Intent("me.zhouzhuo810.zznote.ACTION_REFRESH_LIST");
        refreshIntent.setComponent(new ComponentName(context, ZzNoteListAppWidgetProvider.class));
        resetIntent.setComponent(new ComponentName(context, ZzNoteListAppWidgetProvider.class));

        // The bridge intent is filled in stages: noteId in the branches below, then data and
        // target after them.
        final Intent bridgeIntent = new Intent();

        // The adapter service intent collects textColor and noteId below, so the list rows use the
        // same colour as the rest of the widget.
        Intent serviceIntent = new Intent(context, ListStackWidgetService.class);
        serviceIntent.putExtra("appWidgetId", appWidgetId);

        // The time text is hidden only when the hide-time preference is true; by default it is
        // shown.
        remoteViews.setViewVisibility(R.id.tv_time_widget, PreferenceUtils.getBoolean2("sp_key_of_app_widget_hide_time", false) ? View.GONE : View.VISIBLE);

        // No bound note: close Realm right away, hide the content area and show the hint with
        // neutral defaults.
        if (note == null) {
            NoteRepository.closeRealm(realm);
            try {
                remoteViews.setImageViewBitmap(R.id.iv_bg_dir, null);
            } catch (Exception e) {
            }
            remoteViews.setViewVisibility(R.id.ll_content_widget, View.GONE);

            remoteViews.setViewVisibility(R.id.ll_no_note_hint, View.VISIBLE);

            // The hint background is white made partly transparent: alpha 180 gives 0xB4FFFFFF.
            remoteViews.setInt(R.id.rl_container_dir, "setBackgroundColor", toTranslucentColor(0xffffffff));
            // noteId 0 in the service, refresh and bridge intents stands for "no note".
            serviceIntent.putExtra("textColor", context.getResources().getColor(R.color.ff212121));
            serviceIntent.putExtra("noteId", 0L);
            refreshIntent.putExtra("noteId", 0L);
            bridgeIntent.putExtra("noteId", 0L);
        } else {
            // Copies every field needed later into locals while Realm is still open. The managed
            // Note cannot be read after closeRealm on the next lines.
            long noteId1 = note.getId();
            int colorCode = note.getColorCode();
            int customColor = note.getCustomColor();
            String bgFilePath = note.getBgFilePath();
            long timeMills = note.getTimeMills();
            NoteRepository.closeRealm(realm);

            // The title bar is shown unless the title preference is set to false.
            boolean displayTitle = PreferenceUtils.getBoolean2("sp_key_of_is_enable_widget_title", true);

            // colors[1] paints the body and colors[2] paints the header; colors[0] is used below
            // for the time text and the list text.
            int[] colors = getWidgetColors(context, colorCode, customColor);
            remoteViews.setInt(R.id.rl_container_dir, "setBackgroundColor", colors[1]);
            remoteViews.setInt(R.id.ll_header_dir, "setBackgroundColor", colors[2]);
            remoteViews.setViewVisibility(R.id.ll_header_dir, displayTitle ? View.VISIBLE : View.GONE);

            // With the picture-background setting on, the note's own background file is preferred;
            // otherwise the edit-screen background settings apply (isEdit true).
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_widget_bg_pic", false)) {
                try {
                    // A null result leaves only the solid colours.
                    Bitmap bitmap = loadBackgroundBitmap(bgFilePath, true);
                    if (bitmap != null) {
                        remoteViews.setImageViewBitmap(R.id.iv_bg_dir, bitmap);
                        remoteViews.setInt(R.id.iv_bg_dir, "setImageAlpha", PreferenceUtils.getIntOrDefault("sp_key_of_note_widget_bg_alpha", 255));
                    } else {
                        remoteViews.setImageViewBitmap(R.id.iv_bg_dir, null);
                    }
                } catch (Exception e) {
                    // If decoding or applying the picture throws, the image is cleared so the
                    // widget still renders with colours only.
                    try {
                        remoteViews.setImageViewBitmap(R.id.iv_bg_dir, null);
                    } catch (Exception e1) {
                    }
                }
            } else {
                // Picture background off: clear any previous image, since RemoteViews may reuse
                // earlier state.
                try {
                    remoteViews.setImageViewBitmap(R.id.iv_bg_dir, null);
                } catch (Exception e) {
                }
            }

            // Switches from the hint to the content area and shows the note's last time.
            remoteViews.setViewVisibility(R.id.ll_content_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.ll_no_note_hint, View.GONE);
            // The stored time in milliseconds is formatted by DateTimeUtils.
            remoteViews.setTextViewText(R.id.tv_time_widget, DateTimeUtils.formatDateTime(timeMills));
            remoteViews.setTextColor(R.id.tv_time_widget, colors[0]);

            // The same note ID goes to the service, the refresh broadcast and the bridge intent,
            // so rows, refresh and row clicks all refer to one note.
            serviceIntent.putExtra("textColor", colors[0]);
            serviceIntent.putExtra("noteId", noteId1);
            refreshIntent.putExtra("noteId", noteId1);
            bridgeIntent.putExtra("noteId", noteId1);
        }

        // The data URI is built after noteId was added, so bridge templates for different notes
        // stay separate PendingIntents.
        bridgeIntent.setData(Uri.parse(bridgeIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // setClass replaces the component set just before it, so row clicks start
        // DirAppWidgetBridgeActivity.
        bridgeIntent.setComponent(new ComponentName(context, ZzNoteListAppWidgetProvider.class));
        bridgeIntent.setClass(context, DirAppWidgetBridgeActivity.class);
        bridgeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The template must be mutable on Android 12+ so each row's fill-in intent can be merged
        // into it.
        PendingIntent openDirPendingIntent = PendingIntent.getActivity(context, 98, bridgeIntent, AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.lv_list_dir, openDirPendingIntent);

        // The data URI is built after all service extras are set, so each widget-and-note pair
        // gets its own remote adapter.
        serviceIntent.putExtra("appWidgetId", appWidgetId);
        // Without a distinct URI, two widgets could end up sharing one row factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        try {
            remoteViews.setRemoteAdapter(R.id.lv_list_dir, serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // IDs are added before the data URIs are built, so reset and refresh broadcasts are kept
        // per widget.
        refreshIntent.putExtra("appWidgetId", appWidgetId);
        resetIntent.putExtra("appWidgetId", appWidgetId);
        refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
        resetIntent.setData(Uri.parse(resetIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // Activity PendingIntents use FLAG_UPDATE_CURRENT, which refreshes extras on an existing
        // match, and add FLAG_MUTABLE on Android 12+.
        PendingIntent editNotePendingIntent = PendingIntent.getActivity(context, 98, editNoteIntent, PendingIntent.FLAG_UPDATE_CURRENT | (AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_MUTABLE : 0));
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 97, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | (AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_MUTABLE : 0));
        PendingIntent selectDirPendingIntent = PendingIntent.getActivity(context, 99, selectDirIntent, PendingIntent.FLAG_UPDATE_CURRENT | (AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_MUTABLE : 0));
        PendingIntent settingAppWidgetPendingIntent = PendingIntent.getActivity(context, 113, settingIntent, !AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        PendingIntent resetDirPendingIntent = PendingIntent.getBroadcast(context, 100, resetIntent, AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent refreshDirPendingIntent = PendingIntent.getBroadcast(context, 112, refreshIntent, AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        // Mapping of views to actions: the fold area opens the editor, the time title opens the
        // app, the fold title opens folder choice, the choose icon sends reset, the refresh area
        // sends refresh, and the setting icon opens widget settings.
        remoteViews.setOnClickPendingIntent(R.id.ll_fold_widget, editNotePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.tv_time_title, openAppPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.tv_fold_title, selectDirPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_choose_dir, resetDirPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.ll_refresh_widget, refreshDirPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting_dir, settingAppWidgetPendingIntent);

        // Realm is already closed here; the returned views hold only copied values.
        return remoteViews;
    }

    /**
     * Returns a background bitmap, or null when none applies. An explicit non-empty path always
     * wins. Otherwise the stored edit-screen (isEdit true) or list-screen (isEdit false)
     * background is used, and its night variant is used only when both the app theme and the
     * system are in night mode.
     */
    public static Bitmap loadBackgroundBitmap(String bgFilePath, boolean isEdit) {
        // Images are decoded with sampling aimed at about 480×800 dp, keeping the bitmap small
        // enough to pass through RemoteViews.
        if (!TextUtils.isEmpty(bgFilePath)) {
            return BitmapUtils.decodeSampledBitmapFromPath(bgFilePath, MediaUtils.dp2px(480f), MediaUtils.dp2px(800f));
        } else {
            // Both checks must be true; if only one of the app theme or the system is dark, the
            // day settings are used.
            if (FontThemeUtils.isNightMode() && NoteWidgetHelper.isNightMode()) {
                // The night picture is used only when its enable flag is on and its path is
                // non-empty; otherwise null.
                final boolean enable = PreferenceUtils.getBoolean2(isEdit ? "sp_key_of_is_enable_edit_bg_night" : "sp_key_of_is_enable_list_bg_night", false);
                final String bgFilePathStr = PreferenceUtils.getString2(isEdit ? "sp_key_of_note_edit_pic_path_night" : "sp_key_of_note_list_pic_path_night");
                if (enable && !TextUtils.isEmpty(bgFilePathStr)) {
                    return BitmapUtils.decodeSampledBitmapFromPath(bgFilePathStr, MediaUtils.dp2px(480f), MediaUtils.dp2px(800f));
                } else {
                    return null;
                }
            } else {
                // Day settings follow the same rule: enable flag on and a non-empty path,
                // otherwise null.
                final boolean enable = PreferenceUtils.getBoolean2(isEdit ? "sp_key_of_is_enable_edit_bg" : "sp_key_of_is_enable_list_bg", false);
                final String bgFilePathStr = PreferenceUtils.getString2(isEdit ? "sp_key_of_note_edit_pic_path" : "sp_key_of_note_list_pic_path");
                if (enable && !TextUtils.isEmpty(bgFilePathStr)) {
                    return BitmapUtils.decodeSampledBitmapFromPath(bgFilePathStr, MediaUtils.dp2px(480f), MediaUtils.dp2px(800f));
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Android 12 and later require each PendingIntent to declare mutability, so FLAG_MUTABLE is
     * added there. Older versions get FLAG_UPDATE_CURRENT alone.
     */
    private static int getPendingIntentFlags() {
        return AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Reads the system night flag from the application context's current configuration.
     */
    public static boolean isNightMode() {
        Configuration config = AppContextHolder.getContext().getResources().getConfiguration();
        // Masking uiMode keeps only the night bits, so any other UI mode type does not affect the
        // result.
        int nightMode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 更新所有文件夹小部件
     */
    public static void updateAllDirWidgets() {
        // Uses the application context held by AppContextHolder.
        updateAllDirWidgets(AppContextHolder.getContext());
    }

    /**
     * 更新文件夹小部件
     */
    public static void updateDirWidget(int appWidgetId) {
        // Uses the application context held by AppContextHolder.
        updateDirWidget(AppContextHolder.getContext(), appWidgetId);
    }

    /**
     * 更新所有文件夹桌面小部件视图。
     *
     * @param context 上下文
     */
    public static void updateAllDirWidgets(Context context) {
        // Rebuilds every installed folder widget with the menu closed, then refreshes its list.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, ZzNoteDirAppWidgetProvider.class);
            // An empty array, when no folder widget is placed, makes this a no-op.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            for (int appWidgetId : appWidgetIds) {
                // Passing false closes any open title menu as part of a full refresh.
                appWidgetManager.updateAppWidget(appWidgetId, buildDirViews(context, appWidgetId, false));
                // After the views are replaced, the list data is marked stale so
                // DirStackWidgetService reloads its rows.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lv_list_dir);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新文件夹桌面小部件视图。
     *
     * @param context     上下文
     * @param appWidgetId 控件id
     */
    public static void updateDirWidget(Context context, int appWidgetId) {
        // Looks up the manager for this context and forwards to the three-argument overload.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateDirWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * 更新文件夹桌面小部件视图。
     *
     * @param context           上下文
     * @param appWidgetManager  AppWidgetManager
     * @param appWidgetIdToFind 控件id
     */
    public static void updateDirWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetIdToFind) {
        // A null manager means nothing is updated.
        if (appWidgetManager != null) {
            try {
                ComponentName componentName = new ComponentName(context, ZzNoteDirAppWidgetProvider.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                // Whether or not the ID is among the installed folder widgets, it is rebuilt and
                // pushed; the flag only chooses which branch does it.
                boolean shouldCreate = true;
                for (int appWidgetId : appWidgetIds) {
                    if (appWidgetIdToFind == appWidgetId) {
                        appWidgetManager.updateAppWidget(appWidgetId, buildDirViews(context, appWidgetId, false));
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lv_list_dir);
                        shouldCreate = false;
                        break;
                    }
                }
                // Reached when the ID was not in the installed list; the views are pushed to it
                // anyway.
                if (shouldCreate) {
                    appWidgetManager.updateAppWidget(appWidgetIdToFind, buildDirViews(context, appWidgetIdToFind, false));
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIdToFind, R.id.lv_list_dir);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新所有单个笔记小部件
     */
    public static void updateAllListWidgets() {
        // Uses the application context held by AppContextHolder.
        updateAllListWidgets(AppContextHolder.getContext());
    }

    /**
     * 更新记事单个笔记桌面小部件。
     */
    public static void updateListWidget(int appWidgetId) {
        // This shortcut always refreshes the folder widgets too (updateDir true).
        updateListWidget(AppContextHolder.getContext(), appWidgetId, true);
    }

    /**
     * 更新所有单个笔记桌面小部件。
     *
     * @param context 上下文
     */
    public static void updateAllListWidgets(Context context) {
        // Rebuilds every installed single-note widget, reading each bound note from Realm.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, ZzNoteListAppWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            for (int appWidgetId : appWidgetIds) {
                appWidgetManager.updateAppWidget(appWidgetId, buildListViews(context, appWidgetId));
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lv_list_dir);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Outside the try block, so folder widgets are refreshed even when a single-note update
        // threw.
        updateAllDirWidgets(context);
    }

    /**
     * 更新记事单个笔记桌面小部件。
     *
     * @param context     上下文
     * @param appWidgetId 控件id
     */
    public static void updateListWidget(Context context, int appWidgetId, boolean updateDir) {
        // Looks up the manager for this context and forwards with the same updateDir flag.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateListWidget(context, appWidgetManager, appWidgetId, updateDir);
    }

    /**
     * 更新记事单个笔记桌面小部件视图。
     *
     * @param context           上下文
     * @param appWidgetManager  AppWidgetManager
     * @param appWidgetIdToFind 控件id
     */
    public static void updateListWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetIdToFind, boolean updateDir) {
        // As with updateDirWidget, the target ID is rebuilt and pushed whether or not it is among
        // the installed single-note widgets.
        try {
            ComponentName componentName = new ComponentName(context, ZzNoteListAppWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            boolean shouldCreate = true;
            for (int appWidgetId : appWidgetIds) {
                if (appWidgetIdToFind == appWidgetId) {
                    shouldCreate = false;
                    appWidgetManager.updateAppWidget(appWidgetId, buildListViews(context, appWidgetId));
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lv_list_dir);
                    break;
                }
            }
            // Reached when the ID was not found; the widget is built and pushed anyway.
            if (shouldCreate) {
                appWidgetManager.updateAppWidget(appWidgetIdToFind, buildListViews(context, appWidgetIdToFind));
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIdToFind, R.id.lv_list_dir);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Folder widgets are refreshed after the single-note widget, even if its update failed.
        if (updateDir) {
            updateAllDirWidgets(context);
        }
    }

    /**
     * 刷新文件列表桌面小部件菜单是否呈打开状态。
     *
     * @param context  上下文
     * @param widgetId 小部件id
     */
    public static void refreshDirWidgetMenu(Context context, int widgetId, boolean isOpen) {
        // -1 is the widget ID given to intents that are not tied to one widget (see openAppIntent
        // in buildDirViews), so such calls do nothing.
        if (widgetId != -1) {
            try {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName componentName = new ComponentName(context, ZzNoteDirAppWidgetProvider.class);
                // Only IDs currently installed are updated; an unknown ID leaves every widget
                // unchanged.
                int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);
                for (int id : widgetIds) {
                    if (widgetId == id) {
                        appWidgetManager.updateAppWidget(id, buildDirViews(context, id, isOpen));
                        appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.lv_list_dir);
                        // Stops at the first match since widget IDs are unique.
                        return;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 透明化颜色
     *
     * @param color 原颜色
     * @return 透明颜色
     */
    private static int toTranslucentColor(int color) {
        // Keeps the red, green and blue of the input and sets alpha to 180 every time. For
        // example, 0xFF795548 becomes 0xB4795548.
        int alpha = Color.alpha(color);
        alpha = 180;
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Color.argb packs the channels into one ARGB int.
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Asks the launcher to pin a new single-note widget for the given note. When pinning succeeds,
     * the ACTION_LIST_PIN_OK broadcast with noteId reaches ZzNoteListAppWidgetProvider.
     */
    public static void requestPinListWidget(long noteId) {
        final ComponentName myProvider = new ComponentName(AppContextHolder.getContext(), ZzNoteListAppWidgetProvider.class);
        // Pinning widgets from the app is available only on Android 8.0 (API 26) and later; older
        // versions just show a "not supported" toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager appWidgetManager = AppContextHolder.getContext().getSystemService(AppWidgetManager.class);
            // If the launcher does not support pinning, nothing happens and no message is shown.
            if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                // The callback intent carries the note ID so the provider can bind the new widget
                // to that note.
                Intent pinIntent = new Intent(AppContextHolder.getContext(), ZzNoteListAppWidgetProvider.class).setAction("me.zhouzhuo810.zznote.ACTION_LIST_PIN_OK").putExtra("noteId", noteId);
                Bundle bundle = new Bundle();
                bundle.putLong("noteId", noteId);
                // Request code 120 is used only here. From Android 12 on, the callback is
                // immutable because nothing needs to fill it in.
                PendingIntent pinPendingIntent = PendingIntent.getBroadcast(AppContextHolder.getContext(), 120, pinIntent, AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                // On devices that need a shortcut permission, a toast asks the user to enable the
                // home-screen shortcut permission in system settings if nothing happens.
                if (DeviceUtils.isShortcutPermissionRequired()) {
                    ToastHelper.showShortToast("如无反应，请去系统设置里打开本应用的【桌面快捷方式】的权限～");
                }
                // The bundle passes the same note ID with the pin request; the callback fires only
                // if the user accepts the pin.
                appWidgetManager.requestPinAppWidget(myProvider, bundle, pinPendingIntent);
            }
        } else {
            // Below Android 8.0, the user only sees the "not supported" string.
            ToastHelper.showShortToast(AppContextHolder.getContext().getString(R.string.hint_not_support_add_widget));
        }
    }
}
