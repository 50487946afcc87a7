/*
 * Supplies the rows of a home-screen list widget that shows the content of one note. On each data
 * refresh, reload reads the note text from Realm by the id passed in the intent and re-reads the
 * font size and to-do styling preferences. It then numbers the ordered-list markers, splits the
 * text into lines and turns each line into an item bean: plain text, to-do, heading or image.
 * getViewAt builds one RemoteViews row per bean, sizing the text and checkbox icons from a pixel
 * line height, and attaches a fill-in intent that carries the widget id and note id. The checkbox
 * bitmaps are cached in static fields that every instance shares, and they are dropped when the
 * font size setting changes.
 */
package me.zhouzhuo810.zznote.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import me.zhouzhuo810.zznote.R;
import com.qmuiteam.qmui.util.QMUIColorHelper;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zhouzhuo810.zznote.common.bean.ListWidgetItemBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

import cache.BitmapCache;

class NoteListWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;

    /**
     * Static cache shared by all factories. It is scaled to fontSizePx on first use and kept at
     * that size until reload clears it after a font size change.
     */
    static Bitmap uncheckedBitmap;
    static Bitmap checkedBitmap;
    private final int appWidgetId;
    private final int textColor;
    /**
     * Falls back to 0 when the intent carries no note id.
     */
    private final long noteId;
    /**
     * Stays null until loadNote finds the note, and it keeps the last loaded text if a later
     * lookup finds nothing.
     */
    private String noteContent;

    // 引入集合来存储数据
    private List items = new ArrayList();
    private boolean darkMode;
    private boolean strikeDoneLine;
    private boolean colorDoneText;
    /**
     * The widget font size in dp as of the last load. reload compares it with the preference to
     * tell whether the cached checkbox bitmaps are stale.
     */
    private int lastFontSize;
    /**
     * Pixel height of one text line at the current font size, rounded. It serves both as the text
     * size and as the edge length of the square checkbox icon.
     */
    private int fontSizePx;

    /**
     * Reads the widget id, text colour and note id from the extras the service passed in. It also
     * computes fontSizePx here so the field has a value before the first reload.
     */
    public NoteListWidgetFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra("appWidgetId", 0);
        textColor = intent.getIntExtra("textColor", context.getResources().getColor(R.color.text_normal_black));
        noteId = intent.getLongExtra("noteId", 0L);
        lastFontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_widget_font_size", 14);
        // Adding 0.5 before the int cast rounds to the nearest pixel, for example a height of 41.6
        // becomes 42.
        fontSizePx = (int) (measureLineHeight(lastFontSize) + 0.5f);
    }

    @Override
    public void onCreate() {
    }

    /**
     * loadNote runs first so that noteContent is current before it is parsed. The font size is
     * compared before lastFontSize is overwritten, because otherwise the change would never be
     * detected.
     */
    private void reload() {
        loadNote();
        int fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_widget_font_size", 14);
        // The cached bitmaps were scaled to the old line height, and the getters only rebuild them
        // when they are null.
        if (fontSize != lastFontSize) {
            checkedBitmap = null;
            uncheckedBitmap = null;
        }
        lastFontSize = fontSize;
        fontSizePx = (int) (measureLineHeight(fontSize) + 0.5f);
        darkMode = FontThemeUtils.isNightMode();
        strikeDoneLine = PreferenceUtils.getBoolean2("sp_key_of_is_todo_del_line", true);
        colorDoneText = PreferenceUtils.getBoolean2("sp_key_of_is_todo_text_color", false);
        // With no note content loaded, the item list is left as it was.
        if (noteContent != null) {
            if (items == null) {
                items = new ArrayList<>();
            } else {
                items.clear();
            }
            // Numbering runs on the whole text before it is split, so the counter keeps going
            // across the entire note instead of restarting per list.
            String[] array = formatOrderedList(noteContent).split("\n");
            for (String item : array) {
                addItem(item);
            }
        }
    }

    @Override
    public void onDataSetChanged() {
        // All loading happens here, since onCreate does nothing.
        reload();
    }

    @Override
    public void onDestroy() {
        if (items != null) {
            items.clear();
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, and hasStableIds reports these ids as stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Rounds to the nearest pixel using the display density, for example 14 dp at density 2.75
     * gives 38.5 + 0.5, which is 39. Without a context it assumes a density of 3 and truncates.
     */
    private int dpToPx(float dp) {
        return context == null ? (int) (dp * 3) : (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Converts the dp size to pixels and measures the line height of a default Paint at that size.
     * Because ascent is negative, descent minus ascent is positive and larger than the text size
     * itself.
     */
    private float measureLineHeight(float fontSize) {
        float textSize = dpToPx(fontSize);
        Paint mTextPaint2 = new Paint();
        mTextPaint2.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = mTextPaint2.getFontMetrics();
        return fontMetrics.descent - fontMetrics.ascent;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        if (items == null) {
            return null;
        }
        if (position < 0 || position >= items.size()) {
            return null;
        }
        ListWidgetItemBean bean = (ListWidgetItemBean) items.get(position);
        if (bean == null) {
            return null;
        }
        String content = bean.getContent();
        int type = bean.getType();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.item_note_list_widget);
        //常规文本样式
        remoteViews.setTextColor(R.id.tvContent, textColor);
        // The text size is set to the measured line height rather than to the nominal size, so the
        // text and the checkbox icon share the same pixel height.
        remoteViews.setTextViewTextSize(R.id.tvContent, TypedValue.COMPLEX_UNIT_PX, fontSizePx);
        // The line spacing preference (in dp, default 2) is split evenly above and below the row,
        // for example 2 dp at density 3 gives 6 px, which is 3 px on each side.
        int linePadding = dpToPx(PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing_widget", 2)) / 2;
        remoteViews.setViewPadding(R.id.llItem, 0, linePadding, 0, linePadding);
        switch (type) {
            case 0:
                //普通文本
                remoteViews.setViewVisibility(R.id.ivPic, View.GONE);
                remoteViews.setViewVisibility(R.id.ivTodo, View.GONE);
                remoteViews.setViewVisibility(R.id.tvContent, View.VISIBLE);
                remoteViews.setTextViewText(R.id.tvContent, content);
                break;
            case 1:
                //待办文本
                remoteViews.setViewVisibility(R.id.ivPic, View.GONE);
                remoteViews.setViewVisibility(R.id.ivTodo, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.tvContent, View.VISIBLE);
                if (bean.isChecked()) {
                    // On API 23 and above the icon is tinted through Icon. Older versions get the
                    // plain, untinted bitmap.
                    Bitmap bitmap1 = getCheckedBitmap(fontSizePx);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Icon icon = Icon.createWithBitmap(bitmap1);
                        icon.setTintList(ColorStateList.valueOf(DrawableUtils.getThemeIconColor()));
                        remoteViews.setImageViewIcon(R.id.ivTodo, icon);
                    } else {
                        remoteViews.setImageViewBitmap(R.id.ivTodo, bitmap1);
                    }
                    //删除线
                    if (strikeDoneLine || colorDoneText) {
                        if (!content.isEmpty()) {
                            SpannableString spannable = new SpannableString(content);
                            if (strikeDoneLine) {
                                spannable.setSpan(new StrikethroughSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            if (colorDoneText) {
                                // Done text is drawn in textColor mixed with white at a factor of
                                // 0.4.
                                spannable.setSpan(new ForegroundColorSpan(QMUIColorHelper.computeColor(textColor, Color.WHITE, 0.4f)), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            remoteViews.setTextViewText(R.id.tvContent, spannable);
                        } else {
                            remoteViews.setTextViewText(R.id.tvContent, content);
                        }
                    } else {
                        remoteViews.setTextViewText(R.id.tvContent, content);
                    }
                } else {
                    Bitmap bitmap1 = getUncheckedBitmap(fontSizePx);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Icon icon = Icon.createWithBitmap(bitmap1);
                        icon.setTintList(ColorStateList.valueOf(DrawableUtils.getTodoUncheckColor(darkMode)));
                        remoteViews.setImageViewIcon(R.id.ivTodo, icon);
                    } else {
                        remoteViews.setImageViewBitmap(R.id.ivTodo, bitmap1);
                    }
                    remoteViews.setTextViewText(R.id.tvContent, content);
                }
                break;
            case 2:
                //标题文本
                remoteViews.setViewVisibility(R.id.ivPic, View.GONE);
                remoteViews.setViewVisibility(R.id.ivTodo, View.GONE);
                remoteViews.setViewVisibility(R.id.tvContent, View.VISIBLE);
                remoteViews.setTextViewText(R.id.tvContent, content);
                // A heading is drawn 10 px larger than the normal line height.
                remoteViews.setTextViewTextSize(R.id.tvContent, TypedValue.COMPLEX_UNIT_PX, fontSizePx + 10);
                break;
            case 3:
                //图片
                remoteViews.setViewVisibility(R.id.ivPic, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.ivTodo, View.GONE);
                remoteViews.setViewVisibility(R.id.tvContent, View.GONE);
                //计算图片最大宽度

                int maxHeight = dpToPx(500);
                int maxWidth = dpToPx(500);
                // Decoded images are cached by path, and decoding is sampled down to fit within
                // 500 dp on each side.
                Bitmap bitmap = BitmapCache.get(content);
                if (bitmap == null) {
                    bitmap = BitmapUtils.decodeSampledBitmapFromPath(content, maxWidth, maxHeight);
                    BitmapCache.put(content, bitmap);
                }
                remoteViews.setImageViewBitmap(R.id.ivPic, bitmap);
                break;
        }
        // 点击条目时的填充 Intent
        Intent intent = new Intent();
        intent.putExtra("appWidgetId", appWidgetId);
        // 传 noteId
        intent.putExtra("noteId", noteId);
        // The data is set to the intent's own URI form, which encodes its extras, so intents whose
        // extras differ do not compare equal under Intent.filterEquals.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // The fill-in intent is merged into the collection's pending-intent template when the row
        // is tapped.
        remoteViews.setOnClickFillInIntent(R.id.llItem, intent);
        return remoteViews;
    }

    /**
     * The size argument only matters on the first call after the cache is cleared. Later calls
     * return the cached bitmap whatever size is passed.
     */
    static Bitmap getCheckedBitmap(int fontSizePx) {
        if (checkedBitmap == null) {
            Bitmap inSrc = BitmapUtils.loadBitmapFromResource(R.drawable.cb_checked);
            checkedBitmap = BitmapUtils.resizeBitmapWithRecycle(inSrc, fontSizePx, fontSizePx, false);
        }
        return checkedBitmap;
    }

    static Bitmap getUncheckedBitmap(int fontSizePx) {
        if (uncheckedBitmap == null) {
            Bitmap inSrc = BitmapUtils.loadBitmapFromResource(R.drawable.cb_normal);
            uncheckedBitmap = BitmapUtils.resizeBitmapWithRecycle(inSrc, fontSizePx, fontSizePx, false);
        }
        return uncheckedBitmap;
    }

    /**
     * Replaces each "ol、 " marker, in order, with a running number followed by the user's list
     * label, dropping the space after the marker. For example, "ol、 a\nol、 b" with the label "、"
     * becomes "1、a\n2、b". The matcher scans the unchanged input, so the count equals the number of
     * markers.
     */
    private static String formatOrderedList(String noteContent) {
        String ulLabel = PreferenceUtils.getStringOrDefault("sp_key_of_tool_ul_label", "、");
        // 1. 创建正则对象
        Pattern pattern = Pattern.compile("ol、 ");
        // 2. 创建匹配器
        Matcher matcher = pattern.matcher(noteContent);
        // 3. 循环查找并替换
        int count = 0;
        while (matcher.find()) {
            count++;
            noteContent = noteContent.replaceFirst("ol、 ", count + ulLabel);
        }
        return noteContent;
    }

    /**
     * Any write transaction left open on this thread's Realm instance is cancelled before the
     * read. The instance is closed again once the content has been copied out.
     */
    private void loadNote() {
        Realm realm = Realm.getDefaultInstance();
        if (realm.isInTransaction()) {
            realm.cancelTransaction();
        }
        Note note = NoteRepository.getNote(realm, noteId);
        if (note != null) {
            noteContent = note.getContent();
        }
        NoteRepository.closeRealm(realm);
    }

    /**
     * Sorts one line by its prefix. A heading keeps its "# " marker in the content. For the img,
     * table and mindMap tags, the substring offsets are the lengths of the opening and closing
     * tags. For table and mindMap, only the part before the first comma is used as the image path,
     * for example "<table>/a/b.png,x</table>" gives "/a/b.png".
     */
    private void addItem(String item) {
        if (item.startsWith("# ")) {
            ListWidgetItemBean bean = new ListWidgetItemBean();
            bean.setType(2);
            bean.setContent(item);
            items.add(bean);
        } else if (item.startsWith("<img>") && item.endsWith("</img>")) {
            String imgPath = item.substring(5, item.length() - 6);
            imgPath = FileUtils.normalizePath(imgPath);
            ListWidgetItemBean bean = new ListWidgetItemBean();
            bean.setType(3);
            bean.setContent(imgPath);
            items.add(bean);
        } else if (item.startsWith("<table>") && item.endsWith("</table>")) {
            String imgPath = item.substring(7, item.length() - 8);
            imgPath = FileUtils.normalizePath(imgPath);
            ListWidgetItemBean bean = new ListWidgetItemBean();
            bean.setType(3);
            if (imgPath.contains(",")) {
                bean.setContent(imgPath.split(",")[0]);
            } else {
                bean.setContent(imgPath);
            }
            items.add(bean);
        } else if (item.startsWith("<mindMap>") && item.endsWith("</mindMap>")) {
            String imgPath = item.substring(9, item.length() - 10);
            imgPath = FileUtils.normalizePath(imgPath);
            ListWidgetItemBean bean = new ListWidgetItemBean();
            bean.setType(3);
            if (imgPath.contains(",")) {
                bean.setContent(imgPath.split(",")[0]);
            } else {
                bean.setContent(imgPath);
            }
            items.add(bean);
        } else {
            ListWidgetItemBean bean = new ListWidgetItemBean();
            // A three-character prefix marks a to-do line: "[×]" for open and "[√]" for done.
            // substring(3) strips the prefix, and the item counts as checked only for "[√]".
            if (item.startsWith("[\u00d7]") || item.startsWith("[\u221a]")) {
                bean.setType(1);
                if (item.startsWith("[\u00d7]")) {
                    bean.setContent(item.substring(3));
                } else {
                    bean.setContent(item.substring(3));
                }
                bean.setChecked(item.startsWith("[\u221a]"));
            } else {
                // Every other line becomes plain text, including empty lines, which become empty
                // rows.
                bean.setType(0);
                bean.setContent(item);
            }
            items.add(bean);
        }
    }
}
