/*
 * Adds a directory beneath the directory held by a NoteDirSortBean after a name and colour are
 * confirmed. onConfirm writes the new NoteDir and the parent's raised dirCount in one asynchronous
 * Realm transaction. onSuccess then stamps the edit time and calls getNoteDirs on the fragment.
 */
package me.zhouzhuo810.zznote.view.fragment;

import io.realm.Realm;

import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;

class AddTopDirCallback implements DialogUtils.ColorPickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean bean;

    AddTopDirCallback(DirLongClickListener dirLongClickListener2, NoteDirSortBean noteDirSortBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortBean;
    }

    @Override
    public void onConfirm(String name, int bgColor) {
        this.dirLongClickListener.fragment.getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                NoteDir noteDir = new NoteDir();
                // The id comes from System.nanoTime. Number and dirCount are zero because nothing
                // is inside yet.
                noteDir.setId(System.nanoTime());
                noteDir.setName(name);
                noteDir.setBgColor(bgColor);
                noteDir.setNumber(0L);
                noteDir.setSelected(false);
                // The new directory inherits the parent's password and refers to it through pid.
                noteDir.setPassword(bean.getPassword());
                noteDir.setPid(bean.getId());
                noteDir.setDirCount(0L);
                realm.insert(noteDir);
                NoteDirSortBean noteDirSortBean = bean;
                // Sharing the transaction with the insert keeps the count in step with the rows: a
                // parent at dirCount 5 is stored as 6.
                NoteDir dir = NoteRepository.findDirById(realm, noteDirSortBean.getId());
                dir.setDirCount(dir.getDirCount() + 1L);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // These calls run only after the commit, so getNoteDirs is called once both writes
                // are stored.
                VipSyncUtils.updateLastEditTime();
                dirLongClickListener.fragment.getNoteDirs();
            }
        });
    }

    @Override
    public void onCancel() {
    }
}
