/*
 * Handles a tap in the notebook chooser that AddRemarkActivity builds from the same list, so the
 * tapped index selects the matching entry. The entry's note opens as a URL in the web screen. If
 * the note is empty, the built-in docs address opens instead.
 */
package me.zhouzhuo810.zznote.view.act.other;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

import me.zhouzhuo810.zznote.api.entity.DicListEntity;

class DicNoteClickListener implements DialogInterface.OnClickListener {

    final AddRemarkActivity activity;
    /**
     * Untyped list; each tapped element is cast to DataEntity, so it may only hold those.
     */
    final List dicList;

    DicNoteClickListener(AddRemarkActivity activity, List dicList) {
        this.activity = activity;
        this.dicList = dicList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String note = ((DicListEntity.DataEntity) dicList.get(which)).getDicNote();
        if (TextUtils.isEmpty(note)) {
            activity.startActivity(new Intent(activity, OriginalWebActivity.class)
                    .putExtra("url", "https://zznote-docs.example/AndCode/book/zznote/android/index.html")
            );
        } else {
            activity.startActivity(new Intent(activity, OriginalWebActivity.class).putExtra("url", note));
        }
    }

}
