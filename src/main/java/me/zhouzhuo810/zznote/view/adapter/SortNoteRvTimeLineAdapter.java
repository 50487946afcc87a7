/*
 * Renders each NoteSortBean as a timeline row and picks the row's colours from the note's colour
 * code. The constructor reads the text size and line count and fills the colour fields before any
 * row is bound. bindItem then sets the texts and picks one accent per row: the theme colour, one
 * of four fixed palettes or a custom sign colour. It applies that accent to the labels, icons,
 * card and pin marker, and finally styles the preview through TextHighlighter. Pinned notes get
 * view type 1 and a visible marker, and touches on the move handle are forwarded to
 * itemTouchListener with the bound position.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.qmuiteam.qmui.util.QMUIColorHelper;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.TextHighlighter;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.widget.SmoothCheckBox;

/**
 * Binds notes to a timeline row: week, day and date labels, preview text, folder name and per-note
 * colour scheme. Font size and line count are read from preferences here and again in updateAll.
 */
public class SortNoteRvTimeLineAdapter extends RvBaseAdapter<NoteSortBean> {

    public SortNoteRvTimeLineAdapter(Context context, List<NoteSortBean> list) {
        super(context, list);
        // 16 and 2 are the defaults handed to the lookup; bindItem treats 0 in either field as
        // leaving the view's current setting alone.
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16);
        timeLineLines = PreferenceUtils.getIntOrDefault("sp_key_of_time_line_lines", 2);
        // Colour fields used by bindItem are filled here, so they are set before any row is bound.
        applyColors();
    }

    @Override
    protected int getLayoutId(int viewType) {
        // The same value is returned for every viewType, so pinned and normal rows are built from
        // it alike and differ only in what bindItem sets.
        return 2131493077;
    }

    /**
     * 获取 item 类型型
     */
    @Override
    public int getItemViewType(int position) {
        // The null and bounds checks make a missing list or an out-of-range position fall back to
        // 0. For example, with three notes, position 3 returns 0 without touching the list, and a
        // pinned note at position 1 returns 1.
        if (data != null && position >= 0 && position < data.size() && data.get(position).isTop()) {
            return 1;
        }
        return 0;
    }

    @Override
    public void updateAll(List<NoteSortBean> list) {
        // These are read before super.updateAll so that any rebinding it causes already sees the
        // current preference values; reversing the order could bind rows with the previous size
        // and line count.
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16);
        timeLineLines = PreferenceUtils.getIntOrDefault("sp_key_of_time_line_lines", 2);
        super.updateAll(list);
    }

    @Override
    protected void bindItem(final ZzViewHolder holder, NoteSortBean bean, int pos) {
        // The same preview string is shown as the title and is later passed to TextHighlighter,
        // which restyles it.
        String note = bean.getPreviewContent();
        // The checkbox and the move button follow isShowCb, and the move button is also hidden in
        // stagger mode, so the drag handle only appears in the non-staggered list while selection
        // is shown.
        holder.setText(R.id.tv_title, note)
                .setText(R.id.tv_week, bean.getWeekOfTimeLine())
                .setText(R.id.tv_day, bean.getDayOfTimeLine())
                .setText(R.id.tv_date, bean.getDateOfTimeLine())
                .setText(R.id.tv_file_path, bean.getDirName())
                .setGone(R.id.iv_cb, !bean.isShowCb())
                .setGone(R.id.btn_move, !bean.isShowCb() || staggerMode);
        ImageView ivMd = (ImageView) holder.getView(R.id.iv_md);
        ImageView ivPic = (ImageView) holder.getView(R.id.iv_pic);
        ImageView ivAudio = (ImageView) holder.getView(R.id.iv_audio);
        // The card corners and the top corners of the marker view are 5 dp when roundBorder is set
        // and 0 otherwise, and they are set again on every bind.
        holder.setCornerRadiusAll(R.id.fl_content, UiUtils.dpToPxInt(roundBorder ? 5 : 0));
        holder.setCornerRadiusTop(R.id.view_bg, UiUtils.dpToPxInt(roundBorder ? 5 : 0));
        // The colour code picks the row accent: 0 uses the theme fontColor on bgColor, 1 to 4 use
        // fixed palettes with their own background, and 5 uses a custom sign colour. Any other
        // value falls to default and changes no colours.
        int color = bean.getColorCode();

        switch (color) {
            case 0:
                // Icons are tinted only when their flag is set; the ones left untinted are hidden
                // further down by setGone.
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(ivMd, fontColor);
                }
                if (bean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, fontColor);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, fontColor);
                }
                holder.setBackgroundColor(R.id.fl_content, bgColor);
                holder.setTextColor(R.id.tv_title, fontColor);
                holder.setTextColor(R.id.tv_day, fontColor);
                // The title and day label take the full accent, the date and week the
                // toTranslucent form of it, and the folder path the toSemiOpaque form; the marker
                // background uses the full accent. Cases 1 to 4 repeat this pattern with their own
                // colours.
                holder.setTextColor(R.id.tv_date, toTranslucent(fontColor));
                holder.setTextColor(R.id.tv_file_path, toSemiOpaque(fontColor));
                holder.setTextColor(R.id.tv_week, toTranslucent(fontColor));
                holder.setBackgroundColor(R.id.view_bg, fontColor);
                break;
            case 1:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(ivMd, codeYellow);
                }
                if (bean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, codeYellow);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeYellow);
                }
                holder.setBackgroundColor(R.id.fl_content, codeYellowBg);
                holder.setTextColor(R.id.tv_title, codeYellow);
                holder.setTextColor(R.id.tv_day, codeYellow);
                holder.setTextColor(R.id.tv_date, toTranslucent(codeYellow));
                holder.setTextColor(R.id.tv_file_path, toSemiOpaque(codeYellow));
                holder.setTextColor(R.id.tv_week, toTranslucent(codeYellow));
                holder.setBackgroundColor(R.id.view_bg, codeYellow);
                break;
            case 2:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(ivMd, codeBlue);
                }
                if (bean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, codeBlue);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeBlue);
                }
                holder.setBackgroundColor(R.id.fl_content, codeBlueBg);
                holder.setTextColor(R.id.tv_title, codeBlue);
                holder.setTextColor(R.id.tv_day, codeBlue);
                holder.setTextColor(R.id.tv_date, toTranslucent(codeBlue));
                holder.setTextColor(R.id.tv_file_path, toSemiOpaque(codeBlue));
                holder.setTextColor(R.id.tv_week, toTranslucent(codeBlue));
                holder.setBackgroundColor(R.id.view_bg, codeBlue);
                break;
            case 3:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(ivMd, codeGreen);
                }
                if (bean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, codeGreen);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeGreen);
                }
                holder.setBackgroundColor(R.id.fl_content, codeGreenBg);
                holder.setTextColor(R.id.tv_title, codeGreen);
                holder.setTextColor(R.id.tv_day, codeGreen);
                holder.setTextColor(R.id.tv_date, toTranslucent(codeGreen));
                holder.setTextColor(R.id.tv_file_path, toSemiOpaque(codeGreen));
                holder.setTextColor(R.id.tv_week, toTranslucent(codeGreen));
                holder.setBackgroundColor(R.id.view_bg, codeGreen);
                break;
            case 4:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(ivMd, codeRed);
                }
                if (bean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, codeRed);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeRed);
                }
                holder.setBackgroundColor(R.id.fl_content, codeRedBg);
                holder.setTextColor(R.id.tv_title, codeRed);
                holder.setTextColor(R.id.tv_day, codeRed);
                holder.setTextColor(R.id.tv_date, toTranslucent(codeRed));
                holder.setTextColor(R.id.tv_file_path, toSemiOpaque(codeRed));
                holder.setTextColor(R.id.tv_week, toTranslucent(codeRed));
                holder.setBackgroundColor(R.id.view_bg, codeRed);
                break;
            case 5:
                // The accent starts from the sign-colour preference, with a colour resource as
                // fallback. It is replaced by the note's own custom colour when that is non-zero,
                // so 0 means no custom colour. In night mode the card keeps the theme bgColor.
                if (nightMode) {
                    holder.setBackgroundColor(R.id.fl_content, bgColor);
                    int colorTemp = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", context.getResources().getColor(2131100906));
                    int c = bean.getCustomColor();
                    if (c != 0) {
                        colorTemp = c;
                    }
                    if (bean.isMarkdown()) {
                        DrawableUtils.setImageTint(ivMd, colorTemp);
                    }
                    if (bean.hasPic()) {
                        DrawableUtils.setImageTint(ivPic, colorTemp);
                    }
                    if (bean.hasAudio()) {
                        DrawableUtils.setImageTint(ivAudio, colorTemp);
                    }
                    holder.setTextColor(R.id.tv_title, colorTemp);
                    holder.setTextColor(R.id.tv_day, colorTemp);
                    holder.setTextColor(R.id.tv_date, toTranslucent(colorTemp));
                    holder.setTextColor(R.id.tv_file_path, toSemiOpaque(colorTemp));
                    holder.setTextColor(R.id.tv_week, toTranslucent(colorTemp));
                    holder.setBackgroundColor(R.id.view_bg, colorTemp);
                } else {
                    int colorTemp = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", context.getResources().getColor(2131100906));
                    int c = bean.getCustomColor();
                    if (c != 0) {
                        colorTemp = c;
                    }
                    // Day mode tints the card instead: computeColor moves 10% of the way from
                    // white to the accent on each channel. For example, accent 0xFFFF0000 gives
                    // red 255 and green and blue of about 229, a pale version of the accent.
                    float fraction = 0.10f;
                    int bgColorTemp = QMUIColorHelper.computeColor(Color.WHITE, colorTemp, fraction);
                    // When a list background picture is enabled and its path is non-empty, the
                    // tint goes through applyListBg instead of being set directly.
                    if (enableListBg && !TextUtils.isEmpty(listBgPicPath)) {
                        holder.setBackgroundColor(R.id.fl_content, applyListBg(bgColorTemp));
                    } else {
                        holder.setBackgroundColor(R.id.fl_content, bgColorTemp);
                    }
                    if (bean.isMarkdown()) {
                        DrawableUtils.setImageTint(ivMd, colorTemp);
                    }
                    if (bean.hasPic()) {
                        DrawableUtils.setImageTint(ivPic, colorTemp);
                    }
                    if (bean.hasAudio()) {
                        DrawableUtils.setImageTint(ivAudio, colorTemp);
                    }
                    holder.setTextColor(R.id.tv_title, colorTemp);
                    holder.setTextColor(R.id.tv_day, colorTemp);
                    holder.setTextColor(R.id.tv_date, toTranslucent(colorTemp));
                    holder.setTextColor(R.id.tv_file_path, toSemiOpaque(colorTemp));
                    holder.setTextColor(R.id.tv_week, toTranslucent(colorTemp));
                    holder.setBackgroundColor(R.id.view_bg, colorTemp);
                }
                break;
            default:
                break;
        }

        // A stored 0 skips the call and leaves whatever text size the view already had.
        if (fontSize != 0) {
            holder.setTextSizeDp(R.id.tv_title, fontSize);
        }

        // Likewise, 0 leaves the max-lines setting untouched; showEllipse is passed along with the
        // count.
        if (timeLineLines != 0) {
            holder.setTextMaxLines(R.id.tv_title, timeLineLines, showEllipse);

        }

        // The marker is shown only for pinned notes, which also get view type 1 above.
        holder.setVisible(R.id.view_bg, bean.isTop());
        holder.setGone(R.id.iv_md, !bean.isMarkdown());
        holder.setGone(R.id.iv_pic, !bean.hasPic());
        holder.setGone(R.id.iv_audio, !bean.hasAudio());
        SmoothCheckBox cb = (SmoothCheckBox) holder.getView(R.id.iv_cb);
        // The check state is written on every bind, so the box reflects this note's isSelected
        // whatever the view showed before.
        cb.setChecked(bean.isSelected(), false);

        TextView tvTitle = (TextView) holder.getView(R.id.tv_title);
        // With a search keyword, matches in the preview are highlighted in the search colours;
        // without one, an empty keyword, black and a background of 0 are passed instead.
        if (searchKeyword != null) {
            TextHighlighter.applyTextStyle(tvTitle, searchKeyword, note, searchWordColor, searchWordBgColor, firstLineBold, firstLineBig, bean.isMarkdown(), nightMode);
        } else {
            TextHighlighter.applyTextStyle(tvTitle, "", note, ContextCompat.getColor(context, R.color.colorBlack), 0, firstLineBold, firstLineBig, bean.isMarkdown(), nightMode);
        }
        // Every touch event on the move handle, not only a press, calls onItemTouch with the
        // holder and the position captured at bind time. The listener returns true, so the handle
        // consumes the event even when no listener is set.
        holder.setOnTouchListener(R.id.btn_move, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (itemTouchListener != null) {
                    itemTouchListener.onItemTouch(holder, pos);
                }
                return true;
            }
        });
    }
}
