/*
 * Shows selectable colour swatches. Each row's checkbox is coloured through DrawableUtils from the
 * base colours prepared by applyColors, picked by the item's colour code. Code 5 uses a custom
 * colour that can be passed in or loaded from preferences. The checkbox style passed to
 * DrawableUtils changes with whether the item is chosen.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.widget.CheckBox;

import androidx.core.graphics.ColorUtils;

import java.util.List;

import me.zhouzhuo810.zznote.common.bean.ChooseColorEntity;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;

public class ChooseColorRvAdapter extends RvBaseAdapter<ChooseColorEntity> {

    /**
     * Zero means unset; the first bind of a code-5 row loads it from preferences and keeps it.
     */
    private int selectedColor;

    public ChooseColorRvAdapter(Context context, List<ChooseColorEntity> data) {
        super(context, data);
        applyColors();
    }

    /**
     * 构造函数
     * @param context ctx
     * @param data 数据
     * @param selectedColor 选择的颜色
     */
    public ChooseColorRvAdapter(Context context, List<ChooseColorEntity> data, int selectedColor) {
        super(context, data);
        applyColors();
        // No redraw is needed here because no rows have been bound yet.
        this.selectedColor = selectedColor;
    }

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
        // The colour name's text colour is set for both themes on every bind, so recycled rows
        // follow the current theme.
        holder.setText(2131298173, item.getColorName())
                .setChecked(2131298174, item.isChoose())
                .setTextColor(2131298173, ResourceUtils.getResourceInt(nightMode ? 2131099742 : 2131099741));
        CheckBox cbColor = (CheckBox) holder.getView(2131298174);
        // The style value passed to DrawableUtils differs between chosen and not chosen items, so
        // the two states look different.
        int checkStyle = item.isChoose() ? 4 : 2;
        int colorCode = item.getColorCode();
        switch (colorCode){
            case 0:
                holder.setTextColor(2131298174, fontColor);
                // Uses the plain fontColor and bgColor fields, where the Markdown adapter uses the
                // Markdown variants.
                DrawableUtils.setCheckBoxColors(cbColor, fontColor, checkStyle, bgColor);
                break;
            case 1:
                holder.setTextColor(2131298174, codeYellow);
                DrawableUtils.setCheckBoxColors(cbColor, codeYellow, checkStyle, codeYellowBg);
                break;
            case 2:
                holder.setTextColor(2131298174, codeBlue);
                DrawableUtils.setCheckBoxColors(cbColor, codeBlue, checkStyle, codeBlueBg);
                break;
            case 3:
                holder.setTextColor(2131298174, codeGreen);
                DrawableUtils.setCheckBoxColors(cbColor, codeGreen, checkStyle, codeGreenBg);
                break;
            case 4:
                holder.setTextColor(2131298174, codeRed);
                DrawableUtils.setCheckBoxColors(cbColor, codeRed, checkStyle, codeRedBg);
                break;
            case 5:
                // A stored colour whose int value is 0 also triggers the preference lookup, since
                // 0 means unset.
                if (selectedColor == 0){
                    selectedColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", context.getResources().getColor(2131100906));
                }
                int codeVerticalBg = ColorUtils.setAlphaComponent(selectedColor, 30);
                holder.setTextColor(2131298174, selectedColor);
                // In night mode the shared background replaces the faint tint, which uses an alpha
                // of 30 out of 255.
                DrawableUtils.setCheckBoxColors(cbColor, selectedColor, checkStyle, nightMode ? bgColor : codeVerticalBg);
                break;
        }
    }
}
