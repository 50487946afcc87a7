/*
 * Robolectric tests that drive the note list's search dialog against the default Realm and a mock
 * server that answers every request with 404. Each test seeds a folder with three notes that match
 * "milk", opens the list on that folder, types into the search and waits until all three rows are
 * laid out. It then uses a row's long-press menu, either to enter multi-select or to move one
 * note, and reads the notes back from Realm to check their folder, pin and recycle flags. setUp
 * and searchMilkIn fill the shared fields, so searchMilkIn must run before any helper that reads
 * root or results.
 */
package me.zhouzhuo810.zznote.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
import me.zhouzhuo810.zznote.view.act.other.PwdVerifyActivity;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;

/**
 * Multi-select in the search dialog of the note list (move / pin / unpin / recycle several notes)
 * and the change-folder dialog, which asks for the password before notes leave a locked folder.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteSearchMultiSelectTest {

    /**
     * Opened in setUp and closed in tearDown; every seed record and every read-back goes through
     * this instance.
     */
    private Realm realm;
    /**
     * Every request gets a 404, so the list's network calls receive a failure response instead of
     * reaching a real server.
     */
    private MockWebServer server;
    private FragmentHostActivity host;
    private NoteListFragment fragment;
    private View root;
    private RecyclerView results;
    /**
     * Ids of the three seeded notes, set by searchMilkIn: a has time 3000, b 2000 and c 1000.
     */
    private long milkA;
    private long milkB;
    private long milkC;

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
        // Points the zznote.server.url property at the mock server; tearDown clears it so later
        // tests do not see it.
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
        PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_home_page", false);
        realm = Realm.getDefaultInstance();
        // Folder 600 "Home" has no password and is the move target every test picks in the
        // change-folder dialog.
        addDir(600L, "Home", null);
    }

    @After
    public void tearDown() throws Exception {
        realm.close();
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    /**
     * Inserts in its own committed transaction, so the record is stored before the activity is
     * built.
     */
    private void addDir(long id, String name, String password) {
        NoteDir dir = new NoteDir();
        dir.setId(id);
        dir.setName(name);
        dir.setPassword(password);
        realm.beginTransaction();
        realm.insert(dir);
        realm.commitTransaction();
    }

    private long addNote(long dirId, String title, long time, String password) {
        Note note = new Note();
        // The id comes from System.nanoTime and is returned so the test can look the note up
        // again.
        note.setId(System.nanoTime());
        note.setDirId(dirId);
        note.setTitle(title);
        // Title, content and preview all carry the same text, so the note matches "milk" in any of
        // these fields.
        note.setContent(title);
        note.setPreviewContent(title);
        note.setTimeMills(time);
        note.setCreateTimeMills(time);
        note.setPassword(password);
        realm.beginTransaction();
        realm.insert(note);
        realm.commitTransaction();
        return note.getId();
    }

    private Note note(long id) {
        // Brings this instance up to the latest committed version, so writes made by the screen
        // under test are seen and assertions do not read stale values.
        realm.refresh();
        return realm.where(Note.class).equalTo("id", id).findFirst();
    }

    /** Three "milk" notes in a folder, the list opened on it and the search showing them. */
    private void searchMilkIn(long dirId, String dirName, String password) {
        addDir(dirId, dirName, password);
        milkA = addNote(dirId, "milk a", 3000L, password);
        milkB = addNote(dirId, "milk b", 2000L, password);
        milkC = addNote(dirId, "milk c", 1000L, password);
        // The list opens on the folder stored in these two preferences.
        PreferenceUtils.putLong2("sp_key_of_selected_dir_id_new", dirId);
        PreferenceUtils.putString2("sp_key_of_selected_dir_name", dirName);
        host = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        fragment = host.host(NoteListFragment.newInstance());
        Ui.settle();
        fragment.findViewById(R.id.iv_search).performClick();
        Ui.settle();
        // The search shows as a dialog, so its views live in the dialog window's decor view and
        // not in the fragment's.
        root = fragment.mSearchView.getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.et_search)).setText("milk");
        results = root.findViewById(R.id.rv);
        // Waits for both the adapter data and the laid-out children, because row() needs a view
        // from the layout manager and not only the data.
        Ui.await("the notes are found", () -> found().size() == 3 && results.getChildCount() == 3);
    }

    private List<NoteSortBean> found() {
        // Before the search has set an adapter, an empty list lets the await conditions evaluate
        // to false instead of throwing.
        if (results.getAdapter() == null) {
            return new ArrayList<>();
        }
        @SuppressWarnings("unchecked")
        RvBaseAdapter<NoteSortBean> adapter = (RvBaseAdapter<NoteSortBean>) ((SwipeRecyclerView) results).getOriginAdapter();
        return adapter.getData();
    }

    /**
     * Scans the current results linearly; a missing id fails the test with an AssertionError that
     * names the id.
     */
    private int rowOf(long id) {
        List<NoteSortBean> rows = found();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getId() == id) {
                return i;
            }
        }
        throw new AssertionError("no result " + id);
    }

    /** A result row as laid out (the swipe layout that carries the row's click listeners). */
    private View row(long id) {
        // findViewByPosition gives null for a row that is not laid out, which the assertion turns
        // into a clear failure.
        View row = results.getLayoutManager().findViewByPosition(rowOf(id));
        assertNotNull("the result is laid out", row);
        return row;
    }

    /** Taps an entry of a result's long-press menu. */
    private void resultMenu(long id, int entry) {
        row(id).performLongClick();
        Ui.settle();
        // The long press opens a menu dialog whose entries are a RecyclerView.
        RecyclerView items = Ui.dialog().findViewById(R.id.rv);
        // Scrolls first so the entry's view holder exists before Ui.pick taps it.
        items.scrollToPosition(entry);
        Ui.settle();
        Ui.pick(entry);
        Ui.settle();
    }

    /** Enters multi-select from a result's menu and selects the notes a and b. */
    private void selectAandB() {
        // Menu entry 8 enters multi-select, which the visible option bar confirms.
        resultMenu(milkA, 8);
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_opt_bar).getVisibility());
        // While selecting, a tap on a row toggles its selection instead of opening the note.
        row(milkA).performClick();
        Ui.settle();
        row(milkB).performClick();
        Ui.settle();
    }

    private static void chooseInChangeFolderDialog(String folder) {
        // Waits for a showing dialog that has the folder list, so an earlier dialog that is still
        // the latest is not mistaken for the chooser.
        Ui.await("the folder chooser opens", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.recycler_view) != null;
        });
        Dialog chooser = Ui.dialog();
        Ui.chooseFolder(chooser, folder);
        try {
            // Only a ClassCastException is absorbed; any other exception from the done button
            // still fails the test, and Ui.settle still runs afterwards.
            chooser.findViewById(R.id.done_2).performClick();
        } catch (ClassCastException mainScreenOnly) {
            // leaving selection mode also unlocks the main screen's pager, which the host has not
        }
        Ui.settle();
    }

    @Test
    public void multiSelectMovesTheSelectedNotesToTheChosenFolder() {
        searchMilkIn(500L, "Work", null);
        selectAandB();

        // The first option-bar button opens the change-folder dialog for the selected notes.
        root.findViewById(R.id.ll_opt_first).performClick();
        chooseInChangeFolderDialog("Home");

        assertEquals(600L, note(milkA).getDirId());
        assertEquals(600L, note(milkB).getDirId());
        // Note c was never selected, so it stays in folder 500.
        assertEquals("the unselected note stays", 500L, note(milkC).getDirId());
    }

    @Test
    public void multiSelectPinsAndUnpinsTheSelectedNotes() {
        searchMilkIn(500L, "Work", null);
        selectAandB();

        // The fourth option-bar button pins the selection.
        root.findViewById(R.id.ll_opt_fourth).performClick();
        Ui.settle();
        assertTrue(note(milkA).isTop());
        assertTrue(note(milkB).isTop());
        assertFalse(note(milkC).isTop());

        // the search runs again and shows the notes unselected; select them again to unpin
        Ui.await("the search runs again", () -> found().size() == 3 && !found().get(rowOf(milkA)).isSelected()
                && results.getChildCount() == 3);
        // a and b are selected again by row, since the earlier selection was cleared by the
        // refresh.
        row(milkA).performClick();
        Ui.settle();
        row(milkB).performClick();
        Ui.settle();
        // The second option-bar button unpins the selection.
        root.findViewById(R.id.ll_opt_second).performClick();
        Ui.settle();
        assertFalse(note(milkA).isTop());
        assertFalse(note(milkB).isTop());
    }

    @Test
    public void multiSelectSendsTheSelectedNotesToTheRecycleBinAfterConfirming() {
        searchMilkIn(500L, "Work", null);
        selectAandB();

        // The third option-bar button asks for confirmation before recycling.
        root.findViewById(R.id.ll_opt_third).performClick();
        Ui.settle();
        // done_2 on the latest dialog confirms the recycle.
        Ui.dialog().findViewById(R.id.done_2).performClick();
        Ui.settle();

        // The notes are only flagged as deleted and stay in Realm, so note() still finds them.
        assertTrue(note(milkA).isDelete());
        assertTrue(note(milkB).isDelete());
        assertFalse(note(milkC).isDelete());
        // Once the search refreshes, only c is left among the results.
        Ui.await("the results drop them", () -> found().size() == 1);
    }

    @Test
    public void movingANoteOutOfALockedFolderAsksForThePasswordFirst() {
        // Turns on password checks, so the folder's password is enforced.
        PreferenceUtils.putBoolean2("sp_key_of_is_enable_pwd", true);
        // The folder and each of its notes carry the password "secret".
        searchMilkIn(500L, "Work", "secret");

        // Menu entry 2 opens the change-folder dialog for this one note only.
        resultMenu(milkA, 2);
        chooseInChangeFolderDialog("Home");

        assertEquals("nothing moves before the password is given", 500L, note(milkA).getDirId());
        // The verify screen is started for a result, and its intent is recorded by the shadow
        // activity.
        Intent verify = shadowOf(host).getNextStartedActivityForResult().intent;
        assertNotNull(verify);
        assertEquals(PwdVerifyActivity.class.getName(), verify.getComponent().getClassName());

        // Hands the host an OK result, which lets the pending move run.
        shadowOf(host).receiveResult(verify, Activity.RESULT_OK, null);
        Ui.settle();
        assertEquals(600L, note(milkA).getDirId());
        // After the move into Home, the note no longer carries a password.
        assertNull("the note leaves the lock behind", note(milkA).getPassword());
    }

    @Test
    public void severalNotesMovedOutOfALockedFolderAllMoveOnceThePasswordIsGiven() {
        PreferenceUtils.putBoolean2("sp_key_of_is_enable_pwd", true);
        searchMilkIn(500L, "Work", "secret");
        selectAandB();

        root.findViewById(R.id.ll_opt_first).performClick();
        chooseInChangeFolderDialog("Home");
        // One password check covers the whole selection.
        Intent verify = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(PwdVerifyActivity.class.getName(), verify.getComponent().getClassName());
        shadowOf(host).receiveResult(verify, Activity.RESULT_OK, null);
        Ui.settle();

        assertEquals(600L, note(milkA).getDirId());
        assertEquals(600L, note(milkB).getDirId());
        // The unselected note c stays in the locked folder.
        assertEquals(500L, note(milkC).getDirId());
    }
}
