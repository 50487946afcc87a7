/*
 * Turns a note's content into one shareable bitmap and then writes, saves or shares that bitmap.
 * There are four kinds of source: a text view laid out as one block, text followed by a captured
 * strip of attached images, a custom scroll view, and a markdown web view. Each renderer reads
 * share preferences to choose a background, an optional framed border and an optional watermark or
 * timestamp line. The share entry points take the rendered bitmap and either save it to the public
 * Pictures area or write a cache JPEG and pass it to ShareUtils. The rest are helpers for
 * decoding, cropping and saving bitmaps. Two pieces of state are shared: one static Canvas used
 * under a lock, and two preference keys that remember the last "pay" image so the next one can
 * replace it.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.qmuiteam.qmui.util.QMUIDrawableHelper;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.core.FileKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.ColorUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.BgPicEntity;
import me.zhouzhuo810.zznote.widget.MyScrollView;
import me.zhouzhuo810.zznote.widget.mardown.MarkdownEditText;
import me.zhouzhuo810.zznote.widget.mardown.MarkdownWebView;

/**
 * All members are static, and the abstract modifier stops direct instantiation.
 */
public abstract class ShareImageUtils {

    /**
     * The renderers call this to pick night or day colours for the watermark, the border and the
     * fallback backgrounds.
     */
    public static boolean isDarkMode() {
        return FontThemeUtils.isNightMode();
    }

    /**
     * Returns the power-of-two sample size for BitmapFactory by halving the long edge while it is
     * still at least twice the target. For example, bigEdge 4000 and cellEdge 1000 go 4000 to 2000
     * to 1000 and return 4. The result is never below 1 and never above 1024.
     */
    private static int calcInSampleSize(int bigEdge, int cellEdge) {
        int i = 0;
        int divide = 1;
        while (true) {
            // The ten-step cap bounds both the loop and the divisor. If cellEdge is 0 or negative,
            // the second test always holds, so the cap alone ends the loop and the result is 1024.
            if (!(i < 10 && bigEdge >= (cellEdge * 2))) {
                break;
            }
            bigEdge /= 2;
            divide *= 2;
            i++;
        }
        return divide;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named by timestamp into Tiny's compress directory
     * and returns its absolute path. Any exception gives null. The activity argument is not read.
     */
    public static String saveCacheJpg(final Context activity, Bitmap bitmap) {
        String basePath = FileKit.getDefaultFileCompressDirectory().getAbsolutePath();
        File file;
        try {
            file = new File(basePath + File.separator + generateFileName() + ".jpg");
            // When the bitmap is null, no file is opened, but the path built above is still
            // returned.
            if (bitmap != null) {
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * The format argument is a whole suffix including its dot, such as ".png", and is appended to
     * the file name as given. A null format means ".jpg".
     */
    public static String saveCacheImage(final Context activity, Bitmap bitmap, String format) {
        String basePath = FileKit.getDefaultFileCompressDirectory().getAbsolutePath();
        File file;
        try {
            file = new File(
                    basePath + File.separator + generateFileName() + (format == null ? ".jpg" : format));
            // Unlike saveCacheJpg, this creates the parent folders and an empty file first, so the
            // path exists even when the bitmap is null.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            if (bitmap != null) {
                FileOutputStream fos = new FileOutputStream(file);
                // Only a suffix containing "png" gets PNG data. Any other suffix, such as ".webp",
                // gets JPEG bytes under that name.
                if (format == null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } else if (format.contains("png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Same steps as saveCacheImage with a fixed ".png" suffix and PNG encoding. It returns the
     * path, or null on any exception.
     */
    public static String saveCachePng(Bitmap bitmap) {
        String basePath = FileKit.getDefaultFileCompressDirectory().getAbsolutePath();
        File file;
        try {
            file = new File(basePath + File.separator + generateFileName() + ".png");
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            if (bitmap != null) {
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes into the temp bitmap folder and returns null right away for a null bitmap, so a
     * non-null result always names a written file.
     */
    public static String saveTempJpg(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        String basePath = getTempBitmapDir();
        File file;
        try {
            // System.nanoTime in the name keeps calls made within the same timestamp from
            // overwriting each other, which generateFileName would not prevent.
            file = new File(basePath + File.separator + System.nanoTime() + ".jpg");

            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * PNG twin of saveTempJpg, so transparency is kept; the same null and naming rules apply.
     */
    public static String saveTempPng(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        String basePath = getTempBitmapDir();
        File file;
        try {
            file = new File(basePath + File.separator + System.nanoTime() + ".png");

            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Gallery save that always recycles the bitmap afterwards, so callers must not use the bitmap
     * again.
     */
    public static String saveToGallery(final Context activity, Bitmap bitmap) {
        return saveBitmapToGallery(activity, bitmap, true);
    }

    /**
     * Saves through saveImageFile under a timestamped ".jpg" display name, never as a pay image.
     * The isRecycled check avoids recycling twice, because saveImageFile may already have recycled
     * the bitmap.
     */
    public static String saveBitmapToGallery(final Context activity, Bitmap bitmap, boolean recycle) {
        boolean success = saveImageFile(activity, bitmap, DateTimeUtils.getCurrentTimestampForFileName() + ".jpg", false, recycle);
        if (recycle && bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // Removes zero-length files from the gallery folder, such as one left when an open file
        // stream fails before compress writes anything.
        cleanEmptyFiles(activity);
        // Success is reported as an empty string, not a path, and failure as null, so callers can
        // only test for null.
        if (success) {
            return "";
        }
        return null;
    }

    /**
     * Asks the media scanner to index a file written straight to public storage, which the
     * pre-Android-10 save path needs for the image to show in galleries.
     */
    public static void notifyMediaScanner(Context context, String savePath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri;
        try {
            // If Uri.fromFile throws, the URI from FileUtils.getFileUri is used instead. A failing
            // broadcast is printed and ignored.
            uri = Uri.fromFile(new File(savePath));
        } catch (Exception e) {
            e.printStackTrace();
            uri = FileUtils.getFileUri(savePath);
        }
        intent.setData(uri);
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Share entry for notes whose pictures sit in a ZzImageBox. A hidden box, or a visible box
     * with no images, renders text only; otherwise the box is captured and placed under the text.
     * In every branch, target 5 saves to the gallery and any other target writes a cache JPEG and
     * passes it to ShareUtils.shareByType.
     */
    public static void shareImageBoxNote(final Context activity, long reminderTime, ZzImageBox imageBox, EditText editText, View viewById, String bgPicKey, boolean forEdit, int shareTarget) {
        // A reminder time of 0 means the note has none, so the current time is used for the
        // optional timestamp line.
        if (reminderTime == 0) {
            reminderTime = System.currentTimeMillis();
        }
        if (imageBox.getVisibility() != View.VISIBLE) {
            Bitmap bm = renderTextShareBitmap(activity, reminderTime, editText, viewById, false,
                    bgPicKey, forEdit);
            if (bm != null) {
                // With target 5 a toast reports the gallery result. saveToGallery also recycles
                // the bitmap.
                if (shareTarget == 5) {
                    String path = saveToGallery(activity, bm);
                    if (path != null) {
                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.note_save_gallery_success));
                    } else {
                        ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                    }
                } else {
                    // A failed cache write stops here with an error toast. An exception from the
                    // share call is only printed.
                    String saveFilePath = saveCacheJpg(activity, bm);
                    if (saveFilePath == null) {
                        ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                        return;
                    }
                    try {
                        ShareUtils.shareByType(activity, shareTarget, new File(saveFilePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ToastHelper.showShortToast(activity.getString(R.string.note_share_error));
            }
        } else {
            if (imageBox.getAllImages().size() > 0) {
                // Captures the image box at 90% of its size through QMUIDrawableHelper, and
                // renderTextWithImageBitmap then draws that bitmap below the text.
                Bitmap imgBitmap = QMUIDrawableHelper.createBitmapFromView(imageBox, 0.9f);
                Bitmap bm = renderTextWithImageBitmap(activity, reminderTime, editText,
                        imgBitmap, viewById, false, bgPicKey, forEdit);
                if (bm != null) {
                    if (shareTarget == 5) {
                        String path = saveToGallery(activity, bm);
                        if (path != null) {
                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.note_save_gallery_success));
                        } else {
                            ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                        }
                    } else {
                        String saveFilePath = saveCacheJpg(activity, bm);
                        if (saveFilePath == null) {
                            ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                            return;
                        }
                        try {
                            ShareUtils.shareByType(activity, shareTarget, new File(saveFilePath));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ToastHelper.showShortToast(activity.getString(R.string.note_share_error));
                }
            } else {
                // A visible box with an empty image list is treated as text only.
                Bitmap bm = renderTextShareBitmap(activity, reminderTime, editText, viewById, false,
                        bgPicKey, forEdit);
                if (bm != null) {
                    if (shareTarget == 5) {
                        String path = saveToGallery(activity, bm);
                        if (path != null) {
                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.note_save_gallery_success));
                        } else {
                            ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                        }
                    } else {
                        String saveFilePath = saveCacheJpg(activity, bm);
                        if (saveFilePath == null) {
                            ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                            return;
                        }
                        try {
                            ShareUtils.shareByType(activity, shareTarget, new File(saveFilePath));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ToastHelper.showShortToast(activity.getString(R.string.note_share_error));
                }
            }
        }
    }

    /**
     * Share entry for the scroll-view layout. When goneMarkdown is false, the editable text is
     * rendered through renderTextShareBitmap. Otherwise the scroll view itself is drawn, with the
     * current night mode passed as forceDark and forceDay off.
     */
    public static void shareScrollViewNote(final Context activity, long reminderTime, final boolean goneMarkdown, final MyScrollView scrollView, final MarkdownEditText textView, final View rootView, String bgPicKey, boolean forEdit, int shareTarget) {
        if (reminderTime == 0) {
            reminderTime = System.currentTimeMillis();
        }
        // This branch passes the rendered bitmap on without a null test, so a null render (for
        // example after running out of memory) goes straight to saveToGallery or saveCacheJpg.
        if (!goneMarkdown) {
            Bitmap bm = renderTextShareBitmap(activity, reminderTime, textView, rootView, false,
                    bgPicKey, forEdit);
            if (shareTarget == 5) {
                String path = saveToGallery(activity, bm);
                if (path != null) {
                    ToastHelper.showShortToast(ResourceUtils.getString(R.string.note_save_gallery_success));
                } else {
                    ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                }
            } else {
                String saveFilePath = saveCacheJpg(activity, bm);
                if (saveFilePath == null) {
                    ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                    return;
                }
                try {
                    ShareUtils.shareByType(activity, shareTarget, new File(saveFilePath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The scroll-view renderer reads the background colour from the view rather than from
            // rootView, and uses the fixed margin and border layout of renderScrollViewBitmap.
            Bitmap bm = renderScrollViewBitmap(scrollView, reminderTime, isDarkMode(), false,
                    bgPicKey, forEdit);
            if (bm != null) {
                if (shareTarget == 5) {
                    String path = saveToGallery(activity, bm);
                    if (path != null) {
                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.note_save_gallery_success));
                    } else {
                        ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                    }
                } else {
                    String saveFilePath = saveCacheJpg(activity, bm);
                    if (saveFilePath == null) {
                        ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                        return;
                    }
                    try {
                        ShareUtils.shareByType(activity, shareTarget, new File(saveFilePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ToastHelper.showShortToast(activity.getString(R.string.note_share_error));
            }
        }
    }

    /**
     * Same flow as shareScrollViewNote, but the markdown branch captures the web view's full
     * measured content through renderWebViewBitmap.
     */
    public static void shareWebViewNote(final Context activity, long reminderTime, final boolean goneMarkdown, final MarkdownWebView webView, final MarkdownEditText textView, final View rootView, String bgPicKey, boolean forEdit, int shareTarget) {
        if (reminderTime == 0) {
            reminderTime = System.currentTimeMillis();
        }
        if (!goneMarkdown) {
            Bitmap bm = renderTextShareBitmap(activity, reminderTime, textView, rootView, false,
                    bgPicKey, forEdit);
            if (shareTarget == 5) {
                String path = saveToGallery(activity, bm);
                if (path != null) {
                    ToastHelper.showShortToast(ResourceUtils.getString(R.string.note_save_gallery_success));
                } else {
                    ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                }
            } else {
                String saveFilePath = saveCacheJpg(activity, bm);
                if (saveFilePath == null) {
                    ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                    return;
                }
                try {
                    ShareUtils.shareByType(activity, shareTarget, new File(saveFilePath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The web view render has no border or watermark; it is the page drawn over the chosen
            // background.
            Bitmap bm = renderWebViewBitmap(webView, isDarkMode(), false,
                    bgPicKey, forEdit);
            if (bm != null) {
                if (shareTarget == 5) {
                    String path = saveToGallery(activity, bm);
                    if (path != null) {
                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.note_save_gallery_success));
                    } else {
                        ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                    }
                } else {
                    String saveFilePath = saveCacheJpg(activity, bm);
                    if (saveFilePath == null) {
                        ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_error));
                        return;
                    }
                    try {
                        ShareUtils.shareByType(activity, shareTarget, new File(saveFilePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ToastHelper.showShortToast(activity.getString(R.string.note_share_error));
            }
        }
    }

    /**
     * Decodes an image file at full size and centres it horizontally on a transparent canvas
     * widened by padding times its width; the height is unchanged. It returns null for a null or
     * missing path, an unresolvable URI, or any decode error.
     */
    public static Bitmap decodePathWithPadding(String imagePath, float padding) {
        if (imagePath == null) {
            return null;
        }
        File file = new File(imagePath);
        if (!file.exists()) {
            return null;
        }
        Uri uri;
        try {
            uri = FileUtils.getFileUri(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
            uri = null;
        }
        if (uri != null) {
            try {
                ParcelFileDescriptor parcelFileDescriptor = AppContextHolder.getContext().getContentResolver().openFileDescriptor(uri, "r");
                if (parcelFileDescriptor != null) {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    // The first decode only fills outWidth and outHeight, which fix the size of
                    // the widened canvas before any pixels are loaded.
                    BitmapFactory.decodeFileDescriptor(fileDescriptor, new Rect(0, 0, 0, 0), opt);
                    // For example, an 800-pixel-wide image with padding 0.25 gives paddingWidth
                    // 200 and cellEdge 1000. The image is then drawn 100 pixels in from the left.
                    float paddingWidth = opt.outWidth * padding;
                    int cellEdge = (int) (opt.outWidth + paddingWidth);
                    options.inSampleSize = 1;
                    options.inJustDecodeBounds = false;
                    // inSampleSize 1 keeps full resolution. copy into ARGB_8888 as mutable gives a
                    // known config, and the copy is recycled once drawn.
                    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, new Rect(0, 0, 0, 0), options).copy(Bitmap.Config.ARGB_8888, true);
                    Paint paint = new Paint();
                    paint.setFilterBitmap(false);
                    paint.setAntiAlias(true);
                    // The new bitmap has alpha, and CLEAR mode blanks it so the side padding stays
                    // transparent when saved as PNG.
                    Bitmap newBitmap = Bitmap.createBitmap(cellEdge, opt.outHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(newBitmap);
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas.translate(paddingWidth / 2, 0);
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                    canvas.setBitmap(null);
                    // bitmap copied anyway
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }

                    // The descriptor is closed only on the success path, after both decodes have
                    // used it.
                    parcelFileDescriptor.close();
                    return newBitmap;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Saves with recycle on, so the bitmap is gone after this call whether or not the save worked.
     * It returns the raw success flag.
     */
    public static boolean saveBitmapWithName(final Context activity, Bitmap bitmap, String name, boolean pay) {
        boolean success = saveImageFile(activity, bitmap, name, pay, true);
        cleanEmptyFiles(activity);
        return success;
    }

    /**
     * Writes a JPEG into the Pictures subfolder and returns true only when data was written. On
     * API 29 and up it inserts a MediaStore row and streams into it; below that it writes the file
     * directly and triggers the media scanner. A pay save first deletes the previous pay image,
     * then records the new location.
     */
    public static boolean saveImageFile(final Context activity, Bitmap bitmap, String name, boolean pay, boolean recycle) {
        // The deletion uses the stored URI or path, so it must run before the new location
        // overwrites that preference.
        if (pay) {
            deleteLastPayImage(activity);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.DESCRIPTION, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH puts the row under Pictures in a fixed subfolder, the same folder the
            // pre-Q branch and cleanEmptyFiles use.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "ZzNote");
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                if (pay) {
                    // The URI is stored before writing, so even if the write then fails, the next
                    // pay save deletes this row.
                    PreferenceUtils.putString2("sp_key_of_q_pay_uri", uri.toString());
                }
                try {
                    OutputStream fos = activity.getContentResolver().openOutputStream(uri);
                    // When no stream can be opened, execution falls through to the final return
                    // false and the inserted row stays as it is. A null bitmap throws inside
                    // compress, and the catch turns that into false.
                    if (null != fos) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        if (recycle && bitmap != null) {
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        } else {
            // Before API 29 the file goes into the public Pictures subfolder, which is created
            // here if missing, under a timestamped name.
            String filePath;
            String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "ZzNote";
            File dieFile = new File(basePath);
            if (!dieFile.exists()) {
                dieFile.mkdirs();
            }
            try {
                filePath = basePath + File.separator + generateFileName() + ".jpg";
                if (pay) {
                    PreferenceUtils.putString2("sp_key_of_non_q_pay_path", filePath);
                }
                File file = new File(filePath);
                // A null bitmap returns false after the pay path was already recorded, and no file
                // is created.
                if (bitmap != null) {
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    if (recycle && bitmap != null) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            try {
                // Scanner errors are ignored, because the file is already written at this point.
                notifyMediaScanner(activity, filePath);
            } catch (Exception ignore) {
            }
            return true;

        }
    }

    /**
     * Encodes to quality-100 JPEG bytes in memory. Recycling right after compress is fine, because
     * the bytes are already in the stream; the caller must not use the bitmap again when recycle
     * is true.
     */
    public static byte[] bitmapToJpegBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        if (recycle) {
            bitmap.recycle();
        }
        byte[] imageBytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageBytes;
    }

    /**
     * Finds the bounding box of pixels that differ from borderColor by scanning whole rows from
     * the top and bottom and whole columns from the left and right. It then grows the box by
     * padding, clamped to the bitmap. If every pixel equals borderColor, all sides stay 0 and the
     * result is a (padding+1)-square corner piece, capped by the bitmap size.
     */
    public static Bitmap cropBorderByColor(Bitmap bitmap, int borderColor, int padding) {
        if (bitmap != null) {

            int topSide = 0, bottomSide = 0, leftSide = 0, rightSide = 0;
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            {
                // One row buffer is reused for every row. The first row holding any other colour
                // becomes topSide.
                int[] arr = new int[width];
                for (int i = 0; i < height; i++) {
                    bitmap.getPixels(arr, 0, width, 0, i, width, 1);
                    boolean isBreak = false;
                    for (int color : arr) {
                        if (color != borderColor) {
                            isBreak = true;
                            break;
                        }
                    }
                    if (isBreak) {
                        topSide = i;
                        break;
                    }
                }
            }

            {
                int[] arr = new int[width];
                // The same row test runs upward from the last row; the first hit becomes
                // bottomSide.
                for (int i = height - 1; i >= 0; i--) {
                    bitmap.getPixels(arr, 0, width, 0, i, width, 1);
                    boolean isBreak = false;
                    for (int color : arr) {
                        if (color != borderColor) {
                            isBreak = true;
                            break;
                        }
                    }
                    if (isBreak) {
                        bottomSide = i;
                        break;
                    }
                }
            }

            {
                int[] arr = new int[height];
                for (int i = 0; i < width; i++) {
                    // Column reads use stride 1 and width 1, so the height-long buffer is filled
                    // with one column from top to bottom.
                    bitmap.getPixels(arr, 0, 1, i, 0, 1, height);
                    boolean isBreak = false;
                    for (int color : arr) {
                        if (color != borderColor) {
                            isBreak = true;
                            break;
                        }
                    }
                    if (isBreak) {
                        leftSide = i;
                        break;
                    }
                }
            }

            {
                int[] arr = new int[height];
                for (int i = width - 1; i > 0; i--) {
                    bitmap.getPixels(arr, 0, 1, i, 0, 1, height);
                    boolean isBreak = false;
                    for (int color : arr) {
                        if (color != borderColor) {
                            isBreak = true;
                            break;
                        }
                    }
                    if (isBreak) {
                        rightSide = i;
                        break;
                    }
                }
            }
            // Negative padding is treated as 0, so the crop never shrinks inside the found
            // content.
            if (padding < 0) {
                padding = 0;
            }
            // Example: width 100, leftSide 10, rightSide 89, padding 5 gives x = 5 and newWidth =
            // min(94, 99) - 5 + 1 = 90. Height is derived the same way from topSide and bottomSide.
            int x = Math.max(leftSide - padding, 0);
            int y = Math.max(topSide - padding, 0);
            int newWidth = Math.min(rightSide + padding, width - 1) - x + 1;
            int newHeight = Math.min(bottomSide + padding, height - 1) - y + 1;
            return Bitmap.createBitmap(bitmap,
                    x,
                    y,
                    newWidth,
                    newHeight);
        }
        return null;
    }

    /**
     * Decodes a file and saves it to the gallery. A path that cannot be decoded gives a null
     * bitmap; the save then fails and null is returned. The isRecycled check matters because
     * saveBitmapWithName has already recycled the bitmap.
     */
    public static String saveImageFromPath(final Context activity, String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        boolean success = saveBitmapWithName(activity, bitmap, DateTimeUtils.getCurrentTimestampForFileName() + ".jpg", false);
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        cleanEmptyFiles(activity);
        if (success) {
            return "";
        }
        return null;
    }

    /**
     * Renders a view into a bitmap scaled by dim. For example, a 1080x2000 view at dim 0.5 gives
     * 540x1000. For an ImageView holding a BitmapDrawable, the drawable's own bitmap is returned
     * unscaled, so recycling the result would also clear what the view shows.
     */
    public static Bitmap captureViewBitmap(final View viewBitmap, final float dim) {
        if (viewBitmap instanceof ImageView) {
            Drawable drawable = ((ImageView) viewBitmap).getDrawable();
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        viewBitmap.clearFocus();
        // Without the alpha preference the capture uses RGB_565, which has no alpha channel, hence
        // the white fill below.
        boolean enableAlpha = PreferenceUtils.getBoolean2("sp_key_of_img_alpha", false);
        Bitmap outputBitmap = QMUIDrawableHelper.createBitmapSafely((int) (viewBitmap.getWidth() * dim), (int) (viewBitmap.getHeight() * dim), enableAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565, 1);
        if (outputBitmap != null) {
            // sharedCanvas is one static Canvas, so the lock stops two threads from attaching
            // different bitmaps to it at once. Detaching at the end releases the output bitmap.
            synchronized (sharedCanvas) {
                sharedCanvas.setBitmap(outputBitmap);
                sharedCanvas.save();
                sharedCanvas.drawColor(Color.WHITE);
                // save and restore keep the scale from leaking into the next capture that reuses
                // the canvas.
                sharedCanvas.scale(dim, dim);
                viewBitmap.draw(sharedCanvas);
                sharedCanvas.restore();
                sharedCanvas.setBitmap(null);
            }
        }
        return outputBitmap;
    }

    /**
     * The single Canvas reused by captureViewBitmap; it must only be touched while holding its own
     * monitor.
     */
    private final static Canvas sharedCanvas = new Canvas();

    /**
     * Deletes the image recorded by the last pay save: a MediaStore URI on Q and later, a file
     * path before that. The stored value is not cleared, so later calls aim at the same, already
     * removed, entry.
     */
    public static void deleteLastPayImage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String uriStr = PreferenceUtils.getString2("sp_key_of_q_pay_uri");
            if (uriStr != null) {
                try {
                    Uri uri = Uri.parse(uriStr);
                    context.getContentResolver().delete(uri, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            String pathStr = PreferenceUtils.getString2("sp_key_of_non_q_pay_path");
            if (pathStr != null) {
                File file = new File(pathStr);
                file.delete();
            }
        }
    }

    /**
     * Deletes the folder from getTempBitmapDir, and with it every temp image. That method
     * recreates the folder on its next call.
     */
    public static void clearTempBitmaps() {
        FileUtils.deleteFile(getTempBitmapDir());
    }

    /**
     * Only runs when the manage-external-storage permission is granted, and returns whether it
     * was. It deletes zero-length regular files in the gallery subfolder and leaves subfolders
     * alone.
     */
    private static boolean cleanEmptyFiles(final Context activity) {
        if (XXPermissions.isGrantedPermission(activity, PermissionLists.getManageExternalStoragePermission())) {
            String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "ZzNote";
            File dieFile = new File(basePath);
            if (!dieFile.exists()) {
                dieFile.mkdirs();
            }
            File[] files = dieFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.isDirectory() && file.length() == 0) {
                        file.delete();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Timestamp-based base name for cache and pre-Q gallery files. Two saves that get the same
     * timestamp get the same name.
     */
    public static String generateFileName() {
        return DateTimeUtils.getCurrentTimestampForFileName();
    }

    /**
     * Lays out the note text at the given wrap width, aligned to the normal side, with extra line
     * spacing from the line-spacing preference in dp (default 6) and font padding included. The
     * builder used on M and up and the older constructor get the same values.
     */
    private static StaticLayout buildStaticLayout(CharSequence staticText, TextPaint contentPaint, int contentWidth) {
        StaticLayout staticLayout;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(staticText, 0, staticText.length(), contentPaint, contentWidth)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(UiUtils.dpToPxInt(PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing", 6)), 1.0f)
                    .setIncludePad(true);
            staticLayout = builder.build();
        } else {
            staticLayout = new StaticLayout(staticText, contentPaint, contentWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, UiUtils.dpToPxInt(PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing", 6)), true);
        }
        return staticLayout;
    }

    /**
     * Draws two resource strings, each centred, onto a white bitmap as wide as the shorter screen
     * side and half as tall.
     */
    public static Bitmap createHintBitmap(Context context) {
        int width = MediaUtils.getMinScreenSize(context);
        int height = MediaUtils.getMinScreenSize(context) / 2;
        Bitmap wxBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wxBitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(UiUtils.dpToPxInt(15));
        String str = ResourceUtils.getString(R.string.xposed_hint_1);
        String str2 = ResourceUtils.getString(R.string.xposed_hint_2);
        float f0 = paint.measureText(str);
        float f1 = paint.measureText(str2);
        float f2 = paint.descent() - paint.ascent();
        // f2 is one line's height. The first baseline sits one line above the middle and the
        // second one line plus 3dp lower. For example, height 540, f2 40 and 9 px for 3dp give
        // baselines 230 and 279.
        float f = (height / 2f) - f2;
        canvas.drawText(str, width / 2f - f0 / 2, f, paint);
        canvas.drawText(str2, (width / 2f) - f1 / 2, f + f2 + UiUtils.dpToPxInt(3), paint);
        return wxBitmap;
    }

    /**
     * Same layout as createHintBitmap, with a different pair of strings.
     */
    public static Bitmap createTipBitmap(Context context) {
        int width = MediaUtils.getMinScreenSize(context);
        int height = MediaUtils.getMinScreenSize(context) / 2;
        Bitmap wxBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wxBitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(UiUtils.dpToPxInt(15));
        String str = ResourceUtils.getString(R.string.xposed_tip_1);
        String str2 = ResourceUtils.getString(R.string.xposed_tip_2);
        float f0 = paint.measureText(str);
        float f1 = paint.measureText(str2);
        float f2 = paint.descent() - paint.ascent();
        float f = (height / 2f) - f2;
        canvas.drawText(str, width / 2f - f0 / 2, f, paint);
        canvas.drawText(str2, (width / 2f) - f1 / 2, f + f2 + UiUtils.dpToPxInt(3), paint);
        return wxBitmap;
    }

    /**
     * Decode with subsampling and no forced alpha; PNG transparency is kept only when the alpha
     * preference is on.
     */
    public static Bitmap decodeUriBitmap(Uri uri, int minSide) {
        return decodeUriBitmapScaled(uri, minSide, false);
    }

    /**
     * Decodes a content or file URI, subsampled so its long side ends near minSide, and returns a
     * mutable copy. It returns null if the descriptor cannot be opened or anything throws.
     */
    public static Bitmap decodeUriBitmapScaled(Uri uri, int minSide, boolean check) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = AppContextHolder.getContext().getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                BitmapFactory.Options options = new BitmapFactory.Options();
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor, new Rect(0, 0, 0, 0), opt);
                int bigSide = Math.max(opt.outWidth, opt.outHeight);

                // Integer division, so "long" means height at least three times width. For
                // example, 1080x3240 gives 3, while 1080x3000 gives 2. A zero width throws, and
                // the catch returns null.
                boolean longImage = (opt.outHeight / opt.outWidth) > 2;
                // Long images and the higher quality settings skip subsampling and are decoded at
                // full size.
                boolean highQuality = PreferenceUtils.getIntOrDefault("sp_key_of_note_insert_pic_quality", 0) > 1;
                options.inSampleSize = longImage || highQuality ? 1 : calcInSampleSize(bigSide, minSide);
                options.inJustDecodeBounds = false;
                boolean enableAlpha = PreferenceUtils.getBoolean2("sp_key_of_img_alpha", false);
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, new Rect(0, 0, 0, 0), options);
                // The copy drops to RGB_565, losing alpha, unless the alpha preference or check
                // asks for ARGB_8888; renderers pass check for PNG backgrounds.
                Bitmap softBitmap = bitmap.copy(enableAlpha || check ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565, true);
                parcelFileDescriptor.close();
                return softBitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Decodes a local path and keeps alpha for ".png" files, whatever the case of the suffix.
     */
    public static Bitmap decodePathBitmap(String path, int minSide) {
        try {
            Uri uri = FileUtils.getFileUri(path);
            boolean png = path.toLowerCase().endsWith(".png");
            return decodeUriBitmapScaled(uri, minSide, png);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads only the header to get width and height. An exception gives {0, 0}, while a file that
     * decodes without throwing but is not an image gives whatever BitmapFactory leaves in outWidth
     * and outHeight.
     */
    public static int[] getImageSize(String path) {
        int[] imgSize = new int[2];
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(path, opt);
        } catch (Exception e) {
            return new int[]{0, 0};
        }
        int bizWidth = opt.outWidth;
        int bizHeight = opt.outHeight;
        imgSize[0] = bizWidth;
        imgSize[1] = bizHeight;
        return imgSize;
    }

    /**
     * Renders the text view's text as one image. Each part is placed by multiples of the view's
     * left padding m: text at (2m, 2m), a frame at m from the edges, and the watermark m under the
     * frame. The background is tiled edit-background art when forEdit applies, otherwise a colour.
     * It returns null when the bitmap cannot be allocated.
     */
    public static Bitmap renderTextShareBitmap(final Context context, long reminderTime, TextView staticText, View rootView, boolean forceDay, String bgPicKey, boolean forEdit) {
        if (reminderTime == 0) {
            reminderTime = System.currentTimeMillis();
        }
        CharSequence content = staticText.getText();
        TextPaint contentPaint = staticText.getPaint();
        boolean showRect = PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_rect", true);
        boolean showWater = PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_water", true);
        boolean showTime = PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_time", false);
        String timeStr = null;
        if (showTime) {
            int timeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_share_time_format", 1);
            if (timeFormat == 0) {
                timeStr = DateFormatUtils2.format2(new Date(reminderTime), "yyyy/MM/dd");
            } else if (timeFormat == 1) {
                timeStr = DateFormatUtils2.format2(new Date(reminderTime), "yyyy/MM/dd HH:mm");
            } else if (timeFormat == 2) {
                timeStr = DateFormatUtils2.format2(new Date(reminderTime), "yyyy/MM/dd HH:mm:ss");
            }
        }

        // The output is the view's measured width plus 2m, and text wraps at that width minus 4m,
        // so each side has a 2m gutter.
        int contentMargin = staticText.getPaddingLeft();
        final int contentWidth = contentMargin * 2 + staticText.getMeasuredWidth();

        Layout staticInfoLayout = null;
        int staticInfoH = 0;
        if (showWater || showTime) {
            TextPaint myTextPaint = new TextPaint();
            if (isDarkMode()) {
                myTextPaint.setColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_water_text_color_night", Color.parseColor("#A0888888")));
            } else {
                myTextPaint.setColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_water_text_color_day", Color.parseColor("#A0888888")));
            }
            myTextPaint.setAntiAlias(true);
            myTextPaint.setTextSize(UiUtils.dpToPxInt(12));

            int align = PreferenceUtils.getIntOrDefault("sp_key_of_share_water_position", 0);
            // Watermark text, a time string, or both joined by " - ". A time format outside 0..2
            // leaves timeStr null, so with the watermark off an empty line is still laid out and
            // its height reserved.
            String staticStr = (showWater ? PreferenceUtils.getStringOrDefault("sp_key_of_share_water_text", "来自随手便签的分享") : "") + (timeStr == null ? "" : ((showWater ? " - " : "") + timeStr));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(staticStr, 0, staticStr.length(), myTextPaint, contentWidth - 2 * contentMargin)
                        .setLineSpacing(0, 1.0f)
                        .setIncludePad(true);
                // Position preference 0, 1 or 2 maps to normal, centre or opposite alignment.
                // Other values keep the default normal alignment.
                switch (align) {
                    case 0:
                        builder.setAlignment(Layout.Alignment.ALIGN_NORMAL);
                        break;
                    case 1:
                        builder.setAlignment(Layout.Alignment.ALIGN_CENTER);
                        break;
                    case 2:
                        builder.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
                        break;
                }
                staticInfoLayout = builder.build();
            } else {
                Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
                switch (align) {
                    case 0:
                        alignment = Layout.Alignment.ALIGN_NORMAL;
                        break;
                    case 1:
                        alignment = Layout.Alignment.ALIGN_CENTER;
                        break;
                    case 2:
                        alignment = Layout.Alignment.ALIGN_OPPOSITE;
                        break;
                }
                staticInfoLayout = new StaticLayout(staticStr, myTextPaint, contentWidth - 2 * contentMargin, alignment, 1f, 0, true);
            }
            staticInfoH = staticInfoLayout.getHeight();
        }

        StaticLayout staticLayout = buildStaticLayout(content, contentPaint, contentWidth - contentMargin * 4);
        int innerH = staticLayout.getHeight();
        int bottomH = (showWater || showTime ? staticInfoH + contentMargin : 0);
        // For example, m 20, measured width 400, text height 600 and watermark height 30 give
        // width 440, bottomH 50 and height 600 + 80 + 50 = 730.
        int outputHeight = innerH + contentMargin * 4 + bottomH;
        int outputWidth = contentWidth;

        // Without the alpha preference the output is RGB_565, so translucent fills below need an
        // opaque base under them.
        boolean enableAlpha = PreferenceUtils.getBoolean2("sp_key_of_img_alpha", false);
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(outputWidth, outputHeight, enableAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            return null;
        }
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        BgPicEntity bgModel = FontThemeUtils.getEditBgPic(bgPicKey);
        if (forEdit && bgModel.hasPic) {
            // The background is decoded near the output width and scaled so its width matches
            // exactly. Tiles are then stacked down the canvas at that height.
            Bitmap bmp = ShareImageUtils.decodeUriBitmapScaled(bgModel.uri, outputWidth, bgModel.path.endsWith(".png"));
            if (bmp != null) {
                float ratio = outputWidth * 1.0f / bmp.getWidth();
                Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bmp, ratio, ratio, true);
                if (scaledBitmap != null) {
                    int col = 0;
                    // The dominant Palette colour tints the tile seams. If it is missing or 0, the
                    // tiles are drawn plainly.
                    if (PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_gradient", true)) {
                        try {
                            Palette p = Palette.from(scaledBitmap).generate();
                            Palette.Swatch ds = p.getDominantSwatch();
                            if (ds != null) {
                                col = ds.getRgb();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    Paint linePaint = new Paint(Paint.DITHER_FLAG);//画笔
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setAntiAlias(true);//抗锯齿
                    linePaint.setStrokeWidth(UiUtils.dpToPx(0.5f));

                    // wCount whole tiles fit, and the loop runs one more time for the partial tile
                    // at the bottom. For example, height 730 and tile 300 give wCount 2 and tiles
                    // at 0, 300 and 600.
                    int wCount = (int) (outputHeight / scaledBitmap.getHeight());//计算需要绘制的Bitmap数量
                    int sumH = 0;
                    for (int i = 0; i <= wCount; i++) {
                        if (sumH < outputHeight) {
                            if (col != 0) {
                                // Each gradient spans one fifth of a tile from its top. With
                                // MIRROR tiling, the band at four fifths of the tile starts a
                                // forward cycle again, so bottomG reaches the dominant colour at
                                // the seam and topG fades away from it just below.
                                LinearGradient topG = new LinearGradient(0, sumH, 0, sumH + scaledBitmap.getHeight() / 5f, new int[]{col, Color.TRANSPARENT}, null, Shader.TileMode.MIRROR);
                                LinearGradient bottomG = new LinearGradient(0, sumH, 0, sumH + scaledBitmap.getHeight() / 5f, new int[]{Color.TRANSPARENT, col}, null, Shader.TileMode.MIRROR);

                                Rect topRect = new Rect(0, sumH, scaledBitmap.getWidth(), sumH + scaledBitmap.getHeight() / 5);
                                Rect bottomRect = new Rect(0, scaledBitmap.getHeight() * 4 / 5 + sumH, scaledBitmap.getWidth(), sumH + scaledBitmap.getHeight());
                                linePaint.setShader(null);
                                linePaint.setStyle(Paint.Style.STROKE);
                                canvas.drawBitmap(scaledBitmap, 0, sumH, linePaint);
                                linePaint.setStyle(Paint.Style.FILL);
                                // The first tile gets no top fade and the last gets no bottom
                                // fade, so only seams between tiles are blended.
                                if (i != 0) {
                                    linePaint.setShader(topG);
                                    canvas.drawRect(topRect, linePaint);
                                }
                                if (i != wCount) {
                                    linePaint.setShader(bottomG);
                                    canvas.drawRect(bottomRect, linePaint);
                                }
                            } else {
                                canvas.drawBitmap(scaledBitmap, 0, sumH, linePaint);
                            }
                            sumH += scaledBitmap.getHeight();
                        }
                    }
                    scaledBitmap.recycle();
                }
            }
            // The root background colour is painted over the tiles; when it is translucent it
            // tints the picture instead of hiding it.
            ColorDrawable drawable = (ColorDrawable) rootView.getBackground();
            int bgColor = drawable.getColor();
            canvas.drawColor(bgColor);
        } else {
            try {
                // A background that is not a ColorDrawable throws here, and the catch paints a
                // plain night or day colour instead.
                ColorDrawable drawable = (ColorDrawable) rootView.getBackground();
                int bgColor = drawable.getColor();
                if (forceDay && !isDarkMode()) {
                    canvas.drawColor(Color.WHITE);
                } else {
                    if (bgModel.hasPic) {
                        canvas.drawColor(ColorUtils.applyAlpha(bgColor, 1f));
                    } else {
                        // A translucent colour is first laid over an opaque dark or white base, so
                        // the result does not depend on the new bitmap's starting pixels.
                        if (Color.alpha(bgColor) != 255) {
                            if (isDarkMode()) {
                                canvas.drawColor(Color.parseColor("#222222"));
                            } else {
                                canvas.drawColor(Color.WHITE);
                            }
                        }
                        canvas.drawColor(bgColor);
                    }
                }
            } catch (Exception e) {
                if (isDarkMode()) {
                    canvas.drawColor(Color.parseColor("#222222"));
                } else {
                    if (!forceDay) {
                        canvas.drawColor(Color.parseColor("#fafafa"));
                    } else {
                        canvas.drawColor(Color.WHITE);
                    }
                }
            }
        }
        // The translate is undone right away so that the frame coordinates below are absolute.
        canvas.translate(contentMargin * 2, contentMargin * 2);
        staticLayout.draw(canvas);
        canvas.translate(-contentMargin * 2, -contentMargin * 2);

        if (showRect) {
            int strokeW = UiUtils.dpToPxInt(2);
            Paint linePaint = new Paint(Paint.DITHER_FLAG);//画笔
            int borderColor = Color.parseColor("#A0888888");
            int borderColorDay = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_share_border_color_day", borderColor);
            int borderColorNight = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_share_border_color_night", borderColor);
            linePaint.setColor(isDarkMode() ? borderColorNight : borderColorDay);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setAntiAlias(true);//抗锯齿
            linePaint.setStrokeWidth(UiUtils.dpToPx(0.5f));
            boolean showLine = PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_dash_line", false);
            if (showLine) {
                // Dashes of 5 px on and 5 px off, phase 1, applied to every rectangle of the
                // frame.
                DashPathEffect dashPathEffect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
                linePaint.setPathEffect(dashPathEffect);
            }
            // The frame's bottom edge sits m above the watermark block. In the example it is 730 -
            // 20 - 50 = 660, which leaves m between the text ending at 640 and the frame.
            int lineY = outputHeight - contentMargin - (showWater || showTime ? staticInfoH + contentMargin : 0);
            // Small squares of side strokeW sit just outside each frame corner. The inner
            // rectangle is the frame inset by strokeW, which gives a double line.
            canvas.drawRect(new Rect(contentMargin - strokeW, contentMargin - strokeW, contentMargin, contentMargin), linePaint);//绘制左上
            canvas.drawRect(new Rect(outputWidth - contentMargin, contentMargin - strokeW, outputWidth - contentMargin + strokeW, contentMargin), linePaint);//绘制右上
            canvas.drawRect(new Rect(contentMargin - strokeW, lineY, contentMargin, lineY + strokeW), linePaint);//绘制左下
            canvas.drawRect(new Rect(outputWidth - contentMargin, lineY, outputWidth - contentMargin + strokeW, lineY + strokeW), linePaint);//绘制右下
            canvas.drawRect(new Rect(contentMargin + strokeW, contentMargin + strokeW, outputWidth - contentMargin - strokeW, lineY - strokeW), linePaint);//绘制内部
            canvas.drawRect(new Rect(contentMargin, contentMargin, outputWidth - contentMargin, lineY), linePaint);//绘制图框线
            linePaint.setPathEffect(null);
        }

        if (showWater || showTime) {
            // The watermark starts at x = m and y = height - m - its height, which is 680 in the
            // example. It is the last step, so the translate is not undone.
            canvas.translate(contentMargin, outputHeight - contentMargin - staticInfoH);
            staticInfoLayout.draw(canvas);
        }

        // Detaching leaves the returned bitmap owned only by the caller.
        canvas.setBitmap(null);
        return bitmap;
    }

    /**
     * Like renderTextShareBitmap, but puts centerBitmap under the text inside the frame. The
     * height grows by the image height plus one more m. The background, tiling and frame rules are
     * the same; centerBitmap is neither recycled nor scaled here.
     */
    public static Bitmap renderTextWithImageBitmap(final Context context, long reminderTime, TextView staticText, final Bitmap centerBitmap, View rootView, boolean forceDay, String bgPicKey, boolean forEdit) {
        if (reminderTime == 0) {
            reminderTime = System.currentTimeMillis();
        }
        CharSequence content = staticText.getText();
        TextPaint contentPaint = staticText.getPaint();
        boolean showRect = PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_rect", true);
        boolean showWater = PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_water", true);
        boolean showTime = PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_time", false);
        String timeStr = null;
        if (showTime) {
            int timeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_share_time_format", 1);
            if (timeFormat == 0) {
                timeStr = DateFormatUtils2.format2(new Date(reminderTime), "yyyy/MM/dd");
            } else if (timeFormat == 1) {
                timeStr = DateFormatUtils2.format2(new Date(reminderTime), "yyyy/MM/dd HH:mm");
            } else if (timeFormat == 2) {
                timeStr = DateFormatUtils2.format2(new Date(reminderTime), "yyyy/MM/dd HH:mm:ss");
            }
        }

        int contentMargin = staticText.getPaddingLeft();
        final int contentWidth = contentMargin * 2 + staticText.getMeasuredWidth();

        StaticLayout staticLayout = buildStaticLayout(content, contentPaint, contentWidth - contentMargin * 4);
        Layout staticInfoLayout = null;
        int staticInfoH = 0;
        if (showWater || showTime) {
            TextPaint myTextPaint = new TextPaint();
            if (isDarkMode()) {
                myTextPaint.setColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_water_text_color_night", Color.parseColor("#A0888888")));
            } else {
                myTextPaint.setColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_water_text_color_day", Color.parseColor("#A0888888")));
            }
            myTextPaint.setAntiAlias(true);
            myTextPaint.setTextSize(UiUtils.dpToPxInt(12));

            int align = PreferenceUtils.getIntOrDefault("sp_key_of_share_water_position", 0);
            String staticStr = (showWater ? PreferenceUtils.getStringOrDefault("sp_key_of_share_water_text", "来自随手便签的分享") : "") + (timeStr == null ? "" : ((showWater ? " - " : "") + timeStr));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(staticStr, 0, staticStr.length(), myTextPaint, contentWidth - 2 * contentMargin)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(0, 1.0f)
                        .setIncludePad(true);
                switch (align) {
                    case 0:
                        builder.setAlignment(Layout.Alignment.ALIGN_NORMAL);
                        break;
                    case 1:
                        builder.setAlignment(Layout.Alignment.ALIGN_CENTER);
                        break;
                    case 2:
                        builder.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
                        break;
                }
                staticInfoLayout = builder.build();
            } else {
                Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
                switch (align) {
                    case 0:
                        alignment = Layout.Alignment.ALIGN_NORMAL;
                        break;
                    case 1:
                        alignment = Layout.Alignment.ALIGN_CENTER;
                        break;
                    case 2:
                        alignment = Layout.Alignment.ALIGN_OPPOSITE;
                        break;
                }
                staticInfoLayout = new StaticLayout(staticStr, myTextPaint, contentWidth - 2 * contentMargin, alignment, 1f, 0, true);
            }
            staticInfoH = staticInfoLayout.getHeight();
        }

        int outputWidth = contentWidth;
        int innerH = staticLayout.getHeight();
        int bottomH = (showWater || showTime ? staticInfoH + contentMargin : 0);
        // For example, m 20, text 600, image 500 and bottomH 50 give 600 + 100 + 500 + 50 = 1250.
        int outputHeight = innerH + contentMargin * 5 + centerBitmap.getHeight() + bottomH;

        boolean enableAlpha = PreferenceUtils.getBoolean2("sp_key_of_img_alpha", false);
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(outputWidth, outputHeight, enableAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            return null;
        }
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        BgPicEntity bgModel = FontThemeUtils.getEditBgPic(bgPicKey);
        if (forEdit && bgModel.hasPic) {
            Bitmap bmp = ShareImageUtils.decodeUriBitmapScaled(bgModel.uri, outputWidth, bgModel.path.endsWith(".png"));
            if (bmp != null) {
                float ratio = outputWidth * 1.0f / bmp.getWidth();
                Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bmp, ratio, ratio, true);
                if (scaledBitmap != null) {
                    int col = 0;
                    if (PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_gradient", true)) {
                        try {
                            Palette p = Palette.from(scaledBitmap).generate();
                            Palette.Swatch ds = p.getDominantSwatch();
                            if (ds != null) {
                                col = ds.getRgb();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    Paint linePaint = new Paint(Paint.DITHER_FLAG);//画笔
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setAntiAlias(true);//抗锯齿
                    linePaint.setStrokeWidth(UiUtils.dpToPx(0.5f));

                    int wCount = (int) (outputHeight / scaledBitmap.getHeight());//计算需要绘制的Bitmap数量
                    int sumH = 0;
                    for (int i = 0; i <= wCount; i++) {
                        if (sumH < outputHeight) {
                            if (col != 0) {
                                LinearGradient topG = new LinearGradient(0, sumH, 0, sumH + scaledBitmap.getHeight() / 5f, new int[]{col, Color.TRANSPARENT}, null, Shader.TileMode.MIRROR);
                                LinearGradient bottomG = new LinearGradient(0, sumH, 0, sumH + scaledBitmap.getHeight() / 5f, new int[]{Color.TRANSPARENT, col}, null, Shader.TileMode.MIRROR);

                                Rect topRect = new Rect(0, sumH, scaledBitmap.getWidth(), sumH + scaledBitmap.getHeight() / 5);
                                Rect bottomRect = new Rect(0, scaledBitmap.getHeight() * 4 / 5 + sumH, scaledBitmap.getWidth(), sumH + scaledBitmap.getHeight());
                                linePaint.setShader(null);
                                linePaint.setStyle(Paint.Style.STROKE);
                                canvas.drawBitmap(scaledBitmap, 0, sumH, linePaint);
                                linePaint.setStyle(Paint.Style.FILL);
                                if (i != 0) {
                                    linePaint.setShader(topG);
                                    canvas.drawRect(topRect, linePaint);
                                }
                                if (i != wCount) {
                                    linePaint.setShader(bottomG);
                                    canvas.drawRect(bottomRect, linePaint);
                                }
                            } else {
                                canvas.drawBitmap(scaledBitmap, 0, sumH, linePaint);
                            }
                            sumH += scaledBitmap.getHeight();
                        }
                    }
                    scaledBitmap.recycle();
                }
            }
            ColorDrawable drawable = (ColorDrawable) rootView.getBackground();
            int bgColor = drawable.getColor();
            canvas.drawColor(bgColor);
        } else {

            try {
                ColorDrawable drawable = (ColorDrawable) rootView.getBackground();
                int bgColor = drawable.getColor();
                if (forceDay && !isDarkMode()) {
                    canvas.drawColor(Color.WHITE);
                } else {
                    if (bgModel.hasPic) {
                        canvas.drawColor(ColorUtils.applyAlpha(bgColor, 1f));
                    } else {
                        if (Color.alpha(bgColor) != 255) {
                            if (isDarkMode()) {
                                canvas.drawColor(Color.parseColor("#222222"));
                            } else {
                                canvas.drawColor(Color.WHITE);
                            }
                        }
                        canvas.drawColor(bgColor);
                    }
                }
            } catch (Exception e) {
                if (isDarkMode()) {
                    canvas.drawColor(Color.parseColor("#222222"));
                } else {
                    if (!forceDay) {
                        canvas.drawColor(Color.parseColor("#fafafa"));
                    } else {
                        canvas.drawColor(Color.WHITE);
                    }
                }
            }
        }
        canvas.translate(contentMargin * 2, contentMargin * 2);
        staticLayout.draw(canvas);
        canvas.translate(-contentMargin * 2, -contentMargin * 2);

        // The paint is created outside the frame block because the image below is drawn with it
        // even when no frame is shown.
        Paint linePaint = new Paint(Paint.DITHER_FLAG);//画笔
        int borderColor = Color.parseColor("#A0888888");
        int borderColorDay = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_share_border_color_day", borderColor);
        int borderColorNight = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_share_border_color_night", borderColor);
        linePaint.setColor(isDarkMode() ? borderColorNight : borderColorDay);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);//抗锯齿
        linePaint.setStrokeWidth(UiUtils.dpToPx(0.5f));
        int strokeW = UiUtils.dpToPxInt(2);
        if (showRect) {
            boolean showLine = PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_dash_line", false);
            if (showLine) {
                DashPathEffect dashPathEffect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
                linePaint.setPathEffect(dashPathEffect);
            }
            int lineY = outputHeight - contentMargin - (showWater || showTime ? staticInfoH + contentMargin : 0);
            canvas.drawRect(new Rect(contentMargin - strokeW, contentMargin - strokeW, contentMargin, contentMargin), linePaint);//绘制左上
            canvas.drawRect(new Rect(outputWidth - contentMargin, contentMargin - strokeW, outputWidth - contentMargin + strokeW, contentMargin), linePaint);//绘制右上
            canvas.drawRect(new Rect(contentMargin - strokeW, lineY, contentMargin, lineY + strokeW), linePaint);//绘制左下
            canvas.drawRect(new Rect(outputWidth - contentMargin, lineY, outputWidth - contentMargin + strokeW, lineY + strokeW), linePaint);//绘制右下
            canvas.drawRect(new Rect(contentMargin + strokeW, contentMargin + strokeW, outputWidth - contentMargin - strokeW, lineY - strokeW), linePaint);//绘制内部
            canvas.drawRect(new Rect(contentMargin, contentMargin, outputWidth - contentMargin, lineY), linePaint);//绘制边框
            linePaint.setPathEffect(null);
        }

        // Moves to x = m, y = text height + 3m. The image is then drawn strokeW further in, at
        // absolute x = 2m + strokeW, so it lines up with the text gutter.
        canvas.translate(contentMargin, staticLayout.getHeight() + contentMargin * 3);
        canvas.drawBitmap(centerBitmap, contentMargin + strokeW, strokeW, linePaint);

        if (showWater || showTime) {
            // Moves down past the image plus 2m, so the watermark starts at height minus bottomH
            // and ends m above the bottom edge.
            canvas.translate(0, centerBitmap.getHeight() + contentMargin * 2);
            staticInfoLayout.draw(canvas);
        }

        canvas.setBitmap(null);
        return bitmap;
    }

    /**
     * Draws the scroll view itself onto a larger canvas. The margin is a fixed 15dp, and the
     * height is the sum of the view's children plus 6 margins. The frame's top edge is 2 margins
     * down and its bottom edge 4 margins up from the bottom. The watermark is laid out at the end,
     * after the frame.
     */
    public static Bitmap renderScrollViewBitmap(final MyScrollView scrollView, long reminderTime, boolean forceDark, boolean forceDay, String bgPicKey, boolean forEdit) {
        if (reminderTime == 0) {
            reminderTime = System.currentTimeMillis();
        }
        boolean showWater = PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_water", true);
        boolean showTime = PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_time", false);
        String timeStr = null;
        if (showTime) {
            int timeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_share_time_format", 1);
            if (timeFormat == 0) {
                timeStr = DateFormatUtils2.format2(new Date(reminderTime), "yyyy/MM/dd");
            } else if (timeFormat == 1) {
                timeStr = DateFormatUtils2.format2(new Date(reminderTime), "yyyy/MM/dd HH:mm");
            } else if (timeFormat == 2) {
                timeStr = DateFormatUtils2.format2(new Date(reminderTime), "yyyy/MM/dd HH:mm:ss");
            }
        }

        // Summing child heights sizes the output to the full scrolled content rather than the
        // visible window.
        int H = 0;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            H = H + scrollView.getChildAt(i).getHeight();
        }
        // For example, a margin of 45 px, a view width of 1080 and content of 2000 give 1260x2270.
        // The content runs from y 90 to 2090, and the frame spans 45..1215 by 90..2090.
        int margin = UiUtils.dpToPxInt(15);
        int outputWidth = scrollView.getWidth() + margin * 4;
        int outputHeight = H + margin * 6;
        boolean enableAlpha = PreferenceUtils.getBoolean2("sp_key_of_img_alpha", false);
        Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, enableAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        BgPicEntity bgModel = FontThemeUtils.getEditBgPic(bgPicKey);
        // Here the tiles are not covered by a background colour afterwards, unlike in the text
        // renderers.
        if (forEdit && bgModel.hasPic) {
            Bitmap bmp = ShareImageUtils.decodeUriBitmapScaled(bgModel.uri, outputWidth, bgModel.path.endsWith(".png"));
            if (bmp != null) {
                float ratio = outputWidth * 1.0f / bmp.getWidth();
                Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bmp, ratio, ratio, true);
                if (scaledBitmap != null) {
                    int col = 0;
                    if (PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_gradient", true)) {
                        try {
                            Palette p = Palette.from(scaledBitmap).generate();
                            Palette.Swatch ds = p.getDominantSwatch();
                            if (ds != null) {
                                col = ds.getRgb();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    Paint linePaint = new Paint(Paint.DITHER_FLAG);//画笔
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setAntiAlias(true);//抗锯齿
                    linePaint.setStrokeWidth(UiUtils.dpToPx(0.5f));

                    int wCount = (int) (outputHeight / scaledBitmap.getHeight());//计算需要绘制的Bitmap数量
                    int sumH = 0;
                    for (int i = 0; i <= wCount; i++) {
                        if (sumH < outputHeight) {
                            if (col != 0) {
                                LinearGradient topG = new LinearGradient(0, sumH, 0, sumH + scaledBitmap.getHeight() / 5f, new int[]{col, Color.TRANSPARENT}, null, Shader.TileMode.MIRROR);
                                LinearGradient bottomG = new LinearGradient(0, sumH, 0, sumH + scaledBitmap.getHeight() / 5f, new int[]{Color.TRANSPARENT, col}, null, Shader.TileMode.MIRROR);

                                Rect topRect = new Rect(0, sumH, scaledBitmap.getWidth(), sumH + scaledBitmap.getHeight() / 5);
                                Rect bottomRect = new Rect(0, scaledBitmap.getHeight() * 4 / 5 + sumH, scaledBitmap.getWidth(), sumH + scaledBitmap.getHeight());
                                linePaint.setShader(null);
                                linePaint.setStyle(Paint.Style.STROKE);
                                canvas.drawBitmap(scaledBitmap, 0, sumH, linePaint);
                                linePaint.setStyle(Paint.Style.FILL);
                                if (i != 0) {
                                    linePaint.setShader(topG);
                                    canvas.drawRect(topRect, linePaint);
                                }
                                if (i != wCount) {
                                    linePaint.setShader(bottomG);
                                    canvas.drawRect(bottomRect, linePaint);
                                }
                            } else {
                                canvas.drawBitmap(scaledBitmap, 0, sumH, linePaint);
                            }
                            sumH += scaledBitmap.getHeight();
                        }
                    }
                    scaledBitmap.recycle();
                }
            }
        } else {
            // The colour comes from MyScrollView.getBgColor, with the same opaque base for
            // translucent colours. forceDay wins only when forceDark is off.
            if (forceDay && !forceDark) {
                canvas.drawColor(Color.WHITE);
            } else {
                int bgColor = scrollView.getBgColor();
                if (Color.alpha(bgColor) != 255) {
                    if (forceDark) {
                        canvas.drawColor(Color.parseColor("#222222"));
                    } else {
                        canvas.drawColor(Color.WHITE);
                    }
                    canvas.drawColor(bgColor);
                } else {
                    canvas.drawColor(bgColor);
                }
            }
        }
        canvas.translate(margin * 2, margin * 2);
        scrollView.draw(canvas);
        canvas.translate(-margin * 2, -margin * 2);

        if (PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_rect", true)) {
            int strokeW = UiUtils.dpToPxInt(2);
            Paint linePaint = new Paint(Paint.DITHER_FLAG);//画笔
            // The border colour is fixed here and is not read from the day or night border
            // preferences.
            linePaint.setColor(0xA0888888);//线颜色
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setAntiAlias(true);//抗锯齿
            linePaint.setStrokeWidth(UiUtils.dpToPx(0.5f));
            boolean showLine = PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_dash_line", false);
            if (showLine) {
                DashPathEffect dashPathEffect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
                linePaint.setPathEffect(dashPathEffect);
            }
            int lineY = outputHeight - margin * 4;
            canvas.drawRect(new Rect(margin, margin * 2, outputWidth - margin, lineY), linePaint);//绘制边框
            canvas.drawRect(new Rect(margin - strokeW, margin * 2 - strokeW, margin, margin * 2), linePaint);//绘制左上
            canvas.drawRect(new Rect(outputWidth - margin, margin * 2 - strokeW, outputWidth - margin + strokeW, margin * 2), linePaint);//绘制右上
            canvas.drawRect(new Rect(margin - strokeW, lineY, margin, lineY + strokeW), linePaint);//绘制左下
            canvas.drawRect(new Rect(outputWidth - margin, lineY, outputWidth - margin + strokeW, lineY + strokeW), linePaint);//绘制右下
            canvas.drawRect(new Rect(margin + strokeW, margin * 2 + strokeW, outputWidth - margin - strokeW, lineY - strokeW), linePaint);//绘制内部
            linePaint.setPathEffect(null);
        }
        if (showWater || showTime) {
            TextPaint myTextPaint = new TextPaint();
            if (isDarkMode()) {
                myTextPaint.setColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_water_text_color_night", Color.parseColor("#A0888888")));
            } else {
                myTextPaint.setColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_water_text_color_day", Color.parseColor("#A0888888")));
            }
            myTextPaint.setAntiAlias(true);
            myTextPaint.setTextSize(UiUtils.dpToPxInt(12));

            int align = PreferenceUtils.getIntOrDefault("sp_key_of_share_water_position", 0);
            Layout staticInfoLayout;
            String staticStr = (showWater ? PreferenceUtils.getStringOrDefault("sp_key_of_share_water_text", "来自随手便签的分享") : "") + (timeStr == null ? "" : ((showWater ? " - " : "") + timeStr));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(
                                staticStr, 0, staticStr.length(), myTextPaint, outputWidth - margin * 2)
                        .setLineSpacing(0, 1.0f)
                        .setIncludePad(true);
                switch (align) {
                    case 0:
                        builder.setAlignment(Layout.Alignment.ALIGN_NORMAL);
                        break;
                    case 1:
                        builder.setAlignment(Layout.Alignment.ALIGN_CENTER);
                        break;
                    case 2:
                        builder.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
                        break;
                }
                staticInfoLayout = builder.build();
            } else {
                Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
                switch (align) {
                    case 0:
                        alignment = Layout.Alignment.ALIGN_NORMAL;
                        break;
                    case 1:
                        alignment = Layout.Alignment.ALIGN_CENTER;
                        break;
                    case 2:
                        alignment = Layout.Alignment.ALIGN_OPPOSITE;
                        break;
                }
                staticInfoLayout = new StaticLayout(staticStr, myTextPaint, outputWidth - margin * 2, alignment, 1f, 0, true);
            }
            // The watermark goes at x = margin, 3 margins above the bottom, below the frame line
            // at 4 margins up, and wraps at the width minus 2 margins.
            canvas.translate(margin, outputHeight - margin * 3);
            staticInfoLayout.draw(canvas);
        }
        canvas.setBitmap(null);
        return bitmap;
    }

    /**
     * Returns a "tempBitmap" folder next to the app's files directory: under the external app
     * folder when storage is mounted, otherwise under internal storage. It creates the folder if
     * needed.
     */
    public static String getTempBitmapDir() {

        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        File dirFile = null;
        if (sdCardExist) {
            dirFile = Tiny.getInstance().getApplication().getExternalFilesDir(null);
        }
        if (dirFile == null) {
            dirFile = Tiny.getInstance().getApplication().getFilesDir();
        }
        // Taking the parent of the files directory places the folder beside "files", not inside
        // it.
        File dir = new File(dirFile.getParentFile(), "tempBitmap");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();

    }

    /**
     * Same location rules as getTempBitmapDir, with a "tempChoose" folder.
     */
    public static String getTempChooseDir() {

        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        File dirFile = null;
        if (sdCardExist) {
            dirFile = Tiny.getInstance().getApplication().getExternalFilesDir(null);
        }
        if (dirFile == null) {
            dirFile = Tiny.getInstance().getApplication().getFilesDir();
        }
        File dir = new File(dirFile.getParentFile(), "tempChoose");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();

    }

    /**
     * Returns the height the watermark or time line would take at a wrap width of width minus
     * 2*padding, or 0 when both are off. It lets callers reserve that space before rendering.
     */
    public static int calcWaterTextHeight(double width, int padding) {
        boolean showWater = PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_water", true);
        boolean showTime = PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_time", false);
        if (showWater || showTime) {
            // The current time stands in for the note time, because only the height of the line is
            // needed.
            long reminderTime = System.currentTimeMillis();
            String timeStr = null;
            if (showTime) {
                int timeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_share_time_format", 1);
                if (timeFormat == 0) {
                    timeStr = DateFormatUtils2.format2(new Date(reminderTime), "yyyy/MM/dd");
                } else if (timeFormat == 1) {
                    timeStr = DateFormatUtils2.format2(new Date(reminderTime), "yyyy/MM/dd HH:mm");
                } else if (timeFormat == 2) {
                    timeStr = DateFormatUtils2.format2(new Date(reminderTime), "yyyy/MM/dd HH:mm:ss");
                }
            }
            // No colour is set, since colour does not change the layout height; the size and
            // alignment match the renderers.
            TextPaint myTextPaint = new TextPaint();
            myTextPaint.setAntiAlias(true);
            myTextPaint.setTextSize(UiUtils.dpToPxInt(12));
            int align = PreferenceUtils.getIntOrDefault("sp_key_of_share_water_position", 0);
            Layout staticInfoLayout;
            String staticStr = (showWater ? PreferenceUtils.getStringOrDefault("sp_key_of_share_water_text", "来自随手便签的分享") : "") + (timeStr == null ? "" : ((showWater ? " - " : "") + timeStr));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(staticStr, 0, staticStr.length(), myTextPaint, (int) (width - 2 * padding))
                        .setLineSpacing(0, 1.0f)
                        .setIncludePad(true);
                switch (align) {
                    case 0:
                        builder.setAlignment(Layout.Alignment.ALIGN_NORMAL);
                        break;
                    case 1:
                        builder.setAlignment(Layout.Alignment.ALIGN_CENTER);
                        break;
                    case 2:
                        builder.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
                        break;
                }
                staticInfoLayout = builder.build();
            } else {
                Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
                switch (align) {
                    case 0:
                        alignment = Layout.Alignment.ALIGN_NORMAL;
                        break;
                    case 1:
                        alignment = Layout.Alignment.ALIGN_CENTER;
                        break;
                    case 2:
                        alignment = Layout.Alignment.ALIGN_OPPOSITE;
                        break;
                }
                staticInfoLayout = new StaticLayout(staticStr, myTextPaint, (int) (width - 2 * padding), alignment, 1f, 0, true);
            }
            return staticInfoLayout.getHeight();
        }
        return 0;
    }

    /**
     * Captures the whole web page, not just the visible part, by measuring with UNSPECIFIED specs
     * so the view takes its full content size. It lays out at that size, then draws onto a bitmap
     * of the same size. There are no margins, frame or watermark. It returns null if allocation
     * fails twice.
     */
    public static Bitmap renderWebViewBitmap(final MarkdownWebView webView, boolean forceDark, boolean forceDay, String bgPicKey, boolean forEdit) {
        int wideSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int highSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        webView.measure(wideSpec, highSpec);
        webView.layout(0, 0, webView.getMeasuredWidth(),
                webView.getMeasuredHeight());
        // Builds the view's drawing cache before the capture; its result is not read directly
        // here.
        webView.buildDrawingCache();
        float outputWidth = webView.getMeasuredWidth();
        float outputHeight = webView.getMeasuredHeight();
        Bitmap bitmap = null;
        boolean enableAlpha = PreferenceUtils.getBoolean2("sp_key_of_img_alpha", false);
        try {
            bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(),
                    webView.getMeasuredHeight(), enableAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            // After the first OutOfMemoryError, one retry follows a System.gc request. A second
            // failure returns null.
            System.gc();
            try {
                bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(),
                        webView.getMeasuredHeight(), enableAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError error2) {
                return null;
            }
        }
        Canvas canvas = new Canvas(bitmap);

        BgPicEntity bgModel = FontThemeUtils.getEditBgPic(bgPicKey);
        // Tiles fill the page plainly with no seam gradients, and no colour is drawn over them.
        if (forEdit && bgModel.hasPic) {
            Bitmap bmp = ShareImageUtils.decodeUriBitmapScaled(bgModel.uri, (int) outputWidth, bgModel.path.endsWith(".png"));
            if (bmp != null) {
                float ratio = outputWidth * 1.0f / bmp.getWidth();
                Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bmp, ratio, ratio, true);
                if (scaledBitmap != null) {
                    // the dominant colour is computed but not used for the web view
                    if (PreferenceUtils.getBoolean2("sp_key_of_is_share_enable_gradient", true)) {
                        try {
                            Palette p = Palette.from(scaledBitmap).generate();
                            Palette.Swatch ds = p.getDominantSwatch();
                            if (ds != null) {
                                ds.getRgb();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    Paint linePaint = new Paint(Paint.DITHER_FLAG);//画笔
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setAntiAlias(true);//抗锯齿
                    linePaint.setStrokeWidth(UiUtils.dpToPx(0.5f));

                    // outputHeight is a float here, so the quotient is truncated to a whole tile
                    // count before the extra partial pass.
                    int wCount = (int) (outputHeight / scaledBitmap.getHeight());//计算需要绘制的Bitmap数量
                    int sumH = 0;
                    for (int i = 0; i <= wCount; i++) {
                        if (sumH < outputHeight) {
                            canvas.drawBitmap(scaledBitmap, 0, sumH, linePaint);
                            sumH += scaledBitmap.getHeight();
                        }
                    }
                    scaledBitmap.recycle();
                }
            }
        } else {
            // The colour comes from MarkdownWebView.getBgColor, with a dark or white base under
            // translucent colours.
            if (forceDay && !forceDark) {
                canvas.drawColor(Color.WHITE);
            } else {
                int bgColor = webView.getBgColor();
                if (Color.alpha(bgColor) != 255) {
                    if (forceDark) {
                        canvas.drawColor(Color.parseColor("#222222"));
                    } else {
                        canvas.drawColor(Color.WHITE);
                    }
                }
                canvas.drawColor(bgColor);
            }
        }
        // The view is drawn at the full height set by the layout call above.
        webView.draw(canvas);
        // Later on the UI thread the view is hidden and shown again, which asks its parent for a
        // new layout after the forced measure and layout above.
        webView.post(new Runnable() {

            @Override
            public void run() {
                webView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });
        return bitmap;
    }

    /**
     * Reads only the image header. Integer division means long is height at least three times
     * width; for example, 500x1500 gives 3 and is long.
     */
    public static boolean isLongImage(String pic) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pic, opt);
        int bizWidth = opt.outWidth;
        int bizHeight = opt.outHeight;
        return (bizHeight / bizWidth) > 2;
    }

}
