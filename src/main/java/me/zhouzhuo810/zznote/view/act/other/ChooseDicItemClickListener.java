/*
 * Keeps single choice in the group-picker dialog. A tap clears the chosen flag on every entry in
 * the adapter's data, marks the tapped entry, and redraws the list.
 */
package me.zhouzhuo810.zznote.view.act.other;

import android.view.View;

import java.util.List;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.zznote.api.entity.DicListEntity;
import me.zhouzhuo810.zznote.view.adapter.ChooseDicRvAdapter;

class ChooseDicItemClickListener implements RvBaseAdapter.OnItemClickListener {
    final AboutActivity activity;
    final ChooseDicRvAdapter adapter;

    ChooseDicItemClickListener(AboutActivity activity, ChooseDicRvAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(View v, int position) {
        // Taps outside the adapter's range, or when it has no data, change nothing.
        if (position >= 0 && position < adapter.getItemCount()) {
            if (adapter.getData() != null) {
                for (DicListEntity.DataEntity entity : (List<DicListEntity.DataEntity>) adapter.getData()) {
                    entity.setChoose(false);
                }
                ((DicListEntity.DataEntity) adapter.getData().get(position)).setChoose(true);
                // A full refresh, so every row redraws its cleared or set mark.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
