/*
 * Pairs an index with a SpannableStringBuilder, keeping the styled text itself instead of a plain
 * string and a separate style list.
 */
package me.zhouzhuo810.zznote.common.bean;

import android.text.SpannableStringBuilder;

public class OptRecordPlus {

    private int index;
    private SpannableStringBuilder content;

    public OptRecordPlus(int index, SpannableStringBuilder content) {
        this.index = index;
        // The builder is kept by reference, so later edits to it change the stored content.
        this.content = content;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public SpannableStringBuilder getContent() {
        return content;
    }

    public void setContent(SpannableStringBuilder content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Prints only the content text, under the label "OptRecord".
        return "OptRecord{" +
                "content='" + content + '\'' +
                '}';
    }
}
