/* Stand-in for Huawei HMS ML Kit text recognition (service not available here): the frame of an image file to
   analyse; it keeps the file's Uri. */
package com.huawei.hms.mlsdk.common;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public class MLFrame {
    private final Uri uri;

    private MLFrame(Uri uri) {
        this.uri = uri;
    }

    public static MLFrame fromFilePath(Context context, Uri uri) throws IOException {
        return new MLFrame(uri);
    }
}
