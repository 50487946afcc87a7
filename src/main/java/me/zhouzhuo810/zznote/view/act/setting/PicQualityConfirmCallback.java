/*
 * Finishes a confirmed picture-quality choice: onConfirm writes the same row text and preference
 * that the click listener writes directly, using the index captured in the constructor.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

class PicQualityConfirmCallback implements DialogUtils.TextInputListener  {
    final PicQualityClickListener parent;
    final int index;

    PicQualityConfirmCallback(PicQualityClickListener parent, int i)
    {
        this.parent = parent;
        index = i;
    }

    @Override
    public void onConfirm(String s) {
        parent.item.setDetailText((CharSequence)parent.list.get(index));
        PreferenceUtils.putInt2("sp_key_of_note_insert_pic_quality", index);
    }

    /**
     * Cancelling changes nothing, so the previous quality setting stays in effect.
     */
    @Override
    public void onCancel() {

    }
}
