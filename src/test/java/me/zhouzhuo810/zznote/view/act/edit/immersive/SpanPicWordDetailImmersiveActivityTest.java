/*
 * Robolectric tests for the immersive note-detail activity. Each test writes notes to the default
 * Realm with storeNote, starts the activity with open (the id goes in the "noteId" extra), then
 * acts on it through clicks, real touches from tap, or the keyboard listener that keyboard calls.
 * Checks cover the views, the activity's result, and the Realm row read back after a pause.
 * PreferenceUtils values and LitePal quick words are written before open, so the activity already
 * has them when it starts. Only the main looper is idled between steps, so posted work runs before
 * each assertion.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import androidx.recyclerview.widget.RecyclerView;

import app.jalvovia.AttachmentImageSpan;
import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.setting.SettingFunctionToolActivity;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.span.BoldStyleSpan;

@RunWith(RobolectricTestRunner.class)
public class SpanPicWordDetailImmersiveActivityTest {

    /**
     * Inserts a Note with this id inside a transaction on the default Realm, using the content as
     * both content and title, with directory 123 and widget id -1. The commit is what lets the
     * activity's query find the row. The returned object is the local one passed to insert, so
     * changing it later does not change the stored note.
     */
    static Note storeNote(long id, String content) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Note note = new Note();
        note.setId(id);
        note.setDirId(123L);
        note.setAppWidgetId(-1);
        note.setContent(content);
        note.setTitle(content);
        note.setTimeMills(System.currentTimeMillis());
        note.setCreateTimeMills(System.currentTimeMillis());
        realm.insert(note);
        realm.commitTransaction();
        return note;
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper then
     * runs work posted during startup, so the note's text and views are in place before a test
     * reads them.
     */
    static ActivityController<SpanPicWordDetailImmersiveActivity> open(long noteId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpanPicWordDetailImmersiveActivity.class).putExtra("noteId", noteId);
        ActivityController<SpanPicWordDetailImmersiveActivity> c = Robolectric.buildActivity(SpanPicWordDetailImmersiveActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Raises (a height above 200 px) or lowers the keyboard through the listener the editor registered. */
    static void keyboard(int height) {
        // Reads the private static field by reflection. It is null until an editor has registered,
        // and then the next line throws.
        KeyboardUtils2.KeyboardListener listener = ReflectionHelpers.getStaticField(KeyboardUtils2.class, "keyboardListener");
        listener.onHeightChanged(height);
        Ui.settle();
    }

    /** On the default screen the window draws at least one line of the note's text. */
    static void assertNoteAreaHoldsALine(SpanPicWordDetailImmersiveActivity a) {
        FixSelectionEditTextPlus et = a.findViewById(R.id.et_content);
        Rect drawn = new Rect();
        // getGlobalVisibleRect returns false when no part of the editor is visible, so the check
        // fails both for a hidden editor and for one clipped to less than a single line.
        assertTrue(et.getGlobalVisibleRect(drawn) && drawn.height() >= et.getLineHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensEditsAndSavesNote() {
        storeNote(5001L, "Groceries\neggs");
        ActivityController<SpanPicWordDetailImmersiveActivity> c = open(5001L);
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        assertEquals("Groceries\neggs", et.getText().toString());
        assertNoteAreaHoldsALine(c.get());
        // Edits the live Editable. The pause below must happen before the Realm query, and the
        // looper idle runs whatever the pause posted.
        et.getText().append("\nflour");
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // findFirst gives null when no row has this id, so a missing note fails with an exception
        // rather than a mismatch.
        Note note = Realm.getDefaultInstance().where(Note.class).equalTo("id", 5001L).findFirst();
        assertEquals("Groceries\neggs\nflour", note.getContent());
    }

    @Test
    public void noteStartingWithAnEmojiKeepsItsTextWhenSaved() {
        // The stored text begins with a surrogate pair, two UTF-16 units for one code point. Both
        // the editor text and the saved content must still hold it whole after the append and the
        // pause.
        storeNote(5010L, "\uD83D\uDE00 party");
        ActivityController<SpanPicWordDetailImmersiveActivity> c = open(5010L);
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        et.getText().append(" at eight");
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\uD83D\uDE00 party at eight", et.getText().toString());
        assertEquals("\uD83D\uDE00 party at eight", Realm.getDefaultInstance().where(Note.class).equalTo("id", 5010L).findFirst().getContent());
    }

    @Test
    public void pictureAddedToANoteWithoutTextIsKept() throws Exception {
        // Granted before the activity opens, like the other tests that use picture or audio files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        storeNote(5011L, "");
        String first = SpanPicWordAddImmersiveActivityTest.picture("first.png").getPath();
        // Sets the single existing picture path on the managed row inside its own transaction,
        // before the activity opens.
        Realm.getDefaultInstance().executeTransaction(r -> r.where(Note.class).equalTo("id", 5011L).findFirst().setPicFilePath(first));
        ActivityController<SpanPicWordDetailImmersiveActivity> c = open(5011L);
        ViewGroup box = c.get().findViewById(R.id.image_box);
        box.getChildAt(box.getChildCount() - 1).performClick(); // the add cell
        Ui.settle();
        Ui.pick(1); // Choose pictures
        Ui.settle();
        // Takes the picker intent the activity started for a result and answers it with RESULT_OK
        // and the second picture's Uri as data.
        Intent picker = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(SpanPicWordAddImmersiveActivityTest.picture("second.png")));
        // A count of 2 is the stored picture plus the picked one.
        Ui.await("the picture in the box", () -> c.get().imageBox.getCount() == 2);
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        String saved = Realm.getDefaultInstance().where(Note.class).equalTo("id", 5011L).findFirst().getPicFilePath();
        // Paths are saved joined by '#': "a#b" splits into 2 parts, so both pictures survived a
        // note that has no text.
        assertEquals(2, saved.split("#").length);
    }

    /** A real touch (down and up on the window) at the centre of v. */
    static void tap(Activity a, View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // Centre in screen coordinates, for example a 40 by 30 view at (10, 20) gives (30, 35).
        // Unlike performClick, these events go through the window's own touch dispatch, so
        // whichever view is actually at that point receives them.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        // Down time, event time and meta state are all 0.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backLeavesFoldTogglesTheToolBarAndReadingModesNextEndsWithNextAt320dp() {
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_edit_note_page", false);
        storeNote(5007L, "Back");
        storeNote(5009L, "Float");
        SpanPicWordDetailImmersiveActivity a = open(5007L).get();
        // Tapping back must finish the activity.
        tap(a, a.findViewById(R.id.iv_back));
        assertTrue(a.isFinishing());
        a = open(5009L).get();
        // The first tap on iv_fc hides bottom_panel and the second shows it again.
        tap(a, a.findViewById(R.id.iv_fc));
        assertFalse(a.findViewById(R.id.bottom_panel).isShown());
        tap(a, a.findViewById(R.id.iv_fc));
        assertTrue(a.findViewById(R.id.bottom_panel).isShown());
        tap(a, a.findViewById(R.id.iv_read_mode));
        assertTrue(a.findViewById(R.id.id_64c).isShown());
        // Next is tapped while id_64c is shown. It must finish with RESULT_OK and an intent whose
        // action is "next".
        tap(a, a.findViewById(R.id.iv_append_edit_return_next));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("next", shadowOf(a).getResultIntent().getAction());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchOnTheAudioFileButtonStartsTheChooserAt360dp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_edit_note_page", false);
        storeNote(5008L, "Tune");
        SpanPicWordDetailImmersiveActivity a = open(5008L).get();
        tap(a, a.findViewById(R.id.back_icon));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals("audio/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void longPressOnAQuickWordOpensItsDialogToDeleteIt() {
        // Two quick words are saved through LitePal. Deleting one must leave a count of 1.
        for (String word : new String[]{"hello", "thanks"}) {
            NoteFastWord fastWord = new NoteFastWord();
            fastWord.setTitle(word);
            fastWord.setContent(word);
            fastWord.save();
        }
        storeNote(5002L, "Letter");
        ActivityController<SpanPicWordDetailImmersiveActivity> c = open(5002L);
        RecyclerView words = c.get().findViewById(R.id.rv);
        View row = c.get().findViewById(R.id.ll_fast_word);
        // The row has no height before the keyboard appears.
        assertEquals(0, row.getHeight());
        // default settings (tool bar at the bottom, quick words not pinned): the keyboard shows the row
        keyboard(800);
        assertTrue(words.isShown() && row.getHeight() > 0);

        // findViewByPosition(0) returns the first attached item. Its long press opens a dialog
        // whose tv_delete removes the word.
        words.getLayoutManager().findViewByPosition(0).performLongClick();
        Ui.dialog().findViewById(R.id.tv_delete).performClick();
        Ui.settle();

        assertEquals(1, LitePal.count(NoteFastWord.class));
        // Lowering the keyboard must hide the row again.
        keyboard(0);
        assertFalse(row.isShown());
    }

    @Test
    public void searchInTheNoteSkipsTheEmptyPartOfADoubledSeparator() throws InterruptedException {
        storeNote(5003L, "milk and eggs");
        // a detached editor searched on a worker thread, so a search that never ends fails the test
        FixSelectionEditTextPlus et = new FixSelectionEditTextPlus(open(5003L).get(), null);
        et.setText("milk and eggs");
        int[] found = {-1};
        // The daemon flag and the 5 second join stop a search that never returns from hanging the
        // run. The check for a live thread then turns such a search into a failed test.
        Thread search = new Thread(() -> found[0] = et.findNext("milk&&bread", false));
        search.setDaemon(true);
        search.start();
        search.join(5000);
        assertFalse("the search ends", search.isAlive());
        // findNext is expected to return 1 for the query with the doubled "&&".
        assertEquals(1, found[0]);
        // next and previous from the highlighted "milk" come back to it, the only match
        assertEquals(0, et.searchNext("milk&&bread"));
        assertEquals(0, et.searchPrevious("milk&&bread"));
    }

    @Test
    public void pictureKeptByTheUndoIsNotRecycledWhenAPasteReloadsTheNote() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        String pic = SpanPicWordAddImmersiveActivityTest.picture("undo.png").getPath();
        storeNote(5012L, "<img>" + pic + "</img>\nlist");
        SpanPicWordDetailImmersiveActivity a = open(5012L).get();
        FixSelectionEditTextPlus et = a.findViewById(R.id.et_content);
        Ui.await("the picture in the text", () -> et.getText().getSpans(0, et.length(), AttachmentImageSpan.class).length == 1);
        // Keeps the Bitmap drawn by the first image span before the edits. The paste and the undo2
        // after it must not recycle it.
        Bitmap shown = ((BitmapDrawable) et.getText().getSpans(0, et.length(), AttachmentImageSpan.class)[0].createDrawable()).getBitmap();
        et.getText().append(" ");
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("x", "\n[×] task"));
        et.setSelection(et.length());
        // Fires the paste function from the top tool list, using the helper from the add-activity
        // tests.
        SpanPicWordAddImmersiveActivityTest.tapTool(a, R.id.top_tool_recycler, FunctionEntity.FUNCTION_CODE_PASTE);
        et.undo2();
        assertFalse(shown.isRecycled());
    }

    @Test
    public void numberingAfterALineHoldingTheLabelWithoutANumberStartsAtOne() {
        // The last line ends in a newline and the cursor goes to the end, so the new numbered line
        // follows "Note: call Bob". That line holds ": " without a number in front, and numbering
        // must start at "1: ".
        storeNote(5013L, "Note: call Bob\n");
        FixSelectionEditTextPlus et = open(5013L).get().findViewById(R.id.et_content);
        et.setSelection(et.length());
        et.setCurLineUL(": ");
        assertEquals("Note: call Bob\n1: ", et.getText().toString());
    }

    @Test
    public void boldMarkupIsReappliedWithoutStrippingTheRunAtTheCursor() {
        storeNote(5014L, "<b>one</b>\n<b>two</b>");
        FixSelectionEditTextPlus et = open(5014L).get().findViewById(R.id.et_content);
        // "<b>one</b>\n" is 11 characters, so offset 15 falls inside the second run, between "t"
        // and "w" of "two". Re-applying the markup must keep the text unchanged and give 2 bold
        // spans.
        et.setSelection(15);
        et.applyMarkupTags(et.getText().toString());
        assertEquals("<b>one</b>\n<b>two</b>", et.getText().toString());
        assertEquals(2, et.getText().getSpans(0, et.length(), BoldStyleSpan.class).length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noteTextShowsWithTopToolBarWithoutToolBarAndInReadingModeWhoseNextEndsWithNext() {
        // Stores three notes, ids 5003 to 5005, one for each activity opened below.
        for (long id = 5003L; id < 5006L; id++) {
            storeNote(id, "Visible text");
        }
        // Tool bar position 1 is set for the first activity. Position 0, with tools disabled, is
        // set for the second.
        PreferenceUtils.putInt2("sp_key_of_tool_bar_position", 1);
        SpanPicWordDetailImmersiveActivity a = open(5003L).get();
        assertTrue(a.findViewById(R.id.et_content).isShown());
        assertNoteAreaHoldsALine(a);
        assertTrue(a.findViewById(R.id.id_546).isShown());
        // the Top bar's only gear opens the tool settings
        a.findViewById(R.id.iv_tool_setting_left).performClick();
        assertEquals(SettingFunctionToolActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        PreferenceUtils.putInt2("sp_key_of_tool_bar_position", 0);
        PreferenceUtils.putBoolean2("sp_key_of_is_enable_tool", false);
        a = open(5004L).get();
        assertTrue(a.findViewById(R.id.et_content).isShown());
        assertTrue(a.findViewById(R.id.iv_fc).isShown());
        PreferenceUtils.putBoolean2("sp_key_of_is_enable_tool", true);
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_edit_note_page", false);
        // Read mode is on before the third activity opens, so id_64c and the title bar must show
        // at once without a tap.
        PreferenceUtils.putBoolean2("sp_key_of_is_read_mode", true);
        a = open(5005L).get();
        assertTrue(a.findViewById(R.id.et_content).isShown());
        assertTrue(a.findViewById(R.id.rl_title_bar).isShown());
        assertTrue(a.findViewById(R.id.id_64c).isShown());
        // As in the back test, next in reading mode finishes with RESULT_OK and action "next".
        tap(a, a.findViewById(R.id.iv_append_edit_return_next));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("next", shadowOf(a).getResultIntent().getAction());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void audioNoteShowsThePlayerAndTheReadSwitchTurnsReadingOnAndOff() {
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_edit_note_page", false);
        storeNote(5006L, "Voice memo");
        // Adds a voice file path to the stored note inside a transaction, before the activity
        // opens.
        Realm.getDefaultInstance().executeTransaction(r -> r.where(Note.class).equalTo("id", 5006L).findFirst().setVoiceFilePath("/tmp/memo.wav"));
        SpanPicWordDetailImmersiveActivity a = open(5006L).get();
        assertTrue(a.findViewById(R.id.flAudioView).isShown());
        // The play button must already have a drawable when the activity opens.
        assertNotNull(((ImageView) a.findViewById(R.id.play_button)).getDrawable());
        assertTrue(a.findViewById(R.id.bottom_panel).isShown());
        // id_200 and id_22c, shown with the player, take no row from the note's text
        assertEquals(0, ((View) a.findViewById(R.id.id_200).getParent()).getHeight());
        assertNoteAreaHoldsALine(a);
        View et = a.findViewById(R.id.et_content);
        // The first tap on iv_read_mode keeps the title bar and the text visible, hides
        // bottom_panel, and makes the editor unfocusable.
        tap(a, a.findViewById(R.id.iv_read_mode));
        assertTrue(a.findViewById(R.id.rl_title_bar).isShown());
        assertTrue(et.isShown());
        assertFalse(a.findViewById(R.id.bottom_panel).isShown());
        assertFalse(et.isFocusable());
        // The second tap makes the editor focusable again and hides id_64c.
        tap(a, a.findViewById(R.id.iv_read_mode));
        assertTrue(et.isFocusable());
        assertFalse(a.findViewById(R.id.id_64c).isShown());
    }
}
