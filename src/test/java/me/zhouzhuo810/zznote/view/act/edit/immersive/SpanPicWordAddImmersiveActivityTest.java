/*
 * Robolectric tests drive the new-note editor from start to finish. Each test opens the activity
 * with an Intent, changes the text or taps a tool, then pauses the activity and checks what the
 * pause wrote: the Note row in Realm, or the style rows in LitePal. Nearly every step is followed
 * by idling the main looper, so that work the activity posted runs before the next assertion. The
 * static helpers here open and idle the activity, press a tool bar entry by its function code,
 * write a picture file and look a note up by its exact text. The detail-editor and colour tests
 * reuse these helpers.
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
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.jalvovia.CheckboxSpan;
import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.setting.SettingFunctionToolActivity;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

@RunWith(RobolectricTestRunner.class)
public class SpanPicWordAddImmersiveActivityTest {

    /**
     * setup() runs create, start, post-create, resume and visible. Idling the main looper
     * afterwards lets work posted during those steps finish, so callers get a laid-out, populated
     * screen.
     */
    public static ActivityController<SpanPicWordAddImmersiveActivity> open(Intent intent) {
        ActivityController<SpanPicWordAddImmersiveActivity> c = Robolectric.buildActivity(SpanPicWordAddImmersiveActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * The dirId extra picks the folder a new note goes into. Most tests pass 123, which is also
     * the folder the share test expects when no extra is given.
     */
    static Intent newNote(long dirId) {
        return new Intent(RuntimeEnvironment.getApplication(), SpanPicWordAddImmersiveActivity.class).putExtra("dirId", dirId);
    }

    /** Taps the tool with the given function code on the editor's tool bar rvId. */
    public static void tapTool(android.app.Activity activity, int rvId, int code) {
        // The bar is found by the id the caller passes, so the same helper serves the bottom bar
        // here and the top bar in the colour tests.
        RecyclerView rv = activity.findViewById(rvId);
        // The adapter is cast to RvBaseAdapter<FunctionEntity>; a bar backed by any other adapter
        // type fails here with a ClassCastException.
        @SuppressWarnings("unchecked")
        List<FunctionEntity> tools = ((me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter<FunctionEntity>) rv.getAdapter()).getData();
        // The loop does not stop at a match, so if a code appears on the bar twice the last
        // position wins. pos stays -1 when the code is absent, and the assertion message then
        // names the code.
        int pos = -1;
        for (int i = 0; i < tools.size(); i++) {
            if (tools.get(i).getFunctionCode() == code) pos = i;
        }
        assertTrue("tool " + code + " on the bar", pos >= 0);
        // Scrolling and then idling binds a view for pos. Without this,
        // findViewHolderForAdapterPosition returns null for an entry that is off screen, and the
        // assertNotNull fails.
        rv.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull(vh);
        // performClick runs the item's click listener directly, with no touch event. The idle
        // after it runs whatever the tool posted, such as a dialog.
        vh.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small PNG in the cache folder, as a picture handed back from the gallery. */
    static Uri picture(String name) throws Exception {
        // A file with the same name is overwritten, so one test gets distinct pictures only by
        // passing distinct names.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // This writes a transparent 40 by 30 pixel bitmap as PNG; PNG is lossless, so the
            // quality of 100 has no effect.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /**
     * The content must match exactly, and the method returns null when no note has that content;
     * the blank-note test relies on this null. Tests pause the activity first, because that is
     * when they expect the note to be written.
     */
    static Note noteWithContent(String content) {
        return Realm.getDefaultInstance().where(Note.class).equalTo("content", content).findFirst();
    }

    @Test
    public void writesNewNoteIntoItsFolder() {
        // The folder row is committed before the activity opens, so folder 777 already exists when
        // the new note is assigned to it.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        NoteDir dir = new NoteDir();
        dir.setId(777L);
        dir.setName("Work");
        realm.insert(dir);
        realm.commitTransaction();

        ActivityController<SpanPicWordAddImmersiveActivity> c = open(newNote(777L));
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        et.setText("Shopping\nmilk and bread");
        // Pausing is the step the test expects to save the note. The idle lets any save posted to
        // the main thread finish before the lookup.
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();

        Note note = noteWithContent("Shopping\nmilk and bread");
        assertNotNull(note);
        assertEquals(777L, note.getDirId());
        // The title is compared by its first trimmed line, so the check holds whether the stored
        // title is "Shopping" alone or the whole content.
        assertEquals("Shopping", note.getTitle().trim().split("\n")[0]);
    }

    @Test
    public void boldSelectionSurvivesSaveAndReopen() throws Exception {
        ActivityController<SpanPicWordAddImmersiveActivity> c = open(newNote(123L));
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        et.setText("plain bold plain");
        // Offsets 6 to 10 cover exactly "bold" in "plain bold plain": the space is at 5, b at 6, d
        // at 9, and the next space at 10.
        et.setSelection(6, 10);
        tapTool(c.get(), R.id.rvFunctionTool, FunctionEntity.FUNCTION_CODE_BOLD_FONT);
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        Note note = noteWithContent("plain bold plain");
        assertNotNull(note);

        // The style rows can appear after pause returns, so the query is retried up to 500 times
        // with a 20 ms sleep between tries, about 10 seconds in all. spanType "0" is the row kind
        // the bold tool is expected to store.
        List<NoteTextStyle> rows = null;
        for (int i = 0; i < 500; i++) {
            rows = LitePal.where("noteId = ? and spanType = ?", "" + note.getId(), "0").find(NoteTextStyle.class);
            if (!rows.isEmpty()) break;
            Thread.sleep(20);
        }
        // Exactly one row is required; a second row would mean the span was stored twice or split.
        assertEquals(1, rows.size());
        assertEquals(6, rows.get(0).getSpanStart());
        assertEquals(10, rows.get(0).getSpanEnd());

        // reopened, the word is bold again
        FixSelectionEditTextPlus reopened = SpanPicWordDetailImmersiveActivityTest.open(note.getId()).get().findViewById(R.id.et_content);
        boolean bold = false;
        // Any bold StyleSpan with bounds exactly 6 and 10 counts. Spans with other bounds or other
        // styles are skipped rather than failing the test.
        for (StyleSpan s : reopened.getText().getSpans(0, reopened.length(), StyleSpan.class)) {
            bold |= s.getStyle() == Typeface.BOLD && reopened.getText().getSpanStart(s) == 6 && reopened.getText().getSpanEnd(s) == 10;
        }
        assertTrue(bold);
    }

    @Test
    public void todoLineTogglesToChecked() {
        ActivityController<SpanPicWordAddImmersiveActivity> c = open(newNote(123L));
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        et.setText("Buy milk");
        et.setSelection(3);
        tapTool(c.get(), R.id.rvFunctionTool, FunctionEntity.FUNCTION_CODE_TODO);
        CheckboxSpan[] boxes = et.getText().getSpans(0, et.length(), CheckboxSpan.class);
        assertEquals(1, boxes.length);
        // onClick is called on the span directly with the editor as the view, in place of a tap on
        // the box.
        boxes[0].onClick(et);
        shadowOf(Looper.getMainLooper()).idle();
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup uses the current text, marker included, so it checks that the saved content
        // matches what the editor shows after the toggle.
        assertNotNull(noteWithContent(et.getText().toString()));
        assertTrue(et.getText().toString().startsWith("[√]"));
    }

    @Test
    public void undoAndRedo() {
        ActivityController<SpanPicWordAddImmersiveActivity> c = open(newNote(123L));
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        // Two separate appends make two edits. CHEHUI is expected to take back only " two", and
        // FANCHEHUI to put it back.
        et.getText().append("one");
        et.getText().append(" two");
        tapTool(c.get(), R.id.rvFunctionTool, FunctionEntity.FUNCTION_CODE_CHEHUI);
        assertEquals("one", et.getText().toString());
        tapTool(c.get(), R.id.rvFunctionTool, FunctionEntity.FUNCTION_CODE_FANCHEHUI);
        assertEquals("one two", et.getText().toString());
    }

    @Test
    public void sharedTextBecomesNote() {
        // No dirId extra is given; the assertion below expects the note to land in the default
        // folder 123.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), SpanPicWordAddImmersiveActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared from the browser");
        ActivityController<SpanPicWordAddImmersiveActivity> c = open(share);
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        Note note = noteWithContent("shared from the browser");
        assertNotNull(note);
        assertEquals(123L, note.getDirId());
    }
    @Test
    public void blankNoteIsNotKeptWhenLeaving() {
        ActivityController<SpanPicWordAddImmersiveActivity> c = open(newNote(123L));
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        // The text is spaces only. The first pause still writes the note, and only leaving through
        // iv_back is expected to delete it.
        et.setText("   ");
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(noteWithContent("   "));
        // The activity is resumed before the back click because it was paused. The second pause
        // and idle let the leaving activity finish its work before the lookup.
        c.resume();
        c.get().findViewById(R.id.iv_back).performClick();
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
        assertEquals(null, noteWithContent("   "));
    }

    @Test
    public void picturesFromTheGalleryOfTheInsertMenuGoIntoTheText() throws Exception {
        // Storage access is granted up front so that no permission request interrupts the insert
        // flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ActivityController<SpanPicWordAddImmersiveActivity> c = open(newNote(123L));
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        et.setText("Trip");
        et.setSelection(et.length());
        tapTool(c.get(), R.id.rvFunctionTool, FunctionEntity.FUNCTION_CODE_INSERT_IMAGE);
        Ui.pick(2); // Choose from gallery
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the gallery is expected to start an activity for result. Its intent is answered
        // with two URIs in ClipData, the form a multi-select picker returns.
        Intent picker = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        ClipData two = ClipData.newRawUri("pictures", picture("beach.png"));
        two.addItem(new ClipData.Item(picture("hill.png")));
        Intent picked = new Intent();
        picked.setClipData(two);
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, picked);
        // split with a limit of -1 keeps trailing empty pieces, so two markers always give three
        // pieces. For example, "Trip<img>a<img>" splits into "Trip", "a" and "".
        Ui.await("both pictures in the text", () -> et.getText().toString().split("<img>", -1).length == 3);
        assertTrue(et.getText().toString().startsWith("Trip"));
    }

    @Test
    public void noteStartingWithAnEmojiIsSavedAsTyped() {
        ActivityController<SpanPicWordAddImmersiveActivity> c = open(newNote(123L));
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        // The text opens with a surrogate pair, two UTF-16 chars for one code point, which checks
        // that saving keeps the pair whole.
        et.setText("\uD83D\uDE00 party");
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(noteWithContent("\uD83D\uDE00 party"));
    }

    @Test
    public void savedNoteMovedToTheRecycleBinIsMarkedDeleted() {
        ActivityController<SpanPicWordAddImmersiveActivity> c = open(newNote(123L));
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        et.setText("old list");
        // Pausing and then resuming saves the note first, so the menu acts on a stored note.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        c.get().findViewById(R.id.iv_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = Ui.dialog().findViewById(R.id.rv);
        // Scrolling plus a fresh layout bind a view for entry 13 before it is picked; an entry off
        // screen would have no view to pick.
        items.scrollToPosition(13);
        items.layout(items.getLeft(), items.getTop(), items.getRight(), items.getBottom());
        Ui.pick(13); // Move to the recycle bin
        // done_2 on the dialog showing at that point confirms the move. The final pause and idle
        // let the change be written.
        Ui.dialog().findViewById(R.id.done_2).performClick();
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // noteWithContent still finds the note after the move, which shows the row is kept and
        // flagged rather than removed. A missing row would end in a NullPointerException here.
        assertTrue(noteWithContent("old list").isDelete());
    }

    /** The top of v on the screen. */
    static int y(View v) {
        // getLocationOnScreen puts x in index 0 and y in index 1.
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return at[1];
    }

    @Test
    public void topToolBarHoldsTheToolsAboveTheText() {
        // Position 1 puts the tool bar at the top, where rvFastWords holds the tools. The
        // preference is stored before open so the activity sees it while starting.
        PreferenceUtils.putInt2("sp_key_of_tool_bar_position", 1);
        SpanPicWordAddImmersiveActivity a = open(newNote(123L)).get();
        RecyclerView tools = a.findViewById(R.id.rvFastWords);
        assertTrue(tools.isShown());
        assertTrue(tools.getAdapter().getItemCount() > 0);
        // Screen y grows downward, so a smaller y means the bar sits above the scroll view.
        assertTrue(y(tools) < y(a.findViewById(R.id.scroll_view)));
        // the bar leaves room for the text, and a tool is narrower than the list
        assertTrue(a.findViewById(R.id.scroll_view).getHeight() > 0);
        assertTrue(tools.getChildAt(0).getWidth() < tools.getWidth());
        // the bar's gear opens the tool settings; the Sort/Set row's Set, which does nothing, is not shown
        View gear = a.findViewById(R.id.iv_tool_setting_left);
        assertTrue(gear.isShown() && gear.getWidth() > 0);
        gear.performClick();
        // getNextStartedActivity returns and removes the next intent the activity started, so the
        // gear tap must have started the settings screen.
        assertEquals(SettingFunctionToolActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, a.findViewById(R.id.iv_settings).getVisibility());
    }

    @Test
    public void newNoteShowsTheRecordButtonAndTheBottomToolBarBelowTheText() {
        // RECORD_AUDIO is granted so that the record button can start recording at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PreferenceUtils.putBoolean("sp_key_of_is_fist_add_note_page", false); // the first-use guide was tapped away
        SpanPicWordAddImmersiveActivity a = open(newNote(123L)).get();
        assertTrue(y(a.findViewById(R.id.rvFunctionTool)) > y(a.findViewById(R.id.scroll_view)));
        View record = a.findViewById(R.id.iv_voice);
        assertTrue(record.isShown() && a.findViewById(R.id.iv_pic_voice).isShown());
        // The first click is expected to start recording and the second to stop it. Each click is
        // followed by an idle so that posted UI updates appear.
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.audioPlayer.isRecording());
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the stopped recording's player shows at once
        for (int id : new int[]{R.id.ll_audio, R.id.play_image, R.id.tv_current_time}) {
            assertTrue(a.findViewById(id).isShown() && a.findViewById(id).getHeight() > 0);
        }
        // a touch on its Play plays the take and switches the picture; the pictures beside it that do nothing take no room
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.audioPath), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ImageView play = a.findViewById(R.id.play_image);
        // This is a real touch through tap rather than performClick, so the touch handling on the
        // picture is exercised too.
        SpanPicWordDetailImmersiveActivityTest.tap(a, play);
        // mediaPlayer is read from the activity by reflection because the test needs the very
        // player the activity built.
        MediaPlayer player = ReflectionHelpers.getField(a, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(a.audioPath), shadowOf(player).getDataSource());
        assertEquals(R.drawable.ic_voice_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Each listed view passes if it is hidden, or if it is laid out as 0 by 0.
        for (int id : new int[]{R.id.ivRecordMic, R.id.ivAudioFile, R.id.id_218, R.id.id_200, R.id.id_22c, R.id.ivPlayPause, R.id.ivRestart, R.id.btn_play_audio, R.id.btn_stop}) {
            View v = a.findViewById(id);
            assertTrue(!v.isShown() || v.getWidth() == 0 && v.getHeight() == 0);
        }
    }

    @Test
    public void addressToolWithLocationSwitchedOffSaysSoAndClosesTheWaitDialog() {
        // Both location permissions are granted so the tool gets past its permission check and
        // reaches the provider check, where both disabled providers fail.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SpanPicWordAddImmersiveActivity a = open(newNote(123L)).get();
        LocationManager locations = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        tapTool(a, R.id.rvFunctionTool, FunctionEntity.FUNCTION_CODE_INPUT_ADDRESS);
        // Waits.lastToast gives the text of the most recent toast. The wait dialog must also be
        // closed, not left showing.
        assertEquals(a.getString(R.string.failed_to_get_location), Waits.lastToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
