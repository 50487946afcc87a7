/*
 * Binds stagger-grid note cards that show several preview lines, a date, a checkbox, a drag handle
 * and icons for markdown, pictures and audio. The constructor and updateAll read the font size and
 * stagger line count from preferences. bindItem then colours each card from the bean's colour
 * code, caps the preview lines, sets icon visibility, applies search highlighting and sends handle
 * touches to itemTouchListener. Compared with the image card there is no first image and no dir
 * name; a picture icon appears instead when hasPic is true.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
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

/**
 * 笔记内部排序Adapter
 */
public class SortNoteRvStaggerAdapter extends RvBaseAdapter<NoteSortBean> {

    public SortNoteRvStaggerAdapter(Context context, List<NoteSortBean> data) {
        super(context, data);
        // The defaults are font size 16 and 5 preview lines. Both are re-read in updateAll so
        // changes show on the next refresh.
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16);
        staggerLines = PreferenceUtils.getIntOrDefault("sp_key_of_stagger_lines", 5);
        applyColors();
    }


    @Override
    protected int getLayoutId(int viewType) {
        // Both view types share this layout; pinned cards differ only in styling.
        return 2131493076;
    }

    /**
     * Pinned notes get type 1 and all others get 0. Out-of-range positions and null data fall back
     * to 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (data != null && position >= 0 && position < data.size() && data.get(position).isTop()) {
            return 1;
        }
        return 0;
    }

    @Override
    public void updateAll(List<NoteSortBean> list) {
        // Settings are refreshed before super.updateAll triggers the rebind. Otherwise rows would
        // use the old values.
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16);
        staggerLines = PreferenceUtils.getIntOrDefault("sp_key_of_stagger_lines", 5);
        super.updateAll(list);
    }

    @Override
    protected void bindItem(ZzViewHolder holder, NoteSortBean bean, int position) {
        String content = bean.getPreviewContent();
        // The date hides only when timeFormat is 8 and the note is neither markdown nor shown with
        // a checkbox. So with format 8, a markdown note still shows its date. The handle needs
        // isShowCb true and staggerMode false.
        holder.setText(R.id.tv_title, content)
                .setText(2131298180, bean.getDate())
                .setGone(2131298180, timeFormat == 8 && !bean.isMarkdown() && !bean.isShowCb())
                .setGone(2131296461, !bean.isShowCb())
                .setGone(2131296815, !bean.isShowCb() || staggerMode);

        // The three icons are fetched once so that each colour case can tint them.
        ImageView tvCode = (ImageView) holder.getView(2131296783);
        ImageView ivPic = (ImageView) holder.getView(2131296791);
        ImageView ivAudio = (ImageView) holder.getView(2131296754);

        // The card and view 2131298337 share one radius, 5dp with roundBorder and 0 without, so
        // that their top corners line up.
        holder.setCornerRadiusAll(2131297545, UiUtils.dpToPxInt(roundBorder ? 5 : 0));
        holder.setCornerRadiusTop(2131298337, UiUtils.dpToPxInt(roundBorder ? 5 : 0));

        // Codes 0 to 4 pick a fixed colour and matching background, with code 0 using the plain
        // font and background colours. The date gets the toTranslucent variant. Code 5 uses the
        // sign colour, and other codes set no colours on this bind.
        switch (bean.getColorCode()) {
            case 0:
                // Each icon is tinted only when the bean says it will be shown.
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, fontColor);
                }
                if (bean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, fontColor);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, fontColor);
                }
                holder.setBackgroundColor(2131297545, bgColor);
                holder.setTextColor(R.id.tv_title, fontColor);
                holder.setTextColor(2131298180, toTranslucent(fontColor));
                holder.setBackgroundColor(2131298337, fontColor);
                break;
            case 1:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, codeYellow);
                }
                if (bean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, codeYellow);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeYellow);
                }
                holder.setBackgroundColor(2131297545, codeYellowBg);
                holder.setTextColor(R.id.tv_title, codeYellow);
                holder.setTextColor(2131298180, toTranslucent(codeYellow));
                holder.setBackgroundColor(2131298337, codeYellow);
                break;
            case 2:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, codeBlue);
                }
                if (bean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, codeBlue);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeBlue);
                }
                holder.setBackgroundColor(2131297545, codeBlueBg);
                holder.setTextColor(R.id.tv_title, codeBlue);
                holder.setTextColor(2131298180, toTranslucent(codeBlue));
                holder.setBackgroundColor(2131298337, codeBlue);
                break;
            case 3:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, codeGreen);
                }
                if (bean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, codeGreen);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeGreen);
                }
                holder.setBackgroundColor(2131297545, codeGreenBg);
                holder.setTextColor(R.id.tv_title, codeGreen);
                holder.setTextColor(2131298180, toTranslucent(codeGreen));
                holder.setBackgroundColor(2131298337, codeGreen);
                break;
            case 4:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, codeRed);
                }
                if (bean.hasPic()) {
                    DrawableUtils.setImageTint(ivPic, codeRed);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeRed);
                }
                holder.setBackgroundColor(2131297545, codeRedBg);
                holder.setTextColor(R.id.tv_title, codeRed);
                holder.setTextColor(2131298180, toTranslucent(codeRed));
                holder.setBackgroundColor(2131298337, codeRed);
                break;
            case 5:
                // In night mode the card keeps the theme background; only the text, icons and view
                // 2131298337 take the sign colour.
                if (nightMode) {
                    holder.setBackgroundColor(2131297545, bgColor);
                    // The sign colour comes from a preference with a colour resource as fallback.
                    // A non-zero custom colour on the bean wins, so 0 means none.
                    int signColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", context.getResources().getColor(2131100906));
                    int customColor = bean.getCustomColor();
                    if (customColor != 0) {
                        signColor = customColor;
                    }
                    if (bean.isMarkdown()) {
                        DrawableUtils.setImageTint(tvCode, signColor);
                    }
                    if (bean.hasPic()) {
                        DrawableUtils.setImageTint(ivPic, signColor);
                    }
                    if (bean.hasAudio()) {
                        DrawableUtils.setImageTint(ivAudio, signColor);
                    }
                    holder.setTextColor(R.id.tv_title, signColor);
                    holder.setTextColor(2131298180, toTranslucent(signColor));
                    holder.setBackgroundColor(2131298337, signColor);
                } else {
                    int signColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", context.getResources().getColor(2131100906));
                    int customColor = bean.getCustomColor();
                    if (customColor != 0) {
                        signColor = customColor;
                    }
                    // In day mode the background sits 10% of the way from opaque white toward the
                    // sign colour. For example, 0xFFFF0000 becomes roughly 0xFFFFE5E5.
                    int transColor = QMUIColorHelper.computeColor(0xFFFFFFFF, signColor, 0.1f);
                    // applyListBg processes the blend only when a list background is enabled and
                    // its picture path is non-empty.
                    if (enableListBg && !TextUtils.isEmpty(listBgPicPath)) {
                        holder.setBackgroundColor(2131297545, applyListBg(transColor));
                    } else {
                        holder.setBackgroundColor(2131297545, transColor);
                    }
                    if (bean.isMarkdown()) {
                        DrawableUtils.setImageTint(tvCode, signColor);
                    }
                    if (bean.hasPic()) {
                        DrawableUtils.setImageTint(ivPic, signColor);
                    }
                    if (bean.hasAudio()) {
                        DrawableUtils.setImageTint(ivAudio, signColor);
                    }
                    holder.setTextColor(R.id.tv_title, signColor);
                    holder.setTextColor(2131298180, toTranslucent(signColor));
                    holder.setBackgroundColor(2131298337, signColor);
                }
                break;
        }

        // A stored size of 0 skips the call and keeps the layout's text size.
        if (fontSize != 0) {
            holder.setFontSize(R.id.tv_title, fontSize);
        }

        // A line count of 0 leaves the layout's limit. Otherwise the preview is capped at
        // staggerLines, with showEllipse passed along.
        if (staggerLines != 0) {
            holder.setTextMaxLines(R.id.tv_title, staggerLines, showEllipse);
        }

        // The selected state of view 2131298337 marks pinned notes.
        holder.setSelected(2131298337, bean.isTop());

        // Visibility follows the same bean flags that gated tinting above, so only visible icons
        // were tinted.
        holder.setGone(2131296783, !bean.isMarkdown());
        holder.setGone(2131296791, !bean.hasPic());
        holder.setGone(2131296754, !bean.hasAudio());

        // The check state is set from the bean on each bind so that it never carries over from a
        // row this holder showed before.
        SmoothCheckBox cb = (SmoothCheckBox) holder.getView(2131296461);
        cb.setChecked(bean.isSelected(), false);

        TextView tv = (TextView) holder.getView(R.id.tv_title);
        // A null keyword means no search: the text is styled with an empty keyword, black as the
        // highlight colour and 0 as the background, keeping the first-line bold and big settings.
        if (searchKeyword != null) {
            TextHighlighter.applyTextStyle(tv, searchKeyword, content, searchWordColor, searchWordBgColor, firstLineBold, firstLineBig, bean.isMarkdown(),  nightMode);
        } else {
            TextHighlighter.applyTextStyle(tv, "", content, ContextCompat.getColor(context, R.color.colorBlack), 0, firstLineBold, firstLineBig, bean.isMarkdown(),  nightMode);
        }

        // Every touch event on the handle goes to itemTouchListener with this holder and the
        // position captured at bind time. Returning true consumes the events.
        holder.setOnTouchListener(2131296815, new View.OnTouchListener() {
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
