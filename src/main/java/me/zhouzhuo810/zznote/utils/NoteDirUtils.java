/*
 * Builds in-memory trees of note directories from Realm for choosing, sorting and filtering, and
 * shows dialogs for picking a target directory. Each builder reads the top-level directories (pid
 * 0) sorted by ascending sortNum, then queries their children by pid. It writes the result into a
 * list owned by the calling activity or fragment (mChooseDirs or sortNoteDirs), clearing and
 * reusing that list when it already exists. The dialog entry points run a builder inside an
 * asynchronous Realm transaction and open the dialog in the success or error callback, where the
 * adapter is seeded from activity.mChooseDirs, so the build must finish before the dialog reads
 * the list. buildSortNoteDirs also writes counts and moves notes, so it needs an active write
 * transaction; the chosen directory is reported through the two listener interfaces.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.chad.library.adapter.base.BaseQuickAdapter;
import me.zhouzhuo810.zznote.R;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import com.chad.library.adapter.base.entity.node.BaseNode;

import io.reactivex.rxjava3.functions.Consumer;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseNoteDirTreeRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.ChooseTopDirTreeRvAdapter;
import me.zhouzhuo810.zznote.view.fragment.BaseFragment;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.maxheight.MaxHeightRecyclerView;

/**
 * Holds only static members and nested interfaces, so it is used through its class name and never
 * instantiated.
 */
public abstract class NoteDirUtils {

    /**
     * Callback for showChooseDirTreeDialog; the id, name and password are read from the adapter's
     * current choice when either confirm button is tapped.
     */
    public interface OnChooseDirListener {
        void onDirSelected(long id, String name, String password);
    }

    /**
     * Callback for showTopDirDialog; the same as OnChooseDirListener except that the third value
     * is the chosen node's level, taken from adapter.getChoosedDirLevel().
     */
    public interface OnTopDirSelectListener{
        void onDirSelected(long id, String name, int level);
    }

    /**
     * 创建tree分组列表，不含分组中的笔记
     *
     * @param activity          上下文
     * @param isAddAllNotes     是否添加所有笔记
     * @param isAddDirs         是否添加分组
     * @param isAddSubDirs      是否添加子目录
     */
    public static void buildChooseDirs(Realm realm, final BaseActivity activity, boolean isAddAllNotes,
                                       boolean isAddDirs, boolean isAddSubDirs) {
        Realm realm1 = realm;
        // Only top-level directories (pid 0) are read, in ascending sortNum, and the entries below
        // are appended in that same order.
        final RealmResults<NoteDir> dirs = realm.where(NoteDir.class).equalTo("pid", 0).sort("sortNum", Sort.ASCENDING).findAll();
        // With an empty result nothing returns early: the caller's list is still cleared below,
        // and at most the all-notes entry is added.
        if (dirs == null) {
            return;
        }
        List<ChooseNoteDir> dirNewList;
        // The caller's existing list is reused and cleared rather than replaced, so any holder of
        // the old reference sees the rebuilt content; only a null field gets a fresh list.
        if (activity.mChooseDirs == null) {
            dirNewList = new ArrayList<>();
            activity.mChooseDirs = dirNewList;
        } else {
            dirNewList = activity.mChooseDirs;
            dirNewList.clear();
        }
        // The synthetic all-notes entry uses id 0, starts chosen and is placed first, ahead of
        // every real directory.
        if (isAddAllNotes) {
            ChooseNoteDir noteDir = new ChooseNoteDir();
            noteDir.setId(0);
            noteDir.setChoosed(true);
            noteDir.setName(activity.getString(R.string.all_folders));
            noteDir.setPassword(null);
            noteDir.setBgColor(0);
            noteDir.setLocked(false);
            activity.mChooseDirs.add(noteDir);
        }
        if (isAddDirs) {
            // The note count is queried for every directory before the id test, because &&
            // evaluates its left side first. Only directory 123 is skipped, and only when it holds
            // at least one non-deleted note; all other top-level directories are always added.
            for (NoteDir dir : dirs) {
                //id为123的分组非空时跳过
                if (realm1.where(Note.class).equalTo("dirId", dir.getId())
                        .equalTo("isDelete", false).count() > 0 && dir.getId() == 123) {
                    continue;
                }
                ChooseNoteDir noteDir = new ChooseNoteDir();
                noteDir.setId(dir.getId());
                noteDir.setChoosed(false);
                noteDir.setName(dir.getName());
                noteDir.setNumber(dir.getNumber());
                noteDir.setExpand(dir.isExpand());
                noteDir.setExpanded(dir.isExpand());
                noteDir.setPassword(dir.getPassword());
                noteDir.setBgColor(dir.getBgColor());
                // A node counts as locked whenever its directory has a non-null password, even an
                // empty one.
                noteDir.setLocked(dir.getPassword() != null);
                // At most two levels are built here; grandchildren of top-level directories are
                // never queried.
                if (isAddSubDirs) {
                    final RealmResults<NoteDir> childDirs = realm1.where(NoteDir.class).equalTo("pid", dir.getId()).sort("sortNum", Sort.ASCENDING).findAll();
                    if (childDirs != null) {
                        List<BaseNode> childSortNoteDirs = new ArrayList<>();
                        for (NoteDir childDir : childDirs) {
                            //跳过非空分组
                            if (realm1.where(Note.class).equalTo("dirId", childDir.getId())
                                    .equalTo("isDelete", false).count() > 0) {
                                continue;
                            }
                            ChooseNoteDir.ChooseNoteChildDir childNoteDir = new ChooseNoteDir.ChooseNoteChildDir();
                            childNoteDir.setId(childDir.getId());
                            childNoteDir.setChoosed(false);
                            childNoteDir.setName(childDir.getName());
                            childNoteDir.setNumber(childDir.getNumber());
                            childNoteDir.setPassword(childDir.getPassword());
                            childNoteDir.setBgColor(childDir.getBgColor());
                            childNoteDir.setLocked(childDir.getPassword() != null);

                            childNoteDir.setExpanded(childDir.isExpand());
                            childNoteDir.setExpand(childDir.isExpand());
                            childSortNoteDirs.add(childNoteDir);
                        }
                        // Children are set whenever the query returns, so a top-level node can
                        // carry an empty child list when every child was skipped.
                        noteDir.setChildren(childSortNoteDirs);
                    }
                }

                activity.mChooseDirs.add(noteDir);
            }
        }
    }

    /**
     * 统计分组数量并创建排序用的tree分组列表
     */
    public static void buildSortNoteDirs(BaseFragment fragment, Realm realm) {
        // This runs in two passes. The first writes derived counts into the managed NoteDir
        // objects and may move notes, which needs an active write transaction. The second copies
        // those values into NoteDirSortBean trees.
        final RealmResults<NoteDir> dirs = realm.where(NoteDir.class).equalTo("pid", 0).sort("sortNum", Sort.ASCENDING).findAll();
        if (dirs == null) {
            return;
        }

        // These two preference flags only change how the note count of directory 123 is computed
        // below.
        boolean isEnableSuiShouJi = PreferenceUtils.getBoolean("sp_key_of_is_enable_sui_shou_ji", false);
        boolean isEnablePwd = PreferenceUtils.getBoolean("sp_key_of_is_enable_pwd", false);
        //数量统计
        for (NoteDir dir : dirs) {
            // Directory 123 gets its count from one of three queries. With sui_shou_ji enabled it
            // counts only its own non-deleted notes; otherwise, with the password flag on, it
            // counts all non-deleted notes without a password in any directory; otherwise it
            // counts all non-deleted notes. Its sortNum of -1 keeps it ahead of the others in
            // ascending order.
            if (dir.getId() == 123L) {
                if (isEnableSuiShouJi) {
                    dir.setNumber(realm.where(Note.class).equalTo("dirId", 123L).equalTo("isDelete", false).count());
                } else {
                    if (isEnablePwd) {
                        dir.setNumber(realm.where(Note.class).isNull("password").equalTo("isDelete", false).count());
                    } else {
                        dir.setNumber(realm.where(Note.class).equalTo("isDelete", false).count());
                    }
                }
                dir.setDirCount(0);
                dir.setSortNum(-1);
            } else {
                // For any other top-level directory, its number and dirCount are built up from its
                // children and grandchildren in the loop below.
                final RealmResults<NoteDir> subDirs = realm.where(NoteDir.class).equalTo("pid", dir.getId()).sort("sortNum", Sort.ASCENDING).findAll();
                long notesCount = 0;
                long subDirCount = 0;
                if (!CollectionUtils.isEmpty(subDirs)) {
                    long tempCount;
                    for (NoteDir childDir : subDirs) {
                        // The grandchildren of this child are read so that the child's number can
                        // be taken from them instead of from its own notes.
                        final RealmResults<NoteDir> subSubDirs = realm.where(NoteDir.class).equalTo("pid", childDir.getId()).sort("sortNum", Sort.ASCENDING).findAll();
                        // The child's own non-deleted notes are counted once here; the count is
                        // used as the fallback number and to decide whether notes are moved.
                        long childNotesCount = realm.where(Note.class).equalTo("dirId", childDir.getId()).equalTo("isDelete", false).count();
                        // A child with grandchildren takes as its number the sum of the
                        // grandchildren's non-deleted notes, and its own notes are left out of
                        // that sum. Each grandchild's number is set to its own count and its
                        // dirCount to 0.
                        if (!CollectionUtils.isEmpty(subSubDirs)) {
                            tempCount = 0;
                            for (NoteDir subCDir : subSubDirs) {
                                long noteCc = realm.where(Note.class).equalTo("dirId", subCDir.getId()).equalTo("isDelete", false).count();
                                tempCount += noteCc;
                                subCDir.setNumber(noteCc);
                                subCDir.setDirCount(0);
                            }
                            childDir.setNumber(tempCount);
                        } else {
                            childDir.setNumber(childNotesCount);
                        }
                        // dirCount of a child is the number of its direct subdirectories, the
                        // grandchildren of the top-level directory.
                        childDir.setDirCount(subSubDirs.size());
                        // A child that has both its own notes and subdirectories loses its notes.
                        // Every note in it is reassigned to directory 123 and has its password
                        // cleared, and the query includes deleted notes. The child's number then
                        // becomes 0. For example, own notes 2 and grandchildren holding 3 and 4
                        // give 7 first, then 0.
                        if (childNotesCount > 0 && childDir.getDirCount() > 0) {
                            RealmResults<Note> allChildNotes = realm.where(Note.class).equalTo("dirId", childDir.getId()).findAll();
                            if (!CollectionUtils.isEmpty(allChildNotes)) {
                                for (Note cs : allChildNotes) {
                                    cs.setDirId(123L);
                                    cs.setPassword(null);
                                }
                            }
                            childDir.setNumber(0);
                        }

                        // The top-level number is the sum of the child numbers, and its dirCount
                        // is the sum of the grandchild counts rather than the number of children.
                        // For example, children with 1 and 3 subdirectories give dirCount 4.
                        notesCount += childDir.getNumber();
                        subDirCount += childDir.getDirCount();


                        //继承密码
                        if (childDir.getPassword() != null) {
                            RealmResults<Note> subNotes = realm.where(Note.class).equalTo("dirId", childDir.getId()).isNull("password").findAll();
                            if (subNotes != null) {
                                for (Note note : subNotes) {
                                    note.setPassword(childDir.getPassword());
                                }
                            }
                        }
                    }
                } else {
                    // A top-level directory without children counts only its own non-deleted
                    // notes.
                    notesCount = realm.where(Note.class).equalTo("dirId", dir.getId()).equalTo("isDelete", false).count();
                }
                // The top-level directory's own non-deleted notes are counted separately from the
                // aggregated notesCount; the result only decides whether notes are moved below.
                long tempCount = realm.where(Note.class).equalTo("dirId", dir.getId()).equalTo("isDelete", false).count();
                dir.setNumber(notesCount);
                dir.setDirCount(subDirCount);
                // Negative sortNum values are raised to 0 for every directory except 123, so only
                // directory 123 keeps -1 and sorts first.
                if (dir.getSortNum() < 0) {
                    dir.setSortNum(0);
                }
                // Notes are moved only when the directory has its own notes and dirCount > 0.
                // Since dirCount counts grandchildren, a top-level directory whose children have
                // no subdirectories keeps its own notes. When moved, every note goes to 123
                // without a password and the number becomes 0.
                if (tempCount > 0 && dir.getDirCount() > 0) {
                    RealmResults<Note> allChildNotes = realm.where(Note.class).equalTo("dirId", dir.getId()).findAll();
                    if (!CollectionUtils.isEmpty(allChildNotes)) {
                        for (Note cs : allChildNotes) {
                            cs.setDirId(123L);
                            cs.setPassword(null);
                        }
                    }
                    dir.setNumber(0);
                }
                //继承密码
                if (dir.getPassword() != null) {
                    RealmResults<Note> subNotes = realm.where(Note.class).equalTo("dirId", dir.getId()).isNull("password").findAll();
                    if (subNotes != null) {
                        for (Note note : subNotes) {
                            note.setPassword(dir.getPassword());
                        }
                    }
                }
            }
        }
        // The caller's list is reused and cleared, the same as mChooseDirs in the choose builders.
        List<NoteDirSortBean> dirNewList;
        if (fragment.sortNoteDirs == null) {
            dirNewList = new ArrayList<>();
            fragment.sortNoteDirs = dirNewList;
        } else {
            dirNewList = fragment.sortNoteDirs;
            dirNewList.clear();
        }
        // The second pass reads the numbers, dirCounts and sortNums written by the first pass on
        // these same managed objects.
        for (NoteDir dir : dirs) {
            NoteDirSortBean bean = new NoteDirSortBean();
            bean.setId(dir.getId());
            // selected is copied only when true, so an unselected directory keeps the bean's
            // default.
            if (dir.isSelected()) {
                bean.setSelected(dir.isSelected());
            }
            bean.setName(dir.getName());
            bean.setNumber(dir.getNumber());
            bean.setSortNum(dir.getSortNum());
            bean.setPassword(dir.getPassword());
            bean.setHideNumber(dir.isHideNumber());
            bean.setBgColor(dir.getBgColor());
            bean.setPid(dir.getPid());
            bean.setExpand(dir.isExpand());
            bean.setLayoutMode(dir.getLayoutMode());
            bean.setSortStyle(dir.getSortStyle());
            bean.setExpanded(dir.isExpand());
            bean.setDirCount(dir.getDirCount());

            // Children are queried again here instead of reusing the first pass's results, so the
            // order is again ascending sortNum.
            final RealmResults<NoteDir> subDirs = realm.where(NoteDir.class).equalTo("pid", dir.getId()).sort("sortNum", Sort.ASCENDING).findAll();
            List<NoteDirSortBean.NoteDirSortChildBean> subSortNoteDirs;
            if (!CollectionUtils.isEmpty(subDirs)) {
                subSortNoteDirs = new ArrayList<>();
                for (NoteDir subDir : subDirs) {
                    NoteDirSortBean.NoteDirSortChildBean subBean = new NoteDirSortBean.NoteDirSortChildBean();
                    // Every child bean gets a grandchild list, possibly empty, whereas the
                    // top-level bean's children are set only when it has children.
                    List<NoteDirSortBean.NoteDirSortChildChildBean> subSubSortNoteDirs = new ArrayList<>();
                    final RealmResults<NoteDir> subCDirs = realm.where(NoteDir.class).equalTo("pid", subDir.getId()).sort("sortNum", Sort.ASCENDING).findAll();
                    if (!CollectionUtils.isEmpty(subCDirs)) {
                        for (NoteDir subCDir : subCDirs) {
                            NoteDirSortBean.NoteDirSortChildChildBean subCBean = new NoteDirSortBean.NoteDirSortChildChildBean();
                            subCBean.setId(subCDir.getId());
                            subCBean.setSelected(subCDir.isSelected());
                            subCBean.setName(subCDir.getName());
                            subCBean.setNumber(subCDir.getNumber());
                            subCBean.setSortNum(subCDir.getSortNum());
                            subCBean.setPassword(subCDir.getPassword());
                            subCBean.setHideNumber(subCDir.isHideNumber());
                            subCBean.setBgColor(subCDir.getBgColor());
                            subCBean.setPid(subCDir.getPid());
                            subCBean.setLayoutMode(subCDir.getLayoutMode());
                            subCBean.setSortStyle(subCDir.getSortStyle());
                            subCBean.setDirCount(subCDir.getDirCount());
                            // Selection is carried upward. A selected grandchild marks its child
                            // bean selected, and a selected child bean then marks the top-level
                            // bean selected. For example, choosing one grandchild shows its parent
                            // and grandparent as selected too.
                            if (subCDir.isSelected()) {
                                subBean.setSelected(true);
                            }
                            subSubSortNoteDirs.add(subCBean);
                        }
                    }
                    subBean.setChildren(subSubSortNoteDirs);
                    subBean.setId(subDir.getId());
                    if (subDir.isSelected()) {
                        subBean.setSelected(subDir.isSelected());
                    }
                    subBean.setName(subDir.getName());
                    subBean.setNumber(subDir.getNumber());
                    subBean.setSortNum(subDir.getSortNum());
                    subBean.setPassword(subDir.getPassword());
                    subBean.setHideNumber(subDir.isHideNumber());
                    subBean.setBgColor(subDir.getBgColor());
                    subBean.setExpand(subDir.isExpand());
                    subBean.setExpanded(subDir.isExpand());
                    subBean.setPid(subDir.getPid());
                    subBean.setLayoutMode(subDir.getLayoutMode());
                    subBean.setSortStyle(subDir.getSortStyle());
                    subBean.setDirCount(subDir.getDirCount());
                    // The check comes after the child's own selected flag and any grandchild's
                    // flag have been applied, so either one selects the top-level bean.
                    if (!dir.isSelected() && subBean.isSelected()) {
                        bean.setSelected(true);
                    }
                    subSortNoteDirs.add(subBean);
                }
                // A top-level directory without children never has setChildren called, so its bean
                // keeps whatever children default the bean has.
                bean.setChildren(subSortNoteDirs);
            }

            dirNewList.add(bean);
        }
    }

    /**
     * 创建包含三级分组的tree分组列表
     */
    public static void buildChooseDirTree(Realm realm, final BaseActivity activity) {
        // Builds the full three-level tree with no filtering, no counts and no all-notes entry.
        // Each node's chosen state is copied from the stored isSelected flag.
        final RealmResults<NoteDir> dirs = realm.where(NoteDir.class).equalTo("pid", 0).sort("sortNum", Sort.ASCENDING).findAll();
        if (dirs == null) {
            return;
        }
        List<ChooseNoteDir> dirNewList;
        if (activity.mChooseDirs == null) {
            dirNewList = new ArrayList<>();
            activity.mChooseDirs = dirNewList;
        } else {
            dirNewList = activity.mChooseDirs;
            dirNewList.clear();
        }

        // Every top-level directory is added, including directory 123 and directories that hold
        // notes.
        for (NoteDir dir : dirs) {
            ChooseNoteDir noteDir = new ChooseNoteDir();
            noteDir.setId(dir.getId());
            noteDir.setChoosed(dir.isSelected());
            noteDir.setName(dir.getName());
            noteDir.setPassword(dir.getPassword());
            noteDir.setBgColor(dir.getBgColor());
            noteDir.setExpand(dir.isExpand());
            noteDir.setExpanded(dir.isExpand());
            // As elsewhere, a node is locked whenever the directory has a non-null password.
            noteDir.setLocked(dir.getPassword() != null);

            final RealmResults<NoteDir> childDirs = realm.where(NoteDir.class).equalTo("pid", dir.getId()).sort("sortNum", Sort.ASCENDING).findAll();
            // A child list, possibly empty, is set on every top-level node the query returns.
            if (childDirs != null) {
                List<BaseNode> childSortNoteDirs = new ArrayList<>();
                for (NoteDir childDir : childDirs) {
                    ChooseNoteDir.ChooseNoteChildDir childNoteDir = new ChooseNoteDir.ChooseNoteChildDir();
                    // Third-level nodes are leaves: they get no children and no expand state, so
                    // tapping one in the dialog always chooses it.
                    final RealmResults<NoteDir> childCDirs = realm.where(NoteDir.class).equalTo("pid", childDir.getId()).sort("sortNum", Sort.ASCENDING).findAll();
                    List<ChooseNoteDir.ChooseNoteChildChildDir> childCSortNoteDirs = new ArrayList<>();
                    if (!CollectionUtils.isEmpty(childCDirs)) {
                        for (NoteDir childCDir : childCDirs) {
                            ChooseNoteDir.ChooseNoteChildChildDir childCNoteDir = new ChooseNoteDir.ChooseNoteChildChildDir();
                            childCNoteDir.setId(childCDir.getId());
                            childCNoteDir.setChoosed(childCDir.isSelected());
                            childCNoteDir.setName(childCDir.getName());
                            childCNoteDir.setPassword(childCDir.getPassword());
                            childCNoteDir.setBgColor(childCDir.getBgColor());
                            childCNoteDir.setLocked(childCDir.getPassword() != null);
                            childCSortNoteDirs.add(childCNoteDir);
                        }
                    }
                    // Grandchildren are attached before the child's own fields are filled; this
                    // order does not change the resulting node.
                    childNoteDir.setChildren(childCSortNoteDirs);
                    childNoteDir.setId(childDir.getId());
                    childNoteDir.setChoosed(childDir.isSelected());
                    childNoteDir.setName(childDir.getName());
                    childNoteDir.setPassword(childDir.getPassword());
                    childNoteDir.setBgColor(childDir.getBgColor());
                    childNoteDir.setExpand(childDir.isExpand());
                    childNoteDir.setExpanded(childDir.isExpand());
                    childNoteDir.setLocked(childDir.getPassword() != null);

                    childSortNoteDirs.add(childNoteDir);
                }
                noteDir.setChildren(childSortNoteDirs);
            }

            activity.mChooseDirs.add(noteDir);
        }
    }

    /**
     * 创建可过滤的tree分组列表
     *
     * @param mChooseSingle  是否沿用分组自身的选中状态，为false时添加所有笔记项
     * @param isAddSubDirs   是否添加子分组
     * @param isAddAllNotes  是否选中所有笔记
     * @param isFilterNotNew 是否过滤非空分组
     * @param dirId          当前分组id，后面可变参数为需过滤的id
     */
    public static void buildFilteredChooseDirs(Realm realm, BaseFragment fragment,
                                               boolean mChooseSingle, boolean isAddSubDirs,
                                               boolean isAddAllNotes,
                                               boolean isFilterNotNew, long dirId, long... filterIds) {
        // mChooseSingle decides both how nodes are marked chosen and which top-level directories
        // survive the final check at the end of the loop.
        final RealmResults<NoteDir> dirs = realm.where(NoteDir.class).equalTo("pid", 0).sort("sortNum", Sort.ASCENDING).findAll();
        if (dirs == null) {
            return;
        }
        // The fragment's list is reused and cleared the same way as the activity's list in the
        // other builders.
        List<ChooseNoteDir> dirNewList;
        if (fragment.mChooseDirs == null) {
            dirNewList = new ArrayList<>();
            fragment.mChooseDirs = dirNewList;
        } else {
            dirNewList = fragment.mChooseDirs;
            dirNewList.clear();
        }
        // The all-notes entry (id 0) is added only in multi mode, and it starts chosen exactly
        // when isAddAllNotes is true.
        if (!mChooseSingle) {
            ChooseNoteDir noteDir = new ChooseNoteDir();
            noteDir.setId(0);
            noteDir.setChoosed(isAddAllNotes);
            noteDir.setName(fragment.getString(R.string.all_folders));
            noteDir.setPassword(null);
            noteDir.setBgColor(0);
            noteDir.setLocked(false);
            fragment.mChooseDirs.add(noteDir);
        }
        // The thisFor label lets the filterIds loop at the end skip straight to the next top-level
        // directory.
        thisFor:
        for (NoteDir dir : dirs) {
            //过滤非空分组
            if (isFilterNotNew && realm.where(Note.class).equalTo("dirId", dir.getId())
                    .equalTo("isDelete", false).count() > 0) {
                continue;
            }
            ChooseNoteDir noteDir = new ChooseNoteDir();
            noteDir.setId(dir.getId());
            // In single mode the stored selection is used. Otherwise a node is chosen only when
            // all-notes is not chosen and its id equals dirId. For example, isAddAllNotes false
            // with dirId 5 marks only directory 5.
            noteDir.setChoosed(mChooseSingle ? dir.isSelected() : !isAddAllNotes && dir.getId() == dirId);
            noteDir.setName(dir.getName());
            noteDir.setNumber(dir.getNumber());
            noteDir.setExpand(dir.isExpand());
            noteDir.setExpanded(dir.isExpand());
            noteDir.setPassword(dir.getPassword());
            noteDir.setBgColor(dir.getBgColor());
            noteDir.setLocked(dir.getPassword() != null);
            // Children are attached only when isAddSubDirs is set; with it false every top-level
            // node has no children.
            if (isAddSubDirs) {
                final RealmResults<NoteDir> childDirs = realm.where(NoteDir.class).equalTo("pid", dir.getId()).sort("sortNum", Sort.ASCENDING).findAll();
                if (childDirs != null) {
                    List<BaseNode> childSortNoteDirs = new ArrayList<>();
                    thisChildFor:
                    for (NoteDir childDir : childDirs) {
                        // The same non-empty filter applies to children: with isFilterNotNew, a
                        // child holding a non-deleted note is skipped.
                        if (isFilterNotNew && realm.where(Note.class).equalTo("dirId", childDir.getId())
                                .equalTo("isDelete", false).count() > 0) {
                            continue;
                        }
                        ChooseNoteDir.ChooseNoteChildDir childNoteDir = new ChooseNoteDir.ChooseNoteChildDir();
                        //添加三级分组
                        if (mChooseSingle && !isFilterNotNew) {
                            final RealmResults<NoteDir> childCDirs = realm.where(NoteDir.class).equalTo("pid", childDir.getId()).sort("sortNum", Sort.ASCENDING).findAll();
                            List<ChooseNoteDir.ChooseNoteChildChildDir> childCSortNoteDirs = new ArrayList<>();
                            if (!CollectionUtils.isEmpty(childCDirs)) {
                                thisChildCFor:
                                for (NoteDir childCDir : childCDirs) {
                                    ChooseNoteDir.ChooseNoteChildChildDir childCNoteDir = new ChooseNoteDir.ChooseNoteChildChildDir();
                                    childCNoteDir.setId(childCDir.getId());
                                    childCNoteDir.setChoosed(childCDir.isSelected());
                                    childCNoteDir.setName(childCDir.getName());
                                    childCNoteDir.setPassword(childCDir.getPassword());
                                    childCNoteDir.setBgColor(childCDir.getBgColor());
                                    childCNoteDir.setLocked(childCDir.getPassword() != null);

                                    boolean shouldContinue3 = false;
                                    //过滤指定的分组id
                                    if (filterIds != null && isFilterNotNew) {
                                        for (long filter : filterIds) {
                                            if (filter == childCNoteDir.getId()) {
                                                shouldContinue3 = true;
                                                break;
                                            }
                                        }
                                    }

                                    // 判断shouldContinue3的值，如果为true，则跳过当前迭代
                                    if (shouldContinue3) continue thisChildCFor;
                                    childCSortNoteDirs.add(childCNoteDir);
                                }
                            }
                            childNoteDir.setChildren(childCSortNoteDirs);
                        }

                        childNoteDir.setId(childDir.getId());
                        childNoteDir.setChoosed(childDir.isSelected());
                        childNoteDir.setName(childDir.getName());
                        childNoteDir.setNumber(childDir.getNumber());
                        childNoteDir.setPassword(childDir.getPassword());
                        childNoteDir.setBgColor(childDir.getBgColor());
                        childNoteDir.setLocked(childDir.getPassword() != null);

                        childNoteDir.setExpanded(childDir.isExpand());
                        childNoteDir.setExpand(childDir.isExpand());

                        boolean shouldContinue2 = false;
                        //过滤指定的分组id
                        if (filterIds != null && isFilterNotNew) {
                            for (long filter : filterIds) {
                                if (filter == childNoteDir.getId()) {
                                    shouldContinue2 = true;
                                    break;
                                }
                            }
                        }

                        // 判断shouldContinue2的值，如果为true，则跳过当前迭代
                        if (shouldContinue2) continue thisChildFor;
                        childSortNoteDirs.add(childNoteDir);
                    }
                    // The child list, possibly empty after filtering, replaces the node's
                    // children.
                    noteDir.setChildren(childSortNoteDirs);
                }
            }
            // In single mode every top-level directory that survived the non-empty filter is
            // added, and filterIds are ignored at this level.
            if (mChooseSingle) {
                fragment.mChooseDirs.add(noteDir);
            } else if (123 == noteDir.getId() || dirId == noteDir.getId() || NoteRepository.hasVisibleNotesInDir(realm, noteDir.getId())) {
                continue;
            } else {
                if (filterIds != null) {
                    for (long filter : filterIds) {
                        if (filter == noteDir.getId()) {
                            // Matching one filter id abandons this directory entirely by
                            // continuing the labelled outer loop.
                            continue thisFor;
                        }
                    }
                }
                fragment.mChooseDirs.add(noteDir);
            }
        }
    }

    /**
     * 显示目标目录选择对话框
     * @param activity 业务Activity
     * @param listener 选择分组后的回调
     */
    public static void showChooseDirDialog(BaseActivity activity, OnChooseDirListener listener) {
        // Passes a null title, so the dialog keeps the title text from its layout.
        loadChooseDirsAndShow(activity, null, listener);
    }

    public static void loadChooseDirsAndShow(final BaseActivity activity,  String title, OnChooseDirListener listener) {
        // Any earlier pending build on this activity is cancelled before a new one starts, so only
        // the newest request goes on to build the list and open the dialog.
        activity.cancelRealmAsyncTask(activity.mRealmAsyncTaskBase);
        // The builder runs inside an asynchronous transaction and fills activity.mChooseDirs
        // there; the callbacks then read that list when opening the dialog. The task is stored so
        // the next call can cancel it.
        activity.mRealmAsyncTaskBase = activity.getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                buildChooseDirTree(realm, activity);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                showChooseDirTreeDialog(activity, title, listener);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                // On error the dialog is still shown, using whatever activity.mChooseDirs holds at
                // that point.
                showChooseDirTreeDialog(activity, title, listener);
            }
        });
    }

    /**
     * 目标目录选择框
     */
    private static void showChooseDirTreeDialog(final BaseActivity activity, String title, final OnChooseDirListener listener) {
        // Inflates the tree-dialog layout and scales it; this dialog returns the id, name and
        // password of the chosen directory.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_dir_tree, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        // The view is cast to MaxHeightRecyclerView but held as SwipeRecyclerView, whose
        // addFooterView is used for the add-directory footer below.
        final SwipeRecyclerView recyclerView = (MaxHeightRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new FixLinearLayoutManager(activity));

        boolean isNightMode = activity.isNightMode();
        view.findViewById(R.id.header_background).setBackgroundResource(isNightMode ? R.drawable.bg_dialog_header_night : R.drawable.bg_dialog_header_day);
        // These three views, looked up by numeric id, get the line color for the current day or
        // night mode.
        view.findViewById(2131298335).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.line_night_dark : R.color.line_day_light));
        view.findViewById(2131298334).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.line_night_dark : R.color.line_day_light));
        view.findViewById(2131297503).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.line_night_dark : R.color.line_day_light));
        final ChooseNoteDirTreeRvAdapter adapter = new ChooseNoteDirTreeRvAdapter();
        // The adapter is filled from activity.mChooseDirs through NoteRepository.copyListSafely,
        // so a builder must have run before this point.
        adapter.setNewInstance(NoteRepository.copyListSafely(activity.mChooseDirs));
        adapter.setOnItemClickListener(new com.chad.library.adapter.base.listener.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter1, View view, int i) {
                // The position is bounds-checked against the adapter before the node is read.
                if (i >= 0 && i < adapter.getItemCount()) {
                    final BaseNode item = (BaseNode) adapter.getData().get(i);
                    if (item instanceof ChooseNoteDir) {
                        final ChooseNoteDir chooseNoteDir = (ChooseNoteDir) item;
                        // A top-level node with children only toggles its expansion and is never
                        // chosen itself; a node without children becomes the chosen directory.
                        if (chooseNoteDir.hasSubItem()) {
                            //二级目录
                            if (chooseNoteDir.isExpanded()) {
                                adapter.collapse(i, false);
                            } else {
                                adapter.expand(i, false);
                            }
                        } else {
                            //一级目录
                            for (BaseNode n : adapter.getData()) {
                                if (n instanceof ChooseNoteDir) {
                                    ((ChooseNoteDir) n).setChoosed(false);
                                } else if (n instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                    ((ChooseNoteDir.ChooseNoteChildDir) n).setChoosed(false);
                                } else {
                                    ((ChooseNoteDir.ChooseNoteChildChildDir) n).setChoosed(false);
                                }
                            }
                            chooseNoteDir.setChoosed(true);
                        }
                    } else if (item instanceof ChooseNoteDir.ChooseNoteChildDir) {
                        final ChooseNoteDir.ChooseNoteChildDir chooseNoteDir = (ChooseNoteDir.ChooseNoteChildDir) item;
                        // The same rule one level down: a second-level node with children expands
                        // or collapses, and a leaf child is chosen.
                        if (chooseNoteDir.hasSubItem()) {
                            //三级目录
                            if (chooseNoteDir.isExpanded()) {
                                adapter.collapse(i, false);
                            } else {
                                adapter.expand(i, false);
                            }
                        } else {
                            //二级目录
                            for (BaseNode n : adapter.getData()) {
                                if (n instanceof ChooseNoteDir) {
                                    ((ChooseNoteDir) n).setChoosed(false);
                                } else if (n instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                    ((ChooseNoteDir.ChooseNoteChildDir) n).setChoosed(false);
                                } else {
                                    ((ChooseNoteDir.ChooseNoteChildChildDir) n).setChoosed(false);
                                }
                            }
                            chooseNoteDir.setChoosed(true);
                        }
                    } else {
                        //三级目录
                        final ChooseNoteDir.ChooseNoteChildChildDir childCDir = (ChooseNoteDir.ChooseNoteChildChildDir) item;
                        for (BaseNode n : adapter.getData()) {
                            if (n instanceof ChooseNoteDir) {
                                ((ChooseNoteDir) n).setChoosed(false);
                            } else if (n instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                ((ChooseNoteDir.ChooseNoteChildDir) n).setChoosed(false);
                            } else {
                                ((ChooseNoteDir.ChooseNoteChildChildDir) n).setChoosed(false);
                            }
                        }
                        childCDir.setChoosed(true);
                    }

                    // The whole list is redrawn so every cleared mark and the new choice show at
                    // once.
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The footer lets the user create a new top-level directory without leaving the dialog.
        View footerView = LayoutInflater.from(activity).inflate(R.layout.layout_add_dir_footer, recyclerView, false);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(footerView);
        // One view in the footer, looked up by numeric id, is hidden.
        footerView.findViewById(2131297503).setVisibility(View.GONE);
        TextView tvAdd = footerView.findViewById(R.id.tv);
        tvAdd.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));
        ImageView icAdd = footerView.findViewById(R.id.iv_add_2);
        DrawableUtils.setImageTint(icAdd, ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));
        // throttleFirst passes the first tap and ignores further taps for one second, so a quick
        // double tap opens a single color picker. AutoDispose ends the subscription with the
        // activity's lifecycle.
        rxview.ViewClicks.clicks(footerView)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity)))
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        // The color picker returns the new directory's name and color in
                        // onConfirm; cancelling it does nothing.
                        DialogUtils.showColorPickDialog(activity, activity.isNightMode(), null, 0, false, new DialogUtils.ColorPickListener() {
                            @Override
                            public void onConfirm(final String name, final int colorValue) {
                                // newLastItem is created here, filled inside the background
                                // transaction and added to the list in onSuccess, so it is
                                // complete only after the transaction succeeds.
                                final ChooseNoteDir newLastItem = new ChooseNoteDir();
                                activity.getRealm().executeTransactionAsync(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        final NoteDir newDir = new NoteDir();
                                        // The new id is taken from System.nanoTime().
                                        newDir.setId(System.nanoTime());
                                        newDir.setName(name);
                                        newDir.setBgColor(colorValue);
                                        newDir.setNumber(0);
                                        newDir.setSelected(false);
                                        // sortNum is one less than the adapter's item count at
                                        // transaction time. For example, 5 items give sortNum 4.
                                        newDir.setSortNum(adapter.getItemCount() - 1);
                                        // pid 0 makes the new directory top-level, so the builders
                                        // will list it among the roots.
                                        newDir.setPid(0);
                                        newDir.setLayoutMode(0);
                                        newDir.setDirCount(0);
                                        // insert stores a copy of newDir, so newDir stays
                                        // unmanaged and its getters below still read the values
                                        // just set.
                                        realm.insert(newDir);

                                        newLastItem.setId(newDir.getId());
                                        newLastItem.setName(newDir.getName());
                                        // The new directory becomes the chosen one; onSuccess
                                        // clears every other mark to keep a single choice.
                                        newLastItem.setChoosed(true);
                                        newLastItem.setLocked(newDir.getPassword() != null);
                                        newLastItem.setPassword(newDir.getPassword());
                                        newLastItem.setBgColor(newDir.getBgColor());
                                    }
                                }, new Realm.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {
                                        //取消全选
                                        for (BaseNode nn : adapter.getData()) {
                                            if (nn instanceof ChooseNoteDir) {
                                                ((ChooseNoteDir) nn).setChoosed(false);
                                            } else if (nn instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                                ((ChooseNoteDir.ChooseNoteChildDir) nn).setChoosed(false);
                                            } else {
                                                ((ChooseNoteDir.ChooseNoteChildChildDir) nn).setChoosed(false);
                                            }
                                        }
                                        // The new entry is added at the end of the adapter data
                                        // and the list is refreshed only after the transaction
                                        // commits, here in onSuccess.
                                        adapter.getData().add(adapter.getItemCount(), newLastItem);
                                        // A full refresh shows both the cleared marks and the
                                        // appended node.
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors from the click stream are only printed.
                        throwable.printStackTrace();
                    }
                });
        // The footer is attached before the adapter is set.
        recyclerView.addFooterView(footerView);
        recyclerView.setAdapter(adapter);

        final TextView tvTitle = view.findViewById(R.id.tv_title);
        // A null title leaves the layout's title text in place.
        if (title != null) {
            tvTitle.setText(title);
        }
        final TextView tvCancel = view.findViewById(R.id.tv_cancel);
        final TextView tvConfirm = view.findViewById(R.id.done_2);
        // tvNote is looked up with the same id as tvCancel, so both names refer to one view.
        final TextView tvNote = view.findViewById(R.id.tv_cancel);
        final TextView tvReConfirm = view.findViewById(R.id.tv_confirm);

        tvCancel.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        tvNote.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        tvTitle.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));
        tvConfirm.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));
        tvReConfirm.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));
        // Closes the dialog, then reads the choice from the adapter; a null listener is allowed
        // and simply gets no callback.
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
                long dirId = adapter.getChoosedDirId();
                String name = adapter.getChoosedDirName();
                String password = adapter.getChoosedDirPassword();
                if (listener != null) {
                    listener.onDirSelected(dirId, name, password);
                }
            }
        });
        // The second confirm button does exactly what tvConfirm does.
        tvReConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
                long dirId = adapter.getChoosedDirId();
                String name = adapter.getChoosedDirName();
                String password = adapter.getChoosedDirPassword();
                if (listener != null) {
                    listener.onDirSelected(dirId, name, password);
                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
            }
        });
        tvNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
            }
        });
        // The dialog is shown and made cancelable; when it appears, tvNote and tvReConfirm become
        // visible only if MediaUtils.isViewVisible reports tvConfirm as visible.
        DialogUtils.showViewDialog(activity, view, true, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (MediaUtils.isViewVisible(tvConfirm)) {
                    tvNote.setVisibility(View.VISIBLE);
                    tvReConfirm.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Builds the same tree dialog as showChooseDirTreeDialog, but it reports the chosen node's
     * level, adds a child-view click handler and uses the secure dialog helpers. It is shown only
     * while the activity is visible.
     */
    private static void showTopDirDialog(final BaseActivity activity, String title, final OnTopDirSelectListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_dir_tree, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        final SwipeRecyclerView recyclerView = (MaxHeightRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new FixLinearLayoutManager(activity));

        boolean isNightMode = activity.isNightMode();
        view.findViewById(R.id.header_background).setBackgroundResource(isNightMode ? R.drawable.bg_dialog_header_night : R.drawable.bg_dialog_header_day);
        view.findViewById(2131298335).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.line_night_dark : R.color.line_day_light));
        view.findViewById(2131298334).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.line_night_dark : R.color.line_day_light));
        view.findViewById(2131297503).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.line_night_dark : R.color.line_day_light));

        final TextView tvTitle = view.findViewById(R.id.tv_title);
        // The title is set unconditionally, unlike showChooseDirTreeDialog where null keeps the
        // layout's text.
        tvTitle.setText(title);

        final ChooseTopDirTreeRvAdapter adapter = new ChooseTopDirTreeRvAdapter();
        // The adapter is seeded from activity.mChooseDirs, which showImportDirDialog fills through
        // buildChooseDirs before calling this method.
        adapter.setNewInstance(NoteRepository.copyListSafely(activity.mChooseDirs));
        adapter.setOnItemClickListener(new com.chad.library.adapter.base.listener.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter1, View view, int i) {
                if (i >= 0 && i < adapter.getItemCount()) {
                    final BaseNode item = (BaseNode) adapter.getData().get(i);
                    if (item instanceof ChooseNoteDir) {
                        final ChooseNoteDir chooseNoteDir = (ChooseNoteDir) item;
                        // A node with children only expands or collapses, and a leaf becomes the
                        // single chosen node, the same as in showChooseDirTreeDialog.
                        if (chooseNoteDir.hasSubItem()) {
                            //二级目录
                            if (chooseNoteDir.isExpanded()) {
                                adapter.collapse(i, false);
                            } else {
                                adapter.expand(i, false);
                            }
                        } else {
                            //一级目录
                            for (BaseNode n : adapter.getData()) {
                                if (n instanceof ChooseNoteDir) {
                                    ((ChooseNoteDir) n).setChoosed(false);
                                } else if (n instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                    ((ChooseNoteDir.ChooseNoteChildDir) n).setChoosed(false);
                                } else {
                                    ((ChooseNoteDir.ChooseNoteChildChildDir) n).setChoosed(false);
                                }
                            }
                            chooseNoteDir.setChoosed(true);
                        }
                    } else if (item instanceof ChooseNoteDir.ChooseNoteChildDir) {
                        final ChooseNoteDir.ChooseNoteChildDir chooseNoteDir = (ChooseNoteDir.ChooseNoteChildDir) item;
                        if (chooseNoteDir.hasSubItem()) {
                            //三级目录
                            if (chooseNoteDir.isExpanded()) {
                                adapter.collapse(i, false);
                            } else {
                                adapter.expand(i, false);
                            }
                        } else {
                            //二级目录
                            for (BaseNode n : adapter.getData()) {
                                if (n instanceof ChooseNoteDir) {
                                    ((ChooseNoteDir) n).setChoosed(false);
                                } else if (n instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                    ((ChooseNoteDir.ChooseNoteChildDir) n).setChoosed(false);
                                } else {
                                    ((ChooseNoteDir.ChooseNoteChildChildDir) n).setChoosed(false);
                                }
                            }
                            chooseNoteDir.setChoosed(true);
                        }
                    } else {
                        //三级目录
                        final ChooseNoteDir.ChooseNoteChildChildDir childCDir = (ChooseNoteDir.ChooseNoteChildChildDir) item;
                        for (BaseNode n : adapter.getData()) {
                            if (n instanceof ChooseNoteDir) {
                                ((ChooseNoteDir) n).setChoosed(false);
                            } else if (n instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                ((ChooseNoteDir.ChooseNoteChildDir) n).setChoosed(false);
                            } else {
                                ((ChooseNoteDir.ChooseNoteChildChildDir) n).setChoosed(false);
                            }
                        }
                        childCDir.setChoosed(true);
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Only clicks on the child view with one numeric id are handled. Through it a top-level
        // node is chosen even when it has children, which the row click cannot do because it only
        // toggles expansion there.
        adapter.setOnItemChildClickListener(new com.chad.library.adapter.base.listener.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter1, View view, int i) {
                if (view.getId() != 2131297861){
                    return;
                }
                if (i >= 0 && i < adapter.getItemCount()) {
                    final BaseNode item = (BaseNode) adapter.getData().get(i);
                    // For any other node type this handler changes no marks and only refreshes the
                    // list.
                    if (item instanceof ChooseNoteDir) {
                        final ChooseNoteDir chooseNoteDir = (ChooseNoteDir) item;
                        //一级目录
                        for (BaseNode n : adapter.getData()) {
                            if (n instanceof ChooseNoteDir) {
                                ((ChooseNoteDir) n).setChoosed(false);
                            } else if (n instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                ((ChooseNoteDir.ChooseNoteChildDir) n).setChoosed(false);
                            } else {
                                ((ChooseNoteDir.ChooseNoteChildChildDir) n).setChoosed(false);
                            }
                        }
                        chooseNoteDir.setChoosed(true);
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });
        View footerView = LayoutInflater.from(activity).inflate(R.layout.layout_add_dir_footer, recyclerView, false);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(footerView);
        footerView.findViewById(2131297503).setVisibility(View.GONE);
        TextView tvAdd = footerView.findViewById(R.id.tv);
        tvAdd.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));
        ImageView icAdd = footerView.findViewById(R.id.iv_add_2);
        DrawableUtils.setImageTint(icAdd, ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));
        rxview.ViewClicks.clicks(footerView)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        // isNightMode is the value captured when the dialog was built, not read
                        // again when the footer is tapped.
                        DialogUtils.showColorPickDialog(activity, isNightMode, null, 0, false, new DialogUtils.ColorPickListener() {
                            @Override
                            public void onConfirm(final String name, final int colorValue) {
                                final ChooseNoteDir newLastItem = new ChooseNoteDir();
                                activity.getRealm().executeTransactionAsync(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        final NoteDir newDir = new NoteDir();
                                        newDir.setId(System.nanoTime());
                                        newDir.setName(name);
                                        newDir.setBgColor(colorValue);
                                        newDir.setNumber(0);
                                        newDir.setSelected(false);
                                        // sortNum equals the adapter's item count here, one more
                                        // than in showChooseDirTreeDialog. For example, 5 items
                                        // give sortNum 5.
                                        newDir.setSortNum(adapter.getItemCount());
                                        newDir.setPid(0);
                                        newDir.setDirCount(0);
                                        realm.insert(newDir);

                                        newLastItem.setId(newDir.getId());
                                        newLastItem.setName(newDir.getName());
                                        newLastItem.setChoosed(true);
                                        newLastItem.setLocked(newDir.getPassword() != null);
                                        newLastItem.setPassword(newDir.getPassword());
                                        newLastItem.setBgColor(newDir.getBgColor());
                                    }
                                }, new Realm.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {
                                        //取消全选
                                        for (BaseNode nn : adapter.getData()) {
                                            // Each type is checked explicitly, so a node of any
                                            // other type is left untouched instead of being cast.
                                            if (nn instanceof ChooseNoteDir) {
                                                ((ChooseNoteDir) nn).setChoosed(false);
                                            } else if (nn instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                                ((ChooseNoteDir.ChooseNoteChildDir) nn).setChoosed(false);
                                            } else if (nn instanceof ChooseNoteDir.ChooseNoteChildChildDir) {
                                                ((ChooseNoteDir.ChooseNoteChildChildDir) nn).setChoosed(false);
                                            }
                                        }
                                        // The new node is appended after every existing entry only
                                        // once the insert has committed.
                                        adapter.getData().add(adapter.getItemCount(), newLastItem);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
        recyclerView.addFooterView(footerView);
        recyclerView.setAdapter(adapter);

        final TextView tvCancel = view.findViewById(R.id.tv_cancel);
        final TextView tvConfirm = view.findViewById(R.id.done_2);
        final TextView tvNote = view.findViewById(R.id.tv_cancel);
        final TextView tvReConfirm = view.findViewById(R.id.tv_confirm);

        tvCancel.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        tvNote.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        tvTitle.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));
        tvConfirm.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));
        tvReConfirm.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes through dismissSecureViewDialog to match showSecureViewDialog below, then
                // reports the id, name and level of the chosen node.
                DialogUtils.dismissSecureViewDialog();
                long dirId = adapter.getChoosedDirId();
                String name = adapter.getChoosedDirName();
                int top = adapter.getChoosedDirLevel();
                if (listener != null) {
                    listener.onDirSelected(dirId, name, top);
                }
            }
        });
        // The second confirm button behaves the same as tvConfirm.
        tvReConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissSecureViewDialog();
                long dirId = adapter.getChoosedDirId();
                String name = adapter.getChoosedDirName();
                int top = adapter.getChoosedDirLevel();
                if (listener != null) {
                    listener.onDirSelected(dirId, name, top);
                }
            }
        });
        // tvCancel and tvNote are one view, so the click listener set on tvNote below replaces
        // this one; both only close the dialog.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissSecureViewDialog();
            }
        });
        tvNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissSecureViewDialog();
            }
        });
        // When the activity is not visible the dialog is never shown and the listener is never
        // called.
        if (activity.isActVisible()) {
            DialogUtils.showSecureViewDialog(activity, view, true, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (MediaUtils.isViewVisible(tvConfirm)) {
                        tvNote.setVisibility(View.VISIBLE);
                        tvReConfirm.setVisibility(View.VISIBLE);
                    }
                }
            }, null);
        }
    }

    /**
     * Fills activity.mChooseDirs with buildChooseDirs (optional all-notes entry, top-level
     * directories and optionally empty children) and then shows the top-level dialog with a fixed
     * title. Unlike loadChooseDirsAndShow, it neither cancels nor stores the async task.
     */
    public static void showImportDirDialog(final BaseActivity activity,
                                           boolean isAddAllNotes,
                                           boolean isAddDirs, boolean isAddSubDirs, final OnTopDirSelectListener listener) {
        activity.getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The three flags are passed straight to buildChooseDirs, so isAddDirs false
                // leaves at most the all-notes entry.
                buildChooseDirs(realm, activity, isAddAllNotes, isAddDirs, isAddSubDirs);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                showTopDirDialog(activity, "导入到便签夹", listener);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                // On error the dialog still opens, showing whatever mChooseDirs holds after the
                // failed build.
                showTopDirDialog(activity, "导入到便签夹", listener);
            }
        });
    }
}
