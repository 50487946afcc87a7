/*
 * Shows each NoteImgLibraryEntity as one item_note_img_library row, loading the entity's image
 * path into a single image view.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteImgLibraryEntity;

public class NotePicRvAdapter extends RvBaseAdapter<NoteImgLibraryEntity> {

    public NotePicRvAdapter(Context context, List<NoteImgLibraryEntity> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_note_img_library;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, NoteImgLibraryEntity entity, int position) {
        // Only the image path is bound and position is unused, so rows differ only by the entity
        // passed in.
        holder.loadImage(2131296791, entity.getImgPath());
    }

}
