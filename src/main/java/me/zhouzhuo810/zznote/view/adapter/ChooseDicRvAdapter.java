/*
 * Shows dictionary entries from DicListEntity, each with its note, its name and a checkbox for its
 * choose flag. getChosenDic returns the first chosen entry.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.DicListEntity;

public class ChooseDicRvAdapter extends RvBaseAdapter<DicListEntity.DataEntity> {

    public ChooseDicRvAdapter(Context context, List<DicListEntity.DataEntity> data) {
        super(context, data);
    }

    /**
     * Returns the first chosen entry in list order, or null when none is chosen or data is null.
     */
    public DicListEntity.DataEntity getChosenDic() {
        if (data != null) {
            for (DicListEntity.DataEntity datum : data) {
                if (datum.isChoose()) {
                    return datum;
                }
            }
        }
        return null;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return 2131493296;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, DicListEntity.DataEntity item, int position) {
        // Appending "" turns a null note into the text "null" rather than passing null to setText.
        holder.setText(R.id.tv_path, item.getDicNote() + "")
                .setText(R.id.tv_name, item.getDicName())
                .setTextColorRes(R.id.tv_name, nightMode ? 2131099837 : 2131099836)
                .setBackgroundRes(2131297503, nightMode ? 2131099787 : 2131099783)
                .setChecked(R.id.cb_choose, item.isChoose());
    }
}
