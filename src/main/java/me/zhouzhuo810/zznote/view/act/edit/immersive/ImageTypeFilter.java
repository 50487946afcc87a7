/*
 * Tests a picker item's MIME type, answering true for a null type, any video/ type, image/gif and
 * image/webp, and false for every other type.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import com.yanzhenjie.album.Filter;

class ImageTypeFilter implements Filter {
    final SpanPicWordDetailImmersiveActivity activity;

    ImageTypeFilter(SpanPicWordDetailImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean filter(Object mimeType) {
        return isVideoOrAnimatedMime((String) mimeType);
    }

    public boolean isVideoOrAnimatedMime(String mimeType) {
        if (mimeType == null) return true;
        return mimeType.startsWith("video/") || "image/gif".equals(mimeType) || "image/webp".equals(mimeType);
    }
}
