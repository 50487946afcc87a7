/*
 * Binds note cards that show the note's first image with rounded corners above several preview
 * lines, in a list where notes can be selected, pinned and dragged by a handle. The constructor
 * and updateAll read the font size and line count from preferences. bindItem then styles each card
 * from inherited colour fields and the bean's colour code, tints the markdown and audio icons,
 * applies search highlighting and sends handle touches to itemTouchListener. Inherited flags such
 * as nightMode, staggerMode, roundBorder and searchKeyword are read on every bind, so a change to
 * them shows only once rows are bound again.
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

import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.TextHighlighter;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.widget.SmoothCheckBox;

/**
 * 笔记内部排序Adapter
 */
public class SortNoteRvImgAdapter extends RvBaseAdapter<NoteSortBean> {

    /**
     * Font size and preview line count are read once here and again in updateAll, so each rebind
     * picks up changed settings. The defaults are 16 and 3.
     */
    public SortNoteRvImgAdapter(Context context, List<NoteSortBean> data) {
        super(context, data);
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16);
        imgTextLines = PreferenceUtils.getIntOrDefault("sp_key_of_img_text_lines", 3);
        // Called after the preferences are read, so the colour fields are ready before the first
        // bindItem.
        applyColors();
    }

    @Override
    protected int getLayoutId(int viewType) {
        // Both view types use the same layout. Pinned and normal items differ only in how bindItem
        // styles them.
        return 2131493075;
    }

    /**
     * Pinned notes (isTop) get view type 1 and all others get 0. The null and bounds checks return
     * 0 for a position outside the list instead of throwing. getLayoutId ignores the type, so the
     * split only keeps pinned and unpinned holders in separate groups.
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
        // Settings are refreshed before super.updateAll, which rebinds the rows. If this ran after
        // it, the rows would show stale values.
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16);
        // Sort style values of 5 and above count as stagger mode. In that mode the drag handle
        // stays hidden even while checkboxes show.
        staggerMode = PreferenceUtils.getInt("sp_key_of_note_sort_style") >= 5;
        imgTextLines = PreferenceUtils.getIntOrDefault("sp_key_of_img_text_lines", 3);
        super.updateAll(list);
    }

    @Override
    protected void bindItem(ZzViewHolder holder, NoteSortBean bean, int position) {
        String content = bean.getPreviewContent();
        // The first image gets 5dp rounded corners when roundBorder is set and square corners
        // otherwise. The date view hides when timeFormat is 8, and the checkbox shows only while
        // isShowCb is true. The dir-name view stays visible if the name is non-empty, the note is
        // markdown, or checkboxes show. The handle needs isShowCb true and staggerMode false.
        holder.loadImageRound(2131296791, bean.getFirstImgPath(), UiUtils.dpToPxInt(roundBorder ? 5 : 0))
                .setText(R.id.tv_title, content)
                .setText(2131298180, bean.getDate())
                .setGone(2131298180, timeFormat == 8)
                .setGone(2131296461, !bean.isShowCb())
                .setText(2131298186, bean.getDirName())
                .setGone(2131298186, MagpieStrings.isEmpty(bean.getDirName()) && !bean.isMarkdown() && !bean.isShowCb())
                .setGone(2131296815, !bean.isShowCb() || staggerMode);


        // Both icons are fetched once so that each colour case below can tint them.
        ImageView tvCode = (ImageView) holder.getView(2131296783);
        ImageView ivAudio = (ImageView) holder.getView(2131296754);

        // The card and view 2131298337 use the same radius, 5dp or 0, so that their top corners
        // match.
        holder.setCornerRadiusAll(2131297545, UiUtils.dpToPxInt(roundBorder ? 5 : 0));
        holder.setCornerRadiusTop(2131298337, UiUtils.dpToPxInt(roundBorder ? 5 : 0));

        // Codes 0 to 4 each pick a fixed colour and a matching background; code 0 uses the plain
        // font and background colours. The date gets the toTranslucent variant of the chosen
        // colour and the dir name gets the toSemiOpaque variant. Code 5 uses the sign colour. Any
        // other code matches no case, so this bind sets no colours.
        switch (bean.getColorCode()) {
            case 0:
                // Icons are tinted only when the bean says they will be shown.
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, fontColor);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, fontColor);
                }
                holder.setBackgroundColor(2131297545, bgColor);
                holder.setTextColor(R.id.tv_title, fontColor);
                holder.setTextColor(2131298180, toTranslucent(fontColor));
                holder.setTextColor(2131298186, toSemiOpaque(fontColor));
                holder.setBackgroundColor(2131298337, fontColor);
                break;
            case 1:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, codeYellow);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeYellow);
                }
                holder.setBackgroundColor(2131297545, codeYellowBg);
                holder.setTextColor(R.id.tv_title, codeYellow);
                holder.setTextColor(2131298180, toTranslucent(codeYellow));
                holder.setTextColor(2131298186, toSemiOpaque(codeYellow));
                holder.setBackgroundColor(2131298337, codeYellow);
                break;
            case 2:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, codeBlue);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeBlue);
                }
                holder.setBackgroundColor(2131297545, codeBlueBg);
                holder.setTextColor(R.id.tv_title, codeBlue);
                holder.setTextColor(2131298180, toTranslucent(codeBlue));
                holder.setTextColor(2131298186, toSemiOpaque(codeBlue));
                holder.setBackgroundColor(2131298337, codeBlue);
                break;
            case 3:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, codeGreen);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeGreen);
                }
                holder.setBackgroundColor(2131297545, codeGreenBg);
                holder.setTextColor(R.id.tv_title, codeGreen);
                holder.setTextColor(2131298180, toTranslucent(codeGreen));
                holder.setTextColor(2131298186, toSemiOpaque(codeGreen));
                holder.setBackgroundColor(2131298337, codeGreen);
                break;
            case 4:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, codeRed);
                }
                if (bean.hasAudio()) {
                    DrawableUtils.setImageTint(ivAudio, codeRed);
                }
                holder.setBackgroundColor(2131297545, codeRedBg);
                holder.setTextColor(R.id.tv_title, codeRed);
                holder.setTextColor(2131298180, toTranslucent(codeRed));
                holder.setTextColor(2131298186, toSemiOpaque(codeRed));
                holder.setBackgroundColor(2131298337, codeRed);
                break;
            case 5:
                // In night mode the card keeps the theme background. Only the text, the icons and
                // view 2131298337 take the sign colour.
                if (nightMode) {
                    holder.setBackgroundColor(2131297545, bgColor);
                    // The sign colour comes from a preference that falls back to a colour
                    // resource. A non-zero custom colour on the bean overrides it, so 0 means the
                    // note has no custom colour.
                    int signColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", context.getResources().getColor(2131100906));
                    int customColor = bean.getCustomColor();
                    if (customColor != 0) {
                        signColor = customColor;
                    }
                    if (bean.isMarkdown()) {
                        DrawableUtils.setImageTint(tvCode, signColor);
                    }
                    if (bean.hasAudio()) {
                        DrawableUtils.setImageTint(ivAudio, signColor);
                    }
                    holder.setTextColor(R.id.tv_title, signColor);
                    holder.setTextColor(2131298180, toTranslucent(signColor));
                    holder.setTextColor(2131298186, toSemiOpaque(signColor));
                    holder.setBackgroundColor(2131298337, signColor);
                } else {
                    int signColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", context.getResources().getColor(2131100906));
                    int customColor = bean.getCustomColor();
                    if (customColor != 0) {
                        signColor = customColor;
                    }
                    // In day mode the background is blended 10% of the way from opaque white
                    // toward the sign colour. For example, pure red 0xFFFF0000 keeps red at 255
                    // and moves green and blue from 255 toward 0, to about 229 each, giving
                    // roughly 0xFFFFE5E5.
                    int transColor = QMUIColorHelper.computeColor(0xFFFFFFFF, signColor, 0.1f);
                    // applyListBg processes the blend only when a list background is enabled and
                    // its picture path is non-empty. An empty path falls back to the plain blend.
                    if (enableListBg && !TextUtils.isEmpty(listBgPicPath)) {
                        holder.setBackgroundColor(2131297545, applyListBg(transColor));
                    } else {
                        holder.setBackgroundColor(2131297545, transColor);
                    }
                    if (bean.isMarkdown()) {
                        DrawableUtils.setImageTint(tvCode, signColor);
                    }
                    if (bean.hasAudio()) {
                        DrawableUtils.setImageTint(ivAudio, signColor);
                    }
                    holder.setTextColor(R.id.tv_title, signColor);
                    holder.setTextColor(2131298180, toTranslucent(signColor));
                    holder.setTextColor(2131298186, toSemiOpaque(signColor));
                    holder.setBackgroundColor(2131298337, signColor);
                }
                break;
        }

        // A stored size of 0 skips the call, so the layout's own text size stays.
        if (fontSize != 0) {
            holder.setFontSize(R.id.tv_title, fontSize);
        }

        // A value of 0 likewise leaves the layout's line limit. Otherwise the preview is capped at
        // imgTextLines lines, and the showEllipse flag is passed along.
        if (imgTextLines != 0) {
            holder.setTextMaxLines(R.id.tv_title, imgTextLines, showEllipse);
        }

        // Visibility follows the same bean flags that gated the tinting above, so only icons left
        // visible were tinted.
        holder.setGone(2131296783, !bean.isMarkdown());
        holder.setGone(2131296754, !bean.hasAudio());

        // The selected state of view 2131298337 tracks whether the note is pinned.
        holder.setSelected(2131298337, bean.isTop());

        // The check state is set from the bean on every bind so that a holder never shows the
        // check state of a row it displayed earlier.
        SmoothCheckBox cb = (SmoothCheckBox) holder.getView(2131296461);
        cb.setChecked(bean.isSelected(), false);

        TextView tv = (TextView) holder.getView(R.id.tv_title);
        // A null searchKeyword means no search is active. The text is then styled with an empty
        // keyword, black as the highlight colour and 0 as the highlight background, still
        // following the first-line bold and big settings.
        if (searchKeyword != null) {
            TextHighlighter.applyTextStyle(tv, searchKeyword, content, searchWordColor, searchWordBgColor, firstLineBold, firstLineBig, bean.isMarkdown(), nightMode);
        } else {
            TextHighlighter.applyTextStyle(tv, "", content, ContextCompat.getColor(context, R.color.colorBlack), 0, firstLineBold, firstLineBig, bean.isMarkdown(), nightMode);
        }

        // Every touch event on the handle, not just the first one, goes to itemTouchListener with
        // this holder and the position captured at bind time. Returning true consumes the events,
        // so the handle passes none of them on.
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
