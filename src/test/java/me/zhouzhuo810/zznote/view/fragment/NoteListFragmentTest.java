/*
 * Tests NoteListFragment inside FragmentHostActivity against a Realm database seeded per test and
 * a MockWebServer that answers every request with 404. setUp stores the privacy and first-entry
 * flags, points the app at the server and inserts folder 500 named Work. Notes are added with
 * addNote before open(), which stores the selected folder id and name the list reads, builds the
 * host and lets it settle, so the first load already sees them. The tests act through views and
 * dialogs, then read results back from adapter data or from Realm; the two titles() helpers turn
 * either list into comparable title lists.
 */
package me.zhouzhuo810.zznote.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownAddPlusImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivity;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;
import me.zhouzhuo810.zznote.widget.SearchView;

/**
 * The note list of the main screen, hosted in a test activity: sort order, layout modes, the
 * swipe menu's recycle button, the add button and search.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteListFragmentTest {

    private Realm realm;
    private MockWebServer server;
    /**
     * Both are assigned by open(), so a test must call open() before touching them.
     */
    private FragmentHostActivity host;
    private NoteListFragment fragment;

    @Before
    public void setUp() throws Exception {
        // the list asks the app's server for messages; here it answers "not found"
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // A process-wide property read by the app for its server address; tearDown clears it.
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
        PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_home_page", false);
        // One Realm instance serves the whole test for seeding and checks, and is closed in
        // tearDown.
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        NoteDir work = new NoteDir();
        // Id 500 is the folder the tests pass to addNote and open(); notes with other ids such as
        // 123 belong to folders not created here.
        work.setId(500L);
        work.setName("Work");
        realm.insert(work);
        realm.commitTransaction();
    }

    @After
    public void tearDown() throws Exception {
        realm.close();
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    private long addNote(long dirId, String title, String preview, long created, long modified) {
        Note note = new Note();
        // Successive System.nanoTime calls give each note a distinct id within a test; the id is
        // returned so tests can change or look up that note later.
        note.setId(System.nanoTime());
        note.setDirId(dirId);
        note.setTitle(title);
        // Content repeats the title, while the preview text is set separately so search tests can
        // match on preview text alone.
        note.setContent(title);
        note.setPreviewContent(preview);
        note.setCreateTimeMills(created);
        note.setTimeMills(modified);
        // Each note is committed in its own transaction before the fragment is built, so the
        // list's first query includes it.
        realm.beginTransaction();
        realm.insert(note);
        realm.commitTransaction();
        return note.getId();
    }

    /** Opens the list on a folder, as the folder tree leaves it selected. */
    private void open(long dirId, String dirName) {
        // These two preferences are what the list reads as the selected folder on start.
        PreferenceUtils.putLong2("sp_key_of_selected_dir_id_new", dirId);
        PreferenceUtils.putString2("sp_key_of_selected_dir_name", dirName);
        host = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        fragment = host.host(NoteListFragment.newInstance());
        Ui.settle();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's data in display order, which the sort assertions depend on.
        for (NoteSortBean bean : fragment.noteRvAdapter.getData()) {
            titles.add(bean.getTitle());
        }
        return titles;
    }

    /** Titles shown by a search result list, sorted. */
    private static List<String> titles(RecyclerView results) {
        List<String> found = new ArrayList<>();
        // No adapter means no result list has been bound yet, which counts as no results.
        if (results.getAdapter() == null) {
            return found;
        }
        @SuppressWarnings("unchecked")
        RvBaseAdapter<NoteSortBean> adapter = (RvBaseAdapter<NoteSortBean>) ((SwipeRecyclerView) results).getOriginAdapter();
        for (NoteSortBean bean : adapter.getData()) {
            found.add(bean.getTitle());
        }
        // Sorted so comparisons do not depend on the order results are shown in.
        found.sort(String::compareTo);
        return found;
    }

    @Test
    public void listShowsTheFolderNotesInTheOrderTheSortSettingNames() {
        // Created times are a=1000, c=2000, b=3000, so oldest first gives a, c, b; modified times
        // are c=6000, a=5000, b=4000, giving c, a, b later. The note in folder 123 must never
        // appear.
        addNote(500L, "a", "a", 1000L, 5000L);
        addNote(500L, "b", "b", 3000L, 4000L);
        addNote(500L, "c", "c", 2000L, 6000L);
        addNote(123L, "elsewhere", "x", 4000L, 4000L);
        // style 6: created time, oldest first
        PreferenceUtils.putInt2("sp_key_of_note_sort_style", 6);
        open(500L, "Work");
        assertEquals(Arrays.asList("a", "c", "b"), titles());

        // a long press on the folder name sets the folder's own order: modified time, newest first
        fragment.findViewById(R.id.rl_dir_name).performLongClick();
        Ui.settle();
        // The three radio buttons are checked by their ids as they stand, then confirmed with
        // tv_ok.
        Dialog dialog = Ui.dialog();
        ((RadioGroup) dialog.findViewById(R.id.rg_group_content)).check(R.id.id_620);
        ((RadioGroup) dialog.findViewById(R.id.rg_group_sort_direction)).check(R.id.id_613);
        ((RadioGroup) dialog.findViewById(R.id.rg_group_style)).check(R.id.id_61c);
        dialog.findViewById(R.id.tv_ok).performClick();
        Ui.settle();

        // The folder's own order is stored on its Realm record as the string "7", not in the
        // preference used above.
        assertEquals("7", realm.where(NoteDir.class).equalTo("id", 500L).findFirst().getSortStyle());
        assertEquals(Arrays.asList("c", "a", "b"), titles());
    }

    @Test
    public void everyLayoutModeShowsTheNotesAgainAfterAReload() {
        addNote(500L, "a", "a", 1000L, 1000L);
        addNote(500L, "b", "b", 2000L, 2000L);
        open(500L, "Work");
        // One pass per entry of layout_mode_list, picking each index in turn from the menu the
        // show-mode icon opens.
        String[] modes = fragment.getResources().getStringArray(R.array.layout_mode_list);
        for (int mode = 0; mode < modes.length; mode++) {
            fragment.findViewById(R.id.iv_show_mode).performClick();
            Ui.settle();
            Ui.pick(mode);
            Ui.settle();
            // a reload binds the rows again, as after every edit
            fragment.getNotes();
            Ui.settle();
            // The picked index must become mCurLayoutMode, and both notes must still be in the
            // adapter and bound as rows after the reload.
            assertEquals("mode " + mode, mode, fragment.mCurLayoutMode);
            assertEquals("mode " + mode, 2, fragment.noteRvAdapter.getItemCount());
            assertTrue("mode " + mode + " shows rows", fragment.rvNote.getChildCount() >= 2);
        }
    }

    @Test
    public void aRowShowsTheBadgesOfItsNoteAndTheCheckBoxOnlyInMultiSelect() {
        // The markdown flag is set in a separate transaction after insert, before the list loads.
        long id = addNote(500L, "md", "md", 1000L, 1000L);
        realm.beginTransaction();
        realm.where(Note.class).equalTo("id", id).findFirst().setMarkdown(true);
        realm.commitTransaction();
        open(500L, "Work");
        View row = Ui.row(fragment.rvNote, 0);
        // Only the markdown badge shows for this note; the checkbox and sort handle stay hidden
        // outside multi-select.
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_markdown).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_pic).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_audio).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.cb_choose).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_sort).getVisibility());

        // the selection bar's "select all" (the long press that opens the bar also locks the
        // main screen's pager, which the test host does not have)
        fragment.findViewById(R.id.tv_select_all).performClick();
        Ui.settle();
        // After select all, the row's checkbox becomes visible.
        assertEquals(View.VISIBLE, Ui.row(fragment.rvNote, 0).findViewById(R.id.cb_choose).getVisibility());
    }

    @Test
    public void theSwipeMenuMovesANoteToTheRecycleBin() {
        // a is created later than b and the asserted starting order puts a first, so the swipe
        // menu acts on row 0, which is a.
        long first = addNote(500L, "a", "a", 2000L, 2000L);
        addNote(500L, "b", "b", 1000L, 1000L);
        open(500L, "Work");
        assertEquals(Arrays.asList("a", "b"), titles());

        Ui.clickSwipeMenu(fragment.rvNote, 0, 2);
        Ui.settle();
        // The recycle action asks for confirmation; done_2 confirms it.
        Ui.dialog().findViewById(R.id.done_2).performClick();
        Ui.settle();

        Note note = realm.where(Note.class).equalTo("id", first).findFirst();
        // Recycling only flags the note as deleted and keeps its folder id 500; the list then
        // drops it.
        assertTrue(note.isDelete());
        assertEquals(500L, note.getDirId());
        assertEquals(Arrays.asList("b"), titles());
    }

    @Test
    public void theAddButtonOpensTheEditorTheMarkdownSettingNames() {
        // With the default markdown setting on, a tap is expected to open the markdown editor with
        // dirId and dirName taken from what open() stored.
        PreferenceUtils.putBoolean2("sp_key_of_is_enable_def_markdown", true);
        open(500L, "Work");

        fragment.findViewById(R.id.btn_add).performClick();
        Ui.settle();
        Intent markdown = shadowOf(host).getNextStartedActivity();
        assertNotNull(markdown);
        assertEquals(MarkdownAddPlusImmersiveActivity.class.getName(), markdown.getComponent().getClassName());
        assertEquals(500L, markdown.getLongExtra("dirId", 0L));
        assertEquals("Work", markdown.getStringExtra("dirName"));

        // a long press opens the other kind
        fragment.findViewById(R.id.btn_add).performLongClick();
        Ui.settle();
        // getNextStartedActivity consumes each intent, so this call returns the one started by the
        // long press.
        Intent richText = shadowOf(host).getNextStartedActivity();
        assertNotNull(richText);
        assertEquals(SpanPicWordAddImmersiveActivity.class.getName(), richText.getComponent().getClassName());
    }

    @Test
    public void backWithASelectionLeavesSelectionAndKeepsTheScreenOpen() {
        addNote(500L, "a", "a", 2000L, 2000L);
        addNote(500L, "b", "b", 1000L, 1000L);
        open(500L, "Work");
        RecyclerView.LayoutManager rows = fragment.rvNote.getLayoutManager();
        try {
            // The test relies on selection mode having begun before the exception is thrown.
            rows.findViewByPosition(0).performLongClick();
        } catch (ClassCastException mainScreenOnly) {
            // selecting also locks the main screen's pager, which the test host does not have
        }
        // In selection mode a tap selects a row instead of opening it; both rows must end up
        // selected.
        rows.findViewByPosition(0).performClick();
        Ui.settle();
        rows.findViewByPosition(1).performClick();
        Ui.settle();
        assertTrue(fragment.noteRvAdapter.getData().get(0).isSelected() && fragment.noteRvAdapter.getData().get(1).isSelected());

        try {
            host.onBackPressed();
        } catch (ClassCastException mainScreenOnly) {
            // leaving it unlocks the main screen's pager again
        }
        Ui.settle();
        // Back is consumed by leaving selection, so the host stays open.
        assertFalse(host.isFinishing());
        rows.findViewByPosition(1).performClick();
        Ui.settle();
        // A tap after leaving selection opens the note instead of selecting it.
        assertNotNull("a tap opens the note again", shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void searchFindsNotesByTitleOrTextInEveryFolderButNotRecycledOnes() {
        // Trip matches only by preview in another case, Milkshake only by title, Shopping list
        // lies in another folder, Other matches nothing and Old milk is recycled, so exactly three
        // titles are expected.
        addNote(123L, "Shopping list", "milk eggs", 1000L, 1000L);
        addNote(500L, "Trip", "pack the MILK", 2000L, 2000L);
        addNote(500L, "Milkshake", "recipe", 3000L, 3000L);
        addNote(500L, "Other", "nothing", 4000L, 4000L);
        long recycled = addNote(500L, "Old milk", "gone", 5000L, 5000L);
        realm.beginTransaction();
        realm.where(Note.class).equalTo("id", recycled).findFirst().setDelete(true);
        realm.commitTransaction();
        open(123L, "Notes");

        fragment.findViewById(R.id.iv_search).performClick();
        Ui.settle();
        SearchView search = fragment.mSearchView;
        assertNotNull(search);
        // The search UI lives in its own dialog, so its views are found through that dialog's
        // decor view.
        View root = search.getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.et_search)).setText("milk");
        RecyclerView results = root.findViewById(R.id.rv);
        List<String> expected = Arrays.asList("Milkshake", "Shopping list", "Trip");
        Ui.await("the results for the keyword are shown", () -> expected.equals(titles(results)));
        assertEquals(expected, titles(results));
    }

    @Test
    public void aSearchForEitherOfTwoWordsKeepsEveryFilterOnBothWords() {
        // With password protection on, a note that has a password is expected to stay out of
        // results.
        PreferenceUtils.putBoolean2("sp_key_of_is_enable_pwd", true);
        addNote(123L, "Shopping list", "milk eggs", 1000L, 1000L);
        addNote(500L, "Trip", "pack bags", 2000L, 2000L);
        // matches neither word, so the folder's full list is not the answer
        addNote(500L, "Other", "nothing", 2500L, 2500L);
        long recycled = addNote(500L, "Old milk", "gone", 3000L, 3000L);
        long locked = addNote(123L, "Diary", "milk tea", 4000L, 4000L);
        realm.beginTransaction();
        realm.where(Note.class).equalTo("id", recycled).findFirst().setDelete(true);
        realm.where(Note.class).equalTo("id", locked).findFirst().setPassword("1234");
        realm.commitTransaction();
        open(500L, "Work");

        fragment.findViewById(R.id.iv_search).performClick();
        Ui.settle();
        View root = fragment.mSearchView.getDialog().getWindow().getDecorView();
        EditText keyword = root.findViewById(R.id.et_search);
        keyword.setText("milk|trip");
        RecyclerView results = root.findViewById(R.id.rv);
        // In folder 500 only Trip matches either word, since Old milk is recycled and Other
        // matches neither.
        Ui.await("this folder's note is found", () -> Arrays.asList("Trip").equals(titles(results)));

        // every folder, with password protection on: the locked note stays out as well
        ((Spinner) root.findViewById(R.id.sp_filter)).setSelection(1);
        // The keyword is set again so the search runs with the new folder filter; Shopping list
        // now matches, while Diary is locked and Old milk recycled.
        keyword.setText("milk|trip");
        Ui.await("the notes of every folder are found", () -> Arrays.asList("Shopping list", "Trip").equals(titles(results)));
    }

    @Test
    public void searchWithWordLocationGoesOnForALoneSeparatorAndAKeywordOnlyInTheText() {
        // Word location search is enabled for this test only.
        PreferenceUtils.putBoolean2("sp_key_of_is_enable_home_search_word_location", true);
        addNote(123L, "Trip", "pack the milk and the eggs for the long trip", 1000L, 1000L);
        addNote(123L, "Other", "nothing", 2000L, 2000L);
        open(123L, "Notes");
        fragment.findViewById(R.id.iv_search).performClick();
        Ui.settle();
        View root = fragment.mSearchView.getDialog().getWindow().getDecorView();
        EditText input = root.findViewById(R.id.et_search);
        RecyclerView results = root.findViewById(R.id.rv);

        // The keyword appears in the preview text but not in the title Trip, so a match here can
        // only come from the text.
        input.setText("pack the milk and the eggs for the long");
        Ui.await("a keyword found only in the text lists its note", () -> Arrays.asList("Trip").equals(titles(results)));
        // A lone & is expected to list every note of the folder rather than none.
        input.setText("&");
        Ui.await("a lone separator lists every note", () -> titles(results).containsAll(Arrays.asList("Other", "Trip")));
    }

    @Test
    public void aSearchResultsLeftSwipeMenuMovesTheNoteToAnotherFolder() {
        long id = addNote(123L, "Shopping list", "milk eggs", 1000L, 1000L);
        open(123L, "Notes");
        fragment.findViewById(R.id.iv_search).performClick();
        Ui.settle();
        View root = fragment.mSearchView.getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.et_search)).setText("shopping");
        RecyclerView results = root.findViewById(R.id.rv);
        Ui.await("the note is found", () -> Arrays.asList("Shopping list").equals(titles(results)));

        // The swipe acts on the first result row with the left swipe menu.
        Ui.clickSwipeMenu(results, 0, R.id.swipe_left, 0);
        Ui.await("the folder chooser opens", () -> {
            Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // The folder chooser is told apart from other dialogs by its recycler_view.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.recycler_view) != null;
        });
        Dialog chooser = Ui.dialog();
        Ui.chooseFolder(chooser, "Work");
        try {
            chooser.findViewById(R.id.done_2).performClick();
        } catch (ClassCastException mainScreenOnly) {
            // after the move the list leaves its selection mode, which also unlocks the main
            // screen's pager: that part needs the main screen, which the test host is not
        }
        Ui.settle();

        // The move is checked in Realm: the note's folder id changes from 123 to 500.
        assertEquals(500L, realm.where(Note.class).equalTo("id", id).findFirst().getDirId());
    }
}
