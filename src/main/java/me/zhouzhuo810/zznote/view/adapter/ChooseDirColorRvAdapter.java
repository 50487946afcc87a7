/*
 * Shows folder colour swatches. A transparent colour counts as "no colour" and shows a different
 * view. A chosen item gets a translucent ring tinted with its own colour. getChosenColor reads
 * back the first chosen colour.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.graphics.Color;

import java.util.List;

import me.zhouzhuo810.zznote.common.bean.ChooseDirColorEntity;

public class ChooseDirColorRvAdapter extends RvBaseAdapter<ChooseDirColorEntity> {

    public ChooseDirColorRvAdapter(Context context, List<ChooseDirColorEntity> list) {
        super(context, list);
    }

    @Override
    protected void bindItem(ZzViewHolder holder, ChooseDirColorEntity item, int position) {
        // When the colour is transparent, the swatch is hidden and tinted white; otherwise it
        // shows the item's colour.
        holder.setVisible(2131296787, item.getColor() == Color.TRANSPARENT)
                .setVisible(2131298333, item.getColor() != Color.TRANSPARENT)
                .setTintColor(2131298333, item.getColor() == Color.TRANSPARENT? Color.WHITE: item.getColor())
                .setTintColor(2131298332, item.isChoose() ? getTranslucentColor(item.getColor()) : Color.TRANSPARENT);
    }

    /**
     * 根据颜色计算得出一个半透明颜色
     *
     * @param color 颜色
     * @return 半透明颜色
     */
    protected int getTranslucentColor(int color) {
        // Keeps the red, green and blue values and sets alpha to 120; for example, 0xFF336699
        // becomes 0x78336699.
        return Color.argb(120, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * 获取选择的颜色
     *
     * @return 返回选择的颜色
     */
    public int getChosenColor() {
        if (data != null) {
            for (ChooseDirColorEntity datum : data) {
                if (datum.isChoose()) {
                    return datum.getColor();
                }
            }
        }
        // Zero equals Color.TRANSPARENT, so "nothing chosen" and a chosen transparent entry both
        // return 0.
        return 0;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return 2131493406;
    }
}
