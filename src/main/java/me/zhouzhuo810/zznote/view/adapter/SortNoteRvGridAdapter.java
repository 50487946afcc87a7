/*
 * Grid version of the note sort adapter. It binds notes into cards using the base RvBaseAdapter's
 * colors and flags, picks each card's palette from its color code, then applies the line limit,
 * text size, icon visibility, checkbox state and preview styling. Unlike the single-column
 * adapter, it has no folder label and takes its line limit from the grid-lines preference (default
 * 3). Its date also stays visible for markdown notes or when the checkbox shows. Pinned notes get
 * view type 1 but share one layout.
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

import me.zhouzhuo810.zznote.R;
import com.qmuiteam.qmui.util.QMUIColorHelper;

import java.util.List;

import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.TextHighlighter;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.widget.SmoothCheckBox;

public class SortNoteRvGridAdapter extends RvBaseAdapter<NoteSortBean> {


    /**
     * Reads gridLines and fontSize, then lets the base class load its colors, before any row is
     * bound.
     */
    public SortNoteRvGridAdapter(Context context, List<NoteSortBean> datas) {
        super(context, datas);
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16);
        gridLines = PreferenceUtils.getIntOrDefault("sp_key_of_grid_lines", 3);
        applyColors();
    }


    /**
     * All view types share this one layout.
     */
    @Override
    protected int getLayoutId(int viewType) {
        return 2131493074;
    }

    /**
     * Returns 1 for pinned notes, and 0 otherwise or for any position outside the list. The
     * separate type keeps pinned holders in their own recycle pool.
     */
    @Override
    public int getItemViewType(int position) {
        if (data != null && position >= 0 && position < data.size() && data.get(position).isTop()) {
            return 1;
        }
        return 0;
    }

    /**
     * Preferences are reloaded first, so rows rebound by the base update use them.
     */
    @Override
    public void updateAll(List<NoteSortBean> datas) {
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16);
        gridLines = PreferenceUtils.getIntOrDefault("sp_key_of_grid_lines", 3);
        super.updateAll(datas);
    }

    /**
     * Sets every note-dependent attribute on each bind, since holders are reused.
     */
    @Override
    protected void bindItem(final ZzViewHolder holder, final NoteSortBean noteSortBean, final int position) {
        String content = noteSortBean.getPreviewContent();
        TextView tvContent = holder.getView(R.id.tv_title);
        // The date hides only if timeFormat is 8 and the note is neither markdown nor in checkbox
        // mode. For example, a markdown note with timeFormat 8 still shows its date.
        holder.setText(R.id.tv_date, noteSortBean.getDate())
                .setGone(R.id.tv_date, timeFormat == 8 && !noteSortBean.isMarkdown() && !noteSortBean.isShowCb())
                .setGone(R.id.cb_choose, !noteSortBean.isShowCb())
                .setGone(R.id.iv_sort, !noteSortBean.isShowCb() || staggerMode);

        ImageView ivMarkdown = holder.getView(R.id.iv_markdown);
        ImageView ivPic = holder.getView(R.id.iv_pic);
        ImageView ivAudio = holder.getView(R.id.iv_audio);
        // Corner radius is 5 dp with roundBorder on, else 0 dp; the top strip rounds only its top
        // corners.
        int roundCornor = roundBorder ? 5 : 0;
        holder.setCornerRadiusAll(R.id.ll_all, UiUtils.dpToPxInt(roundCornor));
        holder.setCornerRadiusTop(R.id.iv_top, UiUtils.dpToPxInt(roundCornor));
        // Codes 1 to 4 are fixed palettes, 5 is the saved or per-note color, and 0 is fontColor;
        // other codes set no colors. The title, icons and strip share the color, and the date uses
        // its toTranslucent form.
        switch (noteSortBean.getColorCode()) {
            case 1:
                //黄色
                if (noteSortBean.isMarkdown()) {
                    DrawableUtils.setImageTint(ivMarkdown, codeYellow);
                }
                if (noteSortBean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, codeYellow);
                }
                if (noteSortBean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeYellow);
                }
                holder.setBackgroundColor(R.id.ll_all, codeYellowBg)
                        .setTextColor(R.id.tv_title, codeYellow)
                        .setTextColor(R.id.tv_date, toTranslucent(codeYellow))
                        .setBackgroundColor(R.id.iv_top, codeYellow);
                break;
            case 2:
                //蓝色
                if (noteSortBean.isMarkdown()) {
                    DrawableUtils.setImageTint(ivMarkdown, codeBlue);
                }
                if (noteSortBean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, codeBlue);
                }
                if (noteSortBean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeBlue);
                }
                holder.setBackgroundColor(R.id.ll_all, codeBlueBg)
                        .setTextColor(R.id.tv_title, codeBlue)
                        .setTextColor(R.id.tv_date, toTranslucent(codeBlue))
                        .setBackgroundColor(R.id.iv_top, codeBlue);
                break;
            case 3:
                //绿色
                if (noteSortBean.isMarkdown()) {
                    DrawableUtils.setImageTint(ivMarkdown, codeGreen);
                }
                if (noteSortBean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, codeGreen);
                }
                if (noteSortBean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeGreen);
                }
                holder.setBackgroundColor(R.id.ll_all, codeGreenBg)
                        .setTextColor(R.id.tv_title, codeGreen)
                        .setTextColor(R.id.tv_date, toTranslucent(codeGreen))
                        .setBackgroundColor(R.id.iv_top, codeGreen);
                break;
            case 4:
                //红色
                if (noteSortBean.isMarkdown()) {
                    DrawableUtils.setImageTint(ivMarkdown, codeRed);
                }
                if (noteSortBean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, codeRed);
                }
                if (noteSortBean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeRed);
                }
                holder.setBackgroundColor(R.id.ll_all, codeRedBg)
                        .setTextColor(R.id.tv_title, codeRed)
                        .setTextColor(R.id.tv_date, toTranslucent(codeRed))
                        .setBackgroundColor(R.id.iv_top, codeRed);
                break;
            case 5:
                // At night the card keeps bgColor, and only the text, icons and strip are tinted.
                if (nightMode) {
                    holder.setBackgroundColor(R.id.ll_all, bgColor);
                    // A per-note color of 0 counts as unset, so the saved sign color is used
                    // instead.
                    int themeColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", context.getResources().getColor(2131100906));
                    if (noteSortBean.getCustomColor() != 0) {
                        themeColor = noteSortBean.getCustomColor();
                    }
                    if (noteSortBean.isMarkdown()) {
                        DrawableUtils.setImageTint(ivMarkdown, themeColor);
                    }
                    if (noteSortBean.hasPic()) {
                        DrawableUtils.setImageTint(ivPic, themeColor);
                    }
                    if (noteSortBean.hasAudio()) {
                        DrawableUtils.setImageTint(ivAudio, themeColor);
                    }
                    holder.setTextColor(R.id.tv_title, themeColor)
                            .setTextColor(R.id.tv_date, toTranslucent(themeColor))
                            .setBackgroundColor(R.id.iv_top, themeColor);
                } else {
                    int themeColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", context.getResources().getColor(2131100906));
                    if (noteSortBean.getCustomColor() != 0) {
                        themeColor = noteSortBean.getCustomColor();
                    }
                    // Blends 10% of the sign color into white. With 0xFF4CAF50, each channel moves
                    // a tenth of the way from 255, giving about 0xFFEDF7ED.
                    int color = QMUIColorHelper.computeColor(Color.WHITE, themeColor, 0.1f);

                    //背景图？
                    if (enableListBg && !TextUtils.isEmpty(listBgPicPath)) {
                        // applyListBg is used only when the list background is on and its path is
                        // not empty.
                        holder.setBackgroundColor(R.id.ll_all, applyListBg(color));
                    } else {
                        holder.setBackgroundColor(R.id.ll_all, color);
                    }

                    if (noteSortBean.isMarkdown()) {
                        DrawableUtils.setImageTint(ivMarkdown, themeColor);
                    }
                    if (noteSortBean.hasPic()) {
                        DrawableUtils.setImageTint(ivPic, themeColor);
                    }
                    if (noteSortBean.hasAudio()) {
                        DrawableUtils.setImageTint(ivAudio, themeColor);
                    }
                    holder.setTextColor(R.id.tv_title, themeColor)
                            .setTextColor(R.id.tv_date, toTranslucent(themeColor))
                            .setBackgroundColor(R.id.iv_top, themeColor);
                }
                break;
            // Uses fontColor for text and icons and bgColor for the card.
            case 0:
                if (noteSortBean.isMarkdown()) {
                    DrawableUtils.setImageTint(ivMarkdown, fontColor);
                }
                if (noteSortBean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, fontColor);
                }
                if (noteSortBean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, fontColor);
                }
                holder.setBackgroundColor(R.id.ll_all, bgColor)
                        .setTextColor(R.id.tv_title, fontColor)
                        .setTextColor(R.id.tv_date, toTranslucent(fontColor))
                        .setBackgroundColor(R.id.iv_top, fontColor);
                break;
        }
        // A limit of 0 skips the call, leaving the view's previous max lines in place.
        if (gridLines != 0) {
            holder.setTextMaxLines(R.id.tv_title, gridLines, showEllipse);
        }
        // Likewise, a size of 0 keeps the current text size.
        if (fontSize != 0) {
            holder.setTextSizeDp(R.id.tv_title, fontSize);
        }
        holder.setVisible(R.id.iv_top, noteSortBean.isTop());

        // Visibility is applied after tinting, so each icon's state matches this note.
        holder.setGone(R.id.iv_markdown, !noteSortBean.isMarkdown());
        holder.setGone(R.id.iv_pic, !noteSortBean.hasPic());
        holder.setGone(R.id.iv_audio, !noteSortBean.hasAudio());

        SmoothCheckBox checkBox = holder.getView(R.id.cb_choose);
        // The checked state is reset from the bean on every bind.
        checkBox.setChecked(noteSortBean.isSelected(), false);

        if (searchKeyword != null) {
            TextHighlighter.applyTextStyle(tvContent, searchKeyword, content, searchWordColor, searchWordBgColor, firstLineBold, firstLineBig, noteSortBean.isMarkdown(), nightMode);
        } else {
            // With no keyword, the text is styled with an empty keyword, black as the keyword
            // color and a 0 background.
            TextHighlighter.applyTextStyle(tvContent, "", content, ContextCompat.getColor(context, R.color.colorBlack), 0, firstLineBold, firstLineBig, noteSortBean.isMarkdown(), nightMode);
        }
        // Returns true for every event on the handle so it consumes the gesture, and forwards each
        // event with the position captured at bind time.
        holder.setOnTouchListener(R.id.iv_sort, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (itemTouchListener != null) {
                    itemTouchListener.onItemTouch(holder, position);
                }
                return true;
            }
        });
    }
}
