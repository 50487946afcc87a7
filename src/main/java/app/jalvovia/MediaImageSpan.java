/*
 * Supplies the image for a DrawableSpan from a bitmap, a ready drawable, a content Uri or a
 * drawable resource id, and can carry a file name and a timestamp. The bitmap and drawable
 * constructors size the drawable at once. The Uri and resource constructors defer loading to
 * createDrawable, which DrawableSpan calls when it first measures or draws. Each size, eager or
 * deferred, follows the same rule: 95% of the intrinsic size when the shrink setting is on, full
 * size otherwise.
 */
package app.jalvovia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.InputStream;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;

public class MediaImageSpan extends DrawableSpan {

    private Uri uri;
    private int resId;
    private Drawable bitmapDrawable;

    /**
     * Set only by the bitmap constructor; the other constructors leave it null.
     */
    private String fileName;

    private long timestamp;

    public String getFileName() {
        return fileName;
    }

    public String getDisplayName() {
        return FileUtils.normalizePath(fileName);
    }

    /**
     * Returned exactly as passed to the bitmap constructor; every other constructor leaves it 0.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param bitmap    The bitmap used for the image being displayed.
     * @param alignment The verticalAlignment of the image being displayed.
     */
    public MediaImageSpan(Bitmap bitmap,
                    String fileName,
                    long timestamp, int alignment) {
        super(alignment);
        this.fileName = fileName;
        this.timestamp = timestamp;
        bitmapDrawable = new BitmapDrawable(AppContextHolder.getContext().getResources(), bitmap);

        // Example: with the shrink setting on, a 201x100 bitmap gets bounds 190x95, because 190.95
        // is truncated. If reading the setting throws, the flag stays false and the full intrinsic
        // size is kept.
        boolean isOpRight = false;
        try {
            isOpRight = DeviceUtils.isImageShrinkEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isOpRight) {
            bitmapDrawable.setBounds(0, 0, (int) (bitmapDrawable.getIntrinsicWidth() * 0.95f), (int) (bitmapDrawable.getIntrinsicHeight() * 0.95f));
        } else {
            bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
        }
    }

    /**
     * Constructor for the ImageSpan.
     *
     * @param b The Drawable to be used for the image.
     */
    public MediaImageSpan(Drawable b, int alignment) {
        super(alignment);
        bitmapDrawable = b;

        // The supplied drawable gets the same shrink rule as a bitmap. setBounds acts on the
        // object passed in, so its earlier bounds are replaced.
        boolean isOpRight = false;
        try {
            isOpRight = DeviceUtils.isImageShrinkEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isOpRight) {
            bitmapDrawable.setBounds(0, 0, (int) (bitmapDrawable.getIntrinsicWidth() * 0.95f), (int) (bitmapDrawable.getIntrinsicHeight() * 0.95f));
        } else {
            bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
        }
    }

    public MediaImageSpan(Uri uri, int alignment) {
        super(alignment);
        // Only the Uri is stored; it is opened and decoded later in createDrawable.
        this.uri = uri;
    }

    /**
     * @param resId     The drawable resource id of the image being displayed.
     * @param alignment The verticalAlignment of the image being displayed.
     */
    public MediaImageSpan(int resId, int alignment) {
        super(alignment);
        // Only the id is stored; the resource is resolved later in createDrawable.
        this.resId = resId;
    }

    @Override
    public Drawable createDrawable() {

        Drawable drawable = null;

        // Precedence: a drawable built by a constructor wins, then the Uri, and resId is used only
        // when both are absent.
        if (bitmapDrawable != null) {
            drawable = bitmapDrawable;
        } else if (uri != null) {
            InputStream in = null;
            try {
                in = AppContextHolder.getContext().getContentResolver().openInputStream(
                        uri);
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                // Create a drawable and get its bounds
                drawable = new BitmapDrawable(AppContextHolder.getContext().getResources(), bitmap);

                // The shrink rule is checked again on every decode, so a reload after the cached
                // drawable is collected gets the same size as the first load.
                boolean isOpRight = false;
                try {
                    isOpRight = DeviceUtils.isImageShrinkEnabled();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isOpRight) {
                    drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * 0.95f), (int) (drawable.getIntrinsicHeight() * 0.95f));
                } else {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                // A load failure gives an empty drawable.
                Log.e("sms", "Failed to loaded content " + uri, e);
                // A drawable built before the failure, for example when close throws, is kept
                // instead of being replaced.
                if (drawable == null) {
                    drawable = new BitmapDrawable(AppContextHolder.getContext().getResources(), (Bitmap) null);
                }
            }
        } else {
            try {
                // Lookup and bound setting share one try, so any exception is only logged and the
                // drawable is returned as last assigned.
                drawable = ContextCompat.getDrawable(AppContextHolder.getContext(), resId);
                boolean isOpRight = false;
                try {
                    isOpRight = DeviceUtils.isImageShrinkEnabled();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isOpRight) {
                    drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * 0.95f), (int) (drawable.getIntrinsicHeight() * 0.95f));
                } else {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
            } catch (Exception e) {
                Log.e("sms", "Unable to find resource: " + resId);
            }
        }

        return drawable;
    }
}
