/*
 * Shared base for the app's note-list RecyclerView adapters: it reads display settings from
 * preferences into protected fields, turns them into card, text, code and search-highlight colors,
 * and hands each bind to a subclass's bindItem with the holder cast to ZzViewHolder. Preferences
 * are read in the constructor and read again by updateAll, appendData, reloadConfig,
 * loadLayoutConfig and refreshTimeFormat, each of which then refreshes the list. Colors are
 * recomputed only in applyColors, which must run after nightMode, enableListBg, listBgPicPath and
 * the two alphas are current. ZzViewHolder adds chainable helpers for text sizing, Glide image
 * loading, corner radii and click throttling.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import me.zhouzhuo810.zznote.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.zhouzhuo810.magpiex.utils.ConfigPrefs;
import me.zhouzhuo810.magpiex.utils.LocaleUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;

public abstract class RvBaseAdapter<T> extends me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter<T> {

    /**
     * Set through setItemTouchListener and may stay null, so subclasses check it before forwarding
     * a touch.
     */
    protected OnItemChildTouchListener itemTouchListener;

    /**
     * Read only in the constructor and reloadConfig; it picks both the color branch in applyColors
     * and the preference keys used for enableListBg and listBgPicPath.
     */
    protected boolean nightMode = false;
    protected int fontSize;
    protected int fontColor;
    protected int fontColorMarkdown;
    protected boolean firstLineBold = false;
    protected boolean firstLineBig = false;
    protected int defLines;
    protected int staggerLines;
    protected int gridLines;
    protected int timeLineLines;
    protected int imgTextLines;
    /**
     * True only when setStaggerMode was given a line count from 5 to 10.
     */
    protected boolean staggerMode;
    protected int codeYellow;
    protected int codeBlue;
    protected int codeGreen;
    protected int codeRed;
    protected int bgColor;
    protected int bgColorMarkdown;
    protected int codeYellowBg;
    protected int codeBlueBg;
    protected int codeGreenBg;
    protected int codeRedBg;
    protected int searchWordColor;
    protected int searchWordBgColor;
    protected String searchKeyword;
    protected int defaultMaxLines = 5;
    protected int timeFormat;
    protected int listItemColor;
    protected Locale locale;
    /**
     * Alpha values from 0 to 255 applied by applyListBg and applyListBgNight; both default to 153,
     * which is 60% of full opacity.
     */
    private int bgAlphaDay;
    private int bgAlphaNight;

    protected boolean roundBorder;
    protected boolean showEllipse;
    protected boolean enableListBg;
    protected String listBgPicPath;
    /**
     * Default of 55 when unset; it is re-read by updateAll and loadLayoutConfig but not by
     * reloadConfig.
     */
    protected int minLineHeight;

    public RvBaseAdapter(Context context, List<T> data) {
        super(context, data);
        // A language preference of -1 is used when none is stored; if LocaleUtils gives no locale,
        // the device default is used, so locale is never null after this block.
        locale = LocaleUtils.getLocale(ConfigPrefs.getInt("sp_key_of_choosed_language", -1));
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // The constructor itself calls neither applyColors nor loadLayoutConfig; colors come from
        // applyColors, which updateAll and reloadConfig run, and line counts and font size come
        // from loadLayoutConfig.
        nightMode = FontThemeUtils.isNightMode();
        timeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_format", 0);
        // 加载白天/黑夜独立透明度
        bgAlphaDay = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_bg_alpha", 153);
        bgAlphaNight = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_bg_alpha_night", 153);
        roundBorder = PreferenceUtils.getBoolean("sp_key_of_note_list_round_border", true);
        showEllipse = PreferenceUtils.getBoolean("sp_key_of_note_list_show_ellipse", false);
        // The key depends on nightMode, so day and night each keep their own list background
        // switch and picture path.
        enableListBg = PreferenceUtils.getBoolean(nightMode ? "sp_key_of_is_enable_list_bg_night" : "sp_key_of_is_enable_list_bg", false);
        listBgPicPath = PreferenceUtils.getString(nightMode ? "sp_key_of_note_list_pic_path_night" : "sp_key_of_note_list_pic_path");
        minLineHeight = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_min_line_height", 55);
    }

    @Override
    protected final void bindData(ViewHolder viewHolder, T t, int i) {
        // The cast holds because onCreateViewHolder here always builds a ZzViewHolder.
        bindItem((ZzViewHolder) viewHolder, t, i);
    }

    /**
     * Re-reads every list preference except nightMode, so the night and day keys still follow the
     * mode captured at construction or by the last reloadConfig.
     */
    @Override
    public void updateAll(List<T> data) {
        // 每次数据刷新时重新加载配置
        timeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_format", 0);
        bgAlphaDay = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_bg_alpha", 153);
        bgAlphaNight = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_bg_alpha_night", 153);
        roundBorder = PreferenceUtils.getBoolean("sp_key_of_note_list_round_border", true);
        showEllipse = PreferenceUtils.getBoolean("sp_key_of_note_list_show_ellipse", false);
        enableListBg = PreferenceUtils.getBoolean(nightMode ? "sp_key_of_is_enable_list_bg_night" : "sp_key_of_is_enable_list_bg", false);
        listBgPicPath = PreferenceUtils.getString(nightMode ? "sp_key_of_note_list_pic_path_night" : "sp_key_of_note_list_pic_path");
        minLineHeight = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_min_line_height", 55);
        // Runs after the preference reads because applyColors depends on enableListBg,
        // listBgPicPath and the alphas, and before super.updateAll so the refreshed rows bind with
        // the new colors.
        applyColors();
        super.updateAll(data);
    }

    /**
     * Appends to the backing list data, creating it if absent, and refreshes the whole list. Colors
     * are not recomputed, so new alpha values only take effect at the next applyColors.
     */
    public void appendData(List<T> list) {
        // 追加数据时也重新加载时间格式和透明度配置
        timeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_format", 0);
        bgAlphaDay = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_bg_alpha", 153);
        bgAlphaNight = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_bg_alpha_night", 153);
        // A null list is replaced with an empty one so addAll can run.
        if (data == null) {
            data = new ArrayList<>();
        }
        data.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Replaces the alpha with 150 and keeps RGB; for example, 0xFF336699 becomes 0x96336699.
     */
    protected int toTranslucent(int color) {
        return Color.argb(150, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Same as toTranslucent with alpha 200 (0xC8); for example, 0xFF336699 becomes 0xC8336699.
     */
    protected int toSemiOpaque(int color) {
        return Color.argb(200, Color.red(color), Color.green(color), Color.blue(color));
    }

    // 根据白天/黑夜独立透明度设置应用列表背景
    protected int applyListBg(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Any alpha in the input is dropped; for example, 0xFF112233 with the default 153 (0x99)
        // gives 0x99112233.
        int alpha = bgAlphaDay;
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Night counterpart of applyListBg, using bgAlphaNight instead of bgAlphaDay.
     */
    protected int applyListBgNight(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = bgAlphaNight;
        return Color.argb(alpha, red, green, blue);
    }

    @NonNull
    @Override
    public ZzViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(getLayoutId(i), viewGroup, false);
        // The view is only passed to scaleView when shouldSkipScale() is false.
        if (!shouldSkipScale()) {
            me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        }
        // Every holder built here is a ZzViewHolder, which the cast in bindData depends on.
        return new ZzViewHolder(context, view);
    }

    public void setStaggerMode(int lines) {
        // Inclusive range check: 4 or 11 gives false, while 5, 7 or 10 gives true.
        staggerMode = lines >= 5 && lines <= 10;
    }

    public void setItemTouchListener(OnItemChildTouchListener itemTouchListener) {
        this.itemTouchListener = itemTouchListener;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    /**
     * 重新加载配置
     */
    public void reloadConfig() {
        // nightMode is read first because the enableListBg and listBgPicPath keys below depend on
        // it.
        nightMode = FontThemeUtils.isNightMode();
        timeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_format", 0);
        bgAlphaDay = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_bg_alpha", 153);
        bgAlphaNight = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_bg_alpha_night", 153);
        enableListBg = PreferenceUtils.getBoolean(nightMode ? "sp_key_of_is_enable_list_bg_night" : "sp_key_of_is_enable_list_bg", false);
        listBgPicPath = PreferenceUtils.getString(nightMode ? "sp_key_of_note_list_pic_path_night" : "sp_key_of_note_list_pic_path");
        roundBorder = PreferenceUtils.getBoolean("sp_key_of_note_list_round_border", true);
        showEllipse = PreferenceUtils.getBoolean("sp_key_of_note_list_show_ellipse", false);
        applyColors();
        // Unlike updateAll, this does not re-read minLineHeight; loadLayoutConfig does that.
        notifyDataSetChanged();
    }

    /**
     * 加载颜色配置
     */
    public void applyColors() {
        // Night cards always use the note_card_night resource, while day cards use the user's
        // custom colors; the alpha is applied only when a list background picture is enabled and
        // its path is non-empty.
        if (nightMode) {
            // With a background picture, every card background gets the night alpha so the picture
            // shows through.
            if (enableListBg && !TextUtils.isEmpty(listBgPicPath)) {
                bgColor = applyListBgNight(ResourceUtils.getResourceInt(R.color.note_card_night));
                bgColorMarkdown = applyListBgNight(ResourceUtils.getResourceInt(R.color.note_card_night));
                codeYellowBg = applyListBgNight(ResourceUtils.getResourceInt(R.color.note_card_night));
                codeBlueBg = applyListBgNight(ResourceUtils.getResourceInt(R.color.note_card_night));
                codeGreenBg = applyListBgNight(ResourceUtils.getResourceInt(R.color.note_card_night));
                codeRedBg = applyListBgNight(ResourceUtils.getResourceInt(R.color.note_card_night));
                // The translucent list-item resource pairs with the translucent cards; the branch
                // below uses the opaque list_item_night.
                listItemColor = ResourceUtils.getResourceInt(R.color.list_item_night_translucent);
                searchWordColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_search_word_color", ResourceUtils.getResourceInt(R.color.colorAccent));
                searchWordBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_search_word_bg_color", ResourceUtils.getResourceInt(R.color.colorRed));
            } else {
                bgColor = ResourceUtils.getResourceInt(R.color.note_card_night);
                bgColorMarkdown = ResourceUtils.getResourceInt(R.color.note_card_night);
                codeYellowBg = ResourceUtils.getResourceInt(R.color.note_card_night);
                codeBlueBg = ResourceUtils.getResourceInt(R.color.note_card_night);
                codeGreenBg = ResourceUtils.getResourceInt(R.color.note_card_night);
                codeRedBg = ResourceUtils.getResourceInt(R.color.note_card_night);
                listItemColor = ResourceUtils.getResourceInt(R.color.list_item_night);
                searchWordColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_search_word_color", ResourceUtils.getResourceInt(R.color.colorAccent));
                searchWordBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_search_word_bg_color", ResourceUtils.getResourceInt(R.color.colorRed));
            }
            // Night text colors have their own preference keys, separate from the day ones read in
            // the other branch.
            fontColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night", ResourceUtils.getResourceInt(R.color.note_font_default_night));
            fontColorMarkdown = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night_markdown", ResourceUtils.getResourceInt(R.color.note_font_default_night));
        } else {
            // Same rule as the night branch, but each background starts from its own custom-color
            // preference and gets the day alpha.
            if (enableListBg && !TextUtils.isEmpty(listBgPicPath)) {
                bgColor = applyListBg(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color", ResourceUtils.getResourceInt(R.color.note_bg_default)));
                bgColorMarkdown = applyListBg(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color_markdown", ResourceUtils.getResourceInt(R.color.note_bg_default)));
                codeYellowBg = applyListBg(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg", ResourceUtils.getResourceInt(R.color.code_yellow_bg)));
                codeBlueBg = applyListBg(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg", ResourceUtils.getResourceInt(R.color.code_blue_bg)));
                codeGreenBg = applyListBg(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg", ResourceUtils.getResourceInt(R.color.code_green_bg)));
                codeRedBg = applyListBg(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg", ResourceUtils.getResourceInt(R.color.code_red_bg)));
                listItemColor = ResourceUtils.getResourceInt(R.color.list_item_day_translucent);
                searchWordColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_search_word_color", ResourceUtils.getResourceInt(R.color.colorAccent));
                searchWordBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_search_word_bg_color", ResourceUtils.getResourceInt(R.color.colorRed));
            } else {
                bgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color", ResourceUtils.getResourceInt(R.color.note_bg_default));
                bgColorMarkdown = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color_markdown", ResourceUtils.getResourceInt(R.color.note_bg_default));
                codeYellowBg = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg", ResourceUtils.getResourceInt(R.color.code_yellow_bg));
                codeBlueBg = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg", ResourceUtils.getResourceInt(R.color.code_blue_bg));
                codeGreenBg = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg", ResourceUtils.getResourceInt(R.color.code_green_bg));
                codeRedBg = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg", ResourceUtils.getResourceInt(R.color.code_red_bg));
                listItemColor = ResourceUtils.getResourceInt(R.color.list_item_day);
                searchWordColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_search_word_color", ResourceUtils.getResourceInt(R.color.colorAccent));
                searchWordBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_search_word_bg_color", ResourceUtils.getResourceInt(R.color.colorRed));
            }
            fontColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color", ResourceUtils.getResourceInt(R.color.note_font_default_day));
            fontColorMarkdown = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_markdown", ResourceUtils.getResourceInt(R.color.note_font_default_day));
        }
        // Code text colors and the first-line flags are read the same way in both modes, after the
        // mode-specific branch.
        codeBlue = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", ResourceUtils.getResourceInt(R.color.code_blue_text));
        codeGreen = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", ResourceUtils.getResourceInt(R.color.code_green_text));
        codeYellow = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", ResourceUtils.getResourceInt(R.color.code_yellow_text));
        codeRed = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", ResourceUtils.getResourceInt(R.color.code_red_text));
        firstLineBold = PreferenceUtils.getBoolean("sp_key_of_note_list_first_line_bold", false);
        firstLineBig = PreferenceUtils.getBoolean("sp_key_of_note_list_first_line_big", false);
    }

    /**
     * 加载布局配置
     */
    public void loadLayoutConfig() {
        // Defaults when unset: font size 16, stagger 5 lines, default 1, grid 3, timeline 2,
        // image-text 3 and minimum line height 55.
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16);
        staggerLines = PreferenceUtils.getIntOrDefault("sp_key_of_stagger_lines", 5);
        defLines = PreferenceUtils.getIntOrDefault("sp_key_of_def_lines", 1);
        gridLines = PreferenceUtils.getIntOrDefault("sp_key_of_grid_lines", 3);
        timeLineLines = PreferenceUtils.getIntOrDefault("sp_key_of_time_line_lines", 2);
        imgTextLines = PreferenceUtils.getIntOrDefault("sp_key_of_img_text_lines", 3);
        minLineHeight = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_min_line_height", 55);
        // Every row is rebound so the new sizes and line counts take effect.
        notifyDataSetChanged();
    }

    /**
     * 刷新时间显示格式
     */
    public void refreshTimeFormat() {
        // Only the time format changes here; colors and other settings keep their current values.
        timeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_format", 0);
        notifyDataSetChanged();
    }

    /**
     * Called for every bind with the holder already cast; subclasses fill the row from the
     * protected fields above.
     */
    protected abstract void bindItem(final ZzViewHolder holder, T t, final int pos);

    /**
     * Subclasses call onItemTouch from a touch on a child view, passing the holder and its bound
     * position.
     */
    public interface OnItemChildTouchListener {

        void onItemTouch(ViewHolder holder, int pos);

    }

    /**
     * Overridden setters return ZzViewHolder rather than the base ViewHolder, so calls can chain
     * into the helpers added here.
     */
    public static class ZzViewHolder extends ViewHolder {

        public ZzViewHolder(Context context, View itemView) {
            super(context, itemView);
        }

        public ZzViewHolder setTextMaxLines(int id, int maxLine, boolean showEllipse) {
            TextView tv = getView(id);
            int oldMax = tv.getMaxLines();
            // setMaxLines is skipped when the value is unchanged, which avoids extra work when a
            // recycled row keeps the same limit.
            if (maxLine != oldMax) {
                tv.setMaxLines(maxLine);
            }
            // End ellipsis is used only for limits above one line; for example, maxLine 1 with
            // showEllipse true still clears ellipsize to null.
            tv.setEllipsize(showEllipse && maxLine > 1 ? TextUtils.TruncateAt.END : null);
            return this;
        }

        public ZzViewHolder setTextSizeDp(int id, float sizeDp) {
            // A size of zero or below leaves the current text size untouched.
            if (sizeDp <= 0) {
                return this;
            }
            TextView tv = getView(id);
            // Both sizes are compared as whole pixels, so a fractional current size that truncates
            // to the new value causes no update.
            int currSize = (int) tv.getTextSize();
            int newSize = UiUtils.dpToPx(sizeDp);
            if (currSize != newSize) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
            }
            return this;
        }

        public ZzViewHolder loadImage(int id, String path) {
            ImageView img = getView(id);
            // An empty or null path hides the view and clears any pending or shown Glide image, so
            // a recycled row does not keep the previous picture.
            if (TextUtils.isEmpty(path)) {
                img.setVisibility(View.GONE);
                Glide.with(getContext()).clear(img);
            } else {
                img.setVisibility(View.VISIBLE);
                // Any path containing ".gif" is loaded as an animated GIF.
                if (path.contains(".gif")) {
                    Glide.with(getContext()).asGif().load(path).into(img);
                } else {
                    Glide.with(getContext()).load(path).into(img);
                }
            }
            return this;
        }

        public ZzViewHolder loadImageRound(int id, String path, int cornerPx) {
            ImageView img = getView(id);
            if (TextUtils.isEmpty(path)) {
                img.setVisibility(View.GONE);
                Glide.with(getContext()).clear(img);
            } else {
                img.setVisibility(View.VISIBLE);
                // GIFs skip the crop and corner transform, so cornerPx does not affect them.
                if (path.contains(".gif")) {
                    Glide.with(getContext()).asGif().load(path).into(img);
                } else {
                    RequestBuilder<Drawable> b = Glide.with(getContext())
                            .load(path);
                    // A radius of zero or below loads the image without cropping or rounding.
                    if (cornerPx > 0) {
                        b.transform(new CenterCrop(), new RoundedCorners(cornerPx)).into(img);
                    } else {
                        b.into(img);
                    }
                }
            }
            return this;
        }

        public ZzViewHolder loadImageSimple(int id, String path) {
            ImageView img = getView(id);
            if (TextUtils.isEmpty(path)) {
                img.setVisibility(View.GONE);
                Glide.with(getContext()).clear(img);
            } else {
                img.setVisibility(View.VISIBLE);
                // Center crop is always applied, and GIFs get no separate handling here.
                Glide.with(getContext()).load(path).centerCrop().into(img);
            }
            return this;
        }

        public ZzViewHolder setCornerRadiusAll(int id, float radiusPx) {
            View view = getView(id);
            if (view.getBackground() != null) {
                // The background must be a GradientDrawable or the cast throws; mutate keeps the
                // radius change from reaching other views that share the same drawable state.
                GradientDrawable gd = (GradientDrawable) view.getBackground().mutate();
                // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
                // bottom-left, in that order.
                gd.setCornerRadii(new float[]{
                        radiusPx, radiusPx,
                        radiusPx, radiusPx,
                        radiusPx, radiusPx,
                        radiusPx, radiusPx
                });
            }
            return this;
        }

        public ZzViewHolder setCornerRadiusTop(int id, float radiusPx) {
            View view = getView(id);
            if (view.getBackground() != null) {
                GradientDrawable gd = (GradientDrawable) view.getBackground().mutate();
                // Only the top-left and top-right corners get the radius here; the bottom two are square.
                gd.setCornerRadii(new float[]{
                        radiusPx, radiusPx,
                        radiusPx, radiusPx,
                        0, 0,
                        0, 0
                });
            }
            return this;
        }

        @Override
        public ZzViewHolder setVisible(int resId, boolean visible) {
            // Each override only narrows the base return type to ZzViewHolder for chaining.
            return (ZzViewHolder) super.setVisible(resId, visible);
        }

        public ZzViewHolder setColor(int id, int color) {
            // Sets the view's background color through the base setBackgroundColor.
            return (ZzViewHolder) super.setBackgroundColor(id, color);
        }

        public ZzViewHolder setImageSize(int id, int size) {
            View view = getView(id);
            // Width and height are set to the same pixel value, so the view's existing layout
            // params must not be null.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            view.setLayoutParams(layoutParams);
            return this;
        }

        public ZzViewHolder setFontSize(int id, int fontSize) {
            TextView view = getView(id);
            // The value is passed to UiUtils.setMinHeight together with the TextView; the text
            // size itself is not set here.
            UiUtils.setMinHeight(fontSize, view);
            return this;
        }

        @Override
        public ZzViewHolder setOnClickListener(int id, View.OnClickListener listener) {
            View view = getView(id);
            if (view != null) {
                // throttleFirst passes the first click and drops any further clicks for five
                // seconds, so a quick double tap calls the listener once.
                rxview.ViewClicks.clicks(view)
                        .throttleFirst(5, TimeUnit.SECONDS)
                        .subscribe(new Consumer<Object>() {
                                       @Override
                                       public void accept(Object o) throws Throwable {
                                           // A null listener still subscribes, but each click is
                                           // then ignored.
                                           if (listener != null) {
                                               listener.onClick(view);
                                           }
                                       }
                                   }
                        );
            }
            return this;
        }

        @Override
        public ZzViewHolder setText(int id, CharSequence text) {
            return (ZzViewHolder) super.setText(id, text);
        }

        @Override
        public ZzViewHolder setTextColor(int id, @ColorInt int color) {
            return (ZzViewHolder) super.setTextColor(id, color);
        }
    }

}
