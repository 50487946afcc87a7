/*
 * Album Filter using the same test as StaticImageFilter: true for a null MIME type, any video/
 * type, image/gif and image/webp, and false otherwise.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import com.yanzhenjie.album.Filter;

class StaticImageFilter2 implements Filter {
    final SpanPicWordAddImmersiveActivity activity;

    StaticImageFilter2(SpanPicWordAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean filter(Object object) {
        return isStaticImage((String) object);
    }

    public boolean isStaticImage(String mimeType) {
        // A null type returns true before any string test runs.
        if (mimeType == null) return true;
        // For example, video/mp4 and image/gif give true, while image/png gives false.
        return mimeType.startsWith("video/")
                || "image/gif".equals(mimeType)
                || "image/webp".equals(mimeType);
    }
}
