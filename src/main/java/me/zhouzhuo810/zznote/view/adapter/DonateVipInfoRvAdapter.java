/*
 * Shows each VIP benefit entry from the dictionary list as a title over a description, coloured
 * for the current day or night mode.
 */
package me.zhouzhuo810.zznote.view.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.DicListEntity;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;

/**
 * What a VIP gets, as served by the dictionary list: each benefit's name over its description.
 */
public class DonateVipInfoRvAdapter extends BaseQuickAdapter<DicListEntity.DataEntity, BaseViewHolder> {

    public DonateVipInfoRvAdapter() {
        // Passing null as the data starts the adapter with an empty list; rows are supplied later
        // through the adapter's data methods.
        super(R.layout.item_donate_vip_info, null);
    }

    @Override
    protected void convert(BaseViewHolder holder, DicListEntity.DataEntity item) {
        // Night mode is read on every bind, so rows bound after a mode switch get the new colours
        // without rebuilding the adapter.
        boolean nightMode = FontThemeUtils.isNightMode();
        // getDicNote fills the title and getDicNote2 the description. The description uses the
        // colour resource with the 70 suffix for the same mode.
        holder.setText(R.id.tv_vip_info_title, item.getDicNote())
                .setText(R.id.tv_vip_info_desc, item.getDicNote2())
                .setTextColorRes(R.id.tv_vip_info_title, nightMode ? R.color.colorWhite : R.color.colorBlack)
                .setTextColorRes(R.id.tv_vip_info_desc, nightMode ? R.color.colorWhite70 : R.color.colorBlack70);
    }
}
