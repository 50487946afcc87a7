/*
 * Static helpers for screen measurement, view visibility checks, and opening files and images.
 * Files open through an ACTION_VIEW intent, with a URI from FileUtils.getFileUri. Image preview
 * requests pass through previewImageAt. It validates the list and index, then reads a preference
 * to choose between the system image viewer and MultiImagePreviewActivity. If the system viewer
 * fails to launch, it falls back to that activity. The screen helpers read DisplayMetrics or
 * window insets on each call and keep no state.
 */
package me.zhouzhuo810.zznote.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.view.act.other.MultiImagePreviewActivity;

public abstract class MediaUtils {
    /**
     * A null path returns without doing anything. The read and write grants are added to both the
     * inner intent and the chooser, because the chooser is what gets started.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it. If createChooser returns null,
     * the bare intent is started instead.
     */
    public static void openFileWithChooser(Context context, String mimeType,String path) {
        if (path == null) return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = FileUtils.getFileUri(path);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setDataAndType(fileUri, mimeType);
        Intent chooserIntent = Intent.createChooser(intent, "请选择应用");
        if (chooserIntent == null) {
            context.startActivity(intent);
        } else {
            chooserIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        }
    }

    public static int dp2px(float dpVal) {
        // Uses the application context's density, not a passed one, and adds 0.5 so the cast
        // rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28.
        return (int) (dpVal * AppContextHolder.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getMinScreenSize(Context context) {
        DisplayMetrics minMetrics = context.getResources().getDisplayMetrics();
        // The shorter side comes out the same in portrait and landscape.
        return Math.min(minMetrics.widthPixels, minMetrics.heightPixels);
    }

    //导航栏高度
    public static int getNavigationBarHeight(Activity ac) {
        // On Android 11 and later, with root insets present, the height is read from the
        // navigation bar insets. Root insets can be null before the decor view is attached; in
        // that case, and on older versions, the code falls through to comparing the full display
        // size with the usable size.
        if (SdkVersionUtils.isAndroid11OrLater()) {
            WindowInsets windowInsets = ac.getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                Insets insets = windowInsets.getInsets(WindowInsets.Type.navigationBars());
                return Math.abs(insets.bottom - insets.top);
            }
        }

        Display display = ac.getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        Point realSize = new Point();
        display.getSize(outSize);
        display.getRealSize(realSize);

        Resources res = ac.getResources();
        // getIdentifier returns 0 when the dimen is absent; getDimensionPixelSize(0) then throws
        // NotFoundException, which is caught, leaving the height at 0.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        int navigationBarHeight = 0;
        try {
            navigationBarHeight = res.getDimensionPixelSize(id);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // The 10 px slack tolerates small gaps. For example, with a dimen of 126, a real height of
        // 2400 and a usable height of 2274, the gap is 126 > 116, so 126 is returned. If the gap
        // is 0, the result is 0.
        if (realSize.y - outSize.y > navigationBarHeight - 10) {
            return navigationBarHeight;
        } else {
            return 0;
        }
    }

    //获取真实屏幕高度，包括NavigationBar
    public static int getRealScreenHeight(Context context) {
        // Throws ClassCastException unless the context is an Activity.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    //获取真实屏幕宽度，包括NavigationBar
    public static int getRealScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Returns the child count when the child is not found, so the caller's sibling loop then runs
     * zero times.
     */
    private static int indexOfChild(View child, ViewGroup parent) {
        int index = 0;
        for (index = 0; index < parent.getChildCount(); index++) {
            if (parent.getChildAt(index) == child) {
                break;
            }
        }
        return index;
    }

    /**
     * Returns false only when the view's global visible rect covers its full measured size and
     * nothing drawn after it overlaps it. Returns true when the view is clipped, when an ancestor
     * is not VISIBLE, or when a later sibling of the view or of any ancestor intersects the view's
     * own rect.
     */
    public static boolean isViewVisible(View view) {
        Rect r = new Rect();
        boolean rp = view.getGlobalVisibleRect(r);
        // A view partly scrolled or clipped off screen has a smaller visible rect than its
        // measured size, so it takes the else branch.
        boolean h = (r.bottom - r.top) >= view.getMeasuredHeight();
        boolean w = (r.right - r.left) >= view.getMeasuredWidth();
        if (rp && h && w) {
            View tempView = view;
            // Climbs the hierarchy until the parent is no longer a ViewGroup, which happens at the
            // root.
            while (tempView.getParent() instanceof ViewGroup) {
                ViewGroup gp = (ViewGroup) tempView.getParent();
                if (gp.getVisibility() != View.VISIBLE) {
                    return true;
                } else {
                    int index = indexOfChild(tempView, gp);
                    // Only children after this one are checked, since in default drawing order
                    // they are drawn above it. Each is compared against the original view's rect,
                    // not against tempView's.
                    for (int i = index + 1; i < gp.getChildCount(); i++) {
                        Rect r1 = new Rect();
                        view.getGlobalVisibleRect(r1);
                        View otherView = gp.getChildAt(i);
                        Rect r2 = new Rect();
                        otherView.getGlobalVisibleRect(r2);
                        if (Rect.intersects(r1, r2)) {
                            return true;
                        }
                    }
                    tempView = gp;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The extra keys and value types must match what MultiImagePreviewActivity reads. With a
     * non-null ImageView, a shared-element transition is named by the zz_transition_multi_image
     * string; otherwise the activity starts without animation.
     */
    public static void startImagePreview(Activity context, ImageView ivImage, ArrayList<String> urlList, int activeIndex, int errorImage, boolean alwaysCut) {
        Intent i = new Intent(context, MultiImagePreviewActivity.class);
        i.putExtra("zz_multi_pic_url", urlList);
        i.putExtra("zz_multi_postition", activeIndex);
        i.putExtra("zz_error_pic", errorImage);
        i.putExtra("zz_cross_fade", alwaysCut);
        if (ivImage != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context, ivImage, context.getString(R.string.zz_transition_multi_image));
            ContextCompat.startActivity(context, i, options.toBundle());
        } else {
            context.startActivity(i);
        }
    }

    public static void previewSingleImage(Activity context, ImageView ivImage, String url) {
        // Null or empty URLs are ignored; the URL is wrapped as a one-item list at index 0 without
        // forcing the in-app preview.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ArrayList<String> imgList = new ArrayList<>();
        imgList.add(url);
        previewImageAt(context, ivImage, imgList, 0, false);
    }

    public static void previewImages(Activity context, ImageView ivImage, ArrayList<String> urlList, int index) {
        previewImageAt(context, ivImage, urlList, index, false);
    }

    public static void previewImageAt(Activity activity, ImageView ivImage, ArrayList<String> urlList, int index, boolean forcePreview) {
        // An empty or null list, or an index outside 0 to size-1, returns silently. For example,
        // index 3 with 3 URLs opens nothing.
        if (CollectionUtils.isEmpty(urlList) || index < 0 || index >= urlList.size()) {
            return;
        }
        boolean useSystemBrowser = PreferenceUtils.getBoolean("sp_key_of_img_system_browser", false);
        // forcePreview overrides the preference, so a forced call always uses the in-app activity.
        if (useSystemBrowser && !forcePreview) {
            String path = urlList.get(index);
            File imgFile = new File(path);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri imgUri = FileUtils.getFileUri(imgFile.getPath());
                // setFlags replaces any existing flags; no new-task flag is needed because an
                // Activity starts it.
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(imgUri, "image/*");
                activity.startActivity(intent);
            } catch (Exception e) {
                startImagePreview(activity, ivImage, urlList, index, R.drawable.zz_error_pic, true);
            }
        } else {
            startImagePreview(activity, ivImage, urlList, index, R.drawable.zz_error_pic, true);
        }
    }

}
