/*
 * Shows donation amount options from a dictionary list, highlights the chosen one with the theme
 * accent color and reports its id. The night flag and accent color are captured at construction
 * and again in setNewInstance. convert reads both for every row. getTranslucentColor derives the
 * faded accent shown behind options that are not chosen.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.graphics.Color;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import me.zhouzhuo810.zznote.R;

import java.util.List;

import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.PaintUtils;
import me.zhouzhuo810.zznote.api.entity.DicListEntity;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;

public class DonatePriceRvAdapter extends BaseQuickAdapter<DicListEntity.DataEntity, BaseViewHolder> {

    private boolean nightMode = false;
    /**
     * Stays 0 until the constructor reads the theme color.
     */
    private int accentColor = 0;

    public DonatePriceRvAdapter() {
        super(2131493414);
        // Theme and accent are captured here and refreshed in setNewInstance, so a change in between shows only
        // after new data arrives.
        nightMode = FontThemeUtils.isNightMode();
        accentColor = DrawableUtils.getThemeColor();
        addChildClickViewIds(getChildClickIds());
    }

    /**
     * Takes a whole ARGB color despite the parameter name. Each shift and mask pulls one 8-bit
     * channel out of it, and the original alpha is dropped and replaced with 60, about 24%
     * opacity. For example, 0xFF2196F3 gives red 0x21, green 0x96 and blue 0xF3, and the method
     * returns 0x3C2196F3.
     */
    private int getTranslucentColor(int red) {
        int green = red;
        int blue = red;
        int alpha = 60;
        red = red >> 16 & 0xFF;
        green = green >> 8 & 0xFF;
        blue = blue & 0xFF;
        int color = alpha << 24 | red << 16 | green << 8 | blue;
        return color;
    }

    /**
     * Empty array: no child views are registered for clicks.
     */
    public int[] getChildClickIds() {
        return new int[0];
    }

    @Override
    public void setNewInstance(List<DicListEntity.DataEntity> data) {
        // Re-reads theme and accent before super.setNewInstance so rows bound for the new data use them.
        nightMode = FontThemeUtils.isNightMode();
        accentColor = DrawableUtils.getThemeColor();
        super.setNewInstance(data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DicListEntity.DataEntity item) {
        // When dicNote3 is non-empty, its text view is shown and two other views are hidden. When
        // it is empty, those two stay visible and the dicNote3 view is made invisible. A chosen
        // option gets the full accent as background; others get the translucent version.
        helper.setText(R.id.tv_title, item.getDicNote())
                .setText(2131298261, item.getDicNote2())
                .setVisible(2131298252, !MagpieStrings.isEmpty(item.getDicNote3()))
                .setGone(2131298344, !MagpieStrings.isEmpty(item.getDicNote3()))
                .setGone(2131298189, !MagpieStrings.isEmpty(item.getDicNote3()))
                .setText(2131298252, item.getDicNote3())
                .setBackgroundColor(2131298344, item.isChoose() ? accentColor : getTranslucentColor(accentColor))
                .setTextColorRes(R.id.tv_title, nightMode ? R.color.colorWhite : R.color.colorBlack)
                .setTextColorRes(2131298252, nightMode ? R.color.colorWhite50 : R.color.colorBlack50)
                .setTextColorRes(2131298261, nightMode ? R.color.colorWhite : R.color.colorBlack)
                .setTextColorRes(2131298313, nightMode ? R.color.colorWhite70 : R.color.colorBlack70);

        // Chosen rows tint this image with the accent; other rows get a transparent tint.
        DrawableUtils.setImageTint(helper.getView(2131297906), item.isChoose() ? accentColor : Color.TRANSPARENT);

        TextView tvCountry = helper.getView(2131298252);
        // The view lookup is checked for null before the dicNote3 text is made bold.
        if (tvCountry != null) {
            PaintUtils.setBold(tvCountry, true);
        }
    }

    /**
     * Returns the id of the first chosen entry in list order, or null when none is chosen.
     */
    public String getChoosedId() {
        List<DicListEntity.DataEntity> temps = getData();
        for (int i = 0; i < temps.size(); i++) {
            DicListEntity.DataEntity entity = temps.get(i);
            if (entity.isChoose()) {
                return entity.getId();
            }
        }
        return null;
    }

}
