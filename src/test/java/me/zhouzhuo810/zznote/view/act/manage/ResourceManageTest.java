/*
 * Tests the resource manager's pages for images, text, markdown, PDF and video against real files
 * on disk. Each test writes files, opens the activity through open(), finds the page fragment with
 * page(), and waits with waitFor() for the listing. That listing is built off the main thread and
 * delivered on the main looper. The tests then lay out the list with layout() so its rows exist as
 * child views and drive clicks, long clicks and dialogs. They assert on both the adapter's data,
 * read through names(), and the files left on disk. Controllers collected by open() are torn down
 * after each test.
 */
package me.zhouzhuo810.zznote.view.act.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.OtherFileEntity;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.view.adapter.OtherFileAdapter;
import me.zhouzhuo810.zznote.view.fragment.ImgManageFragment;
import me.zhouzhuo810.zznote.view.fragment.MdManageFragment;
import me.zhouzhuo810.zznote.view.fragment.Mp4ManageFragment;
import me.zhouzhuo810.zznote.view.fragment.PdfManageFragment;
import me.zhouzhuo810.zznote.view.fragment.TxtManageFragment;

/**
 * The resource manager lists the files in the app's folders and deletes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceManageTest {

    /**
     * Every controller created by open(), kept so tearDown can pause, stop and destroy each
     * activity in opening order.
     */
    private final List<ActivityController<ResourceManageActivity>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<ResourceManageActivity> c : opened) {
            c.pause().stop().destroy();
        }
    }

    private ResourceManageActivity open() {
        // setup() takes the activity through create, start and resume so its pages exist before
        // page() looks them up.
        ActivityController<ResourceManageActivity> c = Robolectric.buildActivity(ResourceManageActivity.class).setup();
        opened.add(c);
        return c.get();
    }

    @Test
    public void listsAPictureOfTheImageFolder() throws IOException {
        // The image page lists the image compression library's default output directory, so the
        // picture is written there.
        File picture = new File(com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory(), "1600000000000.jpg");
        write(picture, "jpeg bytes");
        ResourceManageActivity activity = open();
        ImgManageFragment page = page(activity, ImgManageFragment.class);
        RecyclerView rv = page.getView().findViewById(R.id.rv_pic);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, page.getView().findViewById(R.id.tv_empty_tip).getVisibility());
    }

    @Test
    public void listsATextFileAndDeletesTheSelection() throws IOException {
        File txt = new File(FileUtils.getTxtDir(), "shopping.txt");
        write(txt, "milk, eggs");
        ResourceManageActivity activity = open();
        TxtManageFragment page = page(activity, TxtManageFragment.class);
        View root = page.getView();
        RecyclerView rv = root.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, root.findViewById(R.id.ll_no_data).getVisibility());
        // Exact 1080x1920 specs make the list create its row views; without them getChildAt(0)
        // returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);

        // A long click selects the row and shows the ll_buttons action bar, which holds the
        // delete-selection button.
        rv.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_buttons).getVisibility());
        root.findViewById(R.id.tv_del_all).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done_2).performClick();

        // The file is already gone right after confirming, while the emptied list is only awaited
        // afterwards.
        assertFalse(txt.exists());
        waitFor(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_no_data).getVisibility());
    }

    @Test
    public void aTextFileInASubfolderIsRenamedThereAndItsCrumbListsThatFolder() throws IOException {
        File root = new File(FileUtils.getTxtDir());
        // Nesting rome.txt two levels deep makes "trips" hold both a folder "2024" and the file
        // plan.
        write(new File(root, "trips/2024/rome.txt"), "day one");
        write(new File(root, "trips/plan.txt"), "pack bags");
        TxtManageFragment page = page(open(), TxtManageFragment.class);
        // The same walk works for both pages; only the crumb bar's id differs, breadcrumb here and
        // bcb_folder for markdown.
        renameInSubfolder(page.getView(), R.id.breadcrumb, new File(root, "trips"), ".txt");
    }

    @Test
    public void aMarkdownFileInASubfolderIsRenamedThereAndItsCrumbListsThatFolder() throws IOException {
        File root = new File(FileUtils.getMarkdownDir());
        write(new File(root, "trips/2024/rome.md"), "# day one");
        write(new File(root, "trips/plan.md"), "# pack bags");
        MdManageFragment page = page(open(), MdManageFragment.class);
        renameInSubfolder(page.getView(), R.id.bcb_folder, new File(root, "trips"), ".md");
    }

    @Test
    public void aChosenFolderCountsItsDeepestSubfolder() throws IOException {
        File root = new File(FileUtils.getTxtDir());
        write(new File(root, "books/a/one.txt"), "first");
        // The deepest chain under books is books, b, c, so selecting books must report a depth of
        // 3.
        write(new File(root, "books/b/c/two.txt"), "second");
        RecyclerView rv = page(open(), TxtManageFragment.class).getView().findViewById(R.id.rv);
        waitFor(() -> names(rv).contains("books"));
        layout(rv);
        // The row's index in the adapter data is used as its child index, which holds while the
        // laid-out list starts at the top.
        rv.getChildAt(names(rv).indexOf("books")).performLongClick();
        assertEquals(3, ((OtherFileAdapter) rv.getAdapter()).getMaxSelectedDepth(false));
    }

    @Test
    public void printsAPdfOfThePdfFolder() throws IOException {
        File pdf = new File(FileUtils.getPdfDir(), "report.pdf");
        // A minimal PDF header and end marker are enough for the file to be listed.
        write(pdf, "%PDF-1.4\n%%EOF\n");
        ResourceManageActivity activity = open();
        PdfManageFragment page = page(activity, PdfManageFragment.class);
        RecyclerView rv = page.getView().findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        layout(rv);
        rv.getChildAt(0).performClick();
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.rv);
        layout(options);
        // Option 5 of the row menu is the print action.
        options.getChildAt(5).performClick();
        // Runs the print request posted to the main looper before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The job goes to the system's print service, which this host lacks: PrintManager says so.
        long printCalls = ShadowLog.getLogsForTag("PrintManager").stream()
                .filter(item -> item.msg.contains("print not available")).count();
        assertEquals(1, printCalls);
    }

    @Test
    public void markdownOfTheAppFolderMovesToTheSharedFolderWithoutLoss() throws Exception {
        // getAppMarkdownDir is private, so it is reached by reflection and invoked with a null
        // target as a static method.
        Method appDir = FileUtils.class.getDeclaredMethod("getAppMarkdownDir");
        appDir.setAccessible(true);
        File clash = new File((String) appDir.invoke(null), "plan.md");
        File moved = new File((String) appDir.invoke(null), "trip.md");
        write(clash, "my plan");
        write(moved, "my trip");
        // A plan.md already in the shared folder makes the app folder's plan.md clash, while
        // trip.md has no counterpart.
        write(new File(FileUtils.getMarkdownDir(), "plan.md"), "another plan");
        MdManageFragment page = page(open(), MdManageFragment.class);
        RecyclerView rv = page.getView().findViewById(R.id.rv);
        // Two rows means the shared folder now holds its own plan.md plus the moved trip.md.
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // a name taken in the shared folder keeps the app's copy; a copied file leaves the app folder
        assertTrue(clash.exists());
        assertFalse(moved.exists());
        assertTrue(new File(FileUtils.getMarkdownDir(), "trip.md").exists());
    }

    @Test
    public void listsAVideoWithoutMetadata() throws IOException {
        write(new File(com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory(), "1600000000000.mp4"), "mp4 bytes");
        Mp4ManageFragment page = page(open(), Mp4ManageFragment.class);
        RecyclerView rv = page.getView().findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /**
     * Opens "trips" and its "2024", goes back by the "trips" crumb, which lists that folder, and
     * renames its plan file (menu option 3) to "route" there.
     */
    private static void renameInSubfolder(View root, int crumbsId, File dir, String ext) {
        RecyclerView rv = root.findViewById(R.id.rv);
        openFirstFolder(rv, "trips");
        openFirstFolder(rv, "2024");
        ((ViewGroup) root.findViewById(crumbsId)).getChildAt(1).performClick();
        // The exact order is checked: the folder "2024" first, then the plan file.
        waitFor(() -> names(rv).equals(Arrays.asList("2024", "plan" + ext)));

        layout(rv);
        rv.getChildAt(1).performClick();
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.rv);
        layout(options);
        // Option 3 opens the rename dialog; idling lets it show before it is fetched.
        options.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_2)).setText("route");
        edit.findViewById(R.id.done_2).performClick();
        assertTrue(new File(dir, "route" + ext).exists());
        assertFalse(new File(dir, "plan" + ext).exists());
    }

    /** Waits for a folder at the top of the list and opens it. */
    private static void openFirstFolder(RecyclerView rv, String name) {
        // The empty check comes first so get(0) is never called on an empty list while loading.
        waitFor(() -> !names(rv).isEmpty() && names(rv).get(0).equals(name));
        layout(rv);
        rv.getChildAt(0).performClick();
        // The folder's name leaving the list shows its contents have replaced the previous
        // listing.
        waitFor(() -> !names(rv).contains(name));
    }

    private static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (OtherFileEntity entity : ((OtherFileAdapter) rv.getAdapter()).getData()) {
            names.add(entity.getName());
        }
        return names;
    }

    private static <T extends Fragment> T page(ResourceManageActivity activity, Class<T> type) {
        // Idling lets the activity's pending fragment work finish so the pages can be found.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static void write(File file, String text) throws IOException {
        // Creates the missing folders for nested paths such as trips/2024.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** The listing runs on RxJava's io thread and is delivered on the main looper. */
    private static void waitFor(BooleanSupplier done) {
        // Polls for at most 5000 ms; each pass idles the main looper to deliver posted results and
        // yields so the io thread can make progress.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // The condition is read again after the loop, so a timeout fails here with an assertion
        // rather than passing silently.
        assertTrue(done.getAsBoolean());
    }
}
