/*
 * Helpers for tests that drive screens by hand. await and settle idle the main looper repeatedly,
 * with short sleeps, so results posted from background threads get delivered. The other helpers
 * find dialogs, texts, list rows and swipe-menu buttons, failing with an assertion when the
 * expected view is missing.
 */
package me.zhouzhuo810.zznote;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.List;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;

/**
 * Test helpers that drive the app's screens: run the main looper until a condition holds (Realm
 * async transactions and Rx io work end on other threads), and reach the rows and swipe-menu
 * buttons of the app's SwipeRecyclerViews.
 */
public final class Ui {

    private Ui() {
    }

    /** Runs the main looper until the condition holds, for at most three seconds. */
    public static void await(String what, BooleanSupplier condition) {
        // 300 tries of about 10 ms each gives the three seconds. The condition is checked after
        // every idle, so it returns as soon as posted work makes it true.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        // Checks one last time, so the failure message names what never happened.
        assertTrue(what, condition.getAsBoolean());
    }

    /** Runs the main looper a few times, for work whose end shows nowhere (at most 0.2 s). */
    public static void settle() {
        // Always takes the full twenty rounds; nothing can end it early.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** The dialog shown last; fails when none is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        assertTrue("the dialog is showing", dialog.isShowing());
        return dialog;
    }

    /** The first view under view that shows exactly the given text, or null. */
    public static View find(View view, String text) {
        // Exact, untrimmed match, found by depth-first search in child order, so the first match
        // in layout order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps an entry of the app's list dialog (BaseActivity.showListDialog). */
    public static void pick(int position) {
        // Assumes the list dialog's RecyclerView has id rv; findViewById returns null otherwise.
        RecyclerView items = dialog().findViewById(R.id.rv);
        // Only laid-out positions are found, so an entry scrolled out of view fails the assertion.
        View item = items.getLayoutManager().findViewByPosition(position);
        assertNotNull("list entry " + position + " is laid out", item);
        item.performClick();
    }

    /** Taps a top-level folder by name in the folder chooser dialog (NoteDirUtils, NoteListFragment). */
    public static void chooseFolder(Dialog chooser, String name) {
        SwipeRecyclerView folders = chooser.findViewById(R.id.recycler_view);
        // getOriginAdapter gives the app's adapter under the swipe wrapper, whose data list holds
        // the row beans.
        List<?> rows = ((BaseQuickAdapter<?, ?>) folders.getOriginAdapter()).getData();
        for (int i = 0; i < rows.size(); i++) {
            // Only ChooseNoteDir rows are compared; the list index is used directly as the layout
            // position.
            if (rows.get(i) instanceof ChooseNoteDir && name.equals(((ChooseNoteDir) rows.get(i)).getName())) {
                row(folders, i).performClick();
                return;
            }
        }
        throw new AssertionError("no folder " + name + " to choose");
    }

    /** The app's own item view of a row (inside the SwipeMenuLayout that wraps it). */
    public static View row(RecyclerView rv, int position) {
        View holder = rv.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position + " is laid out", holder);
        ViewGroup content = holder.findViewById(R.id.swipe_content);
        // Rows without a swipe_content container are returned whole.
        return content != null ? content.getChildAt(0) : holder;
    }

    /** Clicks a button of a row's right swipe menu, as after swiping the row open. */
    public static void clickSwipeMenu(RecyclerView rv, int position, int button) {
        clickSwipeMenu(rv, position, R.id.swipe_right, button);
    }

    /** Clicks a button of a row's left (swipe_left) or right (swipe_right) swipe menu. */
    public static void clickSwipeMenu(RecyclerView rv, int position, int side, int button) {
        View holder = rv.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position + " is laid out", holder);
        // side is a view id, swipe_left or swipe_right, and button is the child index within that
        // menu, counted from 0.
        ViewGroup menu = holder.findViewById(side);
        menu.getChildAt(button).performClick();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so a caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
