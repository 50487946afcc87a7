/*
 * Turns a font tag into a single span: a text colour when the tag has a color attribute, otherwise
 * an absolute text size when it has a size attribute.
 */
package markdown.tags;

import android.graphics.Color;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.html.HtmlTag;
import io.noties.markwon.html.tag.SimpleTagHandler;

import java.util.Collection;
import java.util.Collections;

import me.zhouzhuo810.zznote.utils.PinyinUtils;

public class FontTagHandler extends SimpleTagHandler {

    @Override
    public Object getSpans(MarkwonConfiguration configuration, RenderProps renderProps, HtmlTag tag) {
        // Color wins when both attributes are present. A tag with neither attribute, a null color
        // or a null size falls through to the red span at the end.
        if (tag.attributes().containsKey("color")) {
            int color = Color.RED;
            String clr = tag.attributes().get("color");
            if (clr != null) {
                // Named colours are matched by substring in this order, so "lightblue" gives blue.
                // Other values go to Color.parseColor, for example "#00FF00", and red is kept if
                // parsing throws.
                if (clr.contains("red")) {
                    color = Color.RED;
                } else if (clr.contains("green")) {
                    color = Color.GREEN;
                } else if (clr.contains("blue")) {
                    color = Color.BLUE;
                } else if (clr.contains("yellow")) {
                    color = Color.YELLOW;
                } else if (clr.contains("white")) {
                    color = Color.WHITE;
                } else {
                    try {
                        color = Color.parseColor(clr);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
            return new ForegroundColorSpan(color);
        } else if (tag.attributes().containsKey("size")) {
            String size = tag.attributes().get("size");
            if (size != null) {
                // The size is passed to PinyinUtils.parseInt with 18 as its second argument. The
                // true flag makes AbsoluteSizeSpan read the number as dp rather than pixels.
                int fontSize = PinyinUtils.parseInt(size, 18);
                return new AbsoluteSizeSpan(fontSize, true);
            }
        }
        return new ForegroundColorSpan(Color.RED);
    }

    @Override
    public Collection<String> supportedTags() {
        return Collections.singleton("font");
    }

}
