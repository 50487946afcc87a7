/*
 * Renders HTML p tags as Android alignment spans. handle first visits the children of a block tag
 * so that their text is already in the builder. It then asks getSpans for a span and applies it
 * from the tag's start to the end of that line in the rendered text.
 */
package markdown.tags;

import android.text.Layout;
import android.text.style.AlignmentSpan;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpannableBuilder;
import io.noties.markwon.html.HtmlTag;
import io.noties.markwon.html.MarkwonHtmlRenderer;
import io.noties.markwon.html.TagHandler;
import io.noties.markwon.html.tag.SimpleTagHandler;

import java.util.Collection;
import java.util.Collections;

import me.zhouzhuo810.magpiex.utils.MagpieStrings;

public class AlignmentTagHandler extends SimpleTagHandler {

    /**
     * Returns the index of the first newline after start, skipping the character at start itself,
     * or the text length if no newline follows; empty text gives 0. Example: for "ab\ncd" and
     * start 0, the search begins at 1 and returns 2.
     */
    private int indexOfLineEnd(String content, int start) {
        if (MagpieStrings.isEmpty(content)) {
            return 0;
        }

        final int index = content.indexOf("\n", start + 1);
        return index < 0 ? content.length() : index;
    }

    @Override
    public Object getSpans(MarkwonConfiguration configuration, RenderProps renderProps, HtmlTag tag) {
        // Matching uses contains, and "center" is checked before "right", so any value holding
        // "center" is centred. Any value holding "right" uses the opposite edge, which is right in
        // left-to-right text. Every other value, a null value or a missing attribute keeps normal
        // alignment.
        Layout.Alignment alignment;
        if (tag.attributes().containsKey("align")) {
            String v = tag.attributes().get("align");
            if (v != null) {
                if (v.contains("center")) {
                    alignment = Layout.Alignment.ALIGN_CENTER;
                } else if (v.contains("right")) {
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                } else {
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                }
            } else {
                alignment = Layout.Alignment.ALIGN_NORMAL;
            }
        } else {
            alignment = Layout.Alignment.ALIGN_NORMAL;
        }
        return new AlignmentSpan.Standard(alignment);
    }

    @Override
    public void handle(MarkwonVisitor visitor, MarkwonHtmlRenderer renderer, HtmlTag tag) {
        final boolean isBlock = tag.isBlock();
        if (isBlock) {
            TagHandler.visitChildren(visitor, renderer, tag.getAsBlock());
        }
        // The span ends at the first line break after the tag start, found in the builder's whole
        // current text, rather than at the tag's own end.
        final Object spans = getSpans(visitor.configuration(), visitor.renderProps(), tag);
        if (spans != null) {
            String content = visitor.builder().toString();
            SpannableBuilder.setSpans(
                    visitor.builder(),
                    spans,
                    tag.start(),
                    indexOfLineEnd(content, tag.start())
            );
        }
    }

    @Override
    public Collection<String> supportedTags() {
        return Collections.singleton("p");
    }

}
