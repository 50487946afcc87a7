package me.zhouzhuo810.zznote.view.act.edit.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.CryptoUtils;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

/** Encrypting a note's text from the detail editor's format tool, and decrypting it again. */
@RunWith(RobolectricTestRunner.class)
public class NoteEncryptionTest {

    /** Format tool -> operation list entry -> confirm with the dialog's OK button. */
    static void runOperation(SpanPicWordDetailImmersiveActivity activity, int entry) {
        // The format tool in the top toolbar opens a dialog that lists the operations.
        SpanPicWordAddImmersiveActivityTest.tapTool(activity, R.id.top_tool_recycler, FunctionEntity.FUNCTION_CODE_REFORMAT);
        androidx.recyclerview.widget.RecyclerView items = Ui.dialog().findViewById(R.id.rv);
        // findViewByPosition returns null for rows that are not laid out, so the entry is scrolled
        // into view and the looper idled first.
        items.scrollToPosition(entry);
        shadowOf(Looper.getMainLooper()).idle();
        items.getLayoutManager().findViewByPosition(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView ok = Ui.dialog().findViewById(R.id.done_2);
        // Makes sure the confirmation dialog is the one showing before OK is pressed.
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String stored(long id) {
        Realm realm = Realm.getDefaultInstance();
        // refresh lets the default instance see the save done by the pause.
        realm.refresh();
        return realm.where(Note.class).equalTo("id", id).findFirst().getContent();
    }

    @Test
    public void encryptedNoteIsStoredUnreadableAndDecryptsAfterReopen() {
        SpanPicWordDetailImmersiveActivityTest.storeNote(7101L, "bank pin 4321");
        ActivityController<SpanPicWordDetailImmersiveActivity> c = SpanPicWordDetailImmersiveActivityTest.open(7101L);
        // As these tests use them, list entry 9 encrypts and entry 10 decrypts.
        runOperation(c.get(), 9);
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        String cipher = stored(7101L);
        assertNotEquals("bank pin 4321", cipher);
        assertFalse(cipher.contains("4321"));
        c.stop().destroy();

        ActivityController<SpanPicWordDetailImmersiveActivity> again = SpanPicWordDetailImmersiveActivityTest.open(7101L);
        FixSelectionEditTextPlus et = again.get().findViewById(R.id.et_content);
        // On reopen the editor shows the stored ciphertext exactly as stored.
        assertEquals(cipher, et.getText().toString());
        runOperation(again.get(), 10);
        // Decryption finishes later than the click, so the text is awaited.
        Ui.await("decrypted", () -> "bank pin 4321".equals(et.getText().toString()));
        again.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bank pin 4321", stored(7101L));
    }

    @Test
    public void textUnderAnotherKeyIsLeftAsItIs() {
        String cipher = CryptoUtils.encrypt("bank pin 4321");
        char[] chars = cipher.toCharArray();
        // Replaces the character at index 20 with a different letter, so the string no longer
        // matches what this plaintext was encrypted to.
        chars[20] = chars[20] == 'A' ? 'B' : 'A';
        String foreign = new String(chars);
        // decrypt returns its input both for the altered ciphertext and for plain text.
        assertEquals(foreign, CryptoUtils.decrypt(foreign));
        assertEquals("not encrypted at all", CryptoUtils.decrypt("not encrypted at all"));
        assertEquals("bank pin 4321", CryptoUtils.decrypt(cipher));
    }

    @Test
    public void selectedWordsAloneAreEncryptedAndDecrypted() {
        SpanPicWordDetailImmersiveActivityTest.storeNote(7102L, "login: secret");
        ActivityController<SpanPicWordDetailImmersiveActivity> c = SpanPicWordDetailImmersiveActivityTest.open(7102L);
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        // Selects "secret", which runs from index 7 to 13 of "login: secret".
        et.setSelection(7, 13);
        runOperation(c.get(), 9);
        String text = et.getText().toString();
        assertTrue(text.startsWith("login: "));
        assertFalse(text.contains("secret"));
        // The ciphertext is not as long as the word, so the selection runs to the current end of
        // the text.
        et.setSelection(7, text.length());
        runOperation(c.get(), 10);
        Ui.await("decrypted", () -> "login: secret".equals(et.getText().toString()));
    }
}
