/*
 * Tests the note list's search dialog: its history, stored as NoteSearchHistory rows through
 * LitePal, and its quick words, stored as NoteSearchWord rows. setUp selects folder 123 named
 * Notes and inserts two notes there into Realm. openSearch builds a fresh host and list each time,
 * opens the search and replaces root, input and results, so calling it again is how a test sees
 * what the dialog loads on a new opening. found() reads the titles in the result adapter,
 * historyTags() the tags on screen, and storedHistory() the database rows.
 */
package me.zhouzhuo810.zznote.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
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
import me.zhouzhuo810.zznote.entity.NoteSearchHistory;
import me.zhouzhuo810.zznote.entity.NoteSearchWord;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;

/**
 * The search dialog of the note list: its search history (remembered, shown again, tapped to
 * search again, cleared) and its quick search words.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteSearchDialogTest {

    private Realm realm;
    private MockWebServer server;
    private View root;
    private EditText input;
    /**
     * All three are replaced on each openSearch call; views kept from an earlier call belong to
     * the previous dialog.
     */
    private RecyclerView results;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
        PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_home_page", false);
        // The selected folder matches the dirId addNote uses, so both notes belong to the listed
        // folder.
        PreferenceUtils.putLong2("sp_key_of_selected_dir_id_new", 123L);
        PreferenceUtils.putString2("sp_key_of_selected_dir_name", "Notes");
        realm = Realm.getDefaultInstance();
        addNote("Shopping list", "milk eggs");
        addNote("Trip", "pack the tent");
    }

    @After
    public void tearDown() throws Exception {
        realm.close();
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    private void addNote(String title, String preview) {
        Note note = new Note();
        // System.nanoTime keeps the two notes' ids distinct.
        note.setId(System.nanoTime());
        note.setDirId(123L);
        note.setTitle(title);
        note.setContent(title);
        note.setPreviewContent(preview);
        note.setTimeMills(1000L);
        note.setCreateTimeMills(1000L);
        realm.beginTransaction();
        realm.insert(note);
        realm.commitTransaction();
    }

    private void openSearch() {
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        NoteListFragment fragment = host.host(NoteListFragment.newInstance());
        Ui.settle();
        fragment.findViewById(R.id.iv_search).performClick();
        Ui.settle();
        root = fragment.mSearchView.getDialog().getWindow().getDecorView();
        input = root.findViewById(R.id.et_search);
        results = root.findViewById(R.id.rv);
    }

    private List<String> found() {
        List<String> titles = new ArrayList<>();
        // A hidden result list counts as empty just like an unbound one, so "nothing found" reads
        // as an empty list.
        if (results.getAdapter() == null || results.getVisibility() != View.VISIBLE) {
            return titles;
        }
        @SuppressWarnings("unchecked")
        RvBaseAdapter<NoteSortBean> adapter = (RvBaseAdapter<NoteSortBean>) ((SwipeRecyclerView) results).getOriginAdapter();
        for (NoteSortBean bean : adapter.getData()) {
            titles.add(bean.getTitle());
        }
        return titles;
    }

    private List<String> historyTags() {
        // Every child of fl_search_history is expected to be a TextView tag showing one stored
        // word.
        ViewGroup tags = root.findViewById(R.id.fl_search_history);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < tags.getChildCount(); i++) {
            words.add(((TextView) tags.getChildAt(i)).getText().toString());
        }
        return words;
    }

    private static List<String> storedHistory() {
        List<String> words = new ArrayList<>();
        // Reads every stored history row straight from the database, independent of what the
        // dialog shows.
        for (NoteSearchHistory h : LitePal.findAll(NoteSearchHistory.class)) {
            words.add(h.getSearchWord());
        }
        return words;
    }

    @Test
    public void aSearchThatFindsNotesIsRememberedShownAgainAndTappedToSearchAgain() {
        openSearch();
        input.setText("milk");
        Ui.await("the note is found", () -> Arrays.asList("Shopping list").equals(found()));
        // milk matched Shopping list, so it was stored; the later search matches nothing and must
        // add no row.
        assertEquals("a search that found notes is remembered", Arrays.asList("milk"), storedHistory());
        input.setText("nothing like it");
        Ui.await("nothing is found", () -> found().isEmpty() && root.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        assertEquals("a search that found nothing is not", Arrays.asList("milk"), storedHistory());

        // the next time the dialog opens with an empty field, the history shows the word
        openSearch();
        View panel = root.findViewById(R.id.ll_search_history);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(Arrays.asList("milk"), historyTags());

        ((ViewGroup) root.findViewById(R.id.fl_search_history)).getChildAt(0).performClick();
        assertEquals("milk", input.getText().toString());
        assertEquals("the panel hides while there is text", View.GONE, panel.getVisibility());
        Ui.await("the word is searched again", () -> Arrays.asList("Shopping list").equals(found()));
    }

    @Test
    public void aLongPressRemovesOneWordAndClearingEmptiesTheHistory() {
        openSearch();
        input.setText("milk");
        Ui.await("the note is found", () -> !found().isEmpty());
        input.setText("tent");
        Ui.await("the other note is found", () -> Arrays.asList("Trip").equals(found()));
        input.setText("eggs");
        Ui.await("the first note is found again", () -> Arrays.asList("Shopping list").equals(found()));
        openSearch();
        // milk, tent and eggs each found a note, so each was stored; eggs matches Shopping list's
        // preview.
        assertEquals(3, historyTags().size());

        // a long press removes one word
        ViewGroup tags = root.findViewById(R.id.fl_search_history);
        // The tag is located by its text because the test does not rely on the order of tags.
        tags.getChildAt(historyTags().indexOf("tent")).performLongClick();
        assertEquals(2, historyTags().size());
        // A long press removes the word from the screen and from the database.
        assertTrue(!storedHistory().contains("tent") && storedHistory().size() == 2);

        root.findViewById(R.id.iv_clear_all).performClick();
        Ui.settle();
        // Clearing everything asks for confirmation; done_2 confirms it, after which the panel is
        // hidden.
        Ui.dialog().findViewById(R.id.done_2).performClick();
        Ui.settle();

        assertTrue(storedHistory().isEmpty());
        assertTrue(historyTags().isEmpty());
        assertEquals(View.GONE, root.findViewById(R.id.ll_search_history).getVisibility());
    }

    @Test
    public void aQuickWordIsStoredAndTypedIntoTheSearchAtTheCursor() {
        openSearch();
        // iv_add opens a dialog whose et1 holds the quick word's title and et2_2 its content.
        root.findViewById(R.id.iv_add).performClick();
        Ui.settle();
        Dialog add = Ui.dialog();
        ((EditText) add.findViewById(R.id.et1)).setText("Tent");
        ((EditText) add.findViewById(R.id.et2_2)).setText("tent");
        add.findViewById(R.id.done_2).performClick();
        Ui.settle();

        List<NoteSearchWord> words = LitePal.findAll(NoteSearchWord.class);
        assertEquals(1, words.size());
        assertEquals("Tent", words.get(0).getTitle());
        assertEquals("tent", words.get(0).getContent());

        // it is there again when the dialog opens next, and a tap types it into the field
        openSearch();
        RecyclerView fastWords = root.findViewById(R.id.rv_fast_words);
        Ui.await("the quick word is listed", () -> fastWords.getChildCount() == 1);
        Ui.row(fastWords, 0).performClick();
        // The tap types the content tent, not the title Tent; the field is empty, so the whole
        // text becomes tent, which matches Trip's preview.
        assertEquals("tent", input.getText().toString());
        Ui.await("the word is searched", () -> Arrays.asList("Trip").equals(found()));
    }
}
