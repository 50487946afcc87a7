/*
 * Shows selectable colour swatches for Markdown, one row per ChooseColorEntity. Its colour code
 * picks the text and background colours prepared by applyColors. Code 5 uses a custom colour,
 * loaded from preferences when none was given, with a faint background drawn from it.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;

import androidx.core.graphics.ColorUtils;

import java.util.List;

import me.zhouzhuo810.zznote.common.bean.ChooseColorEntity;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

public class ChooseColorMarkdownRvAdapter extends RvBaseAdapter<ChooseColorEntity> {

    /**
     * Zero means no colour was given; the first bind of a code-5 row fills it from preferences.
     */
    private int selectedColor;

    public ChooseColorMarkdownRvAdapter(Context context, List<ChooseColorEntity> data) {
        super(context, data);
        // applyColors must run before any bind, since bindItem reads the color fields it fills in.
        applyColors();
    }

    /**
     * Redraws every row because the custom colour affects the code-5 row wherever it sits.
     */
    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId(int viewType) {
        return 2131493405;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, ChooseColorEntity item, int position) {
        holder.setText(2131298173, item.getColorName())
                .setChecked(2131298174, item.isChoose());
        int colorCode = item.getColorCode();
        // Codes outside 0 to 5 set no colours, so such a row shows whatever its recycled view last
        // had.
        switch (colorCode){
            case 0:
                holder.setTextColor(2131298174, fontColorMarkdown);
                holder.setBackgroundColor(2131298174, bgColorMarkdown);
                break;
            case 1:
                holder.setTextColor(2131298174, codeYellow);
                holder.setBackgroundColor(2131298174, codeYellowBg);
                break;
            case 2:
                holder.setTextColor(2131298174, codeBlue);
                holder.setBackgroundColor(2131298174, codeBlueBg);
                break;
            case 3:
                holder.setTextColor(2131298174, codeGreen);
                holder.setBackgroundColor(2131298174, codeGreenBg);
                break;
            case 4:
                holder.setTextColor(2131298174, codeRed);
                holder.setBackgroundColor(2131298174, codeRedBg);
                break;
            case 5:
                // Because zero means unset, a chosen colour whose int value is 0 is also replaced
                // by the stored preference.
                if (selectedColor == 0){
                    selectedColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", context.getResources().getColor(2131100906));
                }
                // An alpha of 30 out of 255 is about 12% opacity; for example, 0xFFFF0000 becomes
                // 0x1EFF0000.
                int codeVerticalBg = ColorUtils.setAlphaComponent(selectedColor, 30);
                holder.setTextColor(2131298174, selectedColor);
                // In night mode the faint tint is replaced by the shared Markdown background.
                holder.setBackgroundColor(2131298174, nightMode ? bgColorMarkdown : codeVerticalBg);
                break;
        }
    }
}
