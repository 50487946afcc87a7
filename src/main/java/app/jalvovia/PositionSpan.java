/*
 * Wraps a table preview bitmap as a drawable once, in the constructor, and sizes it there;
 * createDrawable then always returns that same drawable, so its bounds hold for every draw. The
 * stored path and row id let the editor map the image back to its table and to the markup text.
 */
package app.jalvovia;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;

/**
 * Preview image of a table in a note, written in the text as {@code <table>path,rowId</table>}.
 * It keeps the picture path as written and the id of the table it shows.
 */
public class PositionSpan extends DrawableSpan {

    private final Drawable bitmapDrawable;

    private final String fileName;

    /**
     * Identifies the table and is fixed for the life of the span.
     */
    private final long rowId;

    /**
     * @param bitmap    The preview of the table.
     * @param fileName  The picture path as written in the note text.
     * @param rowId     The id of the table.
     * @param alignment The verticalAlignment of the image being displayed.
     */
    public PositionSpan(Bitmap bitmap, String fileName, long rowId, int alignment) {
        super(alignment);
        this.fileName = fileName;
        this.rowId = rowId;
        // Built with the app resources, so the intrinsic size is the bitmap scaled to the screen
        // density.
        bitmapDrawable = new BitmapDrawable(AppContextHolder.getContext().getResources(), bitmap);

        // If the shrink setting can't be read, it falls back to full size.
        boolean isOpRight = false;
        try {
            isOpRight = DeviceUtils.isImageShrinkEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isOpRight) {
            // The shrunk size truncates to whole pixels: a 400 by 301 preview becomes 380 by 285.
            bitmapDrawable.setBounds(0, 0, (int) (bitmapDrawable.getIntrinsicWidth() * 0.95f), (int) (bitmapDrawable.getIntrinsicHeight() * 0.95f));
        } else {
            bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
        }
    }

    /**
     * The picture file on disk.
     */
    public String getPic() {
        // Same path as getOldId, passed through FileUtils.normalizePath.
        return FileUtils.normalizePath(fileName);
    }

    /**
     * The picture path exactly as written in the note text, which the markup offsets count.
     */
    public String getOldId() {
        return fileName;
    }

    public long getRowId() {
        return rowId;
    }

    @Override
    public Drawable createDrawable() {
        return bitmapDrawable;
    }
}
