/*
 * Lists files and folders as OtherFileEntity rows with an optional selection mode, and answers
 * questions about the current selection: how many items are chosen, whether only folders or any
 * folder is chosen, and how deep the chosen folders go. Selection state lives in each entity's
 * choose flag, and the adapter only reads it. selectMode only decides whether checkboxes appear at
 * the next bind. getMaxSelectedDepth walks the file system through FileUtils listings, so its cost
 * grows with the size of the chosen folder trees.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.OtherFileEntity;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;

public class OtherFileAdapter extends RvBaseAdapter<OtherFileEntity> {

    private boolean selectMode;

    public OtherFileAdapter(Context context, List<OtherFileEntity> data) {
        super(context, data);
    }

    /**
     * Counts chosen files only and leaves chosen folders out.
     */
    public int getSelectedCount() {
        return countSelected(false);
    }

    /**
     * A null data list counts as zero. For example, two chosen files and one chosen folder give 2
     * when folders are excluded and 3 when they are included.
     */
    public int countSelected(boolean includeDirectories) {
        int count = 0;
        if (data != null) {
            for (OtherFileEntity entity : data){
                if (entity.isDir()) {
                    if (includeDirectories && entity.isChoose()) {
                        count++;
                    }
                } else if (entity.isChoose()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns at least 1, even when nothing is chosen. A chosen folder with no subfolders has
     * depth 1, and one whose deepest path has a single nested folder has depth 2.
     */
    public int getMaxSelectedDepth(boolean includeChildren) {
        int maxDepth = 1;
        for (OtherFileEntity entity : data) {
            if (entity.isChoose() && entity.isDir()) {
                maxDepth = Math.max(getDirDepth(entity, 1, includeChildren), maxDepth);
            }
        }
        return maxDepth;
    }

    // Follows every sub-directory at each level and keeps the deepest.
    private int getDirDepth(OtherFileEntity entity,
                            int depth,
                            boolean includeChildren) {
        // depth is the level of entity itself. Each nested folder adds one, and a plain file
        // entity just returns the depth it was given.
        int maxDepth = depth;
        if (entity.isDir()) {
            List<OtherFileEntity> child;
            String path = entity.getPath();
            // true lists the markdown library's way, false the txt library's; both listings keep
            // every subfolder, hidden ones too.
            if (includeChildren) {
                child = FileUtils.listMarkdownFiles(path);
            } else {
                child = FileUtils.listTxtFiles(path);
            }
            for (OtherFileEntity temp : child) {
                if (temp.isDir()) {
                    maxDepth = Math.max(getDirDepth(temp, depth + 1, includeChildren), maxDepth);
                }
            }
        }
        return maxDepth;
    }

    /**
     * Also returns true when nothing is chosen, because only a chosen file makes it false.
     */
    public boolean isOnlyDirSelected() {
        for (OtherFileEntity entity : data) {
            if (entity.isChoose() && !entity.isDir()) {
                return false;
            }
        }
        return true;
    }

    public boolean getSelectMode() {
        return selectMode;
    }

    public boolean hasSelectedDir() {
        for (OtherFileEntity entity : data) {
            if (entity.isDir() && entity.isChoose()){
                return true;
            }
        }
        return false;
    }

    /**
     * Only the flag changes here. The caller has to refresh the list for the checkboxes to appear
     * or disappear.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_file;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, OtherFileEntity entity, int position) {
        // The checkbox is visible only while selectMode is true, and the folder and file icons
        // are mutually exclusive on isDir.
        holder.setText(2131298198, entity.getName())
                .setText(R.id.tv_size, FileUtils.formatFileSize(entity.getLength()))
                .setText(R.id.tv_last_modify, DateTimeUtils.formatDateTimeMillis(entity.getLastModifyTime()))
                .setGone(R.id.cb, !selectMode)
                .setVisible(R.id.iv_folder, entity.isDir())
                .setVisible(R.id.iv, !entity.isDir())
                .setChecked(R.id.cb, entity.isChoose());
    }

}
