/*
 * Checks the quick-add note screen opened from the quick-settings tile, using Robolectric and the
 * default Realm store. tileFolder inserts a folder and stores its id under the tile-folder
 * preference, and openFromTile then starts the screen with the fromQuickSetting extra, so the
 * folder is in place before the screen first reads it. The tests type into et_content, then press
 * v_done or back. Afterwards they check the note in Realm, a widget preference and whether the
 * activity is finishing.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class AddNoteDialogActivityTest {

    /**
     * Builds the screen the way the tile would start it and runs it through create, start and
     * resume.
     */
    static ActivityController<AddNoteDialogActivity> openFromTile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddNoteDialogActivity.class).putExtra("fromQuickSetting", true);
        ActivityController<AddNoteDialogActivity> c = Robolectric.buildActivity(AddNoteDialogActivity.class, intent).setup();
        // Runs the work the screen queued on the main looper during setup, so its views hold their
        // final text before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Makes a folder and chooses it as the quick-settings tile's folder. */
    static Realm tileFolder(long id, String name) {
        // A Realm write needs an open transaction, so the folder is inserted between
        // beginTransaction and commitTransaction.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        NoteDir dir = new NoteDir();
        dir.setId(id);
        dir.setName(name);
        realm.insert(dir);
        realm.commitTransaction();
        // The screen reads the chosen folder from this preference key, so it must be written
        // before openFromTile is called.
        PreferenceUtils.putLong2("sp_key_control_center_dir_id", id);
        return realm;
    }

    @Test
    public void quickAddFromTileSavesIntoTheTileFolder() {
        // The Realm instance that made the folder is kept so the saved note can be queried with it
        // below.
        Realm realm = tileFolder(555L, "Inbox");

        ActivityController<AddNoteDialogActivity> c = openFromTile();
        // The folder label shows the name stored by tileFolder, which proves the screen picked up
        // folder 555 from the preference.
        assertEquals("Inbox", ((TextView) c.get().findViewById(R.id.tv_dir_name)).getText().toString());
        ((TextView) c.get().findViewById(R.id.et_content)).setText("call the plumber");
        // Pressing v_done saves the typed text as a new note and closes the screen.
        c.get().findViewById(R.id.v_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(c.get().isFinishing());
        Note note = realm.where(Note.class).equalTo("content", "call the plumber").findFirst();
        assertNotNull(note);
        assertEquals(555L, note.getDirId());
        // An app-widget id of -1 means the note was not tied to a widget, and the widget-data
        // preference must stay unset (null).
        assertEquals(-1, note.getAppWidgetId());
        assertNull(PreferenceUtils.getString2("sp_key_of_add_note_widget_data"));
    }

    @Test
    public void tileNoteSavedAfterTurningKeepsTheTileFolderAndNoWidget() {
        tileFolder(556L, "Turned");

        ActivityController<AddNoteDialogActivity> c = openFromTile();
        // recreate() tears the screen down and builds it again, as a rotation would. The note
        // saved afterwards must still carry folder 556 and no widget id.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) c.get().findViewById(R.id.et_content)).setText("written after turning");
        c.get().findViewById(R.id.v_done).performClick();

        Note note = Realm.getDefaultInstance().where(Note.class).equalTo("content", "written after turning").findFirst();
        assertEquals(556L, note.getDirId());
        assertEquals(-1, note.getAppWidgetId());
    }

    @Test
    public void textLeftWithBackComesBackAsDraft() {
        ActivityController<AddNoteDialogActivity> c = openFromTile();
        ((TextView) c.get().findViewById(R.id.et_content)).setText("half a thought");
        // Back with text in the field finishes the screen without saving a note, so the query
        // below must count 0 matches.
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        assertEquals(0, Realm.getDefaultInstance().where(Note.class).equalTo("content", "half a thought").count());

        // A second screen opened from the tile shows the abandoned text again, which proves it was
        // kept as a draft.
        ActivityController<AddNoteDialogActivity> again = openFromTile();
        assertEquals("half a thought", ((TextView) again.get().findViewById(R.id.et_content)).getText().toString());
    }

    @Test
    public void emptyNoteIsRefusedAndScreenStays() {
        ActivityController<AddNoteDialogActivity> c = openFromTile();
        // The note count is taken before the click, so the check compares only what the empty save
        // added, which must be nothing.
        long before = Realm.getDefaultInstance().where(Note.class).count();
        c.get().findViewById(R.id.v_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With an empty field, pressing v_done must leave the screen open.
        assertTrue(!c.get().isFinishing());
        assertEquals(before, Realm.getDefaultInstance().where(Note.class).count());
    }
}
