/*
 * Binds video entries of type OtherFileEntity into item_mp4_file rows, showing each entry's
 * duration text and its thumbnail image.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.OtherFileEntity;

public class Mp4FileAdapter extends RvBaseAdapter<OtherFileEntity> {

    public Mp4FileAdapter(Context context, List<OtherFileEntity> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_mp4_file;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, OtherFileEntity entity, int position) {
        // The duration string is shown exactly as the entity returns it, and the thumbnail goes
        // through the holder's simple image load.
        holder.setText(2131298192, entity.getVideoDuration())
                .loadImageSimple(R.id.iv_img, entity.getThumbnail());
    }

}
