/*
 * Reads the soft keyboard height as the gap between the decor view's bottom and the window's
 * visible frame, counting any gap up to the navigation bar height as no keyboard. One activity
 * listener at a time is held in static fields by registerKeyboardListener and cleared by
 * unregisterKeyboardListener, while listeners for other windows such as dialogs live in a weak map
 * keyed by root view. The other methods show, hide or toggle the keyboard through
 * InputMethodManager.
 */
package me.zhouzhuo810.zznote.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;

public abstract class KeyboardUtils2 {

    private static int baseOffset;
    private static ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private static KeyboardListener keyboardListener;
    private static int lastHeight;


    /**
     * A gap no taller than the navigation bar is saved as baseOffset and reported as 0; a larger
     * gap has that offset taken off. With a 126 px bar, a 126 px gap stores 126 and gives 0, then
     * a 900 px gap gives 774.
     */
    private static int getDecorViewInvisibleHeight(final Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
            // Without a decor view the last known height is returned unchanged.
            return lastHeight;
        }
        final Rect outRect = new Rect();
        decorView.getWindowVisibleDisplayFrame(outRect);
        Log.d("KeyboardUtils", "getDecorViewInvisibleHeight: " + (decorView.getBottom() - outRect.bottom));
        int diff = Math.abs(decorView.getBottom() - outRect.bottom);
        int navBarHeight = getNavigationBarHeight();
        if (diff <= navBarHeight) {
            baseOffset = diff;
            return 0;
        } else {
            return diff - baseOffset;
        }
    }

    private static int getNavigationBarHeight() {
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        //获取NavigationBar的高度
        if (resourceId != 0) {
            // 0 when the system has no such dimension, so every gap then counts as a keyboard.
            height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }


    public static void hideSoftInput(final Activity activity) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View focusView = activity.getCurrentFocus();
        // With nothing focused, a new view stands in as the source of the window token.
        if (focusView == null) focusView = new View(activity);
        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
    }

    public static void hideSoftInputForView(View context) {
        ((InputMethodManager) AppContextHolder.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(context.getWindowToken(), 0);
    }

    public static void hideOrToggleSoftInput(Activity activity) {
        // Before Android 11 a toggle would also open a hidden keyboard, so it is done only when
        // the keyboard is showing.
        if (SdkVersionUtils.isAndroid11OrLater()) {
            hideSoftInput(activity);
        } else {
            if (!isKeyboardShowing(activity)) {
                return;
            }
            toggleSoftInput2();
        }
    }

    public static boolean isKeyboardShowing(final Activity activity) {
        return getDecorViewInvisibleHeight(activity) > 0;
    }

    public static void registerKeyboardListener(final Activity activity, KeyboardListener listener) {
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        final FrameLayout contentView = activity.findViewById(android.R.id.content);
        // Seeding lastHeight keeps the first layout pass from reporting a height that has not
        // changed.
        lastHeight = getDecorViewInvisibleHeight(activity);
        keyboardListener = listener;
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (null != keyboardListener) {
                    int height = getDecorViewInvisibleHeight(activity);
                    // Only changes are reported, and lastHeight is updated after the listener
                    // runs.
                    if (lastHeight != height) {
                        keyboardListener.onHeightChanged(height);
                        lastHeight = height;
                    }
                }
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    public static void showSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) AppContextHolder.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // The view is made focusable and focused first, since the keyboard is shown for the
        // focused view.
        view.requestFocus();
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public static void toggleSoftInput2() {
        InputMethodManager imm = (InputMethodManager) AppContextHolder.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flips the keyboard: it opens if hidden and closes if shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    public static void unregisterKeyboardListener(final Activity activity) {
        // Nothing to remove when no listener is registered.
        if (null == globalLayoutListener) {
            return;
        }
        View contentView = activity.findViewById(android.R.id.content);
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        // Both statics are cleared so a later register starts over.
        keyboardListener = null;
        globalLayoutListener = null;
    }

    /**
     * Listeners added for a window's root view (dialogs), kept per view so several can live at
     * once and each can be removed by its view.
     */
    private static final java.util.Map<View, ViewTreeObserver.OnGlobalLayoutListener> viewListeners = new java.util.WeakHashMap<>();

    /**
     * Like registerKeyboardListener, for a window such as a dialog's: the keyboard height is the
     * bottom gap of the window's visible frame, with the navigation bar counted as no keyboard,
     * and the listener hears each change.
     */
    public static void addKeyboardListener(final android.view.Window window, final View rootView, final KeyboardListener listener) {
        // A view already registered has its old listener removed first, so it never holds two.
        removeKeyboardListener(rootView);
        // Starting at -1 makes the first layout pass always report, even a height of 0.
        final int[] last = {-1};
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View decorView = window.getDecorView();
                Rect outRect = new Rect();
                decorView.getWindowVisibleDisplayFrame(outRect);
                int diff = Math.abs(decorView.getBottom() - outRect.bottom);
                // Unlike the activity version, no base offset is subtracted; a gap is either 0 or
                // its full size.
                int height = diff <= getNavigationBarHeight() ? 0 : diff;
                if (height != last[0]) {
                    last[0] = height;
                    listener.onHeightChanged(height);
                }
            }
        };
        viewListeners.put(rootView, layoutListener);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public static void removeKeyboardListener(View rootView) {
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = viewListeners.remove(rootView);
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    public interface KeyboardListener {
        void onHeightChanged(int height);
    }
}
