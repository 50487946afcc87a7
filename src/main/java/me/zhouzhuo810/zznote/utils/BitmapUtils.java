/*
 * Helpers that create, decode, crop, rotate, scale and resize Android bitmaps, and compress an
 * image file before it is inserted into a note. Most transforms first reject a null or zero-sized
 * bitmap and return null, then build the new bitmap and, if asked, recycle the source. The resize
 * path can stroke a coloured frame around the result when a preference enables it. compressPicture
 * reads a quality preference and either copies the file unchanged or hands it to the Tiny library
 * with settings chosen by quality level and by whether the image counts as long.
 */
package me.zhouzhuo810.zznote.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.zxy.tiny.Tiny;
import com.zxy.tiny.core.FileKit;

import java.io.File;

import com.zxy.tiny.callback.FileWithBitmapCallback;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;

public abstract class BitmapUtils {
    /**
     * Finds the largest power of two that keeps both halved dimensions at or above the requested
     * size, using the bounds left in options by a bounds-only decode. Each pass halves width and
     * height first and only then doubles the sample size. For a 4000x3000 source and a 1000x1000
     * request: 2000 and 1500 pass, so the size becomes 2; then 1000 passes but 750 fails, so 2 is
     * returned. A source already smaller than the request returns 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        while (true) {
            if ((width >>= 1) < reqWidth) {
                break;
            }
            if ((height >>= 1) < reqHeight) {
                break;
            }
            inSampleSize <<= 1;
        }
        return inSampleSize;
    }

    /**
     * Never recycles the source; the result shares no ownership rules with it.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        return cropBitmapWithRecycle(bitmap, x, y, width, height, false);
    }

    public static Bitmap cropBitmapWithRecycle(Bitmap bitmap, int x, int y, int width, int height, boolean recycle) {
        if (isBitmapEmpty(bitmap)) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(bitmap, x, y, width, height);
        // Bitmap.createBitmap may return the source itself when the region covers it unchanged, so
        // recycling is skipped in that case to avoid invalidating the returned bitmap.
        if (recycle && !bitmap.isRecycled() && result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * Rasterises a drawable resource at its intrinsic size onto a new ARGB_8888 bitmap. The
     * drawable needs a positive intrinsic width and height, because Bitmap.createBitmap rejects
     * sizes of zero or less.
     */
    public static Bitmap loadBitmapFromResource(int id) {
        Drawable drawable = ContextCompat.getDrawable(AppContextHolder.getContext(), id);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap decodeBitmapFromFile(File file) {
        if (file == null) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static Bitmap decodeBitmapFromPath(String path) {
        if (isBlank(path)) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes in two passes so the full-size pixels are never loaded. With a 4000x3000 file and a
     * 1000x1000 request, the sample size is 2 and the decoded bitmap is about 2000x1500.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        if (isBlank(path)) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns no bitmap but fills outWidth and
        // outHeight, which calculateInSampleSize reads.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Treats null and zero-width or zero-height bitmaps alike, so every public transform returns
     * null for them.
     */
    private static boolean isBitmapEmpty(Bitmap src) {
        return src == null || src.getWidth() == 0 || src.getHeight() == 0;
    }

    /**
     * True for null, empty and whitespace-only strings, so a path of spaces returns null instead
     * of reaching BitmapFactory.
     */
    private static boolean isBlank(String cs) {
        if (cs == null) {
            return true;
        }
        int strLen = cs.length();
        for (int i = 0; i < strLen; ++i) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, float px, float py, boolean recycle) {
        if (isBitmapEmpty(bitmap)) {
            return null;
        }
        // Returns the input unchanged and skips recycling even when recycle is true, so the caller
        // still owns a live bitmap.
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, px, py);
        Bitmap ret = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (recycle && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return ret;
    }


    /**
     * The factors multiply the source size, so 0.5 and 0.5 turn a 200x100 bitmap into 100x50.
     * Filtering is on for smoother output.
     */
    public static Bitmap scaleBitmap(Bitmap src, float scaleWidth, float scaleHeight, boolean recycle) {
        if (isBitmapEmpty(src)) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scaleWidth, scaleHeight);
        Bitmap ret = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        if (recycle && !src.isRecycled() && ret != src) {
            src.recycle();
        }
        return ret;
    }


    public static Bitmap resizeBitmap(Bitmap src, int newWidth, int newHeight) {
        return resizeBitmapWithBorder(src, newWidth, newHeight, false, true);
    }

    public static Bitmap resizeBitmapWithRecycle(Bitmap src, int newWidth, int newHeight, boolean addBorder) {
        return resizeBitmapWithBorder(src, newWidth, newHeight, false, addBorder);
    }

    /**
     * Scales to the exact target size, ignoring aspect ratio. The frame is drawn only when both
     * the white-rect preference and addBorder are true; otherwise a plain scaled copy is returned.
     */
    public static Bitmap resizeBitmapWithBorder(Bitmap src, int newWidth, int newHeight, boolean recycle, boolean addBorder) {
        if (isBitmapEmpty(src)) {
            return null;
        }
        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_white_rect", false) && addBorder) {
            Bitmap result = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
            Canvas canvas = new Canvas(result);
            Rect drawClipBounds = canvas.getClipBounds();
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The frame colour comes from a stored preference, falling back to a colour resource.
            int color = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_white_rect_color", AppContextHolder.getContext().getResources().getColor(R.color.native_white_green_dark));
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // A stroke is centred on the rectangle edge, and the clip bounds equal the bitmap
            // edges, so only about half of the 4dp width stays visible inside the bitmap.
            paint.setStrokeWidth(UiUtils.dpToPxInt(4));
            canvas.drawRect(drawClipBounds, paint);
            if (recycle && !src.isRecycled()) {
                src.recycle();
            }
            return result;
        } else {
            Bitmap bitmap = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
            if (recycle && !src.isRecycled()) {
                src.recycle();
            }
            return bitmap;
        }

    }

    /**
     * 压缩图片的质量。
     */
    public static void compressPicture(File file, FileWithBitmapCallback callback) {
        // The stored level selects the compression settings below; 0 is used when nothing is
        // stored.
        int quality = PreferenceUtils.getIntOrDefault("sp_key_of_note_insert_pic_quality", 0);
        // Level 3 first tries to skip compression by copying the file under a timestamp-based name
        // into Tiny's default compress directory.
        if (quality == 3) {
            String fileName = System.currentTimeMillis() + FileUtils.getFileExtension(file);
            String copyFilePath = FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + fileName;
            boolean copySuccess = FileUtils.copyUriToFile(MyApplication.getINSTANCE(), FileUtils.getFileUri(FileUtils.normalizePath(file.getPath())), new File(copyFilePath));
            if (copySuccess) {
                // Reports success with a bitmap decoded from the source file and the path of the
                // copy; the copy itself is not compressed.
                callback.callback(true, decodeBitmapFromFile(file), copyFilePath, null);
                return;
            }
        }
        Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
        // Long images keep a higher quality and a larger size limit at each level, so tall
        // screenshots stay readable.
        boolean longImage = ShareImageUtils.isLongImage(file.getAbsolutePath());
        switch (quality) {
            case 0:
                options.quality = longImage ? 95 : 85;
                options.isKeepSampling = longImage;
                options.size = longImage ? 2000 : 800;
                break;
            case 1:
                options.quality = longImage ? 95 : 90;
                options.isKeepSampling = true;
                options.size = longImage ? 2000 : 1500;
                break;
            // Level 3 reaches this branch only when the copy above failed.
            case 2:
            case 3:
                options.quality = 95;
                options.isKeepSampling = true;
                options.size = longImage ? 3000 : 2000;
                break;
            // Any other stored level leaves Tiny's default options in place.
            default:
                break;
        }
        // Compression runs through Tiny, and the result is delivered to callback with the same
        // signature the copy path uses.
        Tiny.getInstance().source(file).asFile().withOptions(options).compress(callback);
    }
}
