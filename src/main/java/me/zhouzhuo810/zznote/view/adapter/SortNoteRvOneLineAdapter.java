/*
 * Binds compact one-line note rows that show only the first line of the preview text, plus the
 * date, a checkbox, a markdown icon and a drag handle. The constructor and updateAll read the font
 * size from preferences. bindItem colours each row from the bean's colour code, then applies
 * search highlighting and sends handle touches to itemTouchListener. Unlike the card adapters,
 * colours go on itemView itself, and view 2131298337 is tinted rather than filled.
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
import me.zhouzhuo810.zznote.widget.SmoothCheckBox;

/**
 * 笔记内部排序Adapter，一行一条
 */
public class SortNoteRvOneLineAdapter extends RvBaseAdapter<NoteSortBean> {

    public SortNoteRvOneLineAdapter(Context context, List<NoteSortBean> data) {
        super(context, data);
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16);
        applyColors();
    }

    /**
     * Both view types share this layout; pinned rows differ only in how bindItem styles them.
     */
    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_note_one_line;
    }

    /**
     * Pinned notes get type 1 and all others get 0. An out-of-range position or null data returns
     * 0 instead of throwing.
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
        // The font size is re-read before super.updateAll rebinds the rows, so a changed setting
        // shows on the next refresh.
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16);
        super.updateAll(list);
    }

    @Override
    protected void bindItem(ZzViewHolder holder, NoteSortBean bean, int position) {
        // With limit -1, trailing empty strings are kept, and split always returns at least one
        // element. So split[0] exists even for empty content, and for "Title\nBody" the row shows
        // "Title".
        String[] split = bean.getPreviewContent().split("\n", -1);
        String firstLine = split[0];
        // The date hides when timeFormat is 8. The checkbox and handle show only when isShowCb is
        // true, and the handle also stays hidden in stagger mode.
        holder.setText(R.id.tv_title, firstLine)
                .setText(2131298180, bean.getDate())
                .setGone(2131298180, timeFormat == 8)
                .setGone(R.id.cb, !bean.isShowCb())
                .setGone(2131296815, !bean.isShowCb() || staggerMode);

        // View 2131297503 takes the night colour only when night mode is on and no list background
        // is enabled. Day mode, or night mode with a list background, uses the black resource.
        if (nightMode && !enableListBg) {
            holder.setTextColorRes(2131297503, R.color.line_night_dark);
        } else {
            holder.setTextColorRes(2131297503, R.color.qmui_config_color_15_pure_black);
        }


        ImageView tvCode = (ImageView) holder.getView(R.id.tv_code);
        // Codes 0 to 4 fill the whole row with a fixed background and tint view 2131298337 and the
        // title with the matching colour. The date gets the toTranslucent variant. Code 5 uses the
        // sign colour, and any other code sets no colour.
        switch (bean.getColorCode()) {
            case 0:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, fontColor);
                }
                holder.itemView.setBackgroundColor(bgColor);
                holder.setTextColor(R.id.tv_title, fontColor);
                holder.setTextColor(2131298180, toTranslucent(fontColor));
                holder.setTintColor(2131298337, fontColor);
                break;
            case 1:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, codeYellow);
                }
                holder.itemView.setBackgroundColor(codeYellowBg);
                holder.setTextColor(R.id.tv_title, codeYellow);
                holder.setTextColor(2131298180, toTranslucent(codeYellow));
                holder.setTintColor(2131298337, codeYellow);
                break;
            case 2:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, codeBlue);
                }
                holder.itemView.setBackgroundColor(codeBlueBg);
                holder.setTextColor(R.id.tv_title, codeBlue);
                holder.setTextColor(2131298180, toTranslucent(codeBlue));
                holder.setTintColor(2131298337, codeBlue);
                break;
            case 3:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, codeGreen);
                }
                holder.itemView.setBackgroundColor(codeGreenBg);
                holder.setTextColor(R.id.tv_title, codeGreen);
                holder.setTextColor(2131298180, toTranslucent(codeGreen));
                holder.setTintColor(2131298337, codeGreen);
                break;
            case 4:
                if (bean.isMarkdown()) {
                    DrawableUtils.setImageTint(tvCode, codeRed);
                }
                holder.itemView.setBackgroundColor(codeRedBg);
                holder.setTextColor(R.id.tv_title, codeRed);
                holder.setTextColor(2131298180, toTranslucent(codeRed));
                holder.setTintColor(2131298337, codeRed);
                break;
            case 5:
                if (nightMode) {
                    holder.itemView.setBackgroundColor(bgColor);
                    // A non-zero custom colour on the bean replaces the preferred sign colour,
                    // which itself falls back to a colour resource.
                    int signColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", context.getResources().getColor(R.color.note_font_default_day));
                    int customColor = bean.getCustomColor();
                    if (customColor != 0) {
                        signColor = customColor;
                    }
                    if (bean.isMarkdown()) {
                        DrawableUtils.setImageTint(tvCode, signColor);
                    }
                    holder.setTextColor(R.id.tv_title, signColor);
                    holder.setTextColor(2131298180, toTranslucent(signColor));
                    holder.setTintColor(2131298337, signColor);
                } else {
                    int signColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", context.getResources().getColor(R.color.note_font_default_day));
                    int customColor = bean.getCustomColor();
                    if (customColor != 0) {
                        signColor = customColor;
                    }
                    // In day mode the row is blended 10% of the way from opaque white toward the
                    // sign colour; pure red 0xFFFF0000 becomes roughly 0xFFFFE5E5. applyListBg
                    // processes the blend only when a list background is enabled with a non-empty
                    // picture path.
                    int transColor = QMUIColorHelper.computeColor(0xFFFFFFFF, signColor, 0.1f);
                    if (enableListBg && !TextUtils.isEmpty(listBgPicPath)) {
                        holder.itemView.setBackgroundColor(applyListBg(transColor));
                    } else {
                        holder.itemView.setBackgroundColor(transColor);
                    }
                    if (bean.isMarkdown()) {
                        DrawableUtils.setImageTint(tvCode, signColor);
                    }
                    holder.setTextColor(R.id.tv_title, signColor);
                    holder.setTextColor(2131298180, toTranslucent(signColor));
                    holder.setTintColor(2131298337, signColor);
                }
                break;
        }

        // The selected state of view 2131298337 tracks whether the note is pinned.
        holder.setSelected(2131298337, bean.isTop());

        // A stored size of 0 keeps the layout's text size.
        if (fontSize != 0) {
            holder.setFontSize(R.id.tv_title, fontSize);
        }

        holder.setGone(R.id.tv_code, !bean.isMarkdown());

        // The check state is reset from the bean on every bind so that it never carries over from
        // a row this holder showed before.
        SmoothCheckBox cb = (SmoothCheckBox) holder.getView(R.id.cb);
        cb.setChecked(bean.isSelected(), false);

        holder.setImageSize(R.id.tv_title, minLineHeight);

        TextView tv = (TextView) holder.getView(R.id.tv_title);
        // Both first-line bold and big styling are switched off here because only one line is
        // shown. A null keyword means no search and is styled with an empty keyword, black as the
        // highlight colour and 0 as the background.
        if (searchKeyword != null) {
            TextHighlighter.applyTextStyle(tv, searchKeyword, firstLine, searchWordColor, searchWordBgColor, false, false, bean.isMarkdown(),  nightMode);
        } else {
            TextHighlighter.applyTextStyle(tv, "", firstLine, ContextCompat.getColor(context, R.color.colorBlack), 0, false, false, bean.isMarkdown(),  nightMode);
        }

        // Every touch event on the handle goes to itemTouchListener with the holder and the
        // position captured at bind time. Returning true consumes all of them.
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
