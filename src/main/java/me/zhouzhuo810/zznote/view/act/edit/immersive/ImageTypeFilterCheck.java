/*
 * Tests a picker item's MIME type and answers true for video/ types, image/gif and image/webp, and
 * false for anything else.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import com.yanzhenjie.album.Filter;

class ImageTypeFilterCheck implements Filter {
    final SpanPicWordDetailImmersiveActivity activity;

    ImageTypeFilterCheck(SpanPicWordDetailImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean filter(Object mimeType) {
        return isVideoOrAnimatedMimeCheck((String) mimeType);
    }

    public boolean isVideoOrAnimatedMimeCheck(String mimeType) {
        // A null type counts as a match, so items with no known MIME type get the same answer as
        // videos.
        if (mimeType == null) return true;
        return mimeType.startsWith("video/") || "image/gif".equals(mimeType) || "image/webp".equals(mimeType);
    }
}
