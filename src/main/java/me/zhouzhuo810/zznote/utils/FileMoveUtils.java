/*
 * Walks the adapter's checked folders and recreates each one in the note database, recursing
 * through subfolders. Every file with the library's extension and non-empty text becomes a note in
 * the matching folder. One Realm instance is shared by the whole walk and closed at the end, after
 * which the user gets a toast and the note list is told to refresh.
 */
package me.zhouzhuo810.zznote.utils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

import io.realm.Realm;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.common.bean.OtherFileEntity;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.view.adapter.OtherFileAdapter;
import me.zhouzhuo810.zznote.view.fragment.BaseFragment;

/**
 * Imports whole folders of the markdown or txt library into the notes: each selected folder
 * becomes a note folder under the chosen one, its subfolders become subfolders, and each file of
 * the library's kind becomes a note.
 */
public abstract class FileMoveUtils {

    public static void moveToDir(BaseFragment fragment, OtherFileAdapter adapter, long dirId, String dirName, boolean isMarkdown) {
        // A missing adapter or data list ends the import at once, with no toast and no refresh
        // event.
        List<OtherFileEntity> entities = adapter == null ? null : adapter.getData();
        if (entities == null) {
            return;
        }
        // One Realm is opened for the whole walk and closed in finally, so it is released even if
        // an import step throws.
        Realm realm = Realm.getDefaultInstance();
        try {
            for (OtherFileEntity entity : entities) {
                // Only checked folders are imported; checked plain files at the top level are
                // ignored.
                if (entity.isChoose() && entity.isDir()) {
                    importFolder(realm, new File(entity.getPath()), dirId, isMarkdown);
                }
            }
        } finally {
            realm.close();
        }
        // The toast and refresh event follow every run that got past the null check, even when
        // nothing was checked.
        ToastHelper.showShortToast("导入完成～");
        EventBus.getDefault().post(new UpdateNoteListEvent());
    }

    private static void importFolder(Realm realm, File folder, long parentDirId, boolean isMarkdown) {
        long folderDirId = NoteRepository.getOrCreateDir(realm, folder.getName(), parentDirId);
        File[] children = folder.listFiles();
        // -1 from getOrCreateDir, or an unreadable folder (listFiles gives null), skips that
        // folder and everything below it.
        if (folderDirId == -1 || children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                importFolder(realm, child, folderDirId, isMarkdown);
            } else if (child.getName().toLowerCase().endsWith(isMarkdown ? ".md" : ".txt")) {
                String text = FileUtils.readTextFile(child);
                // Files whose text reads as empty create no note.
                if (!MagpieStrings.isEmpty(text)) {
                    NoteRepository.createNote(realm, folderDirId, text, isMarkdown);
                }
            }
        }
    }
}
