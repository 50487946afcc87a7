/*
 * Gives the app's screens one set of static helpers over two stores: Realm keeps notes and
 * directories, while LitePal keeps tables with their rows and cells, mind maps with their nodes,
 * text styles, colour history and search history. Note content is text carrying inline markers
 * such as <img>path</img>, <table>text,id</table> and <mindMap>text,id</mindMap>, and helpers
 * strip these markers, rewrite the id after the comma or swap the picture root directory. Most
 * note queries pick one of sixteen sort codes from a directory's own sortStyle or from a global
 * preference, and every such switch orders isTop descending first. Export writes a settings JSON
 * and a zip of background pictures through an Rx chain, while import saves LitePal rows first so
 * that parallel old-to-new id lists exist before note content is rewritten in one asynchronous
 * Realm transaction. Most Realm writers cancel any open transaction before beginning their own and
 * cancel again on failure, swallowing the error.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.Gravity;

import androidx.lifecycle.Lifecycle;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.qmuiteam.qmui.util.QMUIColorHelper;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.NumberUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.BackupEntity;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.common.bean.FunctionMarkdownEntity;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.common.bean.TransferEntity;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.entity.NoteHistoryColor;
import me.zhouzhuo810.zznote.entity.NoteMapNodeTable;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.entity.NoteSearchHistory;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.entity.NoteTableCol;
import me.zhouzhuo810.zznote.entity.NoteTableRow;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.entity.NoteTheme;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

import org.json.JSONException;
import org.json.JSONStringer;
import org.litepal.LitePal;

/**
 * Declared abstract with only static members and two callback interfaces, so it works as a
 * namespace; nothing here creates an instance.
 */
public abstract class NoteRepository {

    /**
     * Counts NoteDir rows with the given id and reports whether there is at least one; unlike
     * isDirExists, a Realm error here is not caught and reaches the caller.
     */
    public static boolean isDirPresent(Realm realm, long id) {
        return realm.where(NoteDir.class).equalTo("id", id).count() > 0;
    }

    /**
     * Returns null for null or empty input; otherwise removes the checkbox, heading, ordered-list
     * and bullet markers wherever they occur, not only at line starts, so a first-letter lookup
     * sees the text itself. For example "[√]Buy milk" becomes "Buy milk" and "# Plan" becomes
     * "Plan".
     */
    public static String stripMarkdownPrefix(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        return content.replace("[×]", "")
                .replace("[√]", "")
                .replace("# ", "")
                .replace("ol、 ", "")
                .replace("· ", "")
                .replace("• ", "");
    }

    /**
     * Removes every complete <img>, <table> and <mindMap> block, then the <c>, </c>, <b>, </b>
     * tags and NUL characters, keeping the text between tags; with toRealText the result is also
     * trimmed. A block is only found when its opening and closing tags lie on the same line,
     * because the search runs line by line. Null content throws NullPointerException at the first
     * call, which createNote catches before falling back to the raw content.
     */
    public static String stripSpecialBlocks(String content, boolean toRealText) {

        // Text that ends in a newline gets one more; split drops trailing empty pieces either way,
        // so this only changes the returned text, which keeps both newlines unless toRealText
        // trims them.
        if (content.endsWith("\n")) {
            content = content + "\n";
        }

        // Lines are only used to find blocks; each found block is removed from the whole text with
        // replace, so every copy of an identical block disappears at once.
        final String[] str = content.split("\n");
        String contentWithoutPic = content;
        for (String s : str) {

            //删除图片标签
            if (s.contains("<img>") && s.contains("</img>")) {
                // Splitting on the opening tag leaves pieces that each begin with a block body:
                // for "a<img>/p/1.png</img>b" the pieces are "a" and "/p/1.png</img>b", the second
                // rebuilds "<img>/p/1.png</img>", and removing it leaves "ab".
                final String[] split = s.split("<img>");
                for (String sp : split) {
                    if (sp.contains("</img>")) {
                        final String replace = "<img>" + sp.substring(0, sp.indexOf("</img>")) + "</img>";
                        contentWithoutPic = contentWithoutPic.replace(replace, "");
                    }
                }
            }

            //删除表格标签
            if (s.contains("<table>") && s.contains("</table>")) {
                // Same splitting scheme as for pictures, applied to table blocks whose body is the
                // text before the closing tag, such as "<table>pic,7</table>".
                final String[] split = s.split("<table>");
                for (String sp : split) {
                    if (sp.contains("</table>")) {
                        final String replace = "<table>" + sp.substring(0, sp.indexOf("</table>")) + "</table>";
                        contentWithoutPic = contentWithoutPic.replace(replace, "");
                    }
                }
            }

            //删除思维导图标签
            if (s.contains("<mindMap>") && s.contains("</mindMap>")) {
                // Same scheme again for mind map blocks; a line holding blocks of several kinds is
                // handled by all three passes in turn.
                final String[] split = s.split("<mindMap>");
                for (String sp : split) {
                    if (sp.contains("</mindMap>")) {
                        final String replace = "<mindMap>" + sp.substring(0, sp.indexOf("</mindMap>")) + "</mindMap>";
                        contentWithoutPic = contentWithoutPic.replace(replace, "");
                    }
                }
            }
        }
        // Both branches remove the same tags and NUL characters; only the trim differs, so leading
        // and trailing whitespace survive when toRealText is false.
        if (toRealText) {
            contentWithoutPic = contentWithoutPic.replace("<c>", "").replace("</c>", "");
            contentWithoutPic = contentWithoutPic.replace("<b>", "").replace("</b>", "").replace("\0", "");
            contentWithoutPic = contentWithoutPic.trim();
        } else {
            contentWithoutPic = contentWithoutPic.replace("<c>", "").replace("</c>", "");
            contentWithoutPic = contentWithoutPic.replace("<b>", "").replace("</b>", "").replace("\0", "");
        }
        return contentWithoutPic;
    }

    /**
     * Rewrites the id after the comma in each table and mind map marker, from the id the block had
     * when backed up to the id of the LitePal row just saved for it, then swaps the backup's
     * picture root for the current one. The id lists are parallel: entry i of tableIds was saved
     * as entry i of tableUuIds, and likewise for the mind map lists. Returns null for null
     * content.
     */
    public static String remapBlockIds(String rawContent, String originImgPath, List<Long> tableIds,
                                       List<Long> tableUuIds, List<Long> mapIds, List<Long> mapUuIds) {
        if (rawContent == null) {
            return null;
        }

        String noDataContent = rawContent;

        //重新设置id
        final List<TableParser.TableEntry> tableEntries = TableParser.parseTables(noDataContent);
        // When the two lists differ in length the pairing cannot be trusted, so no table marker is
        // rewritten at all.
        if (tableIds.size() == tableUuIds.size()) {
            for (TableParser.TableEntry entry : tableEntries) {
                // A linear search for the position of the marker's number in the old id list; -1
                // means the block had no saved copy and its marker stays as it was.
                int index = -1;
                for (int i = 0; i < tableIds.size(); i++) {
                    Long tId = tableIds.get(i);
                    if (tId == entry.number) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    Long id = tableUuIds.get(index);
                    // For a marker with text "pic.png" whose old id 5 sits at index 0 and whose
                    // new id at index 0 is 42, the spliced marker is "<table>pic.png,42</table>",
                    // replacing the characters between the entry's start and end offsets.
                    String newEntry = "<table>" + entry.text + "," + id + "</table>";
                    noDataContent = noDataContent.substring(0, entry.start) + newEntry + noDataContent.substring(entry.end);
                }
            }
        }
        // Mind maps are parsed only after the table pass, so their offsets refer to the string
        // that already holds the rewritten table markers.
        final List<MindMapParser.MindMapEntry> mindMapEntries = MindMapParser.parseMindMaps(noDataContent);
        if (mapIds.size() == mapUuIds.size()) {
            for (MindMapParser.MindMapEntry entry : mindMapEntries) {
                int index = -1;
                for (int i = 0; i < mapIds.size(); i++) {
                    Long tId = mapIds.get(i);
                    if (tId == entry.id) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    Long id = mapUuIds.get(index);
                    String newEntry = "<mindMap>" + entry.content + "," + id + "</mindMap>";
                    // Splices "<mindMap>text,newId</mindMap>" over the parsed range, mirroring the
                    // table pass with the mind map id lists.
                    noDataContent = noDataContent.substring(0, entry.startIndex) + newEntry + noDataContent.substring(entry.endIndex);
                }
            }
        }

        // Every occurrence of the backup's picture root is replaced by the current root from
        // com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().
        if (originImgPath != null) {
            noDataContent = noDataContent.replace(originImgPath, com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath());
        }

        return noDataContent;
    }

    /**
     * Trims only when toRealText is true and otherwise returns the input as is; createNote uses it
     * to build markdown titles, where tags are kept. Null input with toRealText set throws
     * NullPointerException.
     */
    public static String trimContent(String content, boolean toRealText) {
        if (toRealText) {
            return content.trim();
        }
        return content;
    }

    /**
     * Moves one stored path or text to the current compress directory and picks one of three
     * cases. Without an origin root, a bare media file name gains the current directory in front,
     * so "a.png" becomes that directory followed by "/a.png", and anything else is unchanged. With
     * an origin root, text that does not end in a media extension but holds a separator loses the
     * current directory prefix, while everything else has the origin root replaced, so
     * "/old/pics/a.jpg" with root "/old/pics" becomes the current directory followed by "/a.jpg".
     * Null input returns null.
     */
    public static String convertImgPath(String origin, String originImgPath) {
        if (origin == null) {
            return null;
        }

        String target = origin;

        if (originImgPath == null) {
            if (isMediaFile(origin) && !MagpieStrings.isEmpty(origin)) {
                // Only a name with no separator is treated as relative; a path that already
                // contains one is left alone.
                if (!origin.contains(File.separator)) {
                    target = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + origin;
                }
            }
            return target;
        }
        // isMediaFile looks at the end of the whole string, so for note content the branch depends
        // on how the content ends, not on the paths inside it.
        if (!isMediaFile(target) && target.contains(File.separator)) {
            target = target.replace(com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator, "");
        } else {
            target = target.replace(originImgPath, com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath());
        }
        return target;
    }

    /**
     * Returns the live RealmResults of every directory, or null if the query throws; the results
     * belong to the caller's Realm and can only be read while it stays open.
     */
    public static List<NoteDir> getAllDirs(Realm realm) {
        try {
            return realm.where(NoteDir.class).findAll();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    /**
     * Opens and closes its own default Realm, so it can be called without one; only the first note
     * bound to the widget id has its appWidgetId reset to 0, and errors are printed and dropped.
     */
    public static void unbindFirstNoteWidget(int appWidgetId) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            Note noteExist = realm.where(Note.class).equalTo("appWidgetId", appWidgetId).findFirst();
            if (noteExist != null) {
                noteExist.setAppWidgetId(0);
            }
            realm.commitTransaction();
        } catch (Exception throwable) {
            throwable.printStackTrace();
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Lists the notes the main list may show. Before querying it clears passwords on notes in
     * directory 123, which is a write. The filter follows preferences in priority order: with
     * "sp_key_of_is_enable_sui_shou_ji" on, only undeleted notes of directory 123; else with
     * "sp_key_of_is_enable_pwd" on, only undeleted notes without a password; else every undeleted
     * note. Sorting uses directory 123's sort code; if it throws, the unsorted list is returned,
     * or null if the query itself threw.
     */
    public static List<Note> queryVisibleNotes(Realm realm) {
        clearDefaultDirPassword(realm);
        RealmResults<Note> list = null;
        try {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_sui_shou_ji", false)) {
                list = realm.where(Note.class).equalTo("dirId", 123L)
                        .equalTo("isDelete", false).findAll();
            } else if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                list = realm.where(Note.class).isNull("password")
                        .equalTo("isDelete", false).findAll();
            } else {
                list = realm.where(Note.class).equalTo("isDelete", false).findAll();
            }
            if (list == null) {
                return null;
            }
            // The sort code comes from directory 123 even when the list spans all directories, so
            // that directory's own sortStyle, or the global default when it has none, decides the
            // order.
            return sortResults(realm, list, 123L);
        } catch (Throwable throwable) {
            //获取排序类型出错，直接across
        }
        return list;
    }

    /**
     * Resets every directory whose layoutMode is not 0 back to 0 in a single transaction; no
     * transaction is opened when none match, and a failure cancels the open one.
     */
    public static void resetDirLayoutModes(Realm realm) {
        try {
            RealmResults<NoteDir> dirs = realm.where(NoteDir.class).notEqualTo("layoutMode", 0).findAll();
            if (dirs != null && dirs.size() != 0) {
                realm.beginTransaction();
                for (NoteDir dir : dirs) {
                    if (dir != null) {
                        dir.setLayoutMode(0);
                    }
                }
                realm.commitTransaction();
            }
        } catch (Throwable e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Returns the undeleted notes of one directory, ordered by the directory's own sort code,
     * falling back to the "sp_key_of_note_sort_style" preference and then to 1. Returns null if
     * the query throws.
     */
    public static List<Note> queryNotesInDir(Realm realm, long dirId) {
        int sortType = getSortStyle(realm, dirId, PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1));
        try {
            // Sort codes: 0 and 3 sort by level then timeMills descending or ascending; 1 and 4 by
            // level then createTimeMills; 2 and 11 by level, firstLetter ascending or descending,
            // then createTimeMills; 5 and 6 by createTimeMills; 7 and 8 by timeMills; 9 and 10 by
            // firstLetter then createTimeMills; 12 and 13 by level then hintTime; 14 and 15 by
            // hintTime. Every code puts isTop descending first, so pinned notes lead.
            switch (sortType) {
                // default sits above case 0 and falls through into it, so an unknown code such as
                // 99 sorts exactly like code 0.
                default:
                case 0:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "level", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING})
                            .findAll();
                case 1:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "level", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING})
                            .findAll();
                case 2:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "level", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING})
                            .findAll();
                // Codes 7 and 8 leave level out, so only pinned state and edit time decide; under
                // code 7 an unpinned note edited a minute ago comes before one edited an hour ago.
                case 7:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING})
                            .findAll();
                case 8:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING})
                            .findAll();
                case 3:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "level", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING})
                            .findAll();
                case 4:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "level", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING})
                            .findAll();
                case 5:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING})
                            .findAll();
                case 6:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING})
                            .findAll();
                // Codes 12 to 15 order by hintTime; 12 and 14 ascending, 13 and 15 descending, and
                // only 12 and 13 consider level first.
                case 12:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "level", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING})
                            .findAll();
                case 13:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "level", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING})
                            .findAll();
                case 14:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING})
                            .findAll();
                case 15:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING})
                            .findAll();
                // Codes 9 and 10 skip level; 9 is ascending on both firstLetter and
                // createTimeMills, 10 descending on both.
                case 9:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING})
                            .findAll();
                case 10:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING, Sort.DESCENDING})
                            .findAll();
                case 11:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .sort(new String[]{"isTop", "level", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING, Sort.DESCENDING})
                            .findAll();
            }
        } catch (Throwable throwable) {
            //获取排序类型出错，直接across
        }
        // Reached only when building the query throws, since every case returns.
        return null;
    }

    /**
     * Opens its own default Realm and resets appWidgetId to 0 on every note bound to the widget id
     * in one transaction. On failure the transaction is cancelled and the Realm closed; the final
     * isClosed check keeps the normal path from closing it twice.
     */
    public static void unbindAllNoteWidgets(int appWidgetId) {
        final Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<Note> notes = realm.where(Note.class).equalTo("appWidgetId", appWidgetId).findAll();
            if (notes != null) {
                realm.beginTransaction();
                for (Note note : notes) {
                    note.setAppWidgetId(0);
                }
                realm.commitTransaction();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            try {
                if (realm != null && realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
            } finally {
                if (realm != null && !realm.isClosed()) {
                    realm.close();
                }
            }
        }
        if (!realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Includes soft-deleted notes, since there is no isDelete filter, and ignores sort codes and
     * pinning: newest timeMills first. Returns null if the query throws.
     */
    public static List<Note> queryNotesByDirSorted(Realm realm, long dirId) {
        try {
            return realm.where(Note.class).equalTo("dirId", dirId)
                    .sort("timeMills", Sort.DESCENDING).findAll();
        } catch (Throwable throwable) {
            //获取排序类型出错，直接across
        }
        return null;
    }

    /**
     * Saves a subtree of mind map nodes depth first. Each node gets its parent's LitePal id as
     * pid, so after a parent is saved its generated id is passed down to its own children; a node
     * whose save fails is skipped together with its whole subtree. For a root saved as 10 with
     * child A saved as 11, A's children are stored with pid 11, and every node keeps the same
     * tableId. createTime is the save time, not the backup's value.
     */
    private static void saveMindMapNodes(List<BackupEntity.NoteMindMapEntity.NoteMindMapNodeEntity> nodes, long tableId, long pid) {
        if (CollectionUtils.isEmpty(nodes)) return;
        for (BackupEntity.NoteMindMapEntity.NoteMindMapNodeEntity node : nodes) {
            final NoteMapNodeTable node1 = new NoteMapNodeTable();
            node1.setContent(node.getContent());
            node1.setTextColor(node.getTextColor());
            node1.setTextSize(node.getTextSize());
            node1.setPosition(node.getPosition());
            node1.setLineColor(node.getLineColor());
            node1.setBorderColor(node.getBorderColor());
            node1.setBgColor(node.getBgColor());
            node1.setPid(pid);
            node1.setNoteId(node.getNoteId());
            node1.setTableId(tableId);
            node1.setCreateTime(System.currentTimeMillis());
            if (node1.save()) {
                if (CollectionUtils.isEmpty(node.getNodes())) {
                    continue;
                }
                saveMindMapNodes(node.getNodes(), tableId, node1.getId());
            }
        }
    }

    /**
     * Same filter as queryNotesInDir plus isMarkdown false, but the sort code always comes from
     * the global preference, so a directory's own sortStyle is ignored here. Null when the query
     * throws.
     */
    public static List<Note> queryPlainNotesInDir(Realm realm, long dirId) {
        int sortType = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        try {
            // Uses the same code table as queryNotesInDir, with unknown codes falling into case 0.
            switch (sortType) {
                default:
                case 0:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "level", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING})
                            .findAll();
                case 1:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "level", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING})
                            .findAll();
                case 2:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "level", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING})
                            .findAll();
                case 7:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING})
                            .findAll();
                case 8:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING})
                            .findAll();
                case 3:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "level", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING})
                            .findAll();
                case 4:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "level", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING})
                            .findAll();
                case 5:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING})
                            .findAll();
                case 6:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING})
                            .findAll();
                case 12:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "level", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING})
                            .findAll();
                case 13:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "level", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING})
                            .findAll();
                case 14:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING})
                            .findAll();
                case 15:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING})
                            .findAll();
                case 9:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING})
                            .findAll();
                case 10:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING, Sort.DESCENDING})
                            .findAll();
                case 11:
                    return realm.where(Note.class).equalTo("dirId", dirId)
                            .equalTo("isDelete", false)
                            .equalTo("isMarkdown", false)
                            .sort(new String[]{"isTop", "level", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING, Sort.DESCENDING})
                            .findAll();
            }
        } catch (Throwable throwable) {
            //获取排序类型出错，直接across
        }
        return null;

    }

    /**
     * Zips the given files into the backup directory under zipName; an empty list writes nothing,
     * and an IOException is dropped, so exportBackup then finds no zip and reports the JSON alone.
     */
    private static void writeBackupZip(List<File> fileList, String zipName) {
        if (CollectionUtils.isEmpty(fileList)) return;
        String acPath = FileUtils.getBackupPath();
        String curBackupPath = acPath + File.separator + zipName;
        try {
            BackupZipWriter.zipFiles(fileList, new File(curBackupPath), zipName);
        } catch (IOException ignore) {
        }
    }

    /**
     * Same three-way preference filter as queryVisibleNotes but also drops markdown notes, does
     * not clear any password, and takes the sort code only from the global preference.
     */
    public static List<Note> queryAllSortedNotes(Realm realm) {
        RealmResults<Note> results = null;
        try {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_sui_shou_ji", false)) {
                results = realm.where(Note.class).equalTo("dirId", 123L)
                        .equalTo("isDelete", false).equalTo("isMarkdown", false).findAll();
            } else if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                results = realm.where(Note.class).isNull("password")
                        .equalTo("isDelete", false).equalTo("isMarkdown", false).findAll();
            } else {
                results = realm.where(Note.class).equalTo("isDelete", false).equalTo("isMarkdown", false).findAll();
            }
            if (results == null) {
                return null;
            }
            // Sorting reuses the code table from queryNotesInDir; RealmResults.sort returns a new
            // sorted view and leaves results itself in query order.
            int sortType = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
            switch (sortType) {
                default:
                case 0:
                    return results.sort(new String[]{"isTop", "level", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING});
                case 1:
                    return results.sort(new String[]{"isTop", "level", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING});
                case 2:
                    return results.sort(new String[]{"isTop", "level", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 7:
                    return results.sort(new String[]{"isTop", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING});
                case 8:
                    return results.sort(new String[]{"isTop", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
                case 3:
                    return results.sort(new String[]{"isTop", "level", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 4:
                    return results.sort(new String[]{"isTop", "level", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 5:
                    return results.sort(new String[]{"isTop", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING});
                case 6:
                    return results.sort(new String[]{"isTop", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
                case 12:
                    return results.sort(new String[]{"isTop", "level", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 13:
                    return results.sort(new String[]{"isTop", "level", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING});
                case 14:
                    return results.sort(new String[]{"isTop", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
                case 15:
                    return results.sort(new String[]{"isTop", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING});
                case 9:
                    return results.sort(new String[]{"isTop", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 10:
                    return results.sort(new String[]{"isTop", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING, Sort.DESCENDING});
                case 11:
                    return results.sort(new String[]{"isTop", "level", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING, Sort.DESCENDING});
            }
        } catch (Throwable throwable) {
            //获取排序类型出错，直接across
        }
        // Reached with the unsorted results only when a sort throws, or with null when the query
        // threw.
        return results;
    }

    /**
     * Builds a backup named fileName in the backup directory: a JSON of the chosen settings groups
     * plus a zip of their background pictures. The work runs inside the Rx map step under the
     * schedulers from AsyncUtils, and the subscription is disposed when the activity reaches
     * ON_DESTROY, after which the callback is not reached. The map step returns the shared base
     * path without extension, which the subscriber uses to check which files exist.
     */
    public static void exportBackup(final BaseActivity activity, final int[] types,
                                    final String fileName, final ExportCallback callback) {

        Observable.just(fileName).map(new Function<String, String>() {
                    @Override
                    public String apply(String fileName) throws Exception {
                        String backupPath = FileUtils.getBackupPath();
                        // The JSON is built first; a JSONException from it ends the chain in the
                        // error consumer before any file is written.
                        String settingJson = buildSettingsJson(types);

                        List<File> files = collectBackupFiles(types);

                        // Both outputs share the base name, so "fileName.zip" and "fileName.json"
                        // sit side by side in the backup directory.
                        writeBackupZip(files, fileName + ".zip");
                        FileUtils.writeStringToDir(settingJson, backupPath, fileName + ".json");

                        return backupPath + File.separator + fileName;
                    }
                }).compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String backupPath) {
                        if (callback != null) {
                            File jsonFile = new File(backupPath + ".json");
                            File zipFile = new File(backupPath + ".zip");
                            if (jsonFile.exists()) {
                                if (zipFile.exists()) {
                                    callback.onExportReady(jsonFile.getAbsolutePath(), jsonFile.getName(), zipFile.getAbsolutePath(), zipFile.getName());
                                } else {
                                    callback.onJsonReady(jsonFile.getAbsolutePath(), jsonFile.getName());
                                }
                            } else {
                                callback.onExportError("JSON文件不存在，请重试");
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors thrown in the map step arrive here and reach the callback as
                        // their toString text.
                        throwable.printStackTrace();
                        if (callback != null) {
                            callback.onExportError(throwable.toString());
                        }
                    }
                });
    }

    /**
     * Notes without a password outside directory 123, soft-deleted ones included, newest edit
     * first; null when the query throws.
     */
    public static List<Note> queryUnlockedNotes(Realm realm) {
        try {
            return realm.where(Note.class).isNull("password").notEqualTo("dirId", 123L)
                    .sort("timeMills", Sort.DESCENDING).findAll();
        } catch (Throwable throwable) {
            //获取排序类型出错，直接across
        }
        return null;
    }

    /**
     * Repairs notes whose createTimeMills is 0 or whose firstLetter is null: firstLetter is
     * recomputed from the content without markdown markers, and createTimeMills is overwritten
     * with timeMills for every matched note, including those matched only for a missing
     * firstLetter. Selection flags are cleared. All changes commit together, and a failure cancels
     * them all.
     */
    public static void refreshNoteFields(Realm realm) {
        try {
            RealmResults<Note> results = realm.where(Note.class).equalTo("createTimeMills", 0).or().isNull("firstLetter").findAll();
            realm.beginTransaction();
            if (results != null) {
                for (Note note : results) {
                    if (note == null) continue;
                    note.setSelected(false);
                    note.setShowCb(false);
                    note.setFirstLetter(PinyinUtils2.getFirstLetter(stripMarkdownPrefix(note.getContent())));
                    note.setCreateTimeMills(note.getTimeMills());
                }
            }
            realm.commitTransaction();
        } catch (Throwable throwable) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * The trash list: every soft-deleted note, sorted with the global sort code and the code table
     * of queryNotesInDir. Returns the unsorted results if sorting throws, or null if the query
     * threw.
     */
    public static List<Note> queryDeletedNotes(Realm realm) {
        RealmResults<Note> resultsDelete = null;
        try {
            resultsDelete = realm.where(Note.class).equalTo("isDelete", true).findAll();
            int sortType = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
            switch (sortType) {
                default:
                case 0:
                    return resultsDelete.sort(new String[]{"isTop", "level", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING});
                case 1:
                    return resultsDelete.sort(new String[]{"isTop", "level", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING});
                case 2:
                    return resultsDelete.sort(new String[]{"isTop", "level", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 7:
                    return resultsDelete.sort(new String[]{"isTop", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING});
                case 8:
                    return resultsDelete.sort(new String[]{"isTop", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
                case 3:
                    return resultsDelete.sort(new String[]{"isTop", "level", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 4:
                    return resultsDelete.sort(new String[]{"isTop", "level", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 5:
                    return resultsDelete.sort(new String[]{"isTop", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING});
                case 6:
                    return resultsDelete.sort(new String[]{"isTop", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
                case 12:
                    return resultsDelete.sort(new String[]{"isTop", "level", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 13:
                    return resultsDelete.sort(new String[]{"isTop", "level", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING});
                case 14:
                    return resultsDelete.sort(new String[]{"isTop", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
                case 15:
                    return resultsDelete.sort(new String[]{"isTop", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING});
                case 9:
                    return resultsDelete.sort(new String[]{"isTop", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 10:
                    return resultsDelete.sort(new String[]{"isTop", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING, Sort.DESCENDING});
                case 11:
                    return resultsDelete.sort(new String[]{"isTop", "level", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING, Sort.DESCENDING});
            }
        } catch (Throwable throwable) {
            //获取排序类型出错，直接across
        }
        return resultsDelete;
    }

    /**
     * Gives every directory that already has a password, except directory 123, the new password,
     * and copies it onto every note of those directories while clearing their selection flags.
     * Directories without a password are left alone. Uses its own default Realm, closed in
     * finally, and all changes commit in one transaction.
     */
    public static void setAllDirPassword(String password) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            RealmResults<NoteDir> dirs = realm.where(NoteDir.class).isNotNull("password").findAll();
            realm.beginTransaction();
            if (dirs != null) {
                for (NoteDir dir : dirs) {
                    if (dir == null || dir.getId() == 123L) continue;
                    dir.setPassword(password);
                    RealmResults<Note> notes = realm.where(Note.class).equalTo("dirId", dir.getId()).findAll();
                    if (notes != null) {
                        for (Note note : notes) {
                            if (note == null) continue;
                            note.setPassword(password);
                            note.setSelected(false);
                            note.setShowCb(false);
                        }
                    }
                }
            }
            realm.commitTransaction();
        } catch (Throwable throwable) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Returns a new ArrayList holding the same element references, never null; an input
     * CollectionUtils treats as empty gives an empty list, and later additions or removals on
     * either list do not affect the other.
     */
    public static List copyListOrEmpty(List targetList) {
        List destList = new ArrayList<>();
        if (CollectionUtils.isEmpty(targetList)) {
            return destList;
        }

        destList.addAll(targetList);
        return destList;
    }

    /**
     * Fills previewContent for every note that has none, using the title cut to its first 160
     * characters. Any transaction already open on this Realm is cancelled first, which discards
     * its uncommitted changes. A note with a null title keeps a null preview and is matched again
     * on the next call.
     */
    public static void fillMissingPreviews(Realm realm) {
        try {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            final RealmResults<Note> notes = realm.where(Note.class)
                    .isNull("previewContent")
                    .findAll();
            realm.beginTransaction();
            if (notes != null) {
                for (Note note : notes) {
                    if (note == null) continue;
                    note.setSelected(false);
                    note.setShowCb(false);
                    String content = note.getTitle();
                    if (content != null) {
                        // For a 200-character title the preview is characters 0 to 159; a title of
                        // 160 characters or fewer is used whole.
                        if (content.length() > 160) {
                            note.setPreviewContent(content.substring(0, 160));
                        } else {
                            note.setPreviewContent(content);
                        }
                    }
                }
            }
            realm.commitTransaction();
        } catch (Throwable throwable) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Same as copyListOrEmpty: a fresh list with the same references, empty for empty input.
     */
    public static List copyListSafely(List targetList) {
        List destList = new ArrayList<>();
        if (CollectionUtils.isEmpty(targetList)) {
            return destList;
        }

        destList.addAll(targetList);
        return destList;
    }

    /**
     * Sets the password on every note of the directory, soft-deleted ones included, clears
     * selection flags and gives all of them the same edit time, read once before the loop.
     */
    public static void setNotesPassword(Realm realm, long dirId, String password) {
        try {
            final RealmResults<Note> notes = realm.where(Note.class).equalTo("dirId", dirId).findAll();
            realm.beginTransaction();
            if (notes != null) {
                long curTimeMills = System.currentTimeMillis();
                for (Note note : notes) {
                    note.setPassword(password);
                    note.setSelected(false);
                    note.setShowCb(false);
                    //标记为已编辑
                    note.setTimeMills(curTimeMills);
                }
            }
            realm.commitTransaction();
        } catch (Throwable throwable) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Returns the directory's name, or when no such directory exists the stored
     * "sp_key_of_selected_dir_name" value, falling back to the all-notes string resource.
     */
    public static String getDirName(Realm realm, long dirId) {
        final NoteDir noteDir = realm.where(NoteDir.class).equalTo("id", dirId).findFirst();
        if (noteDir != null) {
            return noteDir.getName();
        }
        return PreferenceUtils.getStringOrDefault("sp_key_of_selected_dir_name", me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.all_notes_dir));
    }

    /**
     * Saves the directory's expanded flag; an unknown id writes nothing and a failure cancels the
     * transaction.
     */
    public static void setDirExpanded(Realm realm, long dirId, boolean expand) {
        try {
            NoteDir noteDir = realm.where(NoteDir.class).equalTo("id", dirId).findFirst();
            if (noteDir != null) {
                realm.beginTransaction();
                noteDir.setExpand(expand);
                realm.commitTransaction();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Sort codes are stored on the directory as text; a non-empty value is parsed with
     * NumberUtils.parseInt, so "9" gives 9, while a missing directory, an empty value or any
     * exception gives defSort.
     */
    public static int getSortStyle(Realm realm, long dirId, int defSort) {
        try {
            NoteDir noteDir = realm.where(NoteDir.class).equalTo("id", dirId).findFirst();
            if (noteDir != null && !MagpieStrings.isEmpty(noteDir.getSortStyle())) {
                return NumberUtils.parseInt(noteDir.getSortStyle());
            }
        } catch (Throwable ignore) {
        }
        return defSort;
    }

    /**
     * Stores the layout mode for one directory; an unknown id writes nothing.
     */
    public static void setDirLayoutMode(Realm realm, long dirId, int layoutMode) {
        try {
            NoteDir noteDir = realm.where(NoteDir.class).equalTo("id", dirId).findFirst();
            if (noteDir != null) {
                realm.beginTransaction();
                noteDir.setLayoutMode(layoutMode);
                realm.commitTransaction();
            }
        } catch (Throwable e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Returns up to 20 colours of one type, most recently used first, or null when the
     * "sp_key_of_use_history_color" preference is off or no history exists. Rows past the
     * twentieth are deleted as a side effect, so with 25 rows the ones at indices 20 to 24 are
     * removed and the first 20 colours returned.
     */
    public static ArrayList<Integer> getHistoryColors(int colorType) {
        boolean historyColor = PreferenceUtils.getBoolean2("sp_key_of_use_history_color", true);
        if (!historyColor) {
            return null;
        }
        List<NoteHistoryColor> histories = LitePal.where("colorType = ?", colorType + "")
                .order("lastUseTime desc")
                .find(NoteHistoryColor.class);
        if (CollectionUtils.isEmpty(histories)) return null;

        if (histories.size() > 20) {
            for (int i = 20; i < histories.size(); i++) {
                NoteHistoryColor history = histories.get(i);
                history.delete();
            }
            ArrayList<Integer> list = new ArrayList<>();
            for (int i = 0; i < 20; i++) {
                list.add(histories.get(i).getColor());
            }
            return list;
        } else {
            ArrayList<Integer> list = new ArrayList<>();
            for (NoteHistoryColor color : histories) {
                list.add(color.getColor());
            }
            return list;
        }
    }

    /**
     * Stores the sort code text that getSortStyle reads back; an unknown id writes nothing.
     */
    public static void setDirSortStyle(Realm realm, long dirId, String sortStyle) {
        try {
            NoteDir noteDir = realm.where(NoteDir.class).equalTo("id", dirId).findFirst();
            if (noteDir != null) {
                realm.beginTransaction();
                noteDir.setSortStyle(sortStyle);
                realm.commitTransaction();
            }
        } catch (Throwable e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Finds the directory holding a note's pictures: from firstImgPath when set, taking the first
     * comma-separated path, else from the first <img> block in the content. Null content gives an
     * empty string and content with no block gives null. For "/a/b/1.png,/a/b/2.png" the result is
     * "/a/b". A firstImgPath with no slash makes substring throw, since lastIndexOf returns -1;
     * only the content branch catches that and returns null.
     */
    public static String getImageDirPath(String content, String firstImgPath) {
        if (content == null) {
            return "";
        }
        if (!TextUtils.isEmpty(firstImgPath)) {
            if (firstImgPath.contains(",")) {
                String[] split = firstImgPath.split(",");
                String first = split[0];
                return first.substring(0, first.lastIndexOf("/"));
            } else {
                return firstImgPath.substring(0, firstImgPath.lastIndexOf("/"));
            }
        } else {
            Pattern pattern = Pattern.compile("<img>(.*?)</img>");
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                String result = matcher.group();
                String filePathStr;
                try {
                    // The start skips the five characters of "<img>" and the end drops the six of
                    // "</img>"; for "<img>/x/y.png</img>" this yields "/x/y.png" and then "/x".
                    int start = result.indexOf("<img>") + 5;
                    int end = result.length() - 6;
                    filePathStr = result.substring(start, end);
                    return filePathStr.substring(0, filePathStr.lastIndexOf("/"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns the managed note with this id, or null when it is absent or the query throws.
     */
    public static Note getNote(Realm realm, long id) {
        try {
            return realm.where(Note.class).equalTo("id", id).findFirst();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the note's content, or an empty string when the note is missing or the query throws;
     * a note whose content is null still returns null.
     */
    public static String getNoteContent(Realm realm, long noteId) {
        try {
            Note note = realm.where(Note.class).equalTo("id", noteId).findFirst();
            if (note != null) {
                return note.getContent();
            }
        } catch (Throwable ignore) {
        }
        return "";
    }

    /**
     * Counts all notes, soft-deleted ones included; 0 if the count throws.
     */
    public static long countNotes(Realm realm) {
        long total = 0;
        try {
            total = realm.where(Note.class).count();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    public static NoteDir findDirById(Realm realm, long id) {
        try {
            return realm.where(NoteDir.class).equalTo("id", id).findFirst();
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Matches by substring, so a short path can match a longer stored one; returns -1 when nothing
     * matches or the query throws.
     */
    public static long findNoteIdByVoicePath(Realm realm, String path) {
        try {
            Note temp = realm.where(Note.class).contains("voiceFilePath", path).findFirst();
            if (temp != null) {
                return temp.getId();
            }
        } catch (Throwable ignore) {
        }
        return -1;
    }

    /**
     * Returns the first note whose content, picture path or background path contains the string,
     * or null.
     */
    public static Note findNoteByFilePath(Realm realm, String filePath) {
        try {
            Note temp = realm.where(Note.class)
                    .contains("content", filePath).or()
                    .contains("picFilePath", filePath).or()
                    .contains("bgFilePath", filePath)
                    .findFirst();
            return temp;
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Substring match on content only; -1 when nothing matches or the query throws.
     */
    public static long findNoteIdByContent(Realm realm, String filePath) {
        try {
            Note temp = realm.where(Note.class).contains("content", filePath).findFirst();
            if (temp != null) {
                return temp.getId();
            }
        } catch (Throwable ignore) {
        }
        return -1;
    }

    /**
     * The values are matched against note ids whatever the parameter name says; null if the query
     * throws.
     */
    public static List<Note> findNotesByIds(Realm realm, Long[] dirIds) {
        try {
            List<Note> list = realm.where(Note.class).in("id", dirIds).findAll();
            return list;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a list preview from at most the first 160 characters plus a trailing space. Each "ol、
     * " ordered-list marker is replaced in turn by its running number and the label from
     * "sp_key_of_tool_ul_label", default "、", which also drops the space after the marker;
     * ideographic spaces U+3000 and object replacement characters are removed. With the default
     * label, "ol、 a\nol、 b" becomes "1、a\n2、b ". Null gives an empty string.
     */
    public static String buildPreviewText(String content) {
        if (content == null) {
            return "";
        }

        if (content.length() > 160) {
            String sub = content.substring(0, 160) + " ";
            String ulLabel = PreferenceUtils.getStringOrDefault("sp_key_of_tool_ul_label", "、");
            // The matcher walks the unchanged text and only counts; each find pairs with one
            // replaceFirst on sub, so marker k gets number k.
            Matcher matcher = Pattern.compile("ol、 ").matcher(sub);
            int order = 0;
            while (matcher.find()) {
                order++;
                sub = sub.replaceFirst("ol、 ", order + ulLabel);
            }
            return removeObjectChars(sub.replace("\u3000", ""));
        }
        // The short-text path repeats the numbering on the whole text; both paths end with the
        // same trailing space.
        String ulLabel = PreferenceUtils.getStringOrDefault("sp_key_of_tool_ul_label", "、");
        String sub = content + " ";
        Matcher matcher = Pattern.compile("ol、 ").matcher(sub);
        int order = 0;
        while (matcher.find()) {
            order++;
            sub = sub.replaceFirst("ol、 ", order + ulLabel);
        }
        return removeObjectChars(sub.replace("\u3000", ""));
    }

    /**
     * Markdown preview: at most 160 characters with heading hashes, "<br>" breaks and quote
     * markers removed. "# " goes before bare "#", so "## Title" becomes "#Title" and then "Title";
     * "<br>" goes before "<br" so a full tag loses its closing bracket with it.
     */
    private static String buildTitlePreview(String title) {
        if (title == null) {
            return "";
        }
        if (title.length() > 160) {
            return title.substring(0, 160).replace("# ", "")
                    .replace("<br>", "")
                    .replace("<br", "")
                    .replace("> ", "")
                    .replace("#", "");
        }
        return title.replace("# ", "")
                .replace("<br>", "")
                .replace("<br", "")
                .replace("> ", "")
                .replace("#", "");
    }

    /**
     * Appends directory names from dirId up through each pid until a directory with pid 0, so for
     * C under B under A the list gets C, B, A in that order; a missing id stops the walk. When
     * realm is null a default instance is opened, and the Realm is closed in finally however it
     * arrived, including one passed in by the caller. The recursive call is the last step, so the
     * inner close comes after all reads.
     */
    public static void collectDirPath(Realm realm, long dirId, List<String> dirs) {
        try {
            if (realm == null) {
                realm = Realm.getDefaultInstance();
            }
            NoteDir dir = realm.where(NoteDir.class).equalTo("id", dirId).findFirst();
            if (dir != null) {
                dirs.add(dir.getName());
                if (dir.getPid() == 0) {
                    return;
                } else {
                    collectDirPath(realm, dir.getPid(), dirs);
                }
            }
        } catch (Throwable throwable) {
        } finally {
            closeRealm(realm);
        }
    }

    /**
     * Returns the ten most recently used search words, newest first, or null when there are none.
     */
    public static ArrayList<String> getSearchHistory() {
        List<NoteSearchHistory> history = LitePal.order("lastUseTime desc")
                .limit(10)
                .find(NoteSearchHistory.class);
        if (CollectionUtils.isEmpty(history)) return null;

        ArrayList<String> words = new ArrayList<>();
        for (NoteSearchHistory h : history) {
            words.add(h.getSearchWord());
        }
        return words;
    }

    /**
     * Upserts one colour per type: an existing row gets its last-use time and use count bumped,
     * otherwise a new row starts with a count of 1. These rows feed getHistoryColors.
     */
    public static void recordHistoryColor(int color, int colorType) {
        NoteHistoryColor temp = LitePal.where("colorType = ? and color = ?", colorType + "", color + "")
                .findFirst(NoteHistoryColor.class);
        if (temp != null) {
            temp.setLastUseTime(System.currentTimeMillis());
            temp.setUseTimes(temp.getUseTimes() + 1);
            temp.save();
        } else {
            temp = new NoteHistoryColor();
            temp.setCreateTime(System.currentTimeMillis());
            temp.setLastUseTime(System.currentTimeMillis());
            temp.setColor(color);
            temp.setUseTimes(1);
            temp.setColorType(colorType);
            temp.save();
        }
    }

    /**
     * Collects existing background pictures for the chosen groups: type 1 for the directory page,
     * 2 for the note list and 3 for the edit page, each with its day and night path. Other types
     * add nothing, missing files are skipped, and a type repeated in the array adds its files
     * again.
     */
    private static List<File> collectBackupFiles(int[] types) {
        List<File> fileList = new ArrayList<>();
        for (int type : types) {
            String curPath;
            String nightPath;
            switch (type) {
                case 1:
                    curPath = PreferenceUtils.getString2("sp_key_of_note_dir_pic_path");
                    nightPath = PreferenceUtils.getString2("sp_key_of_note_dir_pic_path_night");
                    if (curPath != null) {
                        File file = new File(curPath);
                        if (file.exists()) {
                            fileList.add(file);
                        }
                    }
                    if (nightPath != null) {
                        File file = new File(nightPath);
                        if (file.exists()) {
                            fileList.add(file);
                        }
                    }
                    break;
                case 2:
                    curPath = PreferenceUtils.getString2("sp_key_of_note_list_pic_path");
                    nightPath = PreferenceUtils.getString2("sp_key_of_note_list_pic_path_night");
                    if (curPath != null) {
                        File file = new File(curPath);
                        if (file.exists()) {
                            fileList.add(file);
                        }
                    }
                    if (nightPath != null) {
                        File file = new File(nightPath);
                        if (file.exists()) {
                            fileList.add(file);
                        }
                    }
                    break;
                case 3:
                    curPath = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path");
                    nightPath = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path_night");
                    if (curPath != null) {
                        File file = new File(curPath);
                        if (file.exists()) {
                            fileList.add(file);
                        }
                    }
                    if (nightPath != null) {
                        File file = new File(nightPath);
                        if (file.exists()) {
                            fileList.add(file);
                        }
                    }
                    break;
                default:
            }
        }
        return fileList;
    }

    /**
     * Creates and inserts a note with an id from System.nanoTime(). Title, preview and first
     * letter are derived in separate try blocks, so a failure in one still saves the note:
     * markdown titles are the trimmed content, other titles the content without blocks and tags,
     * and the preview comes from buildTitlePreview or buildPreviewText to match. Any open
     * transaction is cancelled before the insert, and a failed insert is dropped.
     */
    public static void createNote(Realm realm, long dirId, String content, boolean isMarkdown) {
        try {
            final Note note = new Note();
            note.setId(System.nanoTime());
            if (dirId == 0) {//是随手记目录
                note.setDirId(123L);
            } else {
                note.setDirId(dirId);
            }
            note.setContent(content);
            try {
                note.setTitle(isMarkdown ? trimContent(content, true) : stripSpecialBlocks(note.getContent(), true));
            } catch (Exception e) {
                e.printStackTrace();
                // Falls back to the raw content as title when deriving it throws, for example on
                // null content.
                note.setTitle(content);
            }

            try {
                note.setPreviewContent(isMarkdown ? buildTitlePreview(note.getTitle()) : buildPreviewText(note.getTitle()));
            } catch (Exception e) {
                e.printStackTrace();
                note.setPreviewContent(note.getTitle());
            }

            note.setMarkdown(isMarkdown);
            note.setDate(DateTimeUtils.getCurrentDate());
            note.setTime(DateTimeUtils.getCurrentAmPmTime());
            // timeMills and createTimeMills are read separately from the clock, so they can differ
            // by a millisecond.
            note.setTimeMills(System.currentTimeMillis());
            note.setColorCode(0);
            note.setCreateTimeMills(System.currentTimeMillis());
            try {
                note.setFirstLetter(PinyinUtils2.getFirstLetter(stripMarkdownPrefix(note.getContent())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cancelling first lets beginTransaction succeed even if a caller left one open, at
            // the cost of that caller's uncommitted changes.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            realm.insert(note);
            realm.commitTransaction();
        } catch (Throwable throwable) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Serialises the chosen settings groups into {"originImgPath": ..., "settings": [{"key",
     * "value", "type"}, ...]}. originImgPath is the current compress directory, which import later
     * swaps for its own. The type code follows the getter used: 0 for integer values, 1 for text,
     * 2 for booleans. Group codes: 0 theme icon colours, 1 directory page, 2 note list, 3 edit
     * page, 4 toolbar and pens, 5 widget, 6 font; other codes add nothing.
     */
    public static String buildSettingsJson(int[] types) throws JSONException {
        JSONStringer js = new JSONStringer();
        js.object()
                .key("originImgPath")
                .value(com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath())
                .key("settings")
                .array();

        for (int type : types) {
            switch (type) {
                // Four integer entries: icon colour choice and value for day and night, the values
                // defaulting to the accent colour.
                case 0:
                    //主题图标颜色
                    js.object()
                            .key("key")
                            .value("sp_key_of_theme_icon_color")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_theme_icon_color", 0))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //主题图标颜色-夜间
                    js.object()
                            .key("key")
                            .value("sp_key_of_theme_icon_color_night")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_theme_icon_color_night", 0))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //主题图标颜色值
                    js.object()
                            .key("key")
                            .value("sp_key_of_theme_icon_color_value")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_theme_icon_color_value", ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //主题图标颜色值-夜间
                    js.object()
                            .key("key")
                            .value("sp_key_of_theme_icon_color_value_night")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_theme_icon_color_value_night", ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent)))
                            .key("type")
                            .value(0L)
                            .endObject();
                    break;
                // Directory page: font colours, background switches, picture paths, alphas
                // defaulting to 153, font size and minimum line height. The picture paths written
                // here are the files collectBackupFiles zips for type 1.
                case 1:
                    //my dir
                    //目录自定义字体-夜间
                    js.object()
                            .key("key")
                            .value("sp_key_of_dir_custom_font_color_night")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color_night", ResourceUtils.getResourceInt(R.color.text_main_night)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //目录自定义字体
                    js.object()
                            .key("key")
                            .value("sp_key_of_dir_custom_font_color")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color", ResourceUtils.getResourceInt(R.color.text_main_day)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //是否启用目录背景
                    js.object()
                            .key("key")
                            .value("sp_key_of_is_enable_dic_bg")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_dic_bg", false))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //是否启用目录背景-夜间
                    js.object()
                            .key("key")
                            .value("sp_key_of_is_enable_dir_bg_night")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_dir_bg_night", false))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //背景图
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_dir_pic_path")
                            .key("value")
                            .value(PreferenceUtils.getString2("sp_key_of_note_dir_pic_path"))
                            .key("type")
                            .value(1L)
                            .endObject();

                    //夜间背景图
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_dir_pic_path_night")
                            .key("value")
                            .value(PreferenceUtils.getString2("sp_key_of_note_dir_pic_path_night"))
                            .key("type")
                            .value(1L)
                            .endObject();

                    //目录背景透明度
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_dir_bg_alpha")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_bg_alpha", 153))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //夜间目录背景透明度
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_dir_bg_alpha_night")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_bg_alpha_night", 153))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //目录字体大小
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_dir_font_size")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_font_size", 16))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //目录最小行高
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_dir_min_line_height")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_min_line_height", 55))
                            .key("type")
                            .value(0L)
                            .endObject();
                    break;
                // Note list: picture paths, alphas, font size, background switches, first-line
                // styling, rounded border, ellipsis and minimum line height; the picture paths
                // match type 2 in collectBackupFiles.
                case 2:
                    //note_list
                    //列表背景图
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_list_pic_path")
                            .key("value")
                            .value(PreferenceUtils.getString2("sp_key_of_note_list_pic_path"))
                            .key("type")
                            .value(1L)
                            .endObject();

                    //夜间列表背景图
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_list_pic_path_night")
                            .key("value")
                            .value(PreferenceUtils.getString2("sp_key_of_note_list_pic_path_night"))
                            .key("type")
                            .value(1L)
                            .endObject();

                    //列表背景透明度
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_list_bg_alpha")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_list_bg_alpha", 153))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //夜间列表背景透明度
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_list_bg_alpha_night")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_list_bg_alpha_night", 153))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //列表字体大小
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_list_font_size")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //是否启用列表背景
                    js.object()
                            .key("key")
                            .value("sp_key_of_is_enable_list_bg")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_list_bg", false))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //是否启用列表背景-夜间
                    js.object()
                            .key("key")
                            .value("sp_key_of_is_enable_list_bg_night")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_list_bg_night", false))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //列表第一行使用加粗
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_list_first_line_bold")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_note_list_first_line_bold", false))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //列表第一行使用大字号
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_list_first_line_big")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_note_list_first_line_big", false))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //列表项圆角背景
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_list_round_border")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_note_list_round_border", true))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //显示省略号
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_list_show_ellipse")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_note_list_show_ellipse", false))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //最小行高
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_list_min_line_height")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_list_min_line_height", 55))
                            .key("type")
                            .value(0L)
                            .endObject();
                    break;
                // Edit page: picture paths, padding, background switches, background alpha, widget
                // alpha, and the custom font, time and character count colours for day and night.
                case 3:
                    //note_edit
                    //编辑页背景图
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_edit_pic_path")
                            .key("value")
                            .value(PreferenceUtils.getString2("sp_key_of_note_edit_pic_path"))
                            .key("type")
                            .value(1L)
                            .endObject();

                    //夜间编辑页背景图
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_edit_pic_path_night")
                            .key("value")
                            .value(PreferenceUtils.getString2("sp_key_of_note_edit_pic_path_night"))
                            .key("type")
                            .value(1L)
                            .endObject();

                    //编辑页字体间距
                    js.object()
                            .key("key")
                            .value("sp_key_of_edit_padding")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //是否启用编辑页背景
                    js.object()
                            .key("key")
                            .value("sp_key_of_is_enable_edit_bg")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg", false))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //启用编辑页夜间背景
                    js.object()
                            .key("key")
                            .value("sp_key_of_is_enable_edit_bg_night")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg_night", false))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //编辑页背景透明度
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_edit_bg_alpha")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_edit_bg_alpha", 153))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //组件背景透明度
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_widget_bg_alpha")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_widget_bg_alpha", 255))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //编辑页自定义笔记字体
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_font_color")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color", ResourceUtils.getResourceInt(R.color.note_font_default_day)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //编辑页自定义笔记字体-夜间
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_font_color_night")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night", ResourceUtils.getResourceInt(R.color.note_font_default_night)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //编辑页自定义时间标识-白天
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_edit_time_color_day")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_edit_time_color_day", ResourceUtils.getResourceInt(R.color.edit_time_color_day)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //编辑页自定义时间标识-夜间
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_edit_time_color_night")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_edit_time_color_night", ResourceUtils.getResourceInt(R.color.edit_time_color_night)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //编辑页自定义笔记字数标识-白天
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_edit_char_color_day")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_edit_char_color_day", ResourceUtils.getResourceInt(R.color.edit_char_color_day)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //编辑页自定义笔记字数标识-夜间
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_edit_char_color_night")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_edit_char_color_night", ResourceUtils.getResourceInt(R.color.edit_char_color_night)))
                            .key("type")
                            .value(0L)
                            .endObject();
                    break;
                // Toolbar: text sizes, text visibility, line counts and positions for both
                // editors, icon, background, text and to-do border colours, pen label texts, pen
                // colours and highlighter backgrounds. The four *_widget pen colour keys are also
                // written by group 5, so choosing both groups repeats those entries.
                case 4:
                    //tool
                    //笔记工具栏字号大小
                    js.object()
                            .key("key")
                            .value("sp_key_of_tool_text_size")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_tool_text_size", 16))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //笔记工具栏字号大小(markdown)
                    js.object()
                            .key("key")
                            .value("sp_key_of_tool_text_size_markdown")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_tool_text_size_markdown", 16))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //是否显示编辑栏文字
                    js.object()
                            .key("key")
                            .value("sp_key_of_is_show_tool_text")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_is_show_tool_text", true))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //是否显示编辑栏文字(markdown)
                    js.object()
                            .key("key")
                            .value("sp_key_of_is_show_tool_text_markdown")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_is_show_tool_text_markdown", true))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //工具栏自定义图标颜色-白天
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_tool_icon_color_day")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_icon_color_day", ResourceUtils.getResourceInt(R.color.text_main_day)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //白天待办边框
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_todo_uncheck_color_day")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_todo_uncheck_color_day", ResourceUtils.getResourceInt(R.color.todo_uncheck_default)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //夜间待办边框
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_todo_uncheck_color_night")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_todo_uncheck_color_night", ResourceUtils.getResourceInt(R.color.todo_uncheck_default)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //工具栏自定义图标颜色-夜间
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_tool_icon_color_night")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_icon_color_night", ResourceUtils.getResourceInt(R.color.tool_icon_default_night)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //工具栏自定义背景颜色-白天
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_tool_bg_color_day")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_day", ResourceUtils.getResourceInt(R.color.tool_bg_default_day)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //工具栏自定义背景颜色-夜间
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_tool_bg_color_night")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_night", ResourceUtils.getResourceInt(R.color.tool_bg_default_night)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //工具栏文字不透明-白天
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_tool_text_color_day")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_text_color_day",
                                    QMUIColorHelper.setColorAlpha(ResourceUtils.getResourceInt(R.color.text_main_day), 0.7f)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //工具栏文字不透明-夜间
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_tool_text_color_night")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_text_color_night",
                                    QMUIColorHelper.setColorAlpha(ResourceUtils.getResourceInt(R.color.tool_icon_default_night), 0.7f)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //工具栏行数
                    js.object()
                            .key("key")
                            .value("sp_key_of_tool_bar_lines")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //工具栏行数(markdown)
                    js.object()
                            .key("key")
                            .value("sp_key_of_tool_bar_lines_markdown")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines_markdown", 1))
                            .key("type")
                            .value(0L)
                            .endObject();

                    // One text entry per toolbar function, keyed by "sp_key_of_tool_text_header"
                    // plus its function code and holding its name; a null list adds nothing.
                    List<FunctionEntity> functions = FunctionSortUtils.loadFunctionSort(true);
                    if (functions != null) {
                        for (FunctionEntity entity : functions) {
                            js.object()
                                    .key("key")
                                    .value("sp_key_of_tool_text_header" + entity.getFunctionCode())
                                    .key("value")
                                    .value(entity.getName())
                                    .key("type")
                                    .value(1L)
                                    .endObject();
                        }
                    }

                    // Same for the markdown toolbar under the
                    // "sp_key_of_tool_markdown_text_header" prefix.
                    List<FunctionMarkdownEntity> markdownFunctions = FunctionMarkdownUtils.loadFunctionList(true);
                    if (markdownFunctions != null) {
                        for (FunctionMarkdownEntity entity : markdownFunctions) {
                            js.object()
                                    .key("key")
                                    .value("sp_key_of_tool_markdown_text_header" + entity.getFunctionCode())
                                    .key("value")
                                    .value(entity.getName())
                                    .key("type")
                                    .value(1L)
                                    .endObject();
                        }
                    }

                    //工具栏位置
                    js.object()
                            .key("key")
                            .value("sp_key_of_tool_bar_position")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_position", 0))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //工具栏位置(markdown)
                    js.object()
                            .key("key")
                            .value("sp_key_of_tool_bar_position_markdown")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_position_markdown", 0))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //黄笔文字
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_yellow_text")
                            .key("value")
                            .value(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_yellow_text",
                                    AppContextHolder.getContext().getString(R.string.yellow_label)))
                            .key("type")
                            .value(1L)
                            .endObject();

                    //蓝笔文字
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_blue_text")
                            .key("value")
                            .value(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_blue_text",
                                    AppContextHolder.getContext().getString(R.string.blue_label)))
                            .key("type")
                            .value(1L)
                            .endObject();

                    //绿笔文字
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_green_text")
                            .key("value")
                            .value(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_green_text",
                                    AppContextHolder.getContext().getString(R.string.green_label)))
                            .key("type")
                            .value(1L)
                            .endObject();

                    //红笔文字
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_red_text")
                            .key("value")
                            .value(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_red_text",
                                    AppContextHolder.getContext().getString(R.string.red_label)))
                            .key("type")
                            .value(1L)
                            .endObject();

                    //黄笔文字-编辑前景
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_yellow")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", ResourceUtils.getResourceInt(R.color.code_yellow_text)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //黄笔文字-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_yellow_widget")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget", ResourceUtils.getResourceInt(R.color.code_yellow_text)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //蓝笔文字-编辑前景
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_blue")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", ResourceUtils.getResourceInt(R.color.code_blue_text)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //蓝笔文字-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_blue_widget")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget", ResourceUtils.getResourceInt(R.color.code_blue_text)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //绿笔文字-编辑前景
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_green")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", ResourceUtils.getResourceInt(R.color.code_green_text)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //绿笔文字-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_green_widget")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget", ResourceUtils.getResourceInt(R.color.code_green_text)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //红笔文字-编辑前景
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_red")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", ResourceUtils.getResourceInt(R.color.code_red_text)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //红笔文字-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_red_widget")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget", ResourceUtils.getResourceInt(R.color.code_red_text)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //黄荧光笔背景
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_yellow_bg")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg", ResourceUtils.getResourceInt(R.color.code_yellow_bg)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //蓝荧光笔背景
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_blue_bg")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg", ResourceUtils.getResourceInt(R.color.code_blue_bg)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //绿荧光笔背景
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_green_bg")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg", ResourceUtils.getResourceInt(R.color.code_green_bg)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //红荧光笔背景
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_red_bg")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg", ResourceUtils.getResourceInt(R.color.code_red_bg)))
                            .key("type")
                            .value(0L)
                            .endObject();
                    break;
                // Widget: line spacing, font size and colour, pen colours, highlighter and title
                // backgrounds, background and title colours, minimum height, title and time
                // switches, screen adaptation and background picture switch. The widget font
                // colour falls back to the edit page font colour when unset.
                case 5:
                    //widget
                    //行距
                    js.object()
                            .key("key")
                            .value("sp_key_of_line_spacing_widget")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing_widget", 2))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //组件文字大小
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_widget_font_size")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_widget_font_size", 14))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //自定义字体颜色-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_font_color_widget")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_widget"
                                    , PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color", ResourceUtils.getResourceInt(R.color.note_font_default_day))))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //黄笔文字-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_yellow_widget")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget", ResourceUtils.getResourceInt(R.color.code_yellow_text)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //蓝笔文字-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_blue_widget")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget", ResourceUtils.getResourceInt(R.color.code_blue_text)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //绿笔文字-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_green_widget")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget", ResourceUtils.getResourceInt(R.color.code_green_text)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //红笔文字-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_red_widget")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget", ResourceUtils.getResourceInt(R.color.code_red_text)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //黄荧光笔背景-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_yellow_widget_bg")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget_bg", ResourceUtils.getResourceInt(R.color.code_yellow_widget_bg)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //黄荧光笔标题背景-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_yellow_widget_title_bg")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget_title_bg", ResourceUtils.getResourceInt(R.color.code_yellow_widget_bg)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //蓝荧光笔背景-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_blue_widget_bg")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget_bg", ResourceUtils.getResourceInt(R.color.code_blue_widget_bg)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //蓝荧光笔标题背景-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_blue_widget_title_bg")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget_title_bg", ResourceUtils.getResourceInt(R.color.code_blue_widget_bg)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //绿荧光笔背景-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_green_widget_bg")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget_bg", ResourceUtils.getResourceInt(R.color.code_green_widget_bg)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //绿荧光笔标题背景-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_green_widget_title_bg")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget_title_bg", ResourceUtils.getResourceInt(R.color.code_green_widget_bg)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //红荧光笔背景-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_red_widget_bg")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget_bg", ResourceUtils.getResourceInt(R.color.code_red_widget_bg)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //红荧光笔标题背景-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_color_code_red_widget_title_bg")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget_title_bg", ResourceUtils.getResourceInt(R.color.code_red_widget_bg)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //自定义组件背景色-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_widget_bg_color")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_widget_bg_color", ResourceUtils.getResourceInt(R.color.widget_bg_default)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //组件内容最小高度
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_widget_min_line_height")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_widget_min_line_height", 45))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //自定义标题背景色-组件
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_custom_widget_title_bg_color")
                            .key("value")
                            .value(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_widget_title_bg_color", ResourceUtils.getResourceInt(R.color.widget_bg_default)))
                            .key("type")
                            .value(0L)
                            .endObject();

                    //启用组件标题
                    js.object()
                            .key("key")
                            .value("sp_key_of_is_enable_widget_title")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_widget_title", true))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //组件隐藏时间
                    js.object()
                            .key("key")
                            .value("sp_key_of_app_widget_hide_time")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_app_widget_hide_time", false))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //屏幕适配
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_screen_adapt_enable")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_note_screen_adapt_enable", false))
                            .key("type")
                            .value(2L)
                            .endObject();

                    //组件背景图片
                    js.object()
                            .key("key")
                            .value("sp_key_of_is_enable_widget_bg_pic")
                            .key("value")
                            .value(PreferenceUtils.getBoolean2("sp_key_of_is_enable_widget_bg_pic", false))
                            .key("type")
                            .value(2L)
                            .endObject();
                    break;
                // Font: the stored font path, or null when none is set.
                case 6:
                    //字体
                    //使用字体
                    js.object()
                            .key("key")
                            .value("sp_key_of_note_font")
                            .key("value")
                            .value(PreferenceUtils.getString2("sp_key_of_note_font"))
                            .key("type")
                            .value(1L)
                            .endObject();
                    break;
            }

        }

        // The array is closed before the outer object, the reverse of the order they were opened
        // in; toString then returns the finished JSON.
        js.endArray()
                .endObject();
        return js.toString();
    }

    /**
     * Inserts an unmanaged note as is after cancelling any open transaction; a failure is printed
     * nowhere and cancelled.
     */
    public static void insertNote(Realm realm, Note note) {
        try {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            realm.insert(note);
            realm.commitTransaction();
        } catch (Throwable throwable) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Counts notes with one fixed id and reports whether any exist; a failed count reads as false.
     */
    public static boolean hasWelcomeNote(Realm realm) {
        long num = 0;
        try {
            num = realm.where(Note.class).equalTo("id", 1585801347L).count();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num > 0;
    }

    /**
     * Pins the note and stamps timeMills, so edit-time sort codes treat it as a fresh edit; an
     * unknown id commits an empty transaction.
     */
    public static void setNoteTop(Realm realm, long id) {
        try {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            Note temp = realm.where(Note.class).equalTo("id", id).findFirst();
            if (temp != null) {
                temp.setTop(true);
                temp.setTimeMills(System.currentTimeMillis());
            }
            realm.commitTransaction();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Returns the mind map table created at that time; 0 is treated as no time and returns null
     * without querying.
     */
    public static NoteMapTable findMindMapTable(long createTime) {
        if (createTime == 0) {
            return null;
        }
        return LitePal.where("createTime = ?", createTime + "")
                .findFirst(NoteMapTable.class);
    }

    /**
     * Soft delete: sets isDelete, drops the password and selection flags and stamps timeMills; the
     * row stays in Realm and queryDeletedNotes lists it.
     */
    public static void markNoteDeleted(Realm realm, long id) {
        try {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            Note temp = realm.where(Note.class).equalTo("id", id).findFirst();
            if (temp != null) {
                temp.setDelete(true);
                temp.setPassword(null);
                temp.setShowCb(false);
                temp.setSelected(false);
                temp.setTimeMills(System.currentTimeMillis());
            }
            realm.commitTransaction();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Reports whether any note's content, soft-deleted notes included, contains the marker tail
     * "," + id + "</mindMap>"; for id 42 that is ",42</mindMap>". A failed query counts as
     * referenced, so cleanup keeps data it cannot check.
     */
    public static boolean isMindMapReferenced(Realm realm, long createTime) {
        if (TextUtils.isEmpty(createTime + "")) {
            return true;
        }

        long num = 0;
        try {
            num = realm.where(Note.class).contains("content",
                    "," + createTime + "</mindMap>")
                    .count();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return true;
        }
        return num > 0;
    }

    /**
     * Ignores empty words; otherwise updates the matching row's last-use time and count, or adds a
     * row with a count of 1.
     */
    public static void recordSearchWord(String word) {
        if (TextUtils.isEmpty(word)) return;
        NoteSearchHistory history = LitePal.where("searchWord = ?", word)
                .findFirst(NoteSearchHistory.class);
        if (history != null) {
            history.setLastUseTime(System.currentTimeMillis());
            history.setUseTimes(history.getUseTimes() + 1);
            history.save();
        } else {
            history = new NoteSearchHistory();
            history.setSearchWord(word);
            history.setCreateTime(System.currentTimeMillis());
            history.setLastUseTime(System.currentTimeMillis());
            history.setUseTimes(1);
            history.save();
        }
    }

    /**
     * Whether any mind map node was created at that time; 0 returns false without querying.
     */
    public static boolean hasMapNodeTable(long createTime) {
        if (createTime == 0) {
            return false;
        }
        return LitePal.where("createTime = ?", createTime + "")
                .count(NoteMapNodeTable.class) != 0;
    }

    /**
     * Unpins the note and stamps timeMills, mirroring setNoteTop.
     */
    public static void unsetNoteTop(Realm realm, long id) {
        try {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            Note temp = realm.where(Note.class).equalTo("id", id).findFirst();
            if (temp != null) {
                temp.setTop(false);
                temp.setTimeMills(System.currentTimeMillis());
            }
            realm.commitTransaction();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Reports whether a note with the id exists and, when an origin root is known, rewrites its
     * picture, voice, first picture, background and content paths through convertImgPath. With a
     * null root only existence is checked. A failure in the lookup gives false; a failure after
     * the note is found still gives true because the note exists.
     */
    public static boolean rewriteNotePaths(Realm realm, String originImgPath, long id) {
        Note storeNote;
        try {
            if (originImgPath == null) {
                return realm.where(Note.class).equalTo("id", id).count() > 0;
            }
            storeNote = realm.where(Note.class).equalTo("id", id).findFirst();
        } catch (Throwable error) {
            return false;
        }
        if (storeNote != null) {
            try {
                realm.beginTransaction();
                String picFilePath = storeNote.getPicFilePath();
                String voiceFilePath = storeNote.getVoiceFilePath();
                String firstImgPath = storeNote.getFirstImgPath();
                String bgFilePath = storeNote.getBgFilePath();
                String content = storeNote.getContent();

                picFilePath = convertImgPath(picFilePath, originImgPath);
                voiceFilePath = convertImgPath(voiceFilePath, originImgPath);
                firstImgPath = convertImgPath(firstImgPath, originImgPath);
                bgFilePath = convertImgPath(bgFilePath, originImgPath);
                content = convertImgPath(content, originImgPath);

                storeNote.setPicFilePath(picFilePath);
                storeNote.setVoiceFilePath(voiceFilePath);
                storeNote.setFirstImgPath(firstImgPath);
                storeNote.setBgFilePath(bgFilePath);
                storeNote.setContent(content);
                realm.commitTransaction();
                return true;
            } catch (Throwable error) {
                //便签已存在，即使路径未能更新
                return true;
            }
        }
        return false;
    }

    /**
     * Removes passwords from notes in directory 123, in one transaction opened only when such
     * notes exist.
     */
    private static void clearDefaultDirPassword(Realm realm) {
        RealmResults<Note> pwdNotes = realm.where(Note.class).equalTo("dirId", 123L)
                .isNotNull("password")
                .findAll();
        if (pwdNotes != null) {
            try {
                if (pwdNotes.size() > 0) {
                    realm.beginTransaction();
                    for (Note note : pwdNotes) {
                        note.setPassword(null);
                    }
                    realm.commitTransaction();
                }
            } catch (Throwable throwable) {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
            }
        }
    }

    /**
     * Like isDirPresent, but a failed count reads as false.
     */
    public static boolean isDirExists(Realm realm, long dirId) {
        try {
            long total = realm.where(NoteDir.class).equalTo("id", dirId).count();
            return total > 0;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Deletes every stored search word.
     */
    public static void clearSearchHistory() {
        LitePal.deleteAll(NoteSearchHistory.class);
    }

    /**
     * Counts undeleted notes in the directory; a Realm error is not caught here.
     */
    public static boolean hasVisibleNotesInDir(Realm realm, long dirId) {
        long validNoteCount = realm.where(Note.class).equalTo("dirId", dirId)
                .and().equalTo("isDelete", false).count();
        return validNoteCount > 0;
    }

    /**
     * Deletes every LitePal table and mind map whose id no note content references, along with the
     * table's rows and cells or the map's nodes. References are found by isTableReferenced and
     * isMindMapReferenced, which treat failures as referenced. With toast set, the default Realm
     * file is also compacted and a short toast shown.
     */
    public static void cleanOrphanTables(Realm realm, boolean toast) {
        List<NoteTable> tables = LitePal.findAll(NoteTable.class);
        List<NoteMapTable> mapTables = LitePal.findAll(NoteMapTable.class);
        if (!CollectionUtils.isEmpty(tables)) {
            for (NoteTable table : tables) {
                if (!isTableReferenced(realm, table.getId())) {
                    LitePal.delete(NoteTable.class, table.getId());
                    String[] conditions1 = {"tableId = ?", table.getId() + ""};
                    LitePal.deleteAll(NoteTableRow.class, conditions1);
                    String[] conditions2 = {"tableId = ?", table.getId() + ""};
                    LitePal.deleteAll(NoteTableCol.class, conditions2);
                }
            }
        }
        if (!CollectionUtils.isEmpty(mapTables)) {
            for (NoteMapTable table : mapTables) {
                if (!isMindMapReferenced(realm, table.getId())) {
                    LitePal.delete(NoteMapTable.class, table.getId());
                    String[] conditions1 = {"tableId = ?", table.getId() + ""};
                    LitePal.deleteAll(NoteMapNodeTable.class, conditions1);
                }
            }
        }
        if (toast) {
            RealmConfiguration defaultConfiguration = Realm.getDefaultConfiguration();
            if (defaultConfiguration != null) {
                // Compaction works on the file of the default configuration; without one it is
                // skipped and the toast still shows.
                Realm.compactRealm(defaultConfiguration);
            }
            ToastHelper.showShortToast("清理完成～");
        }
    }

    /**
     * Returns the table created at that time; 0 returns null without querying.
     */
    public static NoteTable findTableByTime(long createTime) {
        if (createTime == 0) {
            return null;
        }
        return LitePal.where("createTime = ?", createTime + "")
                .findFirst(NoteTable.class);
    }

    /**
     * Null-safe close that skips an already closed Realm and prints any error instead of throwing.
     */
    public static void closeRealm(Realm realm) {
        try {
            if (realm != null) {
                if (!realm.isClosed()) {
                    realm.close();
                }
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Whether any table cell was created at that time; 0 returns false without querying.
     */
    public static boolean hasTableCols(long createTime) {
        if (createTime == 0) {
            return false;
        }
        return LitePal.where("createTime = ?", createTime + "")
                .count(NoteTableCol.class) != 0;
    }

    /**
     * Deep-copies a table: a new table row, then each row and its cells, all with fresh
     * timestamps. Copied rows point at the new table id and copied cells at both the new table id
     * and the new row id, while cells are looked up through the old row id. A row whose save fails
     * takes no cells. For table 5 with two rows of three cells, a new table such as 9 gets two
     * rows and six cells. Returns the new id, or 0 when the source is missing or cannot be copied.
     */
    public static long copyTable(long tableId) {
        NoteTable table = LitePal.find(NoteTable.class, tableId);
        if (table != null) {
            NoteTable noteTable = new NoteTable();
            noteTable.setCreateTime(System.currentTimeMillis());
            noteTable.setHandWH(table.isHandWH());
            noteTable.setNoteId(table.getNoteId());
            noteTable.setUpdateTime(System.currentTimeMillis());
            if (noteTable.save()) {
                List<NoteTableRow> rows = LitePal.where("tableId = ?", tableId + "").find(NoteTableRow.class);
                if (!CollectionUtils.isEmpty(rows)) {
                    for (NoteTableRow row : rows) {
                        NoteTableRow tableRow = new NoteTableRow();
                        tableRow.setCreateTime(System.currentTimeMillis());
                        tableRow.setUpdateTime(System.currentTimeMillis());
                        tableRow.setNoteId(row.getNoteId());
                        tableRow.setRowHeight(row.getRowHeight());
                        tableRow.setRowIndex(row.getRowIndex());
                        tableRow.setTableId(noteTable.getId());
                        if (tableRow.save()) {
                            List<NoteTableCol> cols = LitePal.where("rowId = ?", row.getId() + "").find(NoteTableCol.class);
                            if (!CollectionUtils.isEmpty(cols)) {
                                for (NoteTableCol col : cols) {
                                    NoteTableCol tableCol = new NoteTableCol();
                                    tableCol.setCreateTime(System.currentTimeMillis());
                                    tableCol.setUpdateTime(System.currentTimeMillis());
                                    tableCol.setNoteId(col.getNoteId());
                                    tableCol.setBgColor(col.getBgColor());
                                    tableCol.setBold(col.isBold());
                                    tableCol.setColIndex(col.getColIndex());
                                    tableCol.setColWidth(col.getColWidth());
                                    tableCol.setTableId(noteTable.getId());
                                    tableCol.setGravity(col.getGravity());
                                    tableCol.setText(col.getText());
                                    tableCol.setTextColor(col.getTextColor());
                                    tableCol.setItalic(col.isItalic());
                                    tableCol.setBorderColor(col.getBorderColor());
                                    tableCol.setBorderWidth(col.getBorderWidth());
                                    tableCol.setRowId(tableRow.getId());
                                    tableCol.setTextSize(col.getTextSize());
                                    tableCol.setPadding(col.getPadding());
                                    tableCol.save();
                                }
                            }
                        }
                    }
                }
                return noteTable.getId();
            }
        }
        return 0;
    }

    /**
     * Whether any table row was created at that time; 0 returns false without querying.
     */
    public static boolean hasTableRows(long createTime) {
        if (createTime == 0) {
            return false;
        }
        return LitePal.where("createTime = ?", createTime + "")
                .count(NoteTableRow.class) != 0;
    }

    /**
     * Counts soft-deleted notes; 0 on failure.
     */
    public static long countDeletedNotes(Realm realm) {
        try {
            return realm.where(Note.class).equalTo("isDelete", true).count();
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Like isMindMapReferenced for tables: any note content containing "," + id + "</table>"
     * counts, and a failed query counts as referenced.
     */
    public static boolean isTableReferenced(Realm realm, long createTime) {
        if (TextUtils.isEmpty(createTime + "")) {
            return true;
        }

        long num = 0;
        try {
            num = realm.where(Note.class).contains("content",
                    "," + createTime + "</table>")
                    .count();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return true;
        }
        return num > 0;
    }

    /**
     * Returns the id of the directory with this name under parent pid, creating it when missing
     * with a System.nanoTime() id and a dirCount of 0. Names only clash under the same parent.
     * Returns -1 when the lookup or insert fails.
     */
    public static long getOrCreateDir(Realm realm, String dirName, long pid) {
        try {
            NoteDir dir = realm.where(NoteDir.class).equalTo("name", dirName)
                    .equalTo("pid", pid)
                    .findFirst();
            if (dir == null) {
                dir = new NoteDir();
                dir.setId(System.nanoTime());
                dir.setName(dirName);
                dir.setPid(pid);
                dir.setDirCount(0);

                // The insert needs its own transaction, so one left open by the caller is
                // cancelled first.
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                realm.beginTransaction();
                realm.insert(dir);
                realm.commitTransaction();
            }
            return dir.getId();
        } catch (Throwable throwable) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
        return -1;
    }

    /**
     * LIKE search for the id anywhere in a theme's content; null gives false.
     */
    public static boolean hasThemeContaining(String themeUuid) {
        if (themeUuid == null) return false;
        return LitePal.where("content like ?", "%" + themeUuid + "%")
                .count(NoteTheme.class) > 0;
    }

    /**
     * Applies the sort code table of queryNotesInDir to a caller's query and returns it
     * unexecuted, so the caller can add filters or run findAll.
     */
    public static RealmQuery sortQuery(Realm realm, RealmQuery query, long dirId) {
        int sortType = getSortStyle(realm, dirId, PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1));
        switch (sortType) {
            default:
            case 0:
                return query.sort(new String[]{"isTop", "level", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING});
            case 1:
                return query.sort(new String[]{"isTop", "level", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING});
            case 2:
                return query.sort(new String[]{"isTop", "level", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING});
            case 7:
                return query.sort(new String[]{"isTop", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING});
            case 8:
                return query.sort(new String[]{"isTop", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
            case 3:
                return query.sort(new String[]{"isTop", "level", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
            case 4:
                return query.sort(new String[]{"isTop", "level", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
            case 5:
                return query.sort(new String[]{"isTop", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING});
            case 6:
                return query.sort(new String[]{"isTop", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
            case 12:
                return query.sort(new String[]{"isTop", "level", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
            case 13:
                return query.sort(new String[]{"isTop", "level", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING});
            case 14:
                return query.sort(new String[]{"isTop", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
            case 15:
                return query.sort(new String[]{"isTop", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING});
            case 9:
                return query.sort(new String[]{"isTop", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
            case 10:
                return query.sort(new String[]{"isTop", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING, Sort.DESCENDING});
            case 11:
                return query.sort(new String[]{"isTop", "level", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING, Sort.DESCENDING});
        }
    }

    /**
     * Imports a backup JSON into the current directory. LitePal tables and mind maps are saved
     * first, each save recording the backup id and new id at the same index in parallel lists.
     * Notes are then written in one asynchronous Realm transaction that rewrites paths and block
     * ids with those lists and moves every LitePal row tied to a note's backup id over to its
     * final id. With cover, notes whose id already exists are added again under a new id; without
     * it they are updated in place.
     */
    public static void importBackup(Realm realm, File backupFile, boolean forNoTranslate, boolean cover, long curDirId, ImportCallback callback) {
        String fileContent = FileUtils.readTextFile(backupFile);
        Gson gson = new Gson();
        TransferEntity source;
        try {
            source = gson.fromJson(fileContent, TransferEntity.class);
            // A file that parses to null, for example an empty one, ends the import without any
            // callback.
            if (source == null) {
                return;
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onImportError("JSON解析出错了，" + e.getMessage());
            }
            return;
        }

        final List<Long> oldTableIds = new ArrayList<>();
        final List<Long> newTableIds = new ArrayList<>();
        final List<Long> oldMapIds = new ArrayList<>();
        final List<Long> newMapIds = new ArrayList<>();
        // Held in a one-element array so the anonymous transaction below can reassign it, since
        // captured locals must be effectively final. When the backup has no root, the first note
        // with pictures supplies one and later notes reuse it.
        final String[] originPath = {source.getOriginImgPath()};

        //表格数据
        List<BackupEntity.NoteTableEntity> tables = source.getTables();
        if (!CollectionUtils.isEmpty(tables)) {
            for (BackupEntity.NoteTableEntity table : tables) {
                NoteTable noteTable = new NoteTable();
                noteTable.setUpdateTime(table.getUpdateTime());
                noteTable.setCreateTime(table.getCreateTime());
                noteTable.setHandWH(table.isHandWH());
                noteTable.setNoteId(table.getNoteId());
                // Ids are added only after a successful save, so both lists grow together and
                // index i always pairs one backup id with its new id.
                if (noteTable.save()) {
                    oldTableIds.add(table.getId());
                    newTableIds.add(noteTable.getId());
                    List<BackupEntity.NoteTableEntity.NoteTableRowEntity> rows = table.getRows();
                    if (!CollectionUtils.isEmpty(rows)) {
                        for (BackupEntity.NoteTableEntity.NoteTableRowEntity rowEntity : rows) {
                            NoteTableRow row = new NoteTableRow();
                            row.setRowIndex(rowEntity.getRowIndex());
                            row.setTableId(noteTable.getId());
                            row.setCreateTime(rowEntity.getCreateTime());
                            row.setUpdateTime(rowEntity.getUpdateTime());
                            row.setRowHeight(rowEntity.getRowHeight());
                            row.setNoteId(rowEntity.getNoteId());
                            if (row.save()) {
                                List<BackupEntity.NoteTableEntity.NoteTableRowEntity.NoteTableColEntity> cols = rowEntity.getCols();
                                if (!CollectionUtils.isEmpty(cols)) {
                                    for (BackupEntity.NoteTableEntity.NoteTableRowEntity.NoteTableColEntity colEntity : cols) {
                                        NoteTableCol col = new NoteTableCol();
                                        col.setCreateTime(colEntity.getCreateTime());
                                        col.setUpdateTime(colEntity.getUpdateTime());
                                        col.setTextSize(colEntity.getTextSize());
                                        col.setColWidth(colEntity.getColWidth());
                                        col.setTableId(noteTable.getId());
                                        col.setTextColor(colEntity.getTextColor());
                                        col.setText(colEntity.getText());
                                        col.setItalic(colEntity.isItalic());
                                        col.setBold(colEntity.isBold());
                                        // A stored gravity of 0 becomes Gravity.CENTER, so cells
                                        // saved without a gravity come back centred.
                                        col.setGravity(colEntity.getGravity() == 0 ? Gravity.CENTER : colEntity.getGravity());
                                        col.setBorderWidth(colEntity.getBorderWidth());
                                        col.setBorderColor(colEntity.getBorderColor());
                                        col.setBgColor(colEntity.getBgColor());
                                        col.setColIndex(colEntity.getColIndex());
                                        col.setNoteId(colEntity.getNoteId());
                                        col.setRowId(row.getId());
                                        col.save();
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

        //思维导图
        List<BackupEntity.NoteMindMapEntity> mindMapEntities = source.getMindMaps();
        if (!CollectionUtils.isEmpty(mindMapEntities)) {
            for (BackupEntity.NoteMindMapEntity mapEntity : mindMapEntities) {
                NoteMapTable mapTable = new NoteMapTable();
                mapTable.setUpdateTime(mapEntity.getUpdateTime());
                mapTable.setCreateTime(mapEntity.getCreateTime());
                mapTable.setNoteId(mapEntity.getNoteId());
                if (mapTable.save()) {
                    oldMapIds.add(mapEntity.getId());
                    newMapIds.add(mapTable.getId());
                    // The root node is saved with pid 0, and its children go through
                    // saveMindMapNodes with the root's new id as their parent.
                    BackupEntity.NoteMindMapEntity.NoteMindMapNodeEntity nodeEntity = mapEntity.getNode();
                    final NoteMapNodeTable node = new NoteMapNodeTable();
                    node.setContent(nodeEntity.getContent());
                    node.setTextColor(nodeEntity.getTextColor());
                    node.setTextSize(nodeEntity.getTextSize());
                    node.setPosition(nodeEntity.getPosition());
                    node.setLineColor(nodeEntity.getLineColor());
                    node.setBorderColor(nodeEntity.getBorderColor());
                    node.setBgColor(nodeEntity.getBgColor());
                    node.setPid(0);
                    node.setTableId(mapTable.getId());
                    node.setCreateTime(nodeEntity.getCreateTime());
                    node.setUpdateTime(nodeEntity.getUpdateTime());
                    node.setNoteId(nodeEntity.getNoteId());
                    if (node.save()) {
                        List<BackupEntity.NoteMindMapEntity.NoteMindMapNodeEntity> nodesOfNode = nodeEntity.getNodes();
                        if (!CollectionUtils.isEmpty(nodesOfNode)) {
                            saveMindMapNodes(nodesOfNode, mapTable.getId(), node.getId());
                        }
                    }
                }
            }
        }

        List<BackupEntity.DirEntity.NoteEntity> notes = source.getNotes();
        if (!CollectionUtils.isEmpty(notes)) {
            // The body runs on a background thread with its own Realm, which shadows the outer
            // parameter. The LitePal writes inside it are separate from the Realm transaction, so
            // a Realm failure leaves them in place.
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (BackupEntity.DirEntity.NoteEntity entity : notes) {
                        final long dbId = entity.getId();
                        if (originPath[0] == null) {
                            originPath[0] = getImageDirPath(entity.getContent(), entity.getPicFilePath());
                        }

                        // Also reports whether a note with the backup's id already exists, which
                        // decides between creating and updating.
                        final boolean exists = rewriteNotePaths(realm, originPath[0], dbId);

                        final Note icon;
                        // A new note is built when cover is set or no note has the id: a clash
                        // under cover gets a fresh System.nanoTime() id, otherwise the backup's id
                        // is kept. Timestamps, time and date come from the backup only on this
                        // path.
                        if (cover || !exists) {
                            icon = new Note();
                            icon.setId(exists ? System.nanoTime() : dbId);
                            icon.setTimeMills(entity.getTimeMills());
                            icon.setCreateTimeMills(entity.getCreateTimeMills());
                            icon.setTime(entity.getTime());
                            icon.setDate(entity.getDate());
                        } else {
                            // Updating in place first clears the note's LitePal tables and mind
                            // maps that no content references, and its text styles.
                            icon = getNote(realm, dbId);
                            if (icon != null) {
                                //更新Note
                                deleteNoteChildren(realm, dbId);
                            }
                        }

                        if (icon == null) {
                            continue;
                        }

                        // With forNoTranslate, the picture path is kept as stored, background and
                        // first picture paths get the current directory in front through
                        // toAbsolutePath, and content is rebuilt from the styles; otherwise these
                        // fields hold paths under originPath and go through convertImgPath and
                        // remapBlockIds. Voice paths always go through convertImgPath.
                        icon.setPicFilePath(forNoTranslate ? entity.getPicFilePath() : convertImgPath(entity.getPicFilePath(), originPath[0]));
                        icon.setShowCb(false);
                        icon.setDelete(entity.isDelete());
                        icon.setPassword(null);
                        icon.setSelected(false);
                        icon.setLevel(entity.getLevel());
                        // Every imported note lands in the current directory, with 0 mapped to
                        // directory 123, and loses its password.
                        icon.setDirId(curDirId == 0 ? 123L : curDirId);
                        icon.setTitle(forNoTranslate ? removeObjectChars(entity.getTitle()) : entity.getTitle());
                        String content = forNoTranslate ? buildContentFromStyles(entity.getContent(), entity.getStyles(), oldTableIds, newTableIds, oldMapIds, newMapIds) :
                                remapBlockIds(entity.getContent(), originPath[0], oldTableIds, newTableIds, oldMapIds, newMapIds);
                        icon.setContent(content);
                        String preText = entity.getPreviewContent();
                        // A backup note without a preview gets one built from its title.
                        if (preText == null) {
                            preText = buildPreviewText(entity.getTitle());
                        }
                        icon.setPreviewContent(preText);
                        icon.setHint(entity.isHint());
                        icon.setTop(entity.isTop());
                        icon.setHintTime(entity.getHintTime());
                        icon.setVoiceFilePath(convertImgPath(entity.getVoiceFilePath(), originPath[0]));
                        icon.setVoiceDuration(entity.getVoiceDuration());
                        icon.setFirstLetter(entity.getFirstLetter());
                        icon.setColorCode(entity.getColorCode());
                        icon.setCustomColor(entity.getCustomColor());
                        icon.setBgFilePath(forNoTranslate ? toAbsolutePath(entity.getBgFilePath()) : convertImgPath(entity.getBgFilePath(), originPath[0]));
                        icon.setMarkdown(entity.isMarkdown());
                        icon.setLastSelection(entity.getLastSelection());
                        icon.setLastScrollY(entity.getLastScrollY());
                        icon.setLastWebScrollY(entity.getLastWebScrollY());
                        icon.setFirstImgPath(forNoTranslate ? toAbsolutePath(entity.getFirstImgPath()) : convertImgPath(entity.getFirstImgPath(), originPath[0]));

                        // Only a new object needs insert; an existing managed note has already
                        // been changed in place inside this transaction.
                        if (cover || !exists) {
                            //保存新数据到数据库
                            realm.insert(icon);
                        }

                        //更新文本样式
                        final List<BackupEntity.DirEntity.NoteEntity.NoteTextStyleEntity> styles = entity.getStyles();
                        // Styles are replaced rather than merged: all styles for the final note id
                        // are deleted, then each backup style is saved with a System.nanoTime()
                        // creation time.
                        if (!CollectionUtils.isEmpty(styles)) {
                            String[] conditions = new String[]{"noteId = ?", icon.getId() + ""};
                            LitePal.deleteAll(NoteTextStyle.class, conditions);
                            for (BackupEntity.DirEntity.NoteEntity.NoteTextStyleEntity style : styles) {
                                NoteTextStyle realStyle = new NoteTextStyle();
                                realStyle.setSpanStart(style.getSpanStart());
                                realStyle.setSpanEnd(style.getSpanEnd());
                                realStyle.setSpanType(style.getSpanType());
                                realStyle.setAlignType(style.getAlignType());
                                realStyle.setImgPath(style.getImgPath());
                                realStyle.setCreateTime(System.nanoTime());
                                realStyle.setTextSize(style.getTextSize());
                                realStyle.setTextColor(style.getTextColor());
                                realStyle.setRelativeId(style.getRelativeId());
                                realStyle.setNoteId(icon.getId());
                                realStyle.save();
                            }
                        }
                        //更新noteId

                        ContentValues values = new ContentValues();
                        // Moves every LitePal table, row, cell, mind map and node whose noteId is
                        // the backup's id to the note's final id; when the id was kept this writes
                        // the same value back.
                        values.put("noteId", icon.getId());
                        String[] conditions1 = {"noteId = ?", dbId + ""};
                        LitePal.updateAll(NoteTable.class, values, conditions1);

                        String[] conditions2 = {"noteId = ?", dbId + ""};
                        LitePal.updateAll(NoteTableRow.class, values, conditions2);

                        String[] conditions3 = {"noteId = ?", dbId + ""};
                        LitePal.updateAll(NoteTableCol.class, values, conditions3);

                        final String[] conditions4 = new String[]{"noteId = ?", dbId + ""};
                        LitePal.updateAll(NoteMapTable.class, values, conditions4);

                        final String[] conditions5 = new String[]{"noteId = ?", dbId + ""};
                        LitePal.updateAll(NoteMapNodeTable.class, values, conditions5);
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    // Success and failure both delete the temporary backup directory; only success
                    // shows the toast.
                    FileUtils.deleteFile(FileUtils.getTempBackupDir().getAbsolutePath());
                    ToastHelper.showShortToast("导入成功～");
                    if (callback != null) {
                        callback.onImportSuccess();
                    }
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    FileUtils.deleteFile(FileUtils.getTempBackupDir().getAbsolutePath());
                    if (callback != null) {
                        callback.onImportError("导入失败～，错误信息：" + error.toString());
                    }
                }
            });
        } else {
            // A backup without notes still counts as a success once its tables and mind maps are
            // saved.
            FileUtils.deleteFile(FileUtils.getTempBackupDir().getAbsolutePath());
            if (callback != null) {
                callback.onImportSuccess();
            }
        }

    }

    /**
     * Sorts results with the directory's sort code, or the global one, using the table from
     * queryNotesInDir; null results come back as null, and sorting produces a new results view.
     */
    public static RealmResults sortResults(Realm realm, RealmResults results, long dirId) {
        int sortType = getSortStyle(realm, dirId, PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1));
        if (results != null) {
            switch (sortType) {
                default:
                case 0:
                    return results.sort(new String[]{"isTop", "level", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING});
                case 1:
                    return results.sort(new String[]{"isTop", "level", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING});
                case 2:
                    return results.sort(new String[]{"isTop", "level", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 7:
                    return results.sort(new String[]{"isTop", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING});
                case 8:
                    return results.sort(new String[]{"isTop", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
                case 3:
                    return results.sort(new String[]{"isTop", "level", "timeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 4:
                    return results.sort(new String[]{"isTop", "level", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 5:
                    return results.sort(new String[]{"isTop", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING});
                case 6:
                    return results.sort(new String[]{"isTop", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
                case 12:
                    return results.sort(new String[]{"isTop", "level", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 13:
                    return results.sort(new String[]{"isTop", "level", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING});
                case 14:
                    return results.sort(new String[]{"isTop", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
                case 15:
                    return results.sort(new String[]{"isTop", "hintTime"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING});
                case 9:
                    return results.sort(new String[]{"isTop", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING});
                case 10:
                    return results.sort(new String[]{"isTop", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING, Sort.DESCENDING});
                case 11:
                    return results.sort(new String[]{"isTop", "level", "firstLetter", "createTimeMills"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.DESCENDING, Sort.DESCENDING});
            }
        }
        return results;
    }

    /**
     * Reports whether any note, soft-deleted ones included, mentions the path in its content,
     * picture, background or voice field. Empty paths and ".pen" files always count as referenced,
     * as does any failure, so a caller deleting unreferenced files keeps those. Matching is by
     * substring, so "a.png" is also found inside "/x/ba.png". Opens and closes its own default
     * Realm.
     */
    public static boolean isFileReferenced(String path) {
        if (TextUtils.isEmpty(path)) {
            return true;
        }
        if (path.endsWith(".pen")) {
            return true;
        }
        long count;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            count = realm.where(Note.class)
                    .contains("content", path)
                    .or()
                    .contains("picFilePath", path)
                    .or()
                    .contains("bgFilePath", path)
                    .or()
                    .contains("voiceFilePath", path)
                    .count();
            if (!realm.isClosed()) {
                realm.close();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return true;
        } finally {
            if (realm != null) {
                if (!realm.isClosed()) {
                    realm.close();
                }
            }
        }
        return count > 0;
    }

    /**
     * Deletes every node of the mind map table; 0 is ignored.
     */
    public static void deleteMapNodesByTable(long mindMapId) {
        if (mindMapId == 0) return;
        final String[] conditions1 = new String[]{"tableId = ?", mindMapId + ""};
        LitePal.deleteAll(NoteMapNodeTable.class, conditions1);
    }

    /**
     * Case-insensitive check against a fixed list of audio, video, image and font extensions, so
     * "IMG.JPG" counts; null gives false.
     */
    private static boolean isMediaFile(String fileName) {
        if (fileName == null) return false;
        fileName = fileName.toLowerCase();
        return fileName.endsWith(".mp3") ||
                fileName.endsWith(".wav") ||
                fileName.endsWith(".mp4") ||
                fileName.endsWith(".3gp") ||
                fileName.endsWith(".png") ||
                fileName.endsWith(".jpg") ||
                fileName.endsWith(".jpeg") ||
                fileName.endsWith(".webp") ||
                fileName.endsWith(".ttf") ||
                fileName.endsWith(".otf") ||
                fileName.endsWith(".gif");
    }

    /**
     * Removes the note row from Realm for good, unlike markNoteDeleted; its LitePal tables, mind
     * maps and styles are not touched here.
     */
    public static void deleteNote(Realm realm, long id) {
        try {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            Note temp = realm.where(Note.class).equalTo("id", id).findFirst();
            if (temp != null) {
                temp.deleteFromRealm();
            }
            realm.commitTransaction();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * True when the given time is later than the note's stored timeMills, so a stored 1000 and a
     * given 2000 give true; a missing note or error gives false.
     */
    public static boolean isNoteOlderThan(Realm realm, long timeMills, long id) {
        try {
            Note temp = realm.where(Note.class).equalTo("id", id).findFirst();
            if (temp != null) {
                return timeMills > temp.getTimeMills();
            }
        } catch (Throwable ignore) {
        }
        return false;
    }

    /**
     * Runs deleteDirRecursive inside executeTransaction, which executes on the calling thread and
     * cancels the transaction when the body throws; the error is then printed and dropped.
     */
    public static void deleteDirAsync(Realm realm, final long id) {
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    deleteDirRecursive(realm, id);
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Pins or unpins every selected entry in one transaction, stamping each with the current time;
     * with none selected it only shows a toast, and an empty list does nothing.
     */
    public static void setSelectedNotesTop(Realm realm, List<NoteSortBean> datas, boolean isTop) {
        if (!CollectionUtils.isEmpty(datas)) {
            boolean hasSelect = false;
            for (final NoteSortBean bean : datas) {
                if (bean.isSelected()) {
                    hasSelect = true;
                    break;
                }
            }
            if (hasSelect) {
                try {
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.beginTransaction();
                    for (NoteSortBean bean : datas) {
                        if (bean.isSelected()) {
                            Note temp = getNote(realm, bean.getId());
                            if (temp != null) {
                                temp.setTop(isTop);
                                //标记为已编辑
                                temp.setTimeMills(System.currentTimeMillis());
                            }
                        }
                    }
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ToastHelper.showShortToast("请先选择便签～");
            }
        }
    }

    /**
     * Deletes a directory and its whole subtree and must run inside a transaction. If the
     * directory was selected, directory 123 becomes selected and the selection preferences follow.
     * Its notes, deleted ones too, move to directory 123, soft-deleted and without password. The
     * directory row is removed before its children are queried by pid, so a pid cycle stops when
     * the walk reaches an already deleted id.
     */
    private static void deleteDirRecursive(Realm realm, long dirId) {
        final NoteDir dir = realm.where(NoteDir.class).equalTo("id", dirId).findFirst();
        if (dir != null) {
            if (dir.isSelected()) {
                //改为选中随手记目录
                NoteDir curDir = realm.where(NoteDir.class).equalTo("id", 123L).findFirst();
                if (curDir != null) {
                    curDir.setSelected(true);
                }
                PreferenceUtils.putLong2("sp_key_of_selected_dir_id_new", 123L);
                // The stored name is written back trimmed, or the all-notes string when none is
                // stored, and the stored directory password is cleared.
                PreferenceUtils.putString2("sp_key_of_selected_dir_name", PreferenceUtils.getStringOrDefault("sp_key_of_selected_dir_name", me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.all_notes_dir)).trim());
                PreferenceUtils.putString2("sp_key_of_selected_dir_pwd", null);
            }
            RealmResults<Note> notes = realm.where(Note.class)
                    .equalTo("dirId", dirId)
                    .findAll();
            //目录下的便签移动到随手记
            for (Note note : notes) {
                note.setDirId(123L);
                note.setPassword(null);
                //标记删除
                note.setDelete(true);

                note.setShowCb(false);
                note.setSelected(false);
                //标记为已编辑
                note.setTimeMills(System.currentTimeMillis());
            }
            dir.deleteFromRealm();
            //查找下级目录
            RealmResults<NoteDir> children = realm.where(NoteDir.class)
                    .equalTo("pid", dirId)
                    .findAll();
            if (children != null) {
                for (NoteDir dir1 : children) {
                    deleteDirRecursive(realm, dir1.getId());
                }
            }
        }
    }

    /**
     * Removes the Unicode object replacement character U+FFFC; null gives an empty string.
     */
    public static String removeObjectChars(String x) {
        if (x == null) {
            return "";
        }
        return x.replace("\uFFFC", "");
    }

    /**
     * Deletes stored rows whose word equals the given one exactly.
     */
    public static void deleteSearchWord(String word) {
        String[] conditions = new String[]{"searchWord = ?", word};
        LitePal.deleteAll(NoteSearchHistory.class, conditions);
    }

    /**
     * Takes a note out of the trash into dirId, or directory 123 when dirId is 0 or less, with the
     * given password and a fresh timeMills; a failure is printed and the transaction cancelled.
     */
    public static void restoreNote(Realm realm, long id, long dirId, String pwd) {
        try {
            realm.beginTransaction();
            Note temp = realm.where(Note.class).equalTo("id", id).findFirst();
            if (temp != null) {
                temp.setDelete(false);
                temp.setSelected(false);
                temp.setShowCb(false);
                temp.setPassword(pwd);
                if (dirId <= 0) {
                    temp.setDirId(123L);
                } else {
                    temp.setDirId(dirId);
                }
                temp.setTimeMills(System.currentTimeMillis());
            }
            realm.commitTransaction();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Deletes the LitePal tables and mind maps recorded for the note that no note content
     * references any longer, with their rows, cells and nodes, then always deletes the note's text
     * styles. A table still named in the note's own content is kept.
     */
    public static void deleteNoteChildren(Realm realm, long noteId) {
        List<NoteTable> tables = LitePal.where("noteId = ?", noteId + "").find(NoteTable.class);
        List<NoteMapTable> mapTables = LitePal.where("noteId = ?", noteId + "").find(NoteMapTable.class);
        if (!CollectionUtils.isEmpty(tables)) {
            for (NoteTable table : tables) {
                if (!isTableReferenced(realm, table.getId())) {
                    LitePal.delete(NoteTable.class, table.getId());
                    String[] conditions1 = {"tableId = ?", table.getId() + ""};
                    LitePal.deleteAll(NoteTableRow.class, conditions1);
                    String[] conditions2 = {"tableId = ?", table.getId() + ""};
                    LitePal.deleteAll(NoteTableCol.class, conditions2);
                }
            }
        }
        if (!CollectionUtils.isEmpty(mapTables)) {
            for (NoteMapTable table : mapTables) {
                if (!isMindMapReferenced(realm, table.getId())) {
                    LitePal.delete(NoteMapTable.class, table.getId());
                    String[] conditions1 = {"tableId = ?", table.getId() + ""};
                    LitePal.deleteAll(NoteMapNodeTable.class, conditions1);
                }
            }
        }
        String[] conditions1 = {"noteId = ?", noteId + ""};
        LitePal.deleteAll(NoteTextStyle.class, conditions1);
    }

    /**
     * Puts the current compress directory and a separator in front of the path, so "a.png" becomes
     * that directory followed by "/a.png". Null or empty input is returned unchanged.
     */
    public static String toAbsolutePath(String originPath) {
        if (TextUtils.isEmpty(originPath)) {
            return originPath;
        }
        String originRoot = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator;
        return originRoot + originPath;
    }

    /**
     * Deletes every row and cell of the table but keeps the table row itself; 0 is ignored.
     */
    public static void deleteTableRowsAndCols(long tableId) {
        if (tableId == 0) return;
        final String[] conditions1 = new String[]{"tableId = ?", tableId + ""};
        LitePal.deleteAll(NoteTableRow.class, conditions1);
        final String[] conditions2 = new String[]{"tableId = ?", tableId + ""};
        LitePal.deleteAll(NoteTableCol.class, conditions2);
    }

    /**
     * Rebuilds note content from text styles: spans of type 10 or 13 become "<img>path</img>",
     * type 14 "<table>path,id</table>" and type 15 "<mindMap>path,id</mindMap>", each after a
     * newline and with the stored relative path joined to the current directory. Table and mind
     * map ids pass through the old-to-new maps, keeping the old id when unmapped. Empty styles
     * return origin unchanged; object replacement characters are removed from the result.
     */
    public static String buildContentFromStyles(final String origin,
                                                final List<BackupEntity.DirEntity.NoteEntity.NoteTextStyleEntity> styles,
                                                final List<Long> oldTableIds, final List<Long> newTableIds,
                                                final List<Long> oldMapIds, final List<Long> newMapIds) {
        if (CollectionUtils.isEmpty(styles)) {
            return origin;
        }
        // The maps are keyed by the id's decimal text so that getRelativeId() + "" can look them
        // up; with lists of unequal length the map stays empty and every id is kept.
        HashMap<String, Long> tableIdMap = new HashMap<>();
        if (oldTableIds.size() == newTableIds.size()) {
            for (int i = 0; i < oldTableIds.size(); i++) {
                Long oldId = oldTableIds.get(i);
                Long newId = newTableIds.get(i);
                tableIdMap.put(String.valueOf(oldId), newId);
            }
        }
        HashMap<String, Long> mapIdMap = new HashMap<>();
        if (oldMapIds.size() == newMapIds.size()) {
            for (int i = 0; i < oldMapIds.size(); i++) {
                Long oldId = oldMapIds.get(i);
                Long newId = newMapIds.get(i);
                mapIdMap.put(String.valueOf(oldId), newId);
            }
        }
        // Sorts the caller's list in place, highest spanStart first, so each replacement happens
        // after all positions it could shift; with spans at 5 and 20, the span at 20 is replaced
        // first and offset 5 still points at the same character.
        Collections.sort(styles, new Comparator<BackupEntity.DirEntity.NoteEntity.NoteTextStyleEntity>() {
            @Override
            public int compare(BackupEntity.DirEntity.NoteEntity.NoteTextStyleEntity o1, BackupEntity.DirEntity.NoteEntity.NoteTextStyleEntity o2) {
                if (o1.getSpanStart() == o2.getSpanStart()) {
                    return 0;
                } else if (o1.getSpanStart() > o2.getSpanStart()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        final String originRoot = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator;
        StringBuilder sb = new StringBuilder(origin);
        boolean failed = false;
        for (BackupEntity.DirEntity.NoteEntity.NoteTextStyleEntity style : styles) {
            if (style.getSpanType() == 10 || style.getSpanType() == 13) {
                String filePath = originRoot + style.getImgPath();
                String content = "\n" + "<img>" + filePath + "</img>";
                try {
                    // StringBuilder.replace throws when the start is negative, past the length or
                    // after the end, while an end past the length is clamped; any throw stops the
                    // loop and switches to the fallback.
                    sb = sb.replace(style.getSpanStart(), style.getSpanEnd(), content);
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                    break;
                }
            }
            if (style.getSpanType() == 14) {
                String filePath = originRoot + style.getImgPath();
                String tableUuid = style.getRelativeId() + "";
                String content = "\n" + "<table>" + filePath + "," +
                        (tableIdMap.containsKey(tableUuid) ? tableIdMap.get(tableUuid) : tableUuid) + "</table>";
                try {
                    sb = sb.replace(style.getSpanStart(), style.getSpanEnd(), content);
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                    break;
                }
            }
            if (style.getSpanType() == 15) {
                String filePath = originRoot + style.getImgPath();
                String mapUuid = style.getRelativeId() + "";
                String content = "\n" + "<mindMap>" + filePath + "," +
                        (mapIdMap.containsKey(mapUuid) ? mapIdMap.get(mapUuid) : mapUuid) + "</mindMap>";
                try {
                    sb = sb.replace(style.getSpanStart(), style.getSpanEnd(), content);
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                    break;
                }
            }
        }
        if (failed) {
            //按位置替换失败时，从原文重新生成：图片追加到末尾，表格和思维导图尽量按位置替换
            StringBuilder fallback = new StringBuilder(origin);
            for (BackupEntity.DirEntity.NoteEntity.NoteTextStyleEntity style : styles) {
                // Appending at the end leaves every earlier offset valid, so the position-based
                // table and mind map replacements that follow in the same descending order still
                // line up.
                if (style.getSpanType() == 10 || style.getSpanType() == 13) {
                    String filePath = originRoot + style.getImgPath();
                    String content = "\n" + "<img>" + filePath + "</img>";
                    try {
                        fallback.append(content);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (style.getSpanType() == 14) {
                    String filePath = originRoot + style.getImgPath();
                    String tableUuid = style.getRelativeId() + "";
                    String content = "\n" + "<table>" + filePath + "," +
                            (tableIdMap.containsKey(tableUuid) ? tableIdMap.get(tableUuid) : tableUuid) + "</table>";
                    try {
                        // Failures here are printed and skipped one by one, so the fallback always
                        // yields a result.
                        fallback.replace(style.getSpanStart(), style.getSpanEnd(), content);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (style.getSpanType() == 15) {
                    String filePath = originRoot + style.getImgPath();
                    String mapUuid = style.getRelativeId() + "";
                    String content = "\n" + "<mindMap>" + filePath + "," +
                            (mapIdMap.containsKey(mapUuid) ? mapIdMap.get(mapUuid) : mapUuid) + "</mindMap>";
                    try {
                        fallback.replace(style.getSpanStart(), style.getSpanEnd(), content);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return fallback.toString().replace("\uFFFC", "");
        }
        return sb.toString().replace("\uFFFC", "");
    }


    /**
     * onImportSuccess comes from the Realm success callback, or directly when the backup holds no
     * notes; onImportError carries a JSON parse or transaction error message. A backup that parses
     * to null calls neither.
     */
    public interface ImportCallback {
        void onImportSuccess();

        void onImportError(String msg);
    }

    /**
     * exportBackup calls one of these per finished run: onExportReady when both files exist,
     * onJsonReady for the JSON alone, onExportError when the JSON is missing or the chain fails.
     */
    public interface ExportCallback {
        void onJsonReady(String jsonPath, String jsonName);

        void onExportReady(String jsonPath, String jsonName, String zipPath, String zipName);

        void onExportError(String msg);
    }
}
