/*
 * Mutable holder for one widget line; the type code decides how content and checked are read, and
 * nothing here checks that the code lies in 0 to 3.
 */
package me.zhouzhuo810.zznote.common.bean;

/**
 * One line of a note shown in the list widget. type: 0 plain text, 1 to-do item (checked tells its
 * state), 2 heading, 3 picture (content is the image path).
 */
public class ListWidgetItemBean {

    private int type;
    private String content;
    /**
     * Only read for type 1 lines; it is false when never set.
     */
    private boolean checked;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
