/*
 * Supplies the rows of a home-screen widget that lists the notes of one bound folder. The host
 * calls onCreate and onDataSetChanged, and both run loadNotes. loadNotes reads the widget's folder
 * id and the colour and time settings into fields, then copies the matching notes out of Realm
 * into NoteSortBean objects, with any check prefix stripped from their previews. getCount and
 * getViewAt then read that shared list and those fields. getViewAt builds one RemoteViews row per
 * note, with colours, text, time, an optional checkbox icon and a fill-in click intent.
 */
package me.zhouzhuo810.zznote.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.qmuiteam.qmui.util.QMUIColorHelper;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.magpiex.utils.ScreenUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

class DirStackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    /**
     * Holds NoteSortBean objects despite the raw type. It stays null until the first load, so
     * getCount reports 0 until then, and later loads clear it and reuse it.
     */
    private List notes;
    /**
     * Read once from the service intent, or INVALID_APPWIDGET_ID when the extra is absent. It
     * builds the folder preference key and goes back out in every row's click intent.
     */
    private int appWidgetId;

    public DirStackRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * 绑定的文件夹 id
     */
    private long dirId;

    /**
     * 加载数据
     */
    private void loadNotes() {
        // The key is per widget, so widget 42 reads "42_WIDGET_DIR_ID". The value 123 is both the
        // default when nothing is stored and the sentinel tested below.
        dirId = PreferenceUtils.getLongOrDefault(appWidgetId + "_WIDGET_DIR_ID", 123L);

        // Settings are reread on every load, so colour and time changes show up on the next
        // onDataSetChanged without rebuilding the factory.
        loadSettings();

        Realm realm = Realm.getDefaultInstance();
        // Cancels any transaction left open on this thread's Realm instance before the queries
        // run.
        if (realm.isInTransaction()) {
            realm.cancelTransaction();
        }
        List<Note> notesNotOrder;
        // The sentinel 123 selects every visible note instead of one folder, so a widget with no
        // stored folder shows all visible notes.
        if (dirId == 123L) {
            notesNotOrder = NoteRepository.queryVisibleNotes(realm);
        } else {
            notesNotOrder = NoteRepository.queryNotesInDir(realm, dirId);
        }
        // The list is cleared before refilling, so repeated loads do not pile up duplicate rows.
        if (notes == null) {
            notes = new ArrayList<>();
        } else {
            notes.clear();
        }
        // Field values are copied into beans because the Realm is closed at the end of this method
        // and getViewAt reads the list afterwards.
        if (notesNotOrder != null) {
            for (Note c : notesNotOrder) {
                NoteSortBean bean = new NoteSortBean();
                bean.setId(c.getId());
                bean.setColorCode(c.getColorCode());
                bean.setLevel(c.getLevel());
                bean.setTimeMills(c.getTimeMills());
                bean.setSelected(c.isSelected());
                // Rows in the widget never show a selection checkbox, whatever the note's own
                // state.
                bean.setShowCb(false);
                bean.setTop(c.isTop());
                bean.setDirId(c.getDirId());
                bean.setPicFilePath(c.getPicFilePath());
                bean.setVoiceFilePath(c.getVoiceFilePath());
                bean.setFirstLetter(c.getFirstLetter());
                bean.setCustomColor(c.getCustomColor());
                bean.setCreateTimeMills(c.getCreateTimeMills());
                bean.setHint(c.isHint());
                bean.setHintTime(c.getHintTime());
                bean.setPreviewContent(c.getPreviewContent());
                bean.setTitle(c.getTitle());
                bean.setMarkdown(c.isMarkdown());
                bean.setFirstImgPath(c.getFirstImgPath());
                notes.add(stripCheckPrefix(bean));
            }
        }
        // Closed only on the normal path; the beans built above no longer depend on this instance.
        NoteRepository.closeRealm(realm);
    }

    /**
     * Strip [√] or [×] prefix from preview content for widget display.
     * Also extracts the checkbox state.
     */
    private NoteSortBean stripCheckPrefix(NoteSortBean bean) {
        // Modifies the given bean in place and returns it. A null preview leaves the preview type
        // untouched. Other previews get type 0, or type 1 when they start with a cross or tick
        // prefix.
        String preview = bean.getPreviewContent();
        if (preview == null) {
            return bean;
        }
        if (!preview.startsWith("[×]") && !preview.startsWith("[√]")) {
            bean.setAppWidgetPreviewType(0);
            return bean;
        }
        bean.setAppWidgetPreviewType(1);
        // Both prefixes are three characters, so either branch drops them the same way: "[√] buy
        // milk" becomes " buy milk".
        String strippedContent = preview.startsWith("[×]") ? preview.substring(3) : preview.substring(3);
        bean.setPreviewContent(strippedContent);
        // Only the tick prefix marks the item checked; a cross prefix gives a to-do row that is
        // unchecked.
        bean.setAppWidgetChecked(preview.startsWith("[√]"));
        return bean;
    }

    /**
     * These fields are filled by loadSettings on each load, and applyColorCode and getViewAt read
     * them when building rows.
     */
    protected boolean listBgEnabled;
    protected String listPicPath;
    protected int timeStyle;
    protected int timeFormat;
    private int listBgAlpha;
    protected int widgetBgColor;
    protected int yellowBgColor;
    protected int blueBgColor;
    protected int greenBgColor;
    protected int redBgColor;
    protected int fontColor;
    protected int blueWidgetColor;
    protected int greenWidgetColor;
    protected int yellowWidgetColor;
    protected int redWidgetColor;
    protected int listBgColor;
    /**
     * When true, getViewAt hides the time text in every row.
     */
    boolean hideTime = false;

    private void loadSettings() {
        listBgEnabled = PreferenceUtils.getBoolean2("sp_key_of_is_enable_list_bg", false);
        listPicPath = PreferenceUtils.getString2("sp_key_of_note_list_pic_path");
        timeStyle = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_style", 0);
        timeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_format", 0);
        // Default alpha is 255 * 3 / 5 = 153, about 60% opaque; withListAlpha uses it.
        listBgAlpha = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_bg_alpha", 255 * 3 / 5);
        // The translucent item colour is chosen only when a list background picture is both
        // enabled and has a non-empty path.
        if (listBgEnabled && !TextUtils.isEmpty(listPicPath)) {
            listBgColor = me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.list_item_day_translucent);
        } else {
            listBgColor = me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.list_item_day);
        }
        // Each colour takes the user's widget preference and falls back to the matching colour
        // resource when none is stored.
        widgetBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_widget_bg_color", me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.note_bg_default));
        yellowBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget_bg", me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.code_yellow_bg));
        blueBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget_bg", me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.code_blue_bg));
        greenBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget_bg", me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.code_green_bg));
        redBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget_bg", me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.code_red_bg));
        fontColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_widget", me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.note_font_default_day));
        blueWidgetColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget", me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.code_blue_text));
        greenWidgetColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget", me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.code_green_text));
        yellowWidgetColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget", me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.code_yellow_text));
        redWidgetColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget", me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.code_red_text));
        hideTime = PreferenceUtils.getBoolean2("sp_key_of_app_widget_hide_time", false);
    }

    /**
     * Colour codes 0 to 4 map to the default, yellow (1), blue (2), green (3) and red (4) pairs: a
     * background colour for the row, plus one text colour shared by the title, the top marker and
     * a translucent time. Code 5 uses a per-note colour. Any other code leaves the layout's own
     * colours.
     */
    private void applyColorCode(RemoteViews view, NoteSortBean bean) {
        switch (bean.getColorCode()) {
            case 0:
                view.setInt(R.id.ll_widget, "setBackgroundColor", widgetBgColor);
                view.setInt(R.id.v_top, "setBackgroundColor", fontColor);
                view.setTextColor(R.id.tv_title, fontColor);
                view.setTextColor(R.id.tv_time, translucentColor(fontColor));
                break;
            case 2:
                view.setInt(R.id.ll_widget, "setBackgroundColor", blueBgColor);
                view.setInt(R.id.v_top, "setBackgroundColor", blueWidgetColor);
                view.setTextColor(R.id.tv_title, blueWidgetColor);
                view.setTextColor(R.id.tv_time, translucentColor(blueWidgetColor));
                break;
            case 3:
                view.setInt(R.id.ll_widget, "setBackgroundColor", greenBgColor);
                view.setInt(R.id.v_top, "setBackgroundColor", greenWidgetColor);
                view.setTextColor(R.id.tv_title, greenWidgetColor);
                view.setTextColor(R.id.tv_time, translucentColor(greenWidgetColor));
                break;
            case 1:
                view.setInt(R.id.ll_widget, "setBackgroundColor", yellowBgColor);
                view.setInt(R.id.v_top, "setBackgroundColor", yellowWidgetColor);
                view.setTextColor(R.id.tv_title, yellowWidgetColor);
                view.setTextColor(R.id.tv_time, translucentColor(yellowWidgetColor));
                break;
            case 4:
                view.setInt(R.id.ll_widget, "setBackgroundColor", redBgColor);
                view.setInt(R.id.v_top, "setBackgroundColor", redWidgetColor);
                view.setTextColor(R.id.tv_title, redWidgetColor);
                view.setTextColor(R.id.tv_time, translucentColor(redWidgetColor));
                break;
            case 5:
                // Starts from the stored sign colour. A non-zero custom colour on the note
                // replaces it, so 0 means the note has no colour of its own.
                int color = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", ResourceUtils.getColor(R.color.note_font_default_day));
                int customColor = bean.getCustomColor();
                if (customColor != 0) {
                    color = customColor;
                }
                // Mixes white toward the chosen colour with fraction 0.1 to get a pale tint for
                // the row background.
                int bgColor = QMUIColorHelper.computeColor(Color.WHITE, color, 0.1f);
                // Same condition as the translucent list colour: with a background picture, the
                // tint takes the user's list alpha so the picture shows through.
                if (listBgEnabled && !TextUtils.isEmpty(listPicPath)) {
                    view.setInt(R.id.ll_widget, "setBackgroundColor", withListAlpha(bgColor));
                } else {
                    view.setInt(R.id.ll_widget, "setBackgroundColor", bgColor);
                }
                view.setTextColor(R.id.tv_title, color);
                view.setTextColor(R.id.tv_time, translucentColor(color));
                view.setInt(R.id.v_top, "setBackgroundColor", color);
                break;
        }
    }

    protected int translucentColor(int color) {
        // Keeps the RGB and forces alpha 150, so 0xFF336699 becomes 0x96336699.
        return Color.argb(150, Color.red(color), Color.green(color), Color.blue(color));
    }

    protected int withListAlpha(int customBg) {
        int red = Color.red(customBg);
        int green = Color.green(customBg);
        int blue = Color.blue(customBg);
        // Replaces only the alpha channel; with the default 153, 0xFFEEEEEE becomes 0x99EEEEEE.
        return Color.argb(listBgAlpha, red, green, blue);
    }

    @Override
    public int getCount() {
        if (notes == null) {
            return 0;
        }
        return notes.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // An unloaded list, an out-of-range position or a null entry yields null instead of a row.
        if (notes == null) return null;
        if (position < 0 || position >= notes.size()) return null;
        NoteSortBean note = (NoteSortBean) notes.get(position);
        if (note == null) return null;
        boolean isNightMode = FontThemeUtils.isNightMode();
        // Every row uses the same layout, which matches getViewTypeCount returning 1.
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.item_widget_dir_note);
        // 颜色处理
        applyColorCode(view, note);
        // 置顶标记
        view.setViewVisibility(R.id.v_top, note.isTop() ? View.VISIBLE : View.GONE);
        // 字体大小
        int fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_widget_font_size", 14);
        view.setTextViewTextSize(R.id.tv_title, TypedValue.COMPLEX_UNIT_DIP, fontSize);
        // The time text stays 3 units below the title, so the default 14dp title gets an 11dp
        // time.
        view.setTextViewTextSize(R.id.tv_time, TypedValue.COMPLEX_UNIT_DIP, fontSize - 3);
        // The minimum title height comes from a preference in dp (default 45) and is converted to
        // pixels.
        view.setInt(R.id.tv_title, "setMinHeight", ScreenUtils.dpToPx(PreferenceUtils.getIntOrDefault("sp_key_of_note_widget_min_line_height", 45)));
        // 内容
        String previewContent = note.getPreviewContent();
        // Falls back to the title when the preview is null or empty.
        String content = TextUtils.isEmpty(previewContent) ? note.getTitle() : previewContent;
        // Both markers are removed anywhere in the text, not only at its start.
        content = content.replace("ol、 ", "");
        content = content.replace("# ", "");
        // Markdown 图标
        view.setViewVisibility(R.id.tv_markdown_icon, note.isMarkdown() ? View.VISIBLE : View.GONE);
        view.setTextViewText(R.id.tv_title, content);
        // 时间
        String time = DateTimeUtils.formatDate(timeStyle == 0 ? note.getTimeMills() : note.getCreateTimeMills(), timeFormat);
        view.setTextViewText(R.id.tv_time, time);
        view.setViewVisibility(R.id.tv_time, hideTime ? View.GONE : View.VISIBLE);
        // Todo 类型
        int previewType = note.getAppWidgetPreviewType();
        // Type 1 rows show a checkbox icon, and type 0 rows hide it. A row whose preview was null
        // never had its type set here, so its icon visibility stays as the layout sets it.
        if (previewType == 1) {
            view.setViewVisibility(R.id.iv_check, View.VISIBLE);
            // The icon tracks the font size: a 14dp font gives a 20dp square icon.
            int iconSize = MediaUtils.dp2px(fontSize + 6);
            if (note.isAppWidgetChecked()) {
                Bitmap bitmap = BitmapUtils.resizeBitmapWithRecycle(BitmapUtils.loadBitmapFromResource(R.drawable.cb_checked), iconSize, iconSize, false);
                // Icon objects and tinting need API 23. Older versions get the resized bitmap
                // untinted.
                if (Build.VERSION.SDK_INT >= 23) {
                    Icon icon = Icon.createWithBitmap(bitmap);
                    icon.setTintList(ColorStateList.valueOf(DrawableUtils.getThemeIconColor()));
                    view.setImageViewIcon(R.id.iv_check, icon);
                } else {
                    view.setImageViewBitmap(R.id.iv_check, bitmap);
                }
            } else {
                Bitmap bitmap = BitmapUtils.resizeBitmapWithRecycle(BitmapUtils.loadBitmapFromResource(R.drawable.cb_normal), iconSize, iconSize, false);
                if (Build.VERSION.SDK_INT >= 23) {
                    Icon icon = Icon.createWithBitmap(bitmap);
                    icon.setTintList(ColorStateList.valueOf(DrawableUtils.getTodoUncheckColor(isNightMode)));
                    view.setImageViewIcon(R.id.iv_check, icon);
                } else {
                    view.setImageViewBitmap(R.id.iv_check, bitmap);
                }
            }
        } else if (previewType == 0) {
            view.setViewVisibility(R.id.iv_check, View.GONE);
        }
        // 设置点击事件
        long noteId = note.getId();
        // Holds only extras; the widget's click template, merged by the host, supplies the target
        // component.
        Intent intent = new Intent();
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("noteId", noteId);
        intent.putExtra("fromDir", true);
        intent.putExtra("isMarkdown", note.isMarkdown());
        // The intent's own URI, extras included, becomes its data, so rows for different notes
        // carry distinct intents.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // Clicks anywhere on the row background send this intent.
        view.setOnClickFillInIntent(R.id.ll_widget, intent);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public void onCreate() {
        loadNotes();
    }

    @Override
    public void onDataSetChanged() {
        loadNotes();
    }

    @Override
    public void onDestroy() {
        if (notes != null) {
            notes.clear();
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so an id follows a slot in the list rather than a
        // particular note.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view while rows are built.
        return null;
    }
}
