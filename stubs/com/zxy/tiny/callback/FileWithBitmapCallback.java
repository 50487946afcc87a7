/* Small replacement for Tiny (com.zxy.tiny, not served): result of compressing into a file,
 * with the compressed bitmap. */
package com.zxy.tiny.callback;

import android.graphics.Bitmap;

public interface FileWithBitmapCallback {
    void callback(boolean isSuccess, Bitmap bitmap, String outfile, Throwable t);
}
