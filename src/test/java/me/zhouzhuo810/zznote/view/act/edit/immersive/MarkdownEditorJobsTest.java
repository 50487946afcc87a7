/*
 * Runs the Markdown note editors through Robolectric: the add and detail activities, each in a
 * Plus and an older form. Each test builds an editor from an intent, works it through views, the
 * tool bar and the menus, then checks the Realm store or the platform shadows. Before each test,
 * setUp clears the app's editing note id and inserts folder 777. putNote always stores note 4242
 * in that folder. The private helpers share one path. scrollTo lays a list out so the row at a
 * position is bound, clickTool and clickListItem then click that row, and idle runs whatever the
 * click posted to the main looper.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.net.Uri;
import android.text.Layout;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import io.noties.markwon.core.spans.HeadingSpan;
import io.noties.markwon.core.spans.StrongEmphasisSpan;
import me.zhouzhuo810.zznote.FileProviderHost;
import me.zhouzhuo810.zznote.api.controller.DesktopController;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.FreshShareCanvas;
import me.zhouzhuo810.zznote.view.act.edit.DirAppWidgetBridgeActivity;
import me.zhouzhuo810.zznote.view.act.toolbar.FunctionOrderMarkdownActivity;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.FunctionMarkdownEntity;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.adapter.FunctionMarkdownToolAdapter;
import me.zhouzhuo810.zznote.view.adapter.ListDialogAdapter;

/**
 * The jobs of the Markdown notes, run through the editors as the app joins them. New notes start
 * in the add editors directly: the note list that picks one by preference lives behind the main
 * screen's signature check.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkdownEditorJobsTest {

    /**
     * The folder that setUp creates and putNote files notes into. Tests pass it as the dirId
     * extra.
     */
    private static final long DIR_ID = 777L;

    @Before
    public void setUp() {
        // Registers Picasso's content provider under this authority for the test app, so editors
        // and the gallery can use Picasso.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "me.zhouzhuo810.zznote.com.squareup.picasso");
        // The editing note id is held app-wide rather than per activity, so it is reset to 0
        // before each test.
        MyApplication.setEditingNoteId(0L);
        // Realm accepts inserts only inside a write transaction, hence the begin and commit around
        // inserting the folder.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        NoteDir dir = new NoteDir();
        dir.setId(DIR_ID);
        dir.setName("md folder");
        realm.insert(dir);
        realm.commitTransaction();
    }

    @Test
    public void newNoteInPlusEditorIsSavedAsMarkdownInItsFolder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkdownAddPlusImmersiveActivity.class);
        intent.putExtra("dirId", DIR_ID);
        ActivityController<MarkdownAddPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownAddPlusImmersiveActivity.class, intent).setup();
        // Runs what the editor queued while starting, before the test touches its views.
        idle();
        EditText editText = controller.get().findViewById(R.id.edit_text);
        editText.setText("# Plus title\nbody");
        // Leaving through iv_back, followed by the destroy, is what writes the new note here. No
        // save tool is used.
        controller.get().findViewById(R.id.iv_back).performClick();
        controller.pause().stop().destroy();

        // The note is found by its folder, which proves the dirId extra was honoured.
        Note note = Realm.getDefaultInstance().where(Note.class).equalTo("dirId", DIR_ID).findFirst();
        assertNotNull(note);
        assertEquals("# Plus title\nbody", note.getContent());
        // The preview drops the heading marker: "# Plus title\nbody" becomes "Plus title\nbody",
        // while the content keeps the raw Markdown.
        assertEquals("Plus title\nbody", note.getPreviewContent());
        assertTrue(note.isMarkdown());
    }

    @Test
    public void pictureButtonOpensTheBuiltInGallery() {
        // The storage and media permissions are granted ahead of time, so pickImages goes straight
        // to the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_IMAGES");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkdownAddPlusImmersiveActivity.class);
        intent.putExtra("dirId", DIR_ID);
        MarkdownAddPlusImmersiveActivity editor = Robolectric.buildActivity(MarkdownAddPlusImmersiveActivity.class, intent).setup().get();
        editor.pickImages();
        idle();
        // getNextStartedActivity returns the intent the editor started, so the test can build that
        // activity itself.
        Intent album = shadowOf(editor).getNextStartedActivity();
        assertEquals(com.yanzhenjie.album.app.album.AlbumActivity.class.getName(), album.getComponent().getClassName());
        Activity gallery = Robolectric.buildActivity(com.yanzhenjie.album.app.album.AlbumActivity.class, album).setup().get();
        idle();
        // A gallery that is not finishing has accepted the intent it was started with.
        assertTrue(!gallery.isFinishing());
    }

    @Test
    public void newNoteInOldEditorIsSavedAsMarkdownInItsFolder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkdownAddImmersiveActivity.class);
        intent.putExtra("dirId", DIR_ID);
        ActivityController<MarkdownAddImmersiveActivity> controller = Robolectric.buildActivity(MarkdownAddImmersiveActivity.class, intent).setup();
        idle();
        EditText editText = controller.get().findViewById(R.id.edit_text);
        editText.setText("# Old title\nbody");
        controller.get().findViewById(R.id.iv_back).performClick();
        controller.pause().stop().destroy();

        Note note = Realm.getDefaultInstance().where(Note.class).equalTo("dirId", DIR_ID).findFirst();
        assertNotNull(note);
        assertEquals("# Old title\nbody", note.getContent());
        assertTrue(note.isMarkdown());
    }

    @Test
    public void toolBarInsertsMarkdownInPlusEditor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkdownAddPlusImmersiveActivity.class);
        ActivityController<MarkdownAddPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownAddPlusImmersiveActivity.class, intent).setup();
        idle();
        Activity activity = controller.get();
        EditText editText = activity.findViewById(R.id.edit_text);
        editText.setText("one\ntwo");
        // The cursor at offset 1 lies in the first line, so the title tool prefixes that line with
        // "# ".
        editText.setSelection(1);
        clickTool(activity, FunctionMarkdownEntity.FUNCTION_CODE_TITLE);
        assertEquals("# one\ntwo", editText.getText().toString());
        // With the cursor at the end, the list tool acts on the last line and prefixes "two" with
        // "1. ".
        editText.setSelection(editText.length());
        clickTool(activity, FunctionMarkdownEntity.FUNCTION_CODE_UL);
        assertEquals("# one\n1. two", editText.getText().toString());
        // In "# one\n1. two", offsets 2 to 5 cover "one", so the bold tool wraps just that word in
        // "**".
        editText.setSelection(2, 5);
        clickTool(activity, FunctionMarkdownEntity.FUNCTION_CODE_BOLD_FONT);
        assertEquals("# **one**\n1. two", editText.getText().toString());
        // FUNCTION_CODE_CHEHUI takes back part of the last insertion, leaving the closing "**"
        // off. FUNCTION_CODE_FANCHEHUI then puts it back.
        clickTool(activity, FunctionMarkdownEntity.FUNCTION_CODE_CHEHUI);
        assertEquals("# **one\n1. two", editText.getText().toString());
        clickTool(activity, FunctionMarkdownEntity.FUNCTION_CODE_FANCHEHUI);
        assertEquals("# **one**\n1. two", editText.getText().toString());
    }

    @Test
    public void insertLinkToolTakesTheAddressAndTitleFromTheirLabelledFields() {
        ActivityController<MarkdownAddPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownAddPlusImmersiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarkdownAddPlusImmersiveActivity.class)).setup();
        idle();
        EditText editText = controller.get().findViewById(R.id.edit_text);
        // The insert-link tool opens a dialog with two labelled fields, which
        // EditorToolBarTest.labelled finds by their label text.
        clickTool(controller.get(), FunctionMarkdownEntity.FUNCTION_CODE_INSERT_LINK);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditorToolBarTest.labelled(dialog, "Link address").setText("https://shop.example/list");
        EditorToolBarTest.labelled(dialog, "Title").setText("shop");
        dialog.findViewById(R.id.done_2).performClick();
        // The tool writes the Markdown link form, [title](address), at the cursor of the empty
        // editor.
        assertEquals("[shop](https://shop.example/list)", editText.getText().toString());
    }

    @Test
    public void toolBarInsertsMarkdownInOldEditor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkdownAddImmersiveActivity.class);
        ActivityController<MarkdownAddImmersiveActivity> controller = Robolectric.buildActivity(MarkdownAddImmersiveActivity.class, intent).setup();
        idle();
        Activity activity = controller.get();
        EditText editText = activity.findViewById(R.id.edit_text);
        editText.setText("one\ntwo");
        // Same steps and offsets as the Plus editor test, so both editors must produce identical
        // text.
        editText.setSelection(1);
        clickTool(activity, FunctionMarkdownEntity.FUNCTION_CODE_TITLE);
        assertEquals("# one\ntwo", editText.getText().toString());
        editText.setSelection(editText.length());
        clickTool(activity, FunctionMarkdownEntity.FUNCTION_CODE_UL);
        assertEquals("# one\n1. two", editText.getText().toString());
        editText.setSelection(2, 5);
        clickTool(activity, FunctionMarkdownEntity.FUNCTION_CODE_BOLD_FONT);
        assertEquals("# **one**\n1. two", editText.getText().toString());
        clickTool(activity, FunctionMarkdownEntity.FUNCTION_CODE_CHEHUI);
        assertEquals("# **one\n1. two", editText.getText().toString());
        clickTool(activity, FunctionMarkdownEntity.FUNCTION_CODE_FANCHEHUI);
        assertEquals("# **one**\n1. two", editText.getText().toString());
    }

    @Test
    public void existingNoteOpensInPlusEditorAndSavesEdits() {
        long noteId = putNote("# Kept\nold body");
        // This preference chooses between the two detail editors. True sends the note to the Plus
        // one.
        PreferenceUtils.putBoolean2("sp_key_of_new_version_markdown", true);
        // The bridge activity decides which editor opens the note, and the test checks the intent
        // it started.
        Intent open = openFromDir(noteId);
        assertEquals(MarkdownDetailPlusImmersiveActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MarkdownDetailPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownDetailPlusImmersiveActivity.class, open).setup();
        idle();
        EditText editText = controller.get().findViewById(R.id.edit_text);
        assertEquals("# Kept\nold body", editText.getText().toString());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.scroll_view).getVisibility());
        // The read-mode button swaps the edit area (scroll_view) for the rendered view
        // (nested_scroll_view).
        controller.get().findViewById(R.id.iv_read_mode).performClick();
        idle();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.nested_scroll_view).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.scroll_view).getVisibility());
        editText.append("\nnew line");
        // The save-now tool writes the edited content at once, so the check below passes before
        // the editor is destroyed.
        clickTool(controller.get(), FunctionMarkdownEntity.FUNCTION_CODE_SAVE_NOW);

        assertEquals("# Kept\nold body\nnew line", Realm.getDefaultInstance().where(Note.class).equalTo("id", noteId).findFirst().getContent());
        controller.pause().stop().destroy();
    }

    @Test
    public void existingNoteOpensInOldEditorAndSavesEditsOnLeaving() {
        long noteId = putNote("# Kept\nold body");
        PreferenceUtils.putBoolean2("sp_key_of_new_version_markdown", false);
        Intent open = openFromDir(noteId);
        assertEquals(MarkdownDetailImmersiveActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MarkdownDetailImmersiveActivity> controller = Robolectric.buildActivity(MarkdownDetailImmersiveActivity.class, open).setup();
        idle();
        EditText editText = controller.get().findViewById(R.id.edit_text);
        assertEquals("# Kept\nold body", editText.getText().toString());
        // The older detail editor starts by showing the note in its web_view.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.web_view).getVisibility());
        controller.get().findViewById(R.id.iv_read_mode).performClick();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.nested_scroll_view).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.web_view).getVisibility());
        editText.append("\nnew line");
        // This editor saves when left through iv_back, which is why no save tool is used.
        controller.get().findViewById(R.id.iv_back).performClick();
        controller.pause().stop().destroy();

        assertEquals("# Kept\nold body\nnew line", Realm.getDefaultInstance().where(Note.class).equalTo("id", noteId).findFirst().getContent());
    }

    @Test
    public void plusEditorPreviewRendersMarkwonSpans() throws Exception {
        ActivityController<MarkdownAddPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownAddPlusImmersiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarkdownAddPlusImmersiveActivity.class)).setup();
        idle();
        Activity activity = controller.get();
        ((EditText) activity.findViewById(R.id.edit_text)).setText("# Head\n\nsome **bold** text");
        activity.findViewById(R.id.iv_read_mode).performClick();
        TextView preview = activity.findViewById(R.id.markdown_view);
        // The preview text is set some time after the click. The loop polls up to 100 times, 30 ms
        // apart, until it is a Spanned that contains "bold".
        for (int i = 0; i < 100 && !(preview.getText() instanceof Spanned && preview.getText().toString().contains("bold")); i++) {
            Thread.sleep(30);
            idle();
        }
        Spanned shown = (Spanned) preview.getText();
        // Markwon removes the "#" and "**" markers from the shown text. What they meant survives
        // as one HeadingSpan and one StrongEmphasisSpan.
        assertEquals("Head\n\nsome bold text", shown.toString().trim());
        assertEquals(1, shown.getSpans(0, shown.length(), StrongEmphasisSpan.class).length);
        assertEquals(1, shown.getSpans(0, shown.length(), HeadingSpan.class).length);
    }

    @Test
    public void oldEditorPreviewLoadsMarkdownIntoItsPage() throws Exception {
        ActivityController<MarkdownAddImmersiveActivity> controller = Robolectric.buildActivity(MarkdownAddImmersiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarkdownAddImmersiveActivity.class)).setup();
        idle();
        Activity activity = controller.get();
        WebView page = activity.findViewById(R.id.web_view);
        EditText editText = activity.findViewById(R.id.edit_text);
        editText.setText("it's\n**ok**");
        // The test fires the page client's onPageFinished itself. That is the moment the editor
        // pushes the text into the page.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:////android_asset/md/md_template_day.html");
        idle();
        // The text goes in as a JavaScript string literal, with the apostrophe escaped as \' and
        // the newline as \n: "it's\n**ok**" becomes loadMarkdown('it\'s\n**ok**').
        assertEquals("javascript:loadMarkdown('it\\'s\\n**ok**')", shadowOf(page).getLastLoadedUrl());

        editText.append(" more");
        String expected = "javascript:loadMarkdown('it\\'s\\n**ok** more')";
        // A later edit reaches the page some time after the append, so the test polls until the
        // last loaded URL carries the new text.
        for (int i = 0; i < 100 && !expected.equals(shadowOf(page).getLastLoadedUrl()); i++) {
            Thread.sleep(30);
            idle();
        }
        assertEquals(expected, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void markdownSharedToTheAppBecomesANote() {
        // The share intent is limited to this app's package, so the query below lists only the
        // app's own activities that accept Markdown text.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/markdown")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(Intent.EXTRA_TEXT, "# Shared\nfrom another app");
        List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
        boolean offered = false;
        for (ResolveInfo target : targets) {
            // The Plus add editor must be among the matches, which proves the manifest offers it
            // for shared Markdown.
            offered |= MarkdownAddPlusImmersiveActivity.class.getName().equals(target.activityInfo.name);
        }
        assertTrue(offered);
        ActivityController<MarkdownAddPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownAddPlusImmersiveActivity.class, send).setup();
        idle();
        controller.pause().stop().destroy();

        Note note = Realm.getDefaultInstance().where(Note.class).equalTo("content", "# Shared\nfrom another app").findFirst();
        assertNotNull(note);
        assertTrue(note.isMarkdown());
        // The intent carries no dirId extra, and the note lands in folder 123 rather than DIR_ID.
        assertEquals(123L, note.getDirId());
    }

    @Test
    public void noteExportedAsMdFileWritesTheFile() {
        // The export writes outside the app's private storage, so the all-files permission is
        // granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        long noteId = putNote("# Export me\nbody");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MarkdownDetailPlusImmersiveActivity.class).putExtra("noteId", noteId);
        ActivityController<MarkdownDetailPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownDetailPlusImmersiveActivity.class, open).setup();
        idle();
        controller.get().findViewById(R.id.iv_top_menu).performClick();
        idle();
        // Entry 9 of the editor's top menu starts the Markdown export and asks for a file name.
        clickListItem(9);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.et_2)).setText("exported");
        nameDialog.findViewById(R.id.done_2).performClick();
        idle();

        // The export file is named after the text typed into et_2, with ".md" added, inside
        // FileUtils.getMarkdownDir(). It must hold the raw note content.
        File file = new File(FileUtils.getMarkdownDir(), "exported.md");
        assertTrue(file.getPath(), file.exists());
        assertEquals("# Export me\nbody", FileUtils.readTextFile(file));
    }

    @Test
    public void desktopUndoRedoAndSaveReachTheOpenNote() {
        long noteId = putNote("first");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MarkdownDetailPlusImmersiveActivity.class).putExtra("noteId", noteId);
        ActivityController<MarkdownDetailPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownDetailPlusImmersiveActivity.class, open).setup();
        idle();
        EditText editText = controller.get().findViewById(R.id.edit_text);
        editText.append(" second");
        // DesktopController addresses the editor by note id, and each call reaches the open editor
        // only after the main looper runs.
        DesktopController desktop = new DesktopController();
        desktop.undo(noteId);
        idle();
        // Undo removes the appended " second", and redo below puts it back, before saveNow stores
        // "first second".
        assertEquals("first", editText.getText().toString());
        desktop.redo(noteId);
        idle();
        assertEquals("first second", editText.getText().toString());
        desktop.saveNow(noteId);
        idle();
        assertEquals("first second", Realm.getDefaultInstance().where(Note.class).equalTo("id", noteId).findFirst().getContent());
        controller.pause().stop().destroy();
    }

    @Test
    public void markdownFileOpenedWithTheAppBecomesANote() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "opened.md");
        // The try block closes the stream, so the file is complete before the editor reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("# Opened\nfrom a file".getBytes(StandardCharsets.UTF_8));
        }
        // ACTION_VIEW with a file URI and the Markdown type is how another app would open the file
        // in this editor.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/markdown");
        ActivityController<MarkdownAddPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownAddPlusImmersiveActivity.class, view).setup();
        idle();
        controller.pause().stop().destroy();

        Note note = Realm.getDefaultInstance().where(Note.class).equalTo("content", "# Opened\nfrom a file").findFirst();
        assertNotNull(note);
        assertTrue(note.isMarkdown());
    }

    @Test
    public void selectedTextProcessedByTheOldEditorBecomesANote() {
        // ACTION_PROCESS_TEXT delivers the selected words in EXTRA_PROCESS_TEXT. The query proves
        // the older add editor is registered for it.
        Intent process = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "picked words");
        boolean offered = false;
        for (ResolveInfo target : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(process, 0)) {
            offered |= MarkdownAddImmersiveActivity.class.getName().equals(target.activityInfo.name);
        }
        assertTrue(offered);
        ActivityController<MarkdownAddImmersiveActivity> controller = Robolectric.buildActivity(MarkdownAddImmersiveActivity.class, process).setup();
        idle();
        controller.pause().stop().destroy();

        Note note = Realm.getDefaultInstance().where(Note.class).equalTo("content", "picked words").findFirst();
        assertNotNull(note);
        assertTrue(note.isMarkdown());
    }

    @Test
    public void fastWordIsAddedAndInsertedAtTheCursor() {
        ActivityController<MarkdownAddPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownAddPlusImmersiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarkdownAddPlusImmersiveActivity.class)).setup();
        idle();
        Activity activity = controller.get();
        // iv_add opens the dialog that defines a quick-insert word.
        activity.findViewById(R.id.iv_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText content = dialog.findViewById(R.id.et2_2);
        content.setText("**b**");
        // The caret placed at offset 2 of "**b**", just before "b", is where the cursor will land
        // after an insert.
        content.setSelection(2);
        ((EditText) dialog.findViewById(R.id.et1)).setText("bold");
        dialog.findViewById(R.id.done_2).performClick();
        idle();

        EditText editText = activity.findViewById(R.id.edit_text);
        editText.setText("ac");
        // With "ac" and the cursor at 1, the word goes in between "a" and "c".
        editText.setSelection(1);
        RecyclerView words = activity.findViewById(R.id.rv_words);
        scrollTo(words, 0);
        words.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("a**b**c", editText.getText().toString());
        // The cursor ends at 3: the insertion point 1 plus the caret offset 2 set in the dialog.
        assertEquals(3, editText.getSelectionStart());
    }

    @Test
    public void functionHiddenInTheOrderScreenLeavesTheEditorToolBar() {
        ActivityController<FunctionOrderMarkdownActivity> order = Robolectric.buildActivity(FunctionOrderMarkdownActivity.class).setup();
        idle();
        RecyclerView sort = order.get().findViewById(R.id.sort_recycler);
        scrollTo(sort, 0);
        // Clicking id_50e on the first row of the order screen hides that function from the editor
        // tool bar.
        sort.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.id_50e).performClick();
        idle();
        order.pause().stop().destroy();

        ActivityController<MarkdownAddPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownAddPlusImmersiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarkdownAddPlusImmersiveActivity.class)).setup();
        idle();
        RecyclerView tools = controller.get().findViewById(R.id.top_tool_recycler);
        List<FunctionMarkdownEntity> shown = ((FunctionMarkdownToolAdapter) tools.getAdapter()).getData();
        // The tool bar shows 39 functions after the hiding. The loop below checks that the title
        // function is not one of them.
        assertEquals(39, shown.size());
        for (FunctionMarkdownEntity entity : shown) {
            assertTrue(entity.getFunctionCode() != FunctionMarkdownEntity.FUNCTION_CODE_TITLE);
        }
    }

    @Test
    public void shortcutToANoteOpensTheEditorThePreferenceNames() {
        // With this preference false, pinned shortcuts must open the older detail editor, even
        // though the pin is made from the Plus one.
        PreferenceUtils.putBoolean2("sp_key_of_new_version_markdown", false);
        long noteId = putNote("# Pin me");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MarkdownDetailPlusImmersiveActivity.class).putExtra("noteId", noteId);
        ActivityController<MarkdownDetailPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownDetailPlusImmersiveActivity.class, open).setup();
        idle();
        controller.get().findViewById(R.id.iv_top_menu).performClick();
        idle();
        // Entry 11 of the top menu pins a shortcut and asks for its label in et_2.
        clickListItem(11);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.et_2)).setText("Pinned");
        nameDialog.findViewById(R.id.done_2).performClick();
        idle();

        List<ShortcutInfo> pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Pinned", pinned.get(0).getShortLabel().toString());
        // The shortcut's intent names the editor the preference chose and carries the note id, so
        // opening it reopens note 4242.
        assertEquals(MarkdownDetailImmersiveActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        assertEquals(noteId, pinned.get(0).getIntent().getLongExtra("noteId", -1L));
    }

    @Test
    public void plusPreviewRendersTheAppsHtmlTags() throws Exception {
        ActivityController<MarkdownAddPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownAddPlusImmersiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarkdownAddPlusImmersiveActivity.class)).setup();
        idle();
        Activity activity = controller.get();
        ((EditText) activity.findViewById(R.id.edit_text)).setText("<p align=\"center\">mid</p>\n\n<font color=\"green\">g</font> and <font size=\"30\">big</font>");
        activity.findViewById(R.id.iv_read_mode).performClick();
        TextView preview = activity.findViewById(R.id.markdown_view);
        for (int i = 0; i < 100 && !(preview.getText() instanceof Spanned && preview.getText().toString().contains("big")); i++) {
            Thread.sleep(30);
            idle();
        }
        Spanned shown = (Spanned) preview.getText();
        AlignmentSpan[] aligned = shown.getSpans(0, shown.length(), AlignmentSpan.class);
        assertEquals(1, aligned.length);
        // <p align="center"> becomes an AlignmentSpan with ALIGN_CENTER that covers exactly "mid".
        assertEquals(Layout.Alignment.ALIGN_CENTER, aligned[0].getAlignment());
        assertEquals("mid", shown.subSequence(shown.getSpanStart(aligned[0]), shown.getSpanEnd(aligned[0])).toString());
        ForegroundColorSpan[] colored = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, colored.length);
        // <font color="green"> becomes a ForegroundColorSpan in Color.GREEN.
        assertEquals(Color.GREEN, colored[0].getForegroundColor());
        AbsoluteSizeSpan[] sized = shown.getSpans(0, shown.length(), AbsoluteSizeSpan.class);
        assertEquals(1, sized.length);
        // <font size="30"> becomes an AbsoluteSizeSpan of 30 that covers exactly "big".
        assertEquals(30, sized[0].getSize());
        assertEquals("big", shown.subSequence(shown.getSpanStart(sized[0]), shown.getSpanEnd(sized[0])).toString());
    }

    @Test
    public void plusEditorKeepsTheNoteWhenRecreated() {
        long noteId = putNote("# Kept over a restart");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MarkdownDetailPlusImmersiveActivity.class).putExtra("noteId", noteId);
        ActivityController<MarkdownDetailPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownDetailPlusImmersiveActivity.class, open).setup();
        idle();
        // recreate() builds a new activity from the same intent. The new one must reload the
        // note's text from the store.
        controller.recreate();
        idle();
        EditText editText = controller.get().findViewById(R.id.edit_text);
        assertEquals("# Kept over a restart", editText.getText().toString());
        editText.append(" and edited");
        // Destroying the recreated editor saves the appended words into the same note id.
        controller.pause().stop().destroy();
        assertEquals("# Kept over a restart and edited", Realm.getDefaultInstance().where(Note.class).equalTo("id", noteId).findFirst().getContent());
    }

    @Test
    public void oldEditorKeepsTheNoteWhenRecreated() {
        long noteId = putNote("# Kept over a restart");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MarkdownDetailImmersiveActivity.class).putExtra("noteId", noteId);
        ActivityController<MarkdownDetailImmersiveActivity> controller = Robolectric.buildActivity(MarkdownDetailImmersiveActivity.class, open).setup();
        idle();
        controller.recreate();
        idle();
        EditText editText = controller.get().findViewById(R.id.edit_text);
        assertEquals("# Kept over a restart", editText.getText().toString());
        editText.append(" and edited");
        controller.pause().stop().destroy();
        assertEquals("# Kept over a restart and edited", Realm.getDefaultInstance().where(Note.class).equalTo("id", noteId).findFirst().getContent());
    }

    @Test
    public void addEditorsMenuEntriesRunWhatTheirLabelsSay() throws Exception {
        // Both installs run before any share, so the share steps below can complete in the test
        // run.
        FileProviderHost.install();
        FreshShareCanvas.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // The target app is installed in the shadow package manager, which lets the menu offer the
        // share-as-picture entry at position 4.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        Activity plus = addEditorWithMenuOpen(MarkdownAddPlusImmersiveActivity.class);
        assertEquals("Share as picture to QQ", menuEntry(4));
        clickListItem(4);
        // The share-as-picture intent is addressed directly to that package.
        assertEquals("com.tencent.mobileqq", sharedIntent().getComponent().getPackageName());
        // Picking an entry closes the menu, so it is opened again for the next share.
        plus.findViewById(R.id.iv_top_menu).performClick();
        idle();
        assertEquals("Share as Markdown or TXT file", menuEntry(2));
        // Entry 2 opens a second list, whose entry 1 shares as a TXT file.
        clickListItem(2);
        assertEquals("Share as TXT file", menuEntry(1));
        clickListItem(1);
        // The shared file's URI, read from EXTRA_STREAM, must end in ".txt". The HTML share below
        // is checked by its ".html" ending.
        assertTrue(((Uri) sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment().endsWith(".txt"));

        // The older add editor lists its share entries differently, and entry 3 is the HTML share
        // there.
        addEditorWithMenuOpen(MarkdownAddImmersiveActivity.class);
        assertEquals("Share as HTML file", menuEntry(3));
        clickListItem(3);
        assertTrue(((Uri) sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment().endsWith(".html"));
    }

    @Test
    public void detailEditorsOpenInReadModeWithTheReadModeIcon() {
        long noteId = putNote("# Read me");
        for (Class<? extends Activity> editor : Arrays.asList(MarkdownDetailPlusImmersiveActivity.class, MarkdownDetailImmersiveActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(editor,
                    new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("noteId", noteId)).setup();
            ImageView button = controller.get().findViewById(R.id.iv_read_mode);
            // The read-mode button must show the ic_mode_reading drawable when either detail
            // editor first opens a note.
            assertEquals(R.drawable.ic_mode_reading, shadowOf(button.getDrawable()).getCreatedFromResId());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void addEditorsRecreatedBeforeTheFirstSaveStillSaveTheNewNote() {
        for (Class<? extends Activity> editor : Arrays.asList(MarkdownAddPlusImmersiveActivity.class, MarkdownAddImmersiveActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(editor,
                    new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("dirId", DIR_ID)).setup();
            idle();
            // Recreating before anything was saved must not lose the new note's folder or state
            // for the later save.
            controller.recreate();
            idle();
            // The editor's class name is part of the text, so each pass of the loop finds only its
            // own note.
            String words = "typed after turning the " + editor.getSimpleName();
            ((EditText) controller.get().findViewById(R.id.edit_text)).setText(words);
            controller.pause().stop().destroy();
            assertNotNull(editor.getSimpleName(), Realm.getDefaultInstance().where(Note.class).equalTo("content", words).findFirst());
        }
    }

    @Test
    public void addEditorsMoveASavedNoteToTheRecycleBin() {
        for (Class<? extends Activity> editor : Arrays.asList(MarkdownAddPlusImmersiveActivity.class, MarkdownAddImmersiveActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(editor, new Intent(RuntimeEnvironment.getApplication(), editor)).setup();
            idle();
            String words = "binned from the " + editor.getSimpleName();
            ((EditText) controller.get().findViewById(R.id.edit_text)).setText(words);
            // Pausing and resuming after typing runs the editor's pause step with the text in
            // place, before the menu acts on the note.
            controller.pause().resume();
            controller.get().findViewById(R.id.iv_top_menu).performClick();
            idle();
            // Entry 12 asks for confirmation, and done_2 confirms. The note must then be marked
            // deleted rather than removed.
            clickListItem(12);
            ShadowDialog.getLatestDialog().findViewById(R.id.done_2).performClick();
            controller.pause().stop().destroy();
            assertTrue(editor.getSimpleName(), Realm.getDefaultInstance().where(Note.class).equalTo("content", words).findFirst().isDelete());
        }
    }

    @Test
    public void addEditorsMoveASavedNoteToTheChosenFolder() {
        // A second folder is the move target, so a changed dirId shows the move happened.
        putDir(778L, "other folder");
        for (Class<? extends Activity> editor : Arrays.asList(MarkdownAddPlusImmersiveActivity.class, MarkdownAddImmersiveActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(editor,
                    new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("dirId", DIR_ID)).setup();
            idle();
            String words = "moved from the " + editor.getSimpleName();
            ((EditText) controller.get().findViewById(R.id.edit_text)).setText(words);
            controller.pause().resume();
            chooseFolder(controller.get(), "other folder");
            controller.pause().stop().destroy();
            assertEquals(editor.getSimpleName(), 778L, Realm.getDefaultInstance().where(Note.class).equalTo("content", words).findFirst().getDirId());
        }
    }

    @Test
    public void detailEditorsWriteAFolderMoveOnceAndThenHaveNothingToSave() {
        putDir(778L, "other folder");
        long noteId = putNote("# Moved once");
        for (Class<? extends Activity> editor : Arrays.asList(MarkdownDetailPlusImmersiveActivity.class, MarkdownDetailImmersiveActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(editor,
                    new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("noteId", noteId)).setup();
            idle();
            controller.get().findViewById(R.id.iv_read_mode).performClick(); // out of read mode, to the tool bar
            idle();
            // The move is written by the first save-now. A second save-now finds nothing new and
            // must show the content_not_changed toast.
            chooseFolder(controller.get(), "other folder");
            clickTool(controller.get(), FunctionMarkdownEntity.FUNCTION_CODE_SAVE_NOW);
            assertEquals(778L, Realm.getDefaultInstance().where(Note.class).equalTo("id", noteId).findFirst().getDirId());
            clickTool(controller.get(), FunctionMarkdownEntity.FUNCTION_CODE_SAVE_NOW);
            assertEquals(editor.getSimpleName(), controller.get().getString(R.string.content_not_changed), me.zhouzhuo810.zznote.Waits.lastToast());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void plusDetailEditorSpacesItsToolsByTheDividerSize() {
        long noteId = putNote("# Tools");
        ActivityController<MarkdownDetailPlusImmersiveActivity> controller = Robolectric.buildActivity(MarkdownDetailPlusImmersiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarkdownDetailPlusImmersiveActivity.class).putExtra("noteId", noteId)).setup();
        idle();
        controller.get().findViewById(R.id.iv_read_mode).performClick(); // out of read mode, to the tool bar
        idle();
        RecyclerView list = controller.get().findViewById(R.id.top_tool_recycler);
        scrollTo(list, 0);
        // The gap to the right of the first tool must equal FontThemeUtils.getDividerSize(null).
        assertEquals(FontThemeUtils.getDividerSize(null), list.getLayoutManager().getRightDecorationWidth(list.getChildAt(0)));
        controller.pause().stop().destroy();
    }

    @Test
    public void oldEditorsShowTheFontSizeSetForMarkdown() {
        // Sets the Markdown font size. All three editors compared must then show the same text
        // size as the Plus add editor, with a tolerance of 0.
        PreferenceUtils.putInt2("sp_key_of_note_font_size_markdown", 30);
        long noteId = putNote("# Sized");
        float set = textSize(MarkdownAddPlusImmersiveActivity.class, 0L);
        assertEquals(set, textSize(MarkdownAddImmersiveActivity.class, 0L), 0f);
        assertEquals(set, textSize(MarkdownDetailImmersiveActivity.class, noteId), 0f);
    }

    private static float textSize(Class<? extends Activity> editor, long noteId) {
        // A noteId of 0 is passed for the add editors. The size read is the EditText's text size
        // in pixels.
        Activity activity = Robolectric.buildActivity(editor, new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("noteId", noteId)).setup().get();
        return ((EditText) activity.findViewById(R.id.edit_text)).getTextSize();
    }

    private static void putDir(long id, String name) {
        // Inserts a folder in its own write transaction, as setUp does for DIR_ID.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        NoteDir dir = new NoteDir();
        dir.setId(id);
        dir.setName(name);
        realm.insert(dir);
        realm.commitTransaction();
    }

    /** Picks the folder through the editor's "move to folder" tool. */
    private static void chooseFolder(Activity editor, String name) {
        // Opens the folder chooser from the tool bar. me.zhouzhuo810.zznote.Ui.chooseFolder picks
        // the named folder, and done_2 confirms it.
        clickTool(editor, FunctionMarkdownEntity.FUNCTION_CODE_MOVE_TO_DIR);
        Dialog chooser = ShadowDialog.getLatestDialog();
        me.zhouzhuo810.zznote.Ui.chooseFolder(chooser, name);
        chooser.findViewById(R.id.done_2).performClick();
        idle();
    }

    private static long putNote(String content) {
        Realm realm = Realm.getDefaultInstance();
        Note note = new Note();
        // Every call uses id 4242 and DIR_ID. The title is set to the full content, and the note
        // is flagged as Markdown.
        note.setId(4242L);
        note.setDirId(DIR_ID);
        note.setContent(content);
        note.setTitle(content);
        note.setMarkdown(true);
        realm.beginTransaction();
        realm.insert(note);
        realm.commitTransaction();
        return note.getId();
    }

    private static Intent openFromDir(long noteId) {
        // Starts the bridge as a folder list would, asking for a Markdown note by id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirAppWidgetBridgeActivity.class)
                .putExtra("fromDir", true).putExtra("isMarkdown", true).putExtra("noteId", noteId);
        Activity bridge = Robolectric.buildActivity(DirAppWidgetBridgeActivity.class, intent).setup().get();
        // The editor is not built here; only the intent the bridge started is returned, naming the
        // editor it chose.
        return shadowOf(bridge).getNextStartedActivity();
    }

    /** An add editor holding some words, with its "more" menu open. */
    private static Activity addEditorWithMenuOpen(Class<? extends Activity> editor) {
        // The editor holds "menu words", and its top menu is left open, so callers can read and
        // click the entries at once.
        Activity activity = Robolectric.buildActivity(editor, new Intent(RuntimeEnvironment.getApplication(), editor)).setup().get();
        idle();
        ((EditText) activity.findViewById(R.id.edit_text)).setText("menu words");
        activity.findViewById(R.id.iv_top_menu).performClick();
        idle();
        return activity;
    }

    private static String menuEntry(int position) {
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv);
        // The label is read from the adapter's data, so it can be checked without binding the row.
        return ((ListDialogAdapter) list.getAdapter()).getData().get(position).toString();
    }

    /** The intent inside the share chooser started last. */
    private static Intent sharedIntent() {
        // The app-level queue gives the chooser the editor started last. Reading it removes it, so
        // each call sees the next share.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("a share was started", chooser);
        // The real share intent travels inside the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void clickListItem(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rv);
        // The row must be laid out before a view holder exists for it, so the list is scrolled and
        // laid out first.
        scrollTo(list, position);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A null holder means the menu has fewer rows than the position asked for, and the message
        // names that position.
        assertNotNull("list item " + position, holder);
        holder.itemView.performClick();
        idle();
    }

    private static void clickTool(Activity activity, int code) {
        RecyclerView list = activity.findViewById(R.id.top_tool_recycler);
        FunctionMarkdownToolAdapter adapter = (FunctionMarkdownToolAdapter) list.getAdapter();
        int position = -1;
        // The search runs over the whole list, so if a code appeared twice the last match would be
        // clicked.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getData().get(i).getFunctionCode() == code) {
                position = i;
            }
        }
        scrollTo(list, position);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // An unknown code leaves position at -1, and the null holder fails here with the code and
        // the list size in the message.
        assertNotNull("tool " + code + " at " + position + " of " + adapter.getItemCount(), holder);
        holder.itemView.performClick();
        idle();
    }

    private static void scrollTo(RecyclerView list, int position) {
        // scrollToPosition only requests the scroll. The measure and layout below, at the list's
        // current size, bind the rows at once.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now, such as work posted by clicks and
        // lifecycle steps.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
