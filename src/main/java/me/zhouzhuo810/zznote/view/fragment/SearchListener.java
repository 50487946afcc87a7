/*
 * Backs the search view opened by SearchOpenConsumer. It turns keywords into Realm queries, stores
 * each result list in the shared host.noteList, and maps clicks, long clicks and swipe menu taps
 * back to notes by their index in that list. A plain click opens the note's editor, or toggles its
 * selection in multi-select mode. A long click opens an item menu, and swipe menus pin, set
 * alarms, recycle, move or locate a note. Most handlers start by resetting the fragment's
 * locationNoteId, and the click handlers share lastClickPosition and lastClickTime on the fragment
 * to drop quick repeats.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.content.Intent;
import android.widget.EditText;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.List;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailPlusImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordDetailImmersiveActivity;
import me.zhouzhuo810.zznote.widget.SearchView;

import rxutils.RealmFlowableAdapter;

import org.reactivestreams.Publisher;

class SearchListener implements SearchView.OnSearchListener {

    final SearchOpenConsumer host;

    SearchListener(SearchOpenConsumer host) {
        this.host = host;
    }

    @Override
    public boolean onItemLongClick(int clickPosition, int viewPosition, EditText et) {
        host.noteListFragment.locationNoteId = 0L;
        // A long click on the same position as the last recorded click within 1000 ms returns
        // false and only refreshes the stored time and position. Only this repeat path and
        // onItemClick record them. For example, a tap that opens position 3 at 0 ms followed by a
        // long click on 3 at 600 ms is dropped.
        if (host.noteListFragment.lastClickPosition == clickPosition
                && System.currentTimeMillis() - host.noteListFragment.lastClickTime < 1000L) {
            host.noteListFragment.lastClickTime = System.currentTimeMillis();
            host.noteListFragment.lastClickPosition = clickPosition;
            return false;
        }
        // In multi-select mode the long click is consumed without showing a menu.
        if (host.noteListFragment.mSearchView.isMultiMode()) {
            return true;
        }
        // The menu listener is given viewPosition and the EditText, while the range check uses
        // clickPosition against the current results. An out-of-range position falls through and
        // returns false.
        if (clickPosition >= 0 && clickPosition < host.noteList.size()) {
            host.noteListFragment.getZzBaseAct().showListDialog(host.noteListFragment.getString(R.string.operate), false, false,
                    ResourceUtils.getStringArray(R.array.notes_item_menu), new ItemMenuClickListener(this, viewPosition, et));
            return true;
        }

        return false;
    }

    @Override
    public void onSearchResult(List list) {
        host.noteListFragment.locationNoteId = 0L;
        // Each result replaces the shared list by reference, so the click handlers, the menu
        // handlers and the multi-select actions all index into the latest results.
        host.noteList = list;
    }

    @Override
    public void onDismiss2(int beforeColor) {
    }

    @Override
    public void onItemClick(int tag, String notesJson) {
        host.noteListFragment.locationNoteId = 0L;
        // A tap on the same tag within 500 ms of the stored time is dropped and moves the stored
        // time forward. For example, opening position 2 at 0 ms stores 0; a tap on 2 at 300 ms is
        // dropped and stores 300, so a tap at 700 ms is dropped too, while one at 900 ms gets
        // through.
        if (host.noteListFragment.lastClickPosition == tag
                && System.currentTimeMillis() - host.noteListFragment.lastClickTime < 500L) {
            host.noteListFragment.lastClickTime = System.currentTimeMillis();
            host.noteListFragment.lastClickPosition = tag;
            return;
        }
        // In multi-select mode a tap flips that note's selected flag and redraws; nothing is
        // opened and the click time is not recorded.
        if (host.noteListFragment.mSearchView.isMultiMode()) {
            if (tag >= 0 && tag < host.noteList.size()) {
                NoteSortBean bean = host.noteList.get(tag);
                bean.setSelected(!bean.isSelected());
                host.noteListFragment.mSearchView.notifyDataSetChanged();
            }
        } else {
            if (tag >= 0 && tag < host.noteList.size()) {
                NoteSortBean bean = host.noteList.get(tag);
                Intent intent;
                // For markdown notes, a preference that defaults to true picks
                // MarkdownDetailPlusImmersiveActivity, and false picks
                // MarkdownDetailImmersiveActivity. All other notes open
                // SpanPicWordDetailImmersiveActivity.
                if (bean.isMarkdown()) {
                    boolean isNew = PreferenceUtils.getBoolean2("sp_key_of_new_version_markdown", true);
                    if (isNew) {
                        intent = new Intent(host.noteListFragment.getContext(), MarkdownDetailPlusImmersiveActivity.class);
                    } else {
                        intent = new Intent(host.noteListFragment.getContext(), MarkdownDetailImmersiveActivity.class);
                    }
                } else {
                    intent = new Intent(host.noteListFragment.getContext(), SpanPicWordDetailImmersiveActivity.class);
                }
                intent.putExtra("noteId", bean.getId());
                // dirName is the trimmed text of the folder title view. searchContent is added
                // only when notesJson is non-empty, so the editor can tell whether it was opened
                // from a search.
                intent.putExtra("dirName", host.noteListFragment.tvDirName.getText().toString().trim());
                if (!notesJson.isEmpty()) {
                    intent.putExtra("searchContent", notesJson);
                }
                // Recording the time and position before the activity starts arms the 500 ms
                // repeat check above. The editor is started for a result with request code 2.
                host.noteListFragment.lastClickTime = System.currentTimeMillis();
                host.noteListFragment.lastClickPosition = tag;
                host.noteListFragment.startActivityForResult(intent, 2);
            }
        }
    }

    @Override
    public Publisher search(String keyword, boolean searchAll) {

        // A dirId of 123L, or searchAll, searches every directory; otherwise results are limited
        // to the fragment's dirId. In every scope the keyword syntax is the same. A keyword with
        // "&" but no "|" requires every term, one with "|" but no "&" accepts any term, and
        // anything else, including a mix of both, is matched as one literal string. A term matches
        // when title or previewContent contains it, ignoring case, and deleted notes are excluded
        // in every branch.
        boolean searchAllDir = host.noteListFragment.dirId == 123L || searchAll;
        if (!searchAllDir) {
            Realm realm = host.noteListFragment.getRealm();
            if (keyword.contains("&") && !keyword.contains("|")) {
                // "a&b" splits into {"a", "b"}. Each term adds its own title-or-preview group
                // joined by and(), so both terms must appear, though possibly in different fields.
                String[] keywords = keyword.split("&");
                RealmQuery<Note> query = realm.where(Note.class);
                for (String k : keywords) {
                    query = query.beginGroup()
                            .contains("title", k, Case.INSENSITIVE)
                            .or()
                            .contains("previewContent", k, Case.INSENSITIVE)
                            .endGroup()
                            .and();
                }
                // The directory and delete filters follow the trailing and() of the last term
                // group, so they are combined with all the terms.
                query = query.equalTo("dirId", host.noteListFragment.dirId)
                        .equalTo("isDelete", false);
                return RealmFlowableAdapter.adapt(NoteRepository.sortQuery(realm, query, host.noteListFragment.dirId).findAllAsync().asFlowable());
            } else if (keyword.contains("|") && !keyword.contains("&")) {
                String[] keywords = keyword.split("\\|");
                // The outer beginGroup opened here is closed after the loop, wrapping all the OR
                // terms in one group.
                RealmQuery<Note> query = host.noteListFragment.getRealm().where(Note.class).beginGroup();
                for (int i = 0; i < keywords.length; i++) {
                    String k = keywords[i];
                    // Only the last term is followed by and(). The OR groups sit inside an outer
                    // group, so the directory and delete filters apply to every term: "a|b"
                    // matches a or b in this directory, excluding deleted notes.
                    if (i == (keywords.length - 1)) {
                        query = query.beginGroup()
                                .contains("title", k, Case.INSENSITIVE)
                                .or()
                                .contains("previewContent", k, Case.INSENSITIVE)
                                .endGroup()
                                .and();
                    } else {
                        query = query.beginGroup()
                                .contains("title", k, Case.INSENSITIVE)
                                .or()
                                .contains("previewContent", k, Case.INSENSITIVE)
                                .endGroup()
                                .or();
                    }
                }
                query = query.endGroup().equalTo("dirId", host.noteListFragment.dirId)
                        .equalTo("isDelete", false);
                return RealmFlowableAdapter.adapt(NoteRepository.sortQuery(realm, query, host.noteListFragment.dirId).findAllAsync().asFlowable());
            } else {
                // A single literal keyword puts the directory and delete filters first, then one
                // case-insensitive title-or-preview group for the whole string.
                RealmQuery<Note> query = host.noteListFragment.getRealm().where(Note.class)
                        .equalTo("dirId", host.noteListFragment.dirId)
                        .equalTo("isDelete", false)
                        .beginGroup()
                        .contains("title", keyword, Case.INSENSITIVE)
                        .or()
                        .contains("previewContent", keyword, Case.INSENSITIVE)
                        .endGroup();
                // Every branch sorts through NoteRepository.sortQuery with the fragment's dirId,
                // runs the query asynchronously, and passes its Flowable to RealmFlowableAdapter
                // to build the returned Publisher.
                return RealmFlowableAdapter.adapt(NoteRepository.sortQuery(realm, query, host.noteListFragment.dirId).findAllAsync().asFlowable());
            }
        }
        // In the cross-directory search, when the password preference is on (it defaults to off),
        // notes whose password field is not null are left out of every keyword form.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
            if (keyword.contains("&") && !keyword.contains("|")) {
                String[] keywords = keyword.split("&");
                Realm realm = host.noteListFragment.getRealm();
                // This is the same AND construction as the per-directory case, but it has no dirId
                // filter.
                RealmQuery<Note> query = realm.where(Note.class);
                for (String k : keywords) {
                    query = query.beginGroup()
                            .contains("title", k, Case.INSENSITIVE)
                            .or()
                            .contains("previewContent", k, Case.INSENSITIVE)
                            .endGroup()
                            .and();
                }
                // The password and delete filters follow the last term's and(), so they apply
                // together with every term.
                query = query.isNull("password").equalTo("isDelete", false);
                return RealmFlowableAdapter.adapt(NoteRepository.sortQuery(realm, query, host.noteListFragment.dirId).findAllAsync().asFlowable());
            } else if (keyword.contains("|") && !keyword.contains("&")) {
                Realm realm = host.noteListFragment.getRealm();
                String[] keywords = keyword.split("\\|");
                // This is the OR construction again, wrapped in one outer group that is closed
                // before the filters are added.
                RealmQuery<Note> query = realm.where(Note.class).beginGroup();
                for (int i = 0; i < keywords.length; i++) {
                    String k = keywords[i];
                    if (i == (keywords.length - 1)) {
                        query = query.beginGroup()
                                .contains("title", k, Case.INSENSITIVE)
                                .or()
                                .contains("previewContent", k, Case.INSENSITIVE)
                                .endGroup()
                                .and();
                    } else {
                        query = query.beginGroup()
                                .contains("title", k, Case.INSENSITIVE)
                                .or()
                                .contains("previewContent", k, Case.INSENSITIVE)
                                .endGroup()
                                .or();
                    }
                }
                // As in the per-directory case, the OR groups are closed in one outer group so
                // these filters apply to every term.
                query = query.endGroup().isNull("password").equalTo("isDelete", false);
                return RealmFlowableAdapter.adapt(NoteRepository.sortQuery(realm, query, host.noteListFragment.dirId).findAllAsync().asFlowable());
            } else {
                Realm realm = host.noteListFragment.getRealm();
                // In this literal form the keyword group comes first, and the password and delete
                // filters follow it.
                RealmQuery<Note> query = realm.where(Note.class)
                        .beginGroup()
                        .contains("title", keyword, Case.INSENSITIVE)
                        .or()
                        .contains("previewContent", keyword, Case.INSENSITIVE)
                        .endGroup()
                        .isNull("password")
                        .equalTo("isDelete", false);
                return RealmFlowableAdapter.adapt(NoteRepository.sortQuery(realm, query, host.noteListFragment.dirId).findAllAsync().asFlowable());
            }
        } else {
            // With the password preference off, only the delete flag narrows the cross-directory
            // results beyond the keyword.
            Realm realm = host.noteListFragment.getRealm();
            if (keyword.contains("&") && !keyword.contains("|")) {
                String[] keywords = keyword.split("&");
                RealmQuery<Note> query = realm.where(Note.class);
                for (String k : keywords) {
                    query = query.beginGroup()
                            .contains("title", k, Case.INSENSITIVE)
                            .or()
                            .contains("previewContent", k, Case.INSENSITIVE)
                            .endGroup()
                            .and();
                }
                // The delete filter follows the last term's and(), so it applies together with
                // every required term.
                query = query.equalTo("isDelete", false);
                return RealmFlowableAdapter.adapt(NoteRepository.sortQuery(realm, query, host.noteListFragment.dirId).findAllAsync().asFlowable());
            } else if (keyword.contains("|") && !keyword.contains("&")) {
                String[] keywords = keyword.split("\\|");
                RealmQuery<Note> query = realm.where(Note.class).beginGroup();
                for (int i = 0; i < keywords.length; i++) {
                    String k = keywords[i];
                    if (i == (keywords.length - 1)) {
                        query = query.beginGroup()
                                .contains("title", k, Case.INSENSITIVE)
                                .or()
                                .contains("previewContent", k, Case.INSENSITIVE)
                                .endGroup()
                                .and();
                    } else {
                        query = query.beginGroup()
                                .contains("title", k, Case.INSENSITIVE)
                                .or()
                                .contains("previewContent", k, Case.INSENSITIVE)
                                .endGroup()
                                .or();
                    }
                }
                // The outer group is closed before the delete filter, so the filter holds for
                // whichever OR term matched.
                query = query.endGroup().equalTo("isDelete", false);
                return RealmFlowableAdapter.adapt(NoteRepository.sortQuery(realm, query, host.noteListFragment.dirId).findAllAsync().asFlowable());
            } else {
                RealmQuery<Note> query = realm.where(Note.class)
                        .beginGroup()
                        .contains("title", keyword, Case.INSENSITIVE)
                        .or()
                        .contains("previewContent", keyword, Case.INSENSITIVE)
                        .endGroup()
                        .equalTo("isDelete", false);
                return RealmFlowableAdapter.adapt(NoteRepository.sortQuery(realm, query, host.noteListFragment.dirId).findAllAsync().asFlowable());
            }
        }
    }

    @Override
    public String getDirName(long dirId) {
        // The directory name for a given id is read through NoteRepository from the fragment's
        // Realm.
        return NoteRepository.getDirName(host.noteListFragment.getRealm(), dirId);
    }

    @Override
    public void onItemMenuClick(int menuPosition, int subPosition, int position, final EditText et) {
        host.noteListFragment.locationNoteId = 0L;
        // position indexes the shared result list. Out-of-range positions do nothing, so stale
        // menu taps after a new search are ignored.
        if (position >= 0 && position < host.noteList.size()) {
            // subPosition is the swipe menu's side: -1 is the right menu, where menuPosition 0 is
            // set or unset top, 1 is the alarm hint and 2 is move to the recycle bin; on the left
            // menu 0 moves the note to another folder and 1 locates it in its folder.
            if (subPosition == -1) {
                if (menuPosition == 0) {
                    NoteSortBean bean = host.noteList.get(position);
                    // Pinning works as a toggle: a pinned note is unpinned and any other note is
                    // pinned. The fragment then reloads and the query text is rewritten so the
                    // results are rebuilt.
                    if (bean.isTop()) {
                        NoteRepository.unsetNoteTop(host.noteListFragment.getRealm(), bean.getId());
                    } else {
                        NoteRepository.setNoteTop(host.noteListFragment.getRealm(), bean.getId());
                    }
                    host.noteListFragment.getNotes();
                    //刷新EditText
                    String text = et.getText().toString();
                    // Clearing and restoring the same text emits change events for the unchanged
                    // query, so the results pick up the new top state.
                    et.setText("");
                    et.setText(text);
                } else if (menuPosition == 1) {
                    NoteSortBean bean = host.noteList.get(position);
                    // When the note already has a hint, the user confirms before
                    // CancelHintCallback handles the cancellation. Otherwise a new alarm is
                    // requested with the note's id and title.
                    if (bean.isHint()) {
                        DialogUtils.showSimpleMessageDialog(host.noteListFragment.getContext(), host.noteListFragment.isNightMode(),
                                host.noteListFragment.getString(R.string.hint),
                                host.noteListFragment.getString(R.string.cancel_alarm_hint_confirm), true,
                                new CancelHintCallback(this, bean));
                    } else {
                        host.noteListFragment.addAlarmHint(bean.getId(), bean.getTitle());
                    }
                } else if (menuPosition == 2) {
                    // Any open message dialog is dismissed first so only the recycle confirmation
                    // is shown. RecycleCallback receives the position and the EditText for its
                    // work after the user confirms.
                    DialogUtils.dismissMessageDialog();
                    DialogUtils.showSimpleMessageDialog(host.noteListFragment.getContext(), host.noteListFragment.isNightMode(),
                            host.noteListFragment.getString(R.string.recycle_confirm_hint),
                            "确定将该便签" + "加入回收站么？" + "\n（回收站入口在便签夹下方）",
                            false, new RecycleCallback(this, position, et));
                }
            } else {
                //显示该笔记的所在文件夹，
                if (menuPosition == 0) {
                    NoteSortBean bean = host.noteList.get(position);
                    // searchNoteId is stored on the fragment, and the same id is passed to the
                    // folder move call.
                    host.noteListFragment.searchNoteId = bean.getId();
                    host.noteListFragment.changeDirToOther(true, host.noteListFragment.searchNoteId);
                } else if (menuPosition == 1) {
                    //跳到该笔记
                    NoteSortBean bean = host.noteList.get(position);
                    // locationNoteId is set after the reset at the top of this method, so the id
                    // is still set when openDirSearching opens the note's own folder.
                    // ScrollToPositionRunnable resets it to 0 when it scrolls.
                    host.noteListFragment.locationNoteId = bean.getId();
                    long dirId = bean.getDirId();
                    host.noteListFragment.openDirSearching(dirId, true);
                }
            }
        }
    }

    @Override
    public void onCancel() {
        // Closing the search resets any pending location id and reloads the fragment's notes.
        host.noteListFragment.locationNoteId = 0L;
        host.noteListFragment.getNotes();
    }

}
