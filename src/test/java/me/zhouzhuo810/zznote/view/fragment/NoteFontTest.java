/*
 * Checks the note font setting through the app's stored preferences and font file. One test writes
 * a small .ttf file into the external Download folder, opens the resource manager, finds its
 * FontManageFragment, taps the listed font and then the first option of the dialog that follows.
 * It expects the file copied byte for byte into the fonts directory and the preferences pointing
 * at it. The other test seeds a real font file and its three preferences, long-presses a view on
 * the folder page, and expects the preferences cleared, the file deleted and a newly opened editor
 * back on Typeface.DEFAULT. tearDown closes whatever Screens opened.
 */
package me.zhouzhuo810.zznote.view.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.zhouzhuo810.zznote.FileProviderHost;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Screens;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.manage.ResourceManageActivity;

/** The note font: chosen from the font page of the resource manager, removed by a long press on the folder page's settings icon. */
@RunWith(RobolectricTestRunner.class)
public class NoteFontTest {

    @After
    public void tearDown() {
        Screens.closeAll();
    }

    @Test
    public void fontFromDownloadsBecomesTheNoteFont() throws Exception {
        FileProviderHost.install();
        // The content only has to survive the copy unchanged; the same five bytes are compared
        // against the copied file at the end.
        File download = new File(Environment.getExternalStorageDirectory(), "Download/Hand.ttf");
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), new byte[]{0, 1, 0, 0, 7});
        ResourceManageActivity activity = Screens.open(ResourceManageActivity.class);
        FontManageFragment page = null;
        // Idling the main looper lets the activity attach its fragments before they are searched
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // Every fragment is checked and the last FontManageFragment found is kept.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FontManageFragment) {
                page = (FontManageFragment) f;
            }
        }
        RecyclerView rv = page.getView().findViewById(R.id.rv);
        Ui.await("the font is listed", () -> rv.getAdapter().getItemCount() == 1);
        // A manual measure and layout at 1080 by 1920 makes the RecyclerView bind child views, so
        // getChildAt(0) returns the font row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);

        // Tapping the font row opens a dialog of options; its own RecyclerView gets the same
        // layout pass before its first option is tapped.
        rv.getChildAt(0).performClick();
        RecyclerView options = Ui.dialog().findViewById(R.id.rv);
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 1080, 1920);
        options.getChildAt(0).performClick();
        // Work posted by the click is run before the preferences and file are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The expected path is the fonts directory followed directly by the original file name,
        // and the stored preference must equal it exactly.
        String font = FileUtils.getFontsDir() + "Hand.ttf";
        assertEquals(font, PreferenceUtils.getString2("sp_key_of_note_font"));
        assertEquals("custom", PreferenceUtils.getString2("sp_key_of_note_font_id"));
        assertArrayEquals(new byte[]{0, 1, 0, 0, 7}, Files.readAllBytes(new File(font).toPath()));
    }

    @Test
    public void longPressOnSettingsRemovesTheNoteFont() throws Exception {
        // The font sits in the fonts directory under the same name the first test produces.
        File font = new File(FileUtils.getFontsDir(), "Hand.ttf");
        font.getParentFile().mkdirs();
        // a copy of one of the system's fonts
        try (InputStream in = NoteFontTest.class.getClassLoader().getResourceAsStream("fonts/Arvo-Regular.ttf")) {
            Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // All three font preferences are set, since the removal is expected to clear each one.
        PreferenceUtils.putString2("sp_key_of_note_font", font.getAbsolutePath());
        PreferenceUtils.putString2("sp_key_of_note_font_id", "custom");
        PreferenceUtils.putString2("sp_key_of_note_font_name", "Custom");
        PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_dir_page", false);
        // updateFont loads the stored font into MyApplication; assertNotSame confirms a
        // non-default typeface is active, so the final assertSame shows a real change.
        MyApplication.updateFont();
        assertNotSame(Typeface.DEFAULT, MyApplication.getFont());
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        NoteDirFragment fragment = host.host(NoteDirFragment.newInstance());
        Ui.settle();

        // The view is looked up by its numeric id as it stands.
        fragment.findViewById(2131296779).performLongClick();
        Ui.settle();

        assertNull(PreferenceUtils.getString2("sp_key_of_note_font"));
        assertNull(PreferenceUtils.getString2("sp_key_of_note_font_id"));
        assertNull(PreferenceUtils.getString2("sp_key_of_note_font_name"));
        assertFalse(font.exists());
        // A freshly opened editor reads the current font, so its typeface shows what the removal
        // left behind.
        EditText editor = Screens.open(SpanPicWordAddImmersiveActivity.class).findViewById(R.id.et_content);
        assertSame(Typeface.DEFAULT, editor.getTypeface());
    }
}
