/* Small replacement for Tiny (com.zxy.tiny, not served): decodes the source (scaled down to the
 * screen unless sampling is kept, turned upright from its EXIF orientation), writes it as JPEG
 * with Bitmap.compress, lowering the quality until the file fits options.size, on a worker
 * thread; the callback runs on the main thread. */
package com.zxy.tiny.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.exifinterface.media.ExifInterface;

import com.zxy.tiny.Tiny;
import com.zxy.tiny.callback.FileCallback;
import com.zxy.tiny.callback.FileWithBitmapCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class FileCompressEngine {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final File source;
    private Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();

    FileCompressEngine(File source) {
        this.source = source;
    }

    public FileCompressEngine withOptions(Tiny.FileCompressOptions options) {
        if (options != null) {
            this.options = options;
        }
        return this;
    }

    public void compress(final FileCallback callback) {
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            String outfile = null;
            Throwable error = null;
            try {
                bitmap = decode();
                outfile = write(bitmap);
            } catch (Throwable t) {
                error = t;
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            final String out = outfile;
            final Throwable err = error;
            if (callback != null) {
                MAIN.post(() -> callback.callback(err == null, out, err));
            }
        });
    }

    public void compress(final FileWithBitmapCallback callback) {
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            String outfile = null;
            Throwable error = null;
            try {
                Bitmap decoded = decode();
                outfile = write(decoded);
                decoded.recycle();
                bitmap = BitmapFactory.decodeFile(outfile);
            } catch (Throwable t) {
                error = t;
            }
            final Bitmap bmp = bitmap;
            final String out = outfile;
            final Throwable err = error;
            if (callback != null) {
                MAIN.post(() -> callback.callback(err == null, bmp, out, err));
            }
        });
    }

    private Bitmap decode() throws IOException {
        if (source == null || !source.isFile()) {
            throw new IOException("No such image file: " + source);
        }
        String path = source.getAbsolutePath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        if (!options.isKeepSampling && bounds.outWidth > 0 && bounds.outHeight > 0) {
            DisplayMetrics dm = Tiny.getInstance().getApplication().getResources().getDisplayMetrics();
            int maxSide = Math.max(Math.max(dm.widthPixels, dm.heightPixels), 1280);
            int longSide = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1;
            while (longSide / (sample * 2) >= maxSide) {
                sample *= 2;
            }
            decode.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, decode);
        if (bitmap == null) {
            throw new IOException("Not a decodable image: " + path);
        }
        int degrees = new ExifInterface(path).getRotationDegrees();
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        if (bitmap.hasAlpha()) {
            // JPEG has no alpha: transparent parts become white rather than black.
            Bitmap opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(opaque);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
            bitmap.recycle();
            bitmap = opaque;
        }
        return bitmap;
    }

    private String write(Bitmap bitmap) throws IOException {
        int quality = Math.max(0, Math.min(100, options.quality));
        long maxBytes = (long) (options.size * 1024);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (maxBytes > 0 && bytes.size() > maxBytes && quality > 10) {
            quality = Math.max(10, quality - 6);
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        File out = new File(FileKit.getDefaultFileCompressDirectory(),
                "tiny-" + System.currentTimeMillis() + "-" + COUNTER.incrementAndGet() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bytes.writeTo(fos);
        }
        return out.getAbsolutePath();
    }
}
