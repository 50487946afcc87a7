/*
 * Shows generated name strings, each as a label whose text colour depends on night mode and whose
 * background is that same colour at 10% alpha.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;

import com.qmuiteam.qmui.util.QMUIColorHelper;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ResourceUtils;

public class RandomNameRvAdapter extends RvBaseAdapter<String> {

    public RandomNameRvAdapter(Context context, List<String> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_random_name;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, String entity, int position) {
        // The nightMode flag picks the dark or bright text colour. That colour is then reused for
        // the background with alpha 0.1, which gives a faint tint of the same hue behind the name.
        int color = ResourceUtils.getResourceInt(nightMode ? R.color.random_name_text_dark :
                R.color.random_name_text_bright);
        holder.setText(R.id.tv_name, entity)
                .setTextColor(R.id.tv_name, color)
                .setBackgroundColor(R.id.tv_name,
                        QMUIColorHelper.setColorAlpha(color, 0.1f));
    }

}
