/*
 * Opens the picture preview the way an editor does: MediaUtils.startImagePreview is called from a
 * plain activity, and the preview is built from the intent it started. The tests then check the
 * page shown first and the position indicator. Up to four pictures are shown as one dot each, with
 * the current one selected. More than four switch to a one-based text counter.
 */
package me.zhouzhuo810.zznote.view.act.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.MediaUtils;

/** The picture preview that the editors open on a tapped picture. */
@RunWith(RobolectricTestRunner.class)
public class MultiImagePreviewActivityTest {

    /**
     * Builds count made-up paths, and index picks the page the preview opens on. The looper is
     * drained so anything the preview posts during setup has run before the checks.
     */
    private MultiImagePreviewActivity open(int count, int index) {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            paths.add("/sdcard/ZzNote/pic" + i + ".jpg");
        }
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        MediaUtils.startImagePreview(editor, null, paths, index, -1, false);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        MultiImagePreviewActivity preview = Robolectric.buildActivity(MultiImagePreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return preview;
    }

    @Test
    public void opensOnTheTappedPictureWithOneDotPerPicture() {
        MultiImagePreviewActivity preview = open(3, 1);
        ViewPager pager = preview.findViewById(R.id.vp_multi_image_preview);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Page 1 is the second picture, so the second dot is the selected one.
        assertTrue(preview.findViewById(R.id.v_multi_image_two).isSelected());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.v_multi_image_three).getVisibility());
        // With three pictures the third dot is shown and the fourth hidden.
        assertEquals(View.GONE, preview.findViewById(R.id.v_multi_image_four).getVisibility());

        // Changing the page moves the selection off the old dot and onto the new one.
        pager.setCurrentItem(2);
        assertFalse(preview.findViewById(R.id.v_multi_image_two).isSelected());
        assertTrue(preview.findViewById(R.id.v_multi_image_three).isSelected());
    }

    @Test
    public void moreThanFourPicturesAreCountedInText() {
        MultiImagePreviewActivity preview = open(6, 1);
        // Six pictures are more than four, so the dot row is hidden and the count row shown.
        assertEquals(View.GONE, preview.findViewById(R.id.ll_multi_count_one).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.ll_multi_count_two).getVisibility());
        // The index is shown one-based: page 1 reads "2", and after moving to page 4 it reads "5".
        assertEquals("2", ((TextView) preview.findViewById(R.id.tv_multi_count_index)).getText().toString());
        assertEquals("6", ((TextView) preview.findViewById(R.id.tv_multi_count_count)).getText().toString());
        ((ViewPager) preview.findViewById(R.id.vp_multi_image_preview)).setCurrentItem(4);
        assertEquals("5", ((TextView) preview.findViewById(R.id.tv_multi_count_index)).getText().toString());
    }
}
