/*
 * Shows count-style options with an id, a name and a checkbox, coloured by nightMode.
 */
package me.zhouzhuo810.zznote.view.adapter;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseSortStyle;

public class ChooseCountStyleRvAdapter extends RvBaseAdapter<ChooseSortStyle> {

    /**
     * Passes null for both the context and the data; the constructor is protected, so only
     * subclasses or the same package can create one.
     */
    protected ChooseCountStyleRvAdapter() {
        super(null, null);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return 2131493291;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, ChooseSortStyle item, int position) {
        // The id is turned into text by concatenation, since setText here takes a string.
        holder.setText(R.id.tv_path, item.getId()+"")
                .setText(R.id.tv_name, item.getName())
                .setTextColorRes(R.id.tv_name, nightMode?2131099837:2131099836)
                .setBackgroundRes(2131297503, nightMode?2131099787:2131099783)
                .setChecked(R.id.cb_choose, item.isChoosed());
    }
}
