/*
 * Dialog item handler that opens OriginalWebActivity for the DicListEntity entry the user picked.
 * The clicked position indexes straight into the given list, and its items are cast to
 * DicListEntity.DataEntity. The entry's dicNote string becomes the url extra. An empty or null
 * dicNote falls back to a fixed help address.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

import me.zhouzhuo810.zznote.api.entity.DicListEntity;
import me.zhouzhuo810.zznote.view.act.other.OriginalWebActivity;

class DicNoteOpenListener implements DialogInterface.OnClickListener {
    final NoteDirFragment fragment;
    final List dicList;

    DicNoteOpenListener(NoteDirFragment noteDirFragment, List dicList2) {
        this.fragment = noteDirFragment;
        this.dicList = dicList2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The value of which must be a valid index into dicList, and the element there must be a
        // DataEntity.
        String dicNote = ((DicListEntity.DataEntity) this.dicList.get(which)).getDicNote();
        // Entries without their own note link open the general help page
        if (TextUtils.isEmpty(dicNote)) {
            this.fragment.startActivity(new Intent(this.fragment.getContext(), OriginalWebActivity.class).putExtra("url", "https://docs.example/book/android/index.html"));
            return;
        }
        this.fragment.startActivity(new Intent(this.fragment.getContext(), OriginalWebActivity.class).putExtra("url", dicNote));
    }
}
