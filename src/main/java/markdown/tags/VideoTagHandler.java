/*
 * Renders a video tag that has a poster as a clickable poster image. getSpans loads the poster,
 * scales it to two thirds of the screen width and pairs an image span with a VideoSpan that opens
 * the video through a chooser. A tag without a poster, or with no video source found, gets no
 * span.
 */
package markdown.tags;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import app.jalvovia.AttachmentImageSpan;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.html.HtmlTag;
import io.noties.markwon.html.tag.SimpleTagHandler;

import java.util.Collection;
import java.util.Collections;

import me.zhouzhuo810.magpiex.utils.ScreenUtils;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;

public class VideoTagHandler extends SimpleTagHandler {

    public static class VideoSpan extends ClickableSpan {

        private String url;

        public VideoSpan(String url) {
            this.url = url;
        }

        /**
         * Only the path of the parsed URL is passed on, so the video is opened as a file path. Any
         * failure while opening is ignored.
         */
        @Override
        public void onClick(@NonNull View view) {
            try {
                MediaUtils.openFileWithChooser(view.getContext(), "video/*", Uri.parse(url).getPath());
            } catch (Exception e) {
                //ignore
            }
        }
    }

    @Override
    public Object getSpans(MarkwonConfiguration configuration, RenderProps renderProps, HtmlTag tag) {
        String cover = tag.attributes().get("poster");
        String video = tag.attributes().get("src");
        if (cover != null) {
            // When the tag has no src, the src of its child blocks is used, such as a source
            // element. The loop keeps the last child's value, which may be null.
            if (video == null) {
                for (HtmlTag.Block b : tag.getAsBlock().children()) {
                    video = b.attributes().get("src");
                }
            }
            if (video != null) {
                Bitmap bitmap = ShareImageUtils.decodeUriBitmap(Uri.parse(cover), ScreenUtils.getScreenWidth());
                // The height keeps the poster's aspect ratio. Example: a screen width of 1080
                // gives reqWidth 720, and a 1920x1080 poster then gives 720 / 1920 * 1080 = 405.
                int reqWidth = ScreenUtils.getScreenWidth() * 2 / 3;
                int reqHeight = (int) (reqWidth * 1.0 / bitmap.getWidth() * bitmap.getHeight());
                bitmap = BitmapUtils.resizeBitmapWithBorder(bitmap, reqWidth, reqHeight, false, false);
                AttachmentImageSpan imageSpan = new AttachmentImageSpan(bitmap, null, 3);
                VideoSpan videoSpan = new VideoSpan(video);
                return new Object[]{imageSpan, videoSpan};
            }
        }
        return null;
    }

    @Override
    public Collection<String> supportedTags() {
        return Collections.singleton("video");
    }
}
