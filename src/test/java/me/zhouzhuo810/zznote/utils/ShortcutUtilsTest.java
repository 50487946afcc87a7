/*
 * Drives ShortcutUtils under Robolectric and reads back the shortcuts the shadow ShortcutManager
 * records as pinned. The helper pinned finds a shortcut by its note id written as a string, so
 * each call in a test uses its own id to avoid matching an earlier shortcut. The first test stores
 * a note in the default Realm, pins a shortcut, and drains the main looper so the pinned callback
 * and its toast run. It then builds the editor from the shortcut's own intent and checks that the
 * note's text is loaded. The second test writes a preference between two pins to show which
 * markdown editor the intent names.
 */
package me.zhouzhuo810.zznote.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailPlusImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordDetailImmersiveActivity;

/** Home-screen shortcuts to a note. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutUtilsTest {

    /**
     * Returns the pinned shortcut whose id is the decimal text of noteId, e.g. 777L matches id
     * "777". Instead of returning null, it fails the test and puts the whole shortcut list in the
     * message.
     */
    private static ShortcutInfo pinned(Application app, long noteId) {
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        for (ShortcutInfo info : shortcuts) {
            if (info.getId().equals(String.valueOf(noteId))) {
                return info;
            }
        }
        throw new AssertionError("no shortcut for note " + noteId + " in " + shortcuts);
    }

    @Test
    public void pinnedShortcutOpensItsNote() {
        Application app = RuntimeEnvironment.getApplication();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Note note = new Note();
            note.setId(777L);
            note.setDirId(123L);
            note.setTitle("Shopping list");
            note.setContent("Shopping list\neggs");
            note.setPreviewContent("Shopping list");
            r.insert(note);
        });

        ShortcutUtils.addNoteShortcut(app, 777L, "Shopping list");
        // Runs the queued main-thread work; without it the toast checked next would not have been
        // shown yet.
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher's "pinned" callback reaches MyShortcutReceiver.
        assertEquals(app.getString(R.string.add_zz_note),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // The label check below expects "Shopping " with its trailing space, which is the first
        // nine characters of "Shopping list" cut without trimming.
        ShortcutInfo shortcut = pinned(app, 777L);
        // Launchers get at most nine characters of the name.
        assertEquals("Shopping ", shortcut.getShortLabel().toString());

        // The editor is built from the intent stored in the shortcut, not a fresh one, so the
        // extras the shortcut carries are what open the note.
        Intent launch = shortcut.getIntent();
        SpanPicWordDetailImmersiveActivity editor = Robolectric
                .buildActivity(SpanPicWordDetailImmersiveActivity.class, launch).setup().get();
        // Drains work posted while the editor starts before the content field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Shopping list\neggs", ((EditText) editor.findViewById(R.id.et_content)).getText().toString());
    }

    @Test
    public void markdownShortcutOpensTheMarkdownEditorTheSettingChooses() {
        Application app = RuntimeEnvironment.getApplication();
        // Before this test writes the preference, the shortcut's intent targets
        // MarkdownDetailPlusImmersiveActivity.
        ShortcutUtils.addMarkdownShortcut(app, 31L, "Plan");
        assertEquals(MarkdownDetailPlusImmersiveActivity.class.getName(),
                pinned(app, 31L).getIntent().getComponent().getClassName());

        // Writing false to sp_key_of_new_version_markdown switches later markdown shortcuts to
        // MarkdownDetailImmersiveActivity. The fresh id 32 keeps pinned from returning the first
        // shortcut.
        PreferenceUtils.putBoolean2("sp_key_of_new_version_markdown", false);
        ShortcutUtils.addMarkdownShortcut(app, 32L, "Old plan");
        assertEquals(MarkdownDetailImmersiveActivity.class.getName(),
                pinned(app, 32L).getIntent().getComponent().getClassName());
    }
}
