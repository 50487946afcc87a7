/*
 * Opens a stored note in the detail or markdown editor, chooses a share format from its file menu
 * and inspects the intent sent to the system chooser. sharedIntent unwraps the chooser to the
 * inner send intent, and read opens its EXTRA_STREAM through the content resolver.
 * FileProviderHost.install runs first in each test so that the provider URI can be read.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;


import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;
import me.zhouzhuo810.zznote.FileProviderHost;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.FreshShareCanvas;

/** A note shared from the editor's file menu as a TXT file, a picture or an HTML page: the file is written and the share intent carries it. */
@RunWith(RobolectricTestRunner.class)
public class NoteShareTest {

    private static Intent sharedIntent() {
        // Takes the next activity started on the application; a null result means no share began.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("a share was started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // Reads the whole stream as UTF-8 so it can be compared with the note text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void pickFromFileMenu(long noteId, int entry) {
        ActivityController<SpanPicWordDetailImmersiveActivity> c = SpanPicWordDetailImmersiveActivityTest.open(noteId);
        // Opens the file menu by its raw view id, and Ui.pick then selects an entry by its
        // position.
        c.get().findViewById(2131296784).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Ui.pick(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noteSharedAsTxtFileCarriesTheFile() throws Exception {
        FileProviderHost.install();
        SpanPicWordDetailImmersiveActivityTest.storeNote(5101L, "Trip plan\npack the tent");
        // Entry 1 of the file menu shares the note as a TXT file.
        pickFromFileMenu(5101L, 1);

        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share goes out as a content URI under the app's file-provider authority rather than
        // a file path.
        assertEquals("me.zhouzhuo810.zznote.fileprovider", uri.getAuthority());
        assertTrue(uri.getLastPathSegment(), uri.getLastPathSegment().endsWith(".txt"));
        // The file holds the note text exactly, newline included.
        assertEquals("Trip plan\npack the tent", read(uri));
    }

    @Test
    public void noteSharedAsPictureCarriesAJpeg() throws Exception {
        FileProviderHost.install();
        FreshShareCanvas.install();
        SpanPicWordDetailImmersiveActivityTest.storeNote(5102L, "Picture me");
        // Entry 3 shares the note as a picture.
        pickFromFileMenu(5102L, 3);

        Intent send = sharedIntent();
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // decodeStream returns null when the bytes are not an image, so a bitmap with a height
            // shows a real picture was written.
            Bitmap picture = BitmapFactory.decodeStream(in);
            assertNotNull("a picture is shared", picture);
            assertTrue(picture.getHeight() > 0);
        }
    }

    @Test
    public void markdownNoteSharedAsHtmlCarriesTheRenderedPage() throws Exception {
        FileProviderHost.install();
        // The markdown editor is built only after Picasso's provider is registered under this
        // app-prefixed authority.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "me.zhouzhuo810.zznote.com.squareup.picasso");
        SpanPicWordDetailImmersiveActivityTest.storeNote(5103L, "# Plan\n**tent**");
        Realm realm = Realm.getDefaultInstance();
        // Flags the note as markdown so that the HTML export renders it.
        realm.executeTransaction(r -> r.where(Note.class).equalTo("id", 5103L).findFirst().setMarkdown(true));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MarkdownDetailPlusImmersiveActivity.class).putExtra("noteId", 5103L);
        MarkdownDetailPlusImmersiveActivity activity = Robolectric.buildActivity(MarkdownDetailPlusImmersiveActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(2131296784).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Entry 2 opens a second list, and its entry 0 produces the HTML page.
        Ui.pick(2);
        shadowOf(Looper.getMainLooper()).idle();
        Ui.pick(0);
        shadowOf(Looper.getMainLooper()).idle();

        Uri uri = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.getLastPathSegment(), uri.getLastPathSegment().endsWith(".html"));
        String html = read(uri);
        // The heading and the bold text were rendered into h1 and strong tags.
        assertTrue(html, html.contains("<h1>Plan</h1>") && html.contains("<strong>tent</strong>"));
    }
}
