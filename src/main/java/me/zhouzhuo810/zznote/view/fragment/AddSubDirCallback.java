/*
 * Adds a directory beneath the directory held by a NoteDirSortChildBean once the user confirms a
 * name and colour in the colour-pick dialog. The insert of the new NoteDir and the increment of
 * the parent's dirCount share one asynchronous Realm transaction. The refresh in onSuccess runs
 * only after that commit.
 */
package me.zhouzhuo810.zznote.view.fragment;

import io.realm.Realm;

import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;

class AddSubDirCallback implements DialogUtils.ColorPickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean.NoteDirSortChildBean bean;

    AddSubDirCallback(DirLongClickListener dirLongClickListener2, NoteDirSortBean.NoteDirSortChildBean noteDirSortChildBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortChildBean;
    }

    @Override
    public void onConfirm(String name, int bgColor) {
        this.dirLongClickListener.fragment.getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                NoteDir noteDir = new NoteDir();
                // A System.nanoTime value serves as the id. The new directory is empty, so number
                // and dirCount start at zero.
                noteDir.setId(System.nanoTime());
                noteDir.setName(name);
                noteDir.setBgColor(bgColor);
                noteDir.setNumber(0L);
                noteDir.setSelected(false);
                // The password is copied from the parent, and pid is set to the parent's id, which
                // links the two.
                noteDir.setPassword(bean.getPassword());
                noteDir.setPid(bean.getId());
                noteDir.setDirCount(0L);
                realm.insert(noteDir);
                NoteDirSortBean.NoteDirSortChildBean noteDirSortChildBean = bean;
                // The parent is looked up inside the same transaction, so the count change is
                // written together with the insert: dirCount 0 becomes 1.
                NoteDir dir = NoteRepository.findDirById(realm, noteDirSortChildBean.getId());
                dir.setDirCount(dir.getDirCount() + 1L);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                VipSyncUtils.updateLastEditTime();
                dirLongClickListener.fragment.getNoteDirs();
            }
        });
    }

    @Override
    public void onCancel() {
    }
}
