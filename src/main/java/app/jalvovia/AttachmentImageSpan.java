/*
 * Supplies the image for a DrawableSpan from one of four sources: a bitmap, a ready drawable, a
 * content Uri or a drawable resource id. The bitmap and drawable constructors build the drawable
 * at once. The Uri and resource constructors only store their source, and createDrawable loads it
 * when DrawableSpan first needs to measure or draw. Only the bitmap constructor sets fileName; the
 * other constructors leave it null.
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

public class AttachmentImageSpan extends DrawableSpan {

    private Uri uri;
    private int resId;
    private Drawable bitmapDrawable;

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public String getDisplayName() {
        return FileUtils.normalizePath(fileName);
    }

    /**
     * @param bitmap    The bitmap used for the image being displayed.
     * @param alignment The verticalAlignment of the image being displayed.
     */
    public AttachmentImageSpan(Bitmap bitmap,
                               String fileName, int alignment) {
        super(alignment);
        this.fileName = fileName;
        bitmapDrawable = new BitmapDrawable(AppContextHolder.getContext().getResources(), bitmap);

        // When the shrink setting is on, the bounds are 95% of the intrinsic size, truncated: a
        // 201x100 bitmap gets 190x95 (190.95 becomes 190). If reading the setting throws, the flag
        // stays false and the full size is used.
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
    public AttachmentImageSpan(Drawable b, int alignment) {
        super(alignment);
        bitmapDrawable = b;

        // Unlike the bitmap path, a supplied drawable keeps its full intrinsic size, because the
        // shrink setting is not consulted here.
        bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
    }

    public AttachmentImageSpan(Uri uri, int alignment) {
        super(alignment);
        // Nothing is loaded here; createDrawable opens and decodes the Uri on demand.
        this.uri = uri;
    }

    /**
     * @param resId     The drawable resource id of the image being displayed.
     * @param alignment The verticalAlignment of the image being displayed.
     */
    public AttachmentImageSpan(int resId, int alignment) {
        super(alignment);
        // Only the id is stored; the resource is looked up in createDrawable.
        this.resId = resId;
    }

    @Override
    public Drawable createDrawable() {

        Drawable drawable = null;

        // Precedence: an eagerly built drawable wins, then the Uri, and resId is used only when
        // both are absent.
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

                // The same 95% rule as the bitmap constructor is applied each time the Uri is
                // decoded, so a reload after the cached drawable is collected gets the same size.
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
                // If the failure happened after the drawable was built, for example in close, that
                // drawable is kept. Otherwise an empty BitmapDrawable with no bitmap is returned.
                Log.e("sms", "Failed to loaded content " + uri, e);
                if (drawable == null) {
                    drawable = new BitmapDrawable(AppContextHolder.getContext().getResources(), (Bitmap) null);
                }
            }
        } else {
            try {
                // Lookup and bound setting share one try, so on any exception only a log line is
                // written and the drawable is returned as it was last assigned.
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
