/*
 * Theme, color and font helpers shared by the app's screens, all driven by stored preferences.
 * Most color and background methods first ask isNightMode, which follows either the clock or a
 * manual switch, and then pick a day or night resource or a saved custom color. The
 * background-picture lookups return a BgPicEntity that is enabled only when its flag is on and the
 * stored file exists. The font flow runs from loadOnlineFonts to the picker dialog and on to
 * downloadAndApplyFont, showFontChooser or a reset to the default. Every path that sets a font
 * writes the same three preference keys and then offers a restart, or posts a FontChangeEvent
 * instead.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lzy.okgo.model.Progress;
import com.qmuiteam.qmui.util.QMUIColorHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.ui.dialog.OneBtnProgressDialog;
import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.DicListEntity;
import me.zhouzhuo810.zznote.common.bean.BgPicEntity;
import me.zhouzhuo810.zznote.common.bean.ChooseFont;
import me.zhouzhuo810.zznote.event.FontChangeEvent;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseNoteFontRvAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.theme.ColorImageView;
import me.zhouzhuo810.zznote.widget.theme.ColorTextView;

import org.greenrobot.eventbus.EventBus;

import cloudapi.AliyunCloudApi;

/**
 * Declared abstract and holds only static members, so it is used without instances.
 */
public abstract class FontThemeUtils {
    /**
     * Auto mode is on unless its preference says otherwise, and it defers to
     * DateTimeUtils.isNightTime. With auto off, the manual switch decides and defaults to day. The
     * value is reread on each call, so a change shows on the next styling pass.
     */
    public static boolean isNightMode() {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_auto", true)) {
            return DateTimeUtils.isNightTime();
        } else {
            return PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_hand", false);
        }
    }

    /**
     * Converts dp to whole pixels and writes the height back through setLayoutParams, which
     * requests a new layout. The view must already have layout params.
     */
    public static void setViewHeightDp(View view, int heightDp) {
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = UiUtils.dpToPxInt(heightDp);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Night mode is read once per call and applied to every non-null view. inEdit swaps the
     * toolbar colors for the editor background colors. A null array or null entries are skipped.
     */
    public static void setToolbarBackground(boolean inEdit, View... view) {
        boolean isNight = isNightMode();
        if (view != null) {
            for (View tbd : view) {
                if (tbd != null) {
                    if (!inEdit) {
                        tbd.setBackgroundColor(ResourceUtils.getColor(isNight ? R.color.toolbar_night : R.color.toolbar_day));
                    } else {
                        tbd.setBackgroundColor(ResourceUtils.getColor(isNight ? R.color.edit_bg_night : R.color.edit_bg_day));
                    }
                }
            }
        }
    }

    /**
     * clear sets ARGB 0, a fully transparent background, instead of the day or night card color.
     */
    public static void setCardBackgroundByNight(boolean clear, View... view) {
        boolean isNight = isNightMode();
        if (view != null) {
            for (View tbd : view) {
                if (tbd != null) {
                    if (!clear) {
                        tbd.setBackgroundColor(ResourceUtils.getColor(isNight ? R.color.card_bg_night : R.color.card_bg_day));
                    } else {
                        tbd.setBackgroundColor(0x0);
                    }
                }
            }
        }
    }

    /**
     * Unlike the card and view variants, clear here uses the list_bg_clear color resource rather
     * than plain transparency.
     */
    public static void setListBackground(boolean clear, View... view) {
        boolean isNight = isNightMode();
        if (view != null) {
            for (View tbd : view) {
                if (tbd != null) {
                    if (!clear) {
                        tbd.setBackgroundColor(ResourceUtils.getColor(isNight ? R.color.list_bg_night : R.color.list_bg_day));
                    } else {
                        tbd.setBackgroundColor(ResourceUtils.getColor(R.color.list_bg_clear));
                    }
                }
            }
        }
    }

    /**
     * Same pattern as setCardBackgroundByNight, choosing between the day_day and day_bg_day
     * colors. clear gives ARGB 0.
     */
    public static void setViewBackgroundByNight(boolean clear, View... view) {
        boolean isNight = isNightMode();
        if (view != null) {
            for (View tbd : view) {
                if (tbd != null) {
                    if (!clear) {
                        tbd.setBackgroundColor(ResourceUtils.getColor(isNight ? R.color.day_day : R.color.day_bg_day));
                    } else {
                        tbd.setBackgroundColor(0x0);
                    }
                }
            }
        }
    }

    /**
     * Gate for the text cursor and selection-handle calls below, which exist only from API 29.
     */
    public static boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * translucent keeps the directory color's RGB and swaps in the user's stored day or night
     * alpha. Otherwise the opaque resource color is used.
     */
    public static void setDirBgBackground(boolean translucent, View... view) {
        boolean isNight = FontThemeUtils.isNightMode();
        if (view != null) {
            for (View tbd : view) {
                if (tbd != null) {
                    if (!translucent) {
                        tbd.setBackgroundColor(ResourceUtils.getColor(isNight ? R.color.dir_bg_night : R.color.dir_bg_day));
                    } else {
                        tbd.setBackgroundColor(isNight
                                ? getDirBgTranslucentColorNight(ResourceUtils.getColor(R.color.dir_bg_night))
                                : getDirBgTranslucentColor(ResourceUtils.getColor(R.color.dir_bg_day)));
                    }
                }
            }
        }
    }

    /**
     * Example: 0xFFAABBCC with no stored alpha gets alpha 153 (0x99), giving 0x99AABBCC, about 60%
     * opaque. The stored value goes straight to Color.argb, which expects 0 to 255.
     */
    public static int getDirBgTranslucentColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int alpha = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_bg_alpha", 153);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * Night twin of getDirBgTranslucentColor. It reads its own alpha key, so day and night can be
     * set separately.
     */
    public static int getDirBgTranslucentColorNight(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int alpha = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_bg_alpha_night", 153);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * Fixed alpha of 150 (0x96): 0xFF336699 becomes 0x96336699. It is used for the text highlight
     * and for the editor toolbar over a background picture.
     */
    public static int getTranslucentColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(150, r, g, b);
    }

    /**
     * Does nothing below API 29. Each view gets the arrow drawable for the current icon color as
     * its cursor and the icon color at alpha 150 as its selection highlight. The selection handles
     * are then tinted with the full icon color.
     */
    public static void applyTextCursorColor(TextView... tvs) {
        if (!isAndroidQ() || tvs == null) {
            return;
        }
        int color = DrawableUtils.getThemeIconColor();
        for (TextView tv : tvs) {
            if (tv != null) {
                // Read inside the loop, so each view triggers its own preference lookup.
                boolean isNight = isNightMode();
                tv.setTextCursorDrawable(getIconDrawable(isNight));
                tv.setHighlightColor(getTranslucentColor(color));
            }
        }
        tintTextSelectHandles(color, tvs);
    }

    /**
     * Maps the stored icon color index for the current mode to a cursor drawable. Indexes 0 to 13
     * pick a prebuilt resource, 14 picks the transparent variant and tints it, and any other value
     * falls back to the index-0 drawable. Example: night with index 3 gives
     * ic_arrow_right_night_blue.
     */
    private static Drawable getIconDrawable(boolean isNight) {
        int idx = PreferenceUtils.getIntOrDefault(isNight ? "sp_key_of_theme_icon_color_night" : "sp_key_of_theme_icon_color", 0);
        int resId;
        Drawable drawable;
        switch (idx) {
            case 0:
                resId = isNight ? R.drawable.ic_arrow_right_night_orange : R.drawable.ic_arrow_right_black;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 1:
                resId = isNight ? R.drawable.ic_arrow_right_night_dark_orange : R.drawable.ic_arrow_right_dark_orange;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 2:
                resId = isNight ? R.drawable.ic_arrow_right_night_sky_blue : R.drawable.ic_arrow_right_sky_blue;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 3:
                resId = isNight ? R.drawable.ic_arrow_right_night_blue : R.drawable.ic_arrow_right_blue;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 4:
                resId = isNight ? R.drawable.ic_arrow_right_night_dark_blue : R.drawable.ic_arrow_right_dark_blue;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 5:
                resId = isNight ? R.drawable.ic_arrow_right_night_green : R.drawable.ic_arrow_right_green;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 6:
                resId = isNight ? R.drawable.ic_arrow_right_night_dark_green : R.drawable.ic_arrow_right_dark_green;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 7:
                resId = isNight ? R.drawable.ic_arrow_right_night_purple : R.drawable.ic_arrow_right_purple;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 8:
                resId = isNight ? R.drawable.ic_arrow_right_night_yellow : R.drawable.ic_arrow_right_yellow;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 9:
                resId = isNight ? R.drawable.ic_arrow_right_night_white : R.drawable.ic_arrow_right_white;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 10:
                resId = isNight ? R.drawable.ic_arrow_right_night_gray_3 : R.drawable.ic_arrow_right_gray_3;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 11:
                resId = isNight ? R.drawable.ic_arrow_right_night_gray_2 : R.drawable.ic_arrow_right_gray_2;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 12:
                resId = isNight ? R.drawable.ic_arrow_right_night_gray_1 : R.drawable.ic_arrow_right_gray_1;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 13:
                resId = isNight ? R.drawable.ic_arrow_right_night_dark_1 : R.drawable.ic_arrow_right_dark_1;
                drawable = ResourceUtils.getDrawable(resId);
                break;
            case 14:
                resId = isNight ? R.drawable.ic_arrow_right_night_transparent : R.drawable.ic_arrow_right_transparent;
                // this variant is tinted with the current theme icon color
                drawable = ResourceUtils.getDrawable(resId).mutate();
                DrawableUtils.tintDrawable(drawable, DrawableUtils.getThemeIconColor());
                break;
            default:
                resId = isNight ? R.drawable.ic_arrow_right_night_orange : R.drawable.ic_arrow_right_black;
                drawable = ResourceUtils.getDrawable(resId);
                break;
        }
        return drawable;
    }

    /**
     * Tints the center, left and right selection handles of each view, only on API 29 and up,
     * where those getters exist. Each handle is mutated first, so tinting one view's handle does
     * not recolor the shared drawable other text views load.
     */
    public static void tintTextSelectHandles(int color, TextView... tvs) {
        if (!isAndroidQ()) {
            return;
        }
        if (tvs != null) {
            for (TextView tv : tvs) {
                if (tv != null) {
                    Drawable textSelectHandle = tv.getTextSelectHandle();
                    Drawable selectHandleLeft = tv.getTextSelectHandleLeft();
                    Drawable selectHandleRight = tv.getTextSelectHandleRight();
                    if (textSelectHandle != null) {
                        DrawableUtils.tintDrawable(textSelectHandle.mutate(), color);
                    }
                    if (selectHandleLeft != null) {
                        DrawableUtils.tintDrawable(selectHandleLeft.mutate(), color);
                    }
                    if (selectHandleRight != null) {
                        DrawableUtils.tintDrawable(selectHandleRight.mutate(), color);
                    }
                }
            }
        }
    }

    /**
     * The icon color and night index are read once and applied by view type. ColorImageView and
     * ColorTextView get the color directly, FloatingActionButton goes through tintFloatingButtons
     * with the index, and any other view type is left unchanged.
     */
    public static void applyIconTheme(View... views) {
        if (views != null) {
            int color = DrawableUtils.getThemeIconColor();
            boolean isNight = FontThemeUtils.isNightMode();
            // Only tintFloatingButtons uses this index, to choose the icon color for night index
            // 13.
            int idx = PreferenceUtils.getIntOrDefault(isNight
                    ? "sp_key_of_theme_icon_color_night"
                    : "sp_key_of_theme_icon_color", 0);
            for (View view : views) {
                if (view != null) {
                    if (view instanceof ColorImageView) {
                        ((ColorImageView) view).applyThemeColor(color);
                    } else if (view instanceof ColorTextView) {
                        ((ColorTextView) view).setThemeTextColor(color);
                    } else if (view instanceof FloatingActionButton) {
                        tintFloatingButtons(color, isNight, idx, view);
                    }
                }
            }
        }
    }

    /**
     * true picks the night style and false the day style. Night mode itself is not consulted here.
     */
    public static int getDialogThemeRes(boolean forViewMode) {
        return forViewMode ? R.style.NightTheme : R.style.DayTheme;
    }

    /**
     * Saved custom colors win, and the resource colors apply only when none is stored. Null views
     * are skipped, so callers can pass just one of the two.
     */
    public static void applyEditTextColors(TextView tvEditTime, TextView tvEditChar, boolean isNight) {
        if (isNight) {
            if (tvEditTime != null) {
                tvEditTime.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_edit_time_color_night",
                    ResourceUtils.getColor(R.color.edit_time_night)));
            }
            if (tvEditChar != null) {
                tvEditChar.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_edit_char_color_night",
                    ResourceUtils.getColor(R.color.edit_char_night)));
            }
        } else {
            if (tvEditTime != null) {
                tvEditTime.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_edit_time_color_day",
                    ResourceUtils.getColor(R.color.edit_time_day)));
            }
            if (tvEditChar != null) {
                tvEditChar.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_edit_char_color_day",
                    ResourceUtils.getColor(R.color.edit_char_day)));
            }
        }
    }

    /**
     * The entity always carries the stored path, but it is enabled only when the mode's flag is
     * on, the path is non-empty and a file exists there. A deleted picture turns the background
     * off without clearing the preference.
     */
    public static BgPicEntity getDirBgPic() {
        boolean isNight = isNightMode();
        boolean enable;
        String bgPath;
        if (isNight) {
            enable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_dir_bg_night", false);
            bgPath = PreferenceUtils.getString2("sp_key_of_note_dir_pic_path_night");
        } else {
            enable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_dic_bg", false);
            bgPath = PreferenceUtils.getString2("sp_key_of_note_dir_pic_path");
        }
        if (enable) {
            if (!TextUtils.isEmpty(bgPath)) {
                File file = new File(bgPath);
                enable = file.exists();
            } else {
                enable = false;
            }
        }
        return new BgPicEntity(enable, bgPath);
    }

    /**
     * noteId is treated as a file path. When it names an existing file, that picture wins with no
     * flag check. Otherwise the day or night global edit picture applies, with the same flag,
     * non-empty and existence checks as getDirBgPic. A null or missing path falls through to those
     * global settings.
     */
    public static BgPicEntity getEditBgPic(String noteId) {
        if (noteId != null) {
            File file = new File(noteId);
            if (file.exists()) {
                return new BgPicEntity(true, noteId);
            }
        }
        boolean isNight = isNightMode();
        boolean enable;
        String bgPath;
        if (isNight) {
            enable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg_night", false);
            bgPath = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path_night");
        } else {
            enable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg", false);
            bgPath = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path");
        }
        if (enable) {
            if (!TextUtils.isEmpty(bgPath)) {
                File file = new File(bgPath);
                enable = file.exists();
            } else {
                enable = false;
            }
        }
        return new BgPicEntity(enable, bgPath);
    }

    /**
     * Starts from the mode's toolbar color and makes it translucent (alpha 150) when noteId is
     * non-empty. It is also translucent when the global edit picture flag is on with a non-empty
     * path. Unlike getEditBgPic, this check reads only the preferences and does not look for the
     * file on disk.
     */
    public static int getEditBgColor(String noteId) {
        boolean isNight = FontThemeUtils.isNightMode();
        int color = ResourceUtils.getColor(isNight ? R.color.toolbar_night : R.color.toolbar_bg_day);
        if (!TextUtils.isEmpty(noteId)) {
            return getTranslucentColor(color);
        }
        boolean enable;
        String bgPath;
        if (isNight) {
            enable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg_night", false);
            bgPath = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path_night");
        } else {
            enable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg", false);
            bgPath = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path");
        }
        if (enable) {
            if (!TextUtils.isEmpty(bgPath)) {
                return getTranslucentColor(color);
            }
        }
        return color;
    }

    /**
     * List-screen twin of getDirBgPic, with its own day and night keys and the same enabling
     * rules.
     */
    public static BgPicEntity getListBgPic() {
        boolean isNight = isNightMode();
        boolean enable;
        String bgPath;
        if (isNight) {
            enable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_list_bg_night", false);
            bgPath = PreferenceUtils.getString2("sp_key_of_note_list_pic_path_night");
        } else {
            enable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_list_bg", false);
            bgPath = PreferenceUtils.getString2("sp_key_of_note_list_pic_path");
        }
        if (enable) {
            if (!TextUtils.isEmpty(bgPath)) {
                File file = new File(bgPath);
                enable = file.exists();
            } else {
                enable = false;
            }
        }
        return new BgPicEntity(enable, bgPath);
    }

    /**
     * Width of the tool bar dividers: none over a background picture, so the picture shows
     * through, otherwise a hairline.
     */
    public static int getDividerSize(String bgFilePath) {
        // The path goes through getEditBgPic, so a null or missing path still gives width 0 when
        // the global edit picture for the current mode is on and its file exists.
        return getEditBgPic(bgFilePath).hasPic ? 0 : UiUtils.dpToPx(0.5f);
    }

    /**
     * Fixed resource colors only. Unlike the icon and text colors below, no user override is read.
     */
    public static int getCustomToolBackgroundColor() {
        if (FontThemeUtils.isNightMode()) {
            return ResourceUtils.getColor(R.color.custom_tool_bg_night);
        } else {
            return ResourceUtils.getColor(R.color.custom_tool_bg_day);
        }
    }

    /**
     * The user-set icon color for the mode, otherwise the resource default.
     */
    public static int getCustomToolIconColor() {
        if (FontThemeUtils.isNightMode()) {
            return PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_icon_color_night", ResourceUtils.getColor(R.color.custom_tool_icon_night));
        } else {
            return PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_icon_color_day", ResourceUtils.getColor(R.color.custom_tool_icon_day));
        }
    }

    /**
     * The default is the mode's tool icon color at 70% alpha via setColorAlpha. Text therefore
     * sits dimmer than icons unless a custom text color was saved.
     */
    public static int getCustomToolTextColor() {
        if (FontThemeUtils.isNightMode()) {
            return PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_text_color_night", QMUIColorHelper.setColorAlpha(ResourceUtils.getColor(R.color.custom_tool_icon_night),0.7f));
        } else {
            return PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_text_color_day", QMUIColorHelper.setColorAlpha(ResourceUtils.getColor(R.color.custom_tool_icon_day),0.7f));
        }
    }

    /**
     * Builds and shows the font picker. Rows are ordered as system default, then the custom entry,
     * then one row per fetched font, so fonts may be null and the two fixed rows still appear. The
     * saved font id decides which row starts checked. Confirm and reset both act on the checked
     * row, and a long press offers to delete a downloaded file.
     */
    private static void showFontListDialog(final BaseActivity activity, List<DicListEntity.DataEntity> fonts, QMUICommonListItemView current) {
                // null means no font was chosen, which checks the system default row.
                final String oldFontId = PreferenceUtils.getString2("sp_key_of_note_font_id");
                View view1 = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_fonts, null);
                ResourceUtils.scaleView(view1);

                view1.findViewById(R.id.tv_cancel).setVisibility(View.VISIBLE);
                view1.findViewById(R.id.tv_tip).setVisibility(View.VISIBLE);
                // Night mode is read once and used for every color in this dialog.
                final boolean isNight = FontThemeUtils.isNightMode();
                view1.findViewById(R.id.rl_container).setBackgroundResource(isNight ? R.drawable.rounded_bg_night : R.drawable.rounded_bg_day);
                view1.findViewById(R.id.tv_cancel).setBackgroundColor(ResourceUtils.getColor(isNight ? R.color.toolbar_night : R.color.toolbar_day));
                view1.findViewById(2131298334).setBackgroundColor(ResourceUtils.getColor(isNight ? R.color.toolbar_night : R.color.toolbar_day));
                view1.findViewById(R.id.toolbar).setBackgroundColor(ResourceUtils.getColor(isNight ? R.color.toolbar_night : R.color.toolbar_day));
                TextView tvTitle = view1.findViewById(R.id.tv_title);
                tvTitle.setText(activity.getString(R.string.choose_note_font_list));

                SwipeRecyclerView rcv = view1.findViewById(R.id.rcv);
                List<ChooseFont> list = new ArrayList<>();

                ChooseFont cfDef = new ChooseFont();
                cfDef.setName(activity.getString(R.string.system_default));
                cfDef.setChoosed(oldFontId == null);
                cfDef.setDef(true);
                list.add(cfDef);

                ChooseFont custom = new ChooseFont();
                custom.setId("custom");
                custom.setName(ResourceUtils.getString(R.string.custom));
                custom.setCustom(true);
                // Checked when the saved id is the literal custom, the same id that
                // applyCustomFontFile and handleFontPickResult write.
                custom.setChoosed("custom".equals(oldFontId));
                custom.setDef(false);
                list.add(custom);

                if (fonts != null) {
                    for (DicListEntity.DataEntity font : fonts) {
                        ChooseFont cf = new ChooseFont();
                        // Marked downloaded when the file named by getDicNote exists in the fonts
                        // directory. downloadAndApplyFont builds its save path from the same two
                        // parts, so both agree on what is downloaded.
                        cf.setHasDownload(new File(FileUtils.getFontsDir() + font.getDicNote()).exists());
                        cf.setId(font.getId());
                        cf.setName(font.getDicName());
                        cf.setRealImgUrl(font.getDicNote3());
                        // Passed on as the url to downloadAndApplyFont, where an empty value falls
                        // back to a default location built from the file name.
                        cf.setRealFontUrl(font.getDicNote4());
                        cf.setChoosed(font.getId().equals(oldFontId));
                        cf.setImgUrl(font.getDicNote2());
                        cf.setDef(false);
                        cf.setFontPath(font.getDicNote());
                        list.add(cf);
                    }
                }

                ChooseNoteFontRvAdapter adapter = new ChooseNoteFontRvAdapter(activity, list);
                adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Single selection: every row is unchecked, the tapped one is checked and
                        // the whole list is redrawn. Out-of-range positions are ignored.
                        if (position >= 0 && position < adapter.getItemCount() && adapter.getData() != null) {
                            for (ChooseFont font1 : adapter.getData()) {
                                font1.setChoosed(false);
                            }
                            adapter.getData().get(position).setChoosed(true);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                adapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(View v, int position) {
                        // Returns false only for rows without a font path. Otherwise it returns
                        // true, even when no file exists and nothing is shown.
                        if (position >= 0 && position < adapter.getItemCount() && adapter.getData() != null) {
                            ChooseFont item = adapter.getData().get(position);
                            String fontPath = item.getFontPath();
                            if (fontPath == null) {
                                return false;
                            }

                            // Deletion is offered only while the downloaded file is present.
                            File f = new File(FileUtils.getFontsDir() + fontPath);
                            if (f.exists()) {
                                DialogUtils.showSimpleMessageDialog(activity, isNightMode(), activity.getString(R.string.delete_font_title), activity.getString(R.string.note_font_file_delete), true, new DialogUtils.TextInputListener() {
                                    @Override
                                    public void onConfirm(String txt) {
                                        if (f != null) {
                                            f.delete();
                                        }
                                        ToastHelper.showShortToast(activity.getString(R.string.font_file_delete_ok));
                                        // Only this row is flagged not downloaded and redrawn. The
                                        // saved font preferences are not changed here.
                                        item.setHasDownload(false);
                                        adapter.notifyItemChanged(position);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }

                        }
                        return true;
                    }
                });

                rcv.setLayoutManager(new FixLinearLayoutManager(activity));
                rcv.setAdapter(adapter);

                TextView tvCancel = view1.findViewById(R.id.tv_cancel);
                TextView tvConfirm = view1.findViewById(R.id.tv_confirm);
                TextView tvClose = view1.findViewById(R.id.tv_close);
                TextView tvReset = view1.findViewById(R.id.tv_reset);
                TextView tvTip = view1.findViewById(R.id.tv_tip);

                tvCancel.setTextColor(ResourceUtils.getColor(isNight ? R.color.tool_icon_night : R.color.tool_icon_day));
                tvClose.setTextColor(ResourceUtils.getColor(isNight ? R.color.tool_icon_night : R.color.tool_icon_day));

                tvTip.setTextColor(ResourceUtils.getColor(isNight ? R.color.color_white_dark2 : R.color.color_gray));

                tvTitle.setTextColor(ResourceUtils.getColor(isNight ? R.color.title_night : R.color.custom_tool_icon_day));
                tvConfirm.setTextColor(ResourceUtils.getColor(isNight ? R.color.title_night : R.color.custom_tool_icon_day));
                tvReset.setTextColor(ResourceUtils.getColor(isNight ? R.color.title_night : R.color.custom_tool_icon_day));

                tvConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes first, then the checked row decides. Default clears
                        // the three font keys and offers a restart, custom opens showFontChooser,
                        // and any other row downloads the font if needed and applies it.
                        DialogUtils.dismissViewDialog();
                        ChooseFont choosedFont = adapter.getChoosedFont();
                        // Nothing happens when no row is checked.
                        if (choosedFont != null) {
                            if (choosedFont.isDef()) {
                                current.setDetailText(activity.getString(R.string.not_set));
                                PreferenceUtils.remove2("sp_key_of_note_font");
                                PreferenceUtils.remove2("sp_key_of_note_font_name");
                                PreferenceUtils.remove2("sp_key_of_note_font_id");
                                // Confirm calls restartApp. Cancel posts FontChangeEvent instead
                                // of restarting.
                                DialogUtils.showMessageDialog(activity, FontThemeUtils.isNightMode(), activity.getString(R.string.tips), ResourceUtils.getString(R.string.selected_font_prompt), activity.getString(R.string.cancel_and_sure), activity.getString(R.string.now), false, new DialogUtils.TextInputListener() {
                                    @Override
                                    public void onConfirm(String txt) {
                                        AppContextHolder.restartApp();
                                    }

                                    @Override
                                    public void onCancel() {
                                        EventBus.getDefault().post(new FontChangeEvent());
                                    }
                                }, null);
                            } else if (choosedFont.isCustom()) {
                                showFontChooser(activity, current);
                            } else {
                                // The font path is a bare file name under the fonts directory, and
                                // the real font url may be empty. downloadAndApplyFont resolves
                                // both.
                                downloadAndApplyFont(activity, current, choosedFont.getName(), choosedFont.getFontPath(), choosedFont.getRealFontUrl(), choosedFont.getId());
                            }
                        }
                    }
                });
                // Runs the same branches as the confirm button on the checked row.
                tvReset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.dismissViewDialog();
                        ChooseFont choosedFont = adapter.getChoosedFont();
                        if (choosedFont != null) {
                            if (choosedFont.isDef()) {
                                current.setDetailText(ResourceUtils.getString(R.string.not_set));
                                PreferenceUtils.remove2("sp_key_of_note_font");
                                PreferenceUtils.remove2("sp_key_of_note_font_name");
                                PreferenceUtils.remove2("sp_key_of_note_font_id");
                                DialogUtils.showMessageDialog(activity, FontThemeUtils.isNightMode(), activity.getString(R.string.tips), ResourceUtils.getString(R.string.selected_font_prompt), activity.getString(R.string.cancel_and_sure), activity.getString(R.string.now), false, new DialogUtils.TextInputListener() {
                                    @Override
                                    public void onConfirm(String txt) {
                                        AppContextHolder.restartApp();
                                    }

                                    @Override
                                    public void onCancel() {
                                        EventBus.getDefault().post(new FontChangeEvent());
                                    }
                                }, null);
                            } else if (choosedFont.isCustom()) {
                                showFontChooser(activity, current);
                            } else {
                                downloadAndApplyFont(activity, current, choosedFont.getName(), choosedFont.getFontPath(), choosedFont.getRealFontUrl(), choosedFont.getId());
                            }
                        }
                    }
                });

                // Cancel and close only dismiss the dialog; nothing is saved.
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.dismissViewDialog();
                    }
                });
                tvClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.dismissViewDialog();
                    }
                });
                // Shown only while the activity is visible. Otherwise the built view is dropped.
                if (activity.isActVisible()) {
                    DialogUtils.showViewDialog(activity, view1, true, new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {
                            // Close and reset appear only if MediaUtils reports the confirm button
                            // visible once the dialog is shown.
                            if (MediaUtils.isViewVisible(tvConfirm)) {
                                tvClose.setVisibility(View.VISIBLE);
                                tvReset.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
    }

    /**
     * Fetches the noteFonts dictionary list and opens the picker. Response code 1 passes its data,
     * and any other code or an error still opens the picker with only the default and custom rows.
     * AutoDispose disposes the subscription at the lifecycle event matching the one at subscribe
     * time, dropping late results.
     */
    public static void loadOnlineFonts(BaseActivity activity, QMUICommonListItemView current) {
        AliyunCloudApi.getInstance().getDicList("noteFonts").compose(AsyncUtils.applySchedulers()).to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity))).subscribe(new Consumer() {
            public void onLoaded(DicListEntity linkClickResult) {
                if (linkClickResult.getCode() == 1) {
                    List<DicListEntity.DataEntity> data = linkClickResult.getData();
                    showFontListDialog(activity, data, current);
                } else {
                    showFontListDialog(activity, null, current);
                }
            }

            @Override
            public void accept(Object o) {
                // The raw Consumer receives Object, so accept casts to the response type before
                // onLoaded.
                onLoaded((DicListEntity) o);
            }
        }, new Consumer() {
            public void onError(Throwable throwable) {
                // The stack trace is printed, and the picker still opens with the fixed rows.
                throwable.printStackTrace();
                showFontListDialog(activity, null, current);
            }

            @Override
            public void accept(Object o) {
                onError((Throwable) o);
            }
        });
    }

    /**
     * Makes a chosen file the custom font. It is copied into the fonts directory unless it already
     * sits there or a file with the same name exists, in which case the existing file is reused
     * without comparing contents. A failed copy shows a toast and saves nothing. Otherwise the
     * path, the id custom and the custom name are stored, the item is updated if given, and a
     * restart is offered.
     */
    public static void applyCustomFontFile(File file, BaseActivity activity, QMUICommonListItemView current) {
        String oldPath = file.getAbsolutePath();
        // getFontsDir() followed by the bare file name. Example: a.ttf from any source folder maps
        // to the same newPath.
        String newPath = FileUtils.getFontsDir() + file.getName();

        File fontDir = new File(FileUtils.getFontsDir());
        // Creates the fonts directory, with its parents, on first use.
        if (!fontDir.exists()) {
            fontDir.mkdirs();
        }

        // copy into the font directory unless a file with the same name is already there
        if (!oldPath.equals(newPath)) {
            File dir = new File(FileUtils.getFontsDir());
            boolean saved = false;
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f1 : files) {
                    String name = f1.getName();
                    if (name.equals(file.getName())) {
                        saved = true;
                        break;
                    }
                }
            }
            if (!saved) {
                // Reads through a uri built from the source path. false aborts before any
                // preference is written.
                boolean result = FileUtils.copyUriToFile(AppContextHolder.getContext(), FileUtils.getFileUri(oldPath), new File(newPath));
                if (!result) {
                    ToastHelper.showShortToast(activity.getString(R.string.copy_failed));
                    return;
                }
            }
        }

        // showFontListDialog compares the id key to check a row. The other two keys hold the font
        // path and the display name.
        PreferenceUtils.putString2("sp_key_of_note_font", newPath);
        PreferenceUtils.putString2("sp_key_of_note_font_id", "custom");
        PreferenceUtils.putString2("sp_key_of_note_font_name", ResourceUtils.getString(R.string.custom));
        if (current != null) {
            current.setDetailText(ResourceUtils.getString(R.string.custom));
        }
        DialogUtils.showMessageDialog(activity, isNightMode(), activity.getString(R.string.tips), ResourceUtils.getString(R.string.selected_font_prompt), activity.getString(R.string.cancel_and_sure), activity.getString(R.string.now), false, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String txt) {
                AppContextHolder.restartApp();
            }

            @Override
            public void onCancel() {
                EventBus.getDefault().post(new FontChangeEvent());
            }
        }, null);
    }

    /**
     * Applies a listed online font. If the file already exists in the fonts directory it is
     * applied at once. Otherwise it is downloaded behind a cancellable progress dialog and applied
     * on success. name is shown on the item and stored as the display name, and fontId becomes the
     * saved id the picker checks later.
     */
    public static void downloadAndApplyFont(BaseActivity activity, QMUICommonListItemView current, String name, String file, String url, String fontId) {

        File fontDir = new File(FileUtils.getFontsDir());
        if (!fontDir.exists()) {
            fontDir.mkdirs();
        }

        // Same location the picker checks to mark rows downloaded, so a font fetched once is
        // reused here without a new download.
        String saveFontPath = FileUtils.getFontsDir() + file;
        if (new File(saveFontPath).exists()) {
            current.setDetailText(ResourceUtils.getString(R.string.select_font) + name);
            PreferenceUtils.putString2("sp_key_of_note_font", saveFontPath);
            PreferenceUtils.putString2("sp_key_of_note_font_name", name);
            PreferenceUtils.putString2("sp_key_of_note_font_id", fontId);
            DialogUtils.showMessageDialog(activity, isNightMode(), activity.getString(R.string.tips), ResourceUtils.getString(R.string.selected_font_prompt), activity.getString(R.string.cancel_and_sure), activity.getString(R.string.now), false, new DialogUtils.TextInputListener() {
                @Override
                public void onConfirm(String txt) {
                    AppContextHolder.restartApp();
                }

                @Override
                public void onCancel() {
                    EventBus.getDefault().post(new FontChangeEvent());
                }
            }, null);
        } else {
            // Marks the activity busy until onSuccess or onFailure clears it.
            activity.setDownloading(true);
            // One-element arrays let the anonymous callbacks share and update these values, since
            // captured locals must be effectively final. The views arrive later through
            // onViewCreated.
            final ProgressBar[] pb = new ProgressBar[1];
            final TextView[] tvPro = new TextView[1];
            final boolean[] cancelled = new boolean[1];
            activity.showOneBtnProgressDialog(activity.getString(R.string.download_progress_title), activity.getString(R.string.download_progress) + "0%", new OneBtnProgressDialog.OnProgressListener() {
                @Override
                public void onViewCreated(ProgressBar progressBar, TextView tvProgress, TextView btn) {
                    pb[0] = progressBar;
                    tvPro[0] = tvProgress;
                }

                @Override
                public void onCancel() {
                    // Cancelling only sets this flag and shows a toast. onSuccess checks the flag
                    // before applying anything.
                    cancelled[0] = true;
                    ToastHelper.showShortToast(activity.getString(R.string.download_cancel));
                }
            });
            // A null or empty url falls back to a fixed base location joined to the file name with
            // File.separator.
            if (TextUtils.isEmpty(url)) {
                url = "https://app.example/AndCode/appFonts" + File.separator + file;
            }
            AliyunCloudUtils.downloadFile(url, FileUtils.getFontsDir(), file, new AliyunCloudUtils.FileDownloadCallback() {
                @Override
                public void onSuccess(String path) {
                    // The busy state and the dialog are cleared before the cancel check, so they
                    // reset even after a cancel. A cancelled download leaves the file on disk but
                    // saves no preferences.
                    activity.setDownloading(false);
                    activity.hideOneBtnProgressDialog();
                    if (cancelled[0]) {
                        return;
                    }
                    current.setDetailText(ResourceUtils.getString(R.string.select_font) + name);
                    PreferenceUtils.putString2("sp_key_of_note_font", saveFontPath);
                    PreferenceUtils.putString2("sp_key_of_note_font_name", name);
                    PreferenceUtils.putString2("sp_key_of_note_font_id", fontId);
                    DialogUtils.showMessageDialog(activity, isNightMode(), activity.getString(R.string.tips), ResourceUtils.getString(R.string.selected_font_prompt), activity.getString(R.string.cancel_and_sure), activity.getString(R.string.now), false, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String txt) {
                            AppContextHolder.restartApp();
                        }

                        @Override
                        public void onCancel() {
                            EventBus.getDefault().post(new FontChangeEvent());
                        }
                    }, null);
                }

                @Override
                public void onFailure(String error) {
                    activity.setDownloading(false);
                    activity.hideOneBtnProgressDialog();
                    // Removes any partial file at the target path, so the picker does not later
                    // mark this font as downloaded.
                    FileUtils.deleteFile(saveFontPath);
                    // A null error shows no toast.
                    if (error != null) {
                        ToastHelper.showShortToast(error);
                    }
                }

                @Override
                public void onProgress(Progress progress) {
                    // Rounds the fraction to a whole percent: 0.456 gives 45.6 + 0.5 = 46.1, cast
                    // to 46. 0.994 gives 99.9, shown as 99.
                    int i = (int) (100 * progress.fraction + 0.5);
                    // The views stay null if progress arrives before onViewCreated, so each update
                    // is guarded.
                    if (pb[0] != null) {
                        pb[0].setProgress(i);
                    }
                    if (tvPro[0] != null) {
                        tvPro[0].setText(activity.getString(R.string.download_progress) + i + "%");
                    }
                }
            });
        }
    }

    /**
     * Offers two choices: index 0 lists local font files through loadLocalFontList, and index 1
     * calls activity.chooseFont. The first label differs on API 29 and up, and other indexes do
     * nothing.
     */
    private static void showFontChooser(BaseActivity activity, QMUICommonListItemView current) {
        List<CharSequence> list = new ArrayList<>();
        list.add(activity.getString(isAndroidQ() ? R.string.custom_font_android_q_btn : R.string.custom_font_btn));
        list.add(activity.getString(R.string.online_font));
        activity.showListDialog(activity.getString(R.string.choose_font), list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        loadLocalFontList(activity, current);
                        break;
                    case 1:
                        activity.chooseFont();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Shows the activity's loading dialog and lists font files, passing the list to
     * FontFileListConsumer, which closes the dialog and shows the names. On error the dialog just
     * closes with no message. The subscription is disposed at ON_DESTROY.
     */
    private static void loadLocalFontList(final BaseActivity activity, final QMUICommonListItemView current) {
        activity.showDialog();
        // just only starts the chain. Its string is ignored, and map does the listing.
        Observable.just("1")
                .map(new Function<String, List<File>>() {
                    @Override
                    public List<File> apply(String s) {
                        return FileUtils.listAllFontFiles();
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new FontFileListConsumer(activity, current), new Consumer() {
                    public void onError(Throwable throwable) {
                        activity.closeDialog();
                    }

                    @Override
                    public void accept(Object o) {
                        onError((Throwable) o);
                    }
                });
    }

    /**
     * Views that are not FloatingActionButton are skipped. The background tint is the theme color
     * applied with SRC_ATOP, and the icon gets a black or white tint.
     */
    private static void tintFloatingButtons(int color, boolean isNight, int idx, View... views) {
        for (View v : views) {
            if (v != null) {
                if (v instanceof FloatingActionButton) {
                    FloatingActionButton fab = (FloatingActionButton) v;
                    ColorStateList bg = ColorStateList.valueOf(color);
                    fab.setSupportBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
                    fab.setSupportBackgroundTintList(bg);
                    // black icon for night theme index 13 or a white background, white otherwise
                    int iconColor;
                    if (isNight && idx == 13) {
                        iconColor = 0xff000000;
                    } else {
                        // Example: day mode with color 0xffffffff gives a black icon, while
                        // 0xff2196f3 gives white. Only exact opaque white flips it.
                        iconColor = color == 0xffffffff ? 0xff000000 : 0xffffffff;
                    }
                    ColorStateList iconTint = ColorStateList.valueOf(iconColor);
                    fab.setSupportImageTintMode(PorterDuff.Mode.SRC_ATOP);
                    fab.setSupportImageTintList(iconTint);
                }
            }
        }
    }

    /**
     * Handles a file picker result and does nothing when the helper is null or does not claim the
     * request. Only the first picked file is used. A name rejected by FileUtils.isFontFile shows
     * an extension error toast. Otherwise the file goes through the same copy, save and
     * restart-prompt steps as applyCustomFontFile, with finalTvFont as the item to update.
     */
    public static void handleFontPickResult(final BaseActivity activity, final FilePickerHelper filePickerHelper, final QMUICommonListItemView finalTvFont, int requestCode, int resultCode, Intent data) {
        if (filePickerHelper != null && filePickerHelper.handleResult(requestCode, resultCode, data)) {
            File[] files = filePickerHelper.getFiles();
            if (files.length > 0) {
                File oldFile = files[0];
                if (oldFile != null) {
                    if (!FileUtils.isFontFile(oldFile.getName())) {
                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.file_extension_error));
                        return;
                    }
                    String oldPath = oldFile.getAbsolutePath();
                    File fontDir = new File(FileUtils.getFontsDir());
                    if (!fontDir.exists()) {
                        fontDir.mkdirs();
                    }
                    String newPath = FileUtils.getFontsDir() + oldFile.getName();

                    // A file already in the fonts directory is used in place, and a same-named
                    // file there is reused without copying.
                    if (!oldPath.equals(newPath)) {
                        File dir = new File(FileUtils.getFontsDir());
                        boolean saved = false;
                        File[] files1 = dir.listFiles();
                        if (files1 != null) {
                            for (File f : files1) {
                                String name = f.getName();
                                if (name.equals(oldFile.getName())) {
                                    saved = true;
                                    break;
                                }
                            }
                        }
                        if (!saved) {
                            boolean result = FileUtils.copyUriToFile(AppContextHolder.getContext(), FileUtils.getFileUri(oldPath), new File(newPath));
                            if (!result) {
                                ToastHelper.showShortToast(activity.getString(R.string.copy_failed));
                                return;
                            }
                        }
                    }

                    PreferenceUtils.putString2("sp_key_of_note_font", newPath);
                    PreferenceUtils.putString2("sp_key_of_note_font_id", "custom");
                    PreferenceUtils.putString2("sp_key_of_note_font_name", ResourceUtils.getString(R.string.custom));
                    if (finalTvFont != null) {
                        finalTvFont.setDetailText(ResourceUtils.getString(R.string.custom));
                    }
                    DialogUtils.showMessageDialog(activity, isNightMode(), activity.getString(R.string.tips), ResourceUtils.getString(R.string.selected_font_prompt), activity.getString(R.string.cancel_and_sure), activity.getString(R.string.now), false, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String txt) {
                            AppContextHolder.restartApp();
                        }

                        @Override
                        public void onCancel() {
                            EventBus.getDefault().post(new FontChangeEvent());
                        }
                    }, null);
                }
            }
        }
    }

    /**
     * oldFontId2 is used as a preference key. On confirm the item first reads disabled, then the
     * path stored under that key is read, its file deleted and the key removed. Cancel does
     * nothing.
     */
    public static void resetFont(BaseActivity activity, QMUICommonListItemView current, String oldFontId2) {
        DialogUtils.showSimpleMessageDialog(activity, isNightMode(), activity.getString(R.string.reset_font), activity.getString(R.string.reset_font_desc), true, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String txt) {
                current.setDetailText(ResourceUtils.getString(R.string.disabled));

                // Must run before remove2, which drops the only record of the path.
                String oldPath = PreferenceUtils.getString2(oldFontId2);
                FileUtils.deleteFile(oldPath);
                PreferenceUtils.remove2(oldFontId2);
            }

            @Override
            public void onCancel() {

            }
        });
    }

}
