/*
 * Adds a directory beneath the directory held by a NoteDirSortChildChildBean once the user
 * confirms a name and colour. One asynchronous Realm transaction inserts the new NoteDir and
 * raises the parent's dirCount. Only after that transaction commits does onSuccess stamp the edit
 * time and have the fragment fetch its directories again.
 */
package me.zhouzhuo810.zznote.view.fragment;

import io.realm.Realm;

import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;

class AddGrandchildDirCallback implements DialogUtils.ColorPickListener {
    final DirLongClickListener dirLongClickListener;
    final NoteDirSortBean.NoteDirSortChildChildBean bean;

    AddGrandchildDirCallback(DirLongClickListener dirLongClickListener2, NoteDirSortBean.NoteDirSortChildChildBean noteDirSortChildChildBean) {
        this.dirLongClickListener = dirLongClickListener2;
        this.bean = noteDirSortChildChildBean;
    }

    @Override
    public void onConfirm(String name, int bgColor) {
        this.dirLongClickListener.fragment.getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                NoteDir noteDir = new NoteDir();
                // The id comes from System.nanoTime. Number and dirCount start at zero because the
                // new directory is empty.
                noteDir.setId(System.nanoTime());
                noteDir.setName(name);
                noteDir.setBgColor(bgColor);
                noteDir.setNumber(0L);
                noteDir.setSelected(false);
                // The child takes over the parent's password and links to it through pid.
                noteDir.setPassword(bean.getPassword());
                noteDir.setPid(bean.getId());
                noteDir.setDirCount(0L);
                realm.insert(noteDir);
                NoteDirSortBean.NoteDirSortChildChildBean noteDirSortChildChildBean = bean;
                // This runs in the same transaction as the insert, so both writes commit or
                // neither does. A parent with dirCount 2 ends at 3.
                NoteDir dir = NoteRepository.findDirById(realm, noteDirSortChildChildBean.getId());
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
