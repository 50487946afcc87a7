/*
 * Plain holder for one row of the export-order list: three strings set and read through getters
 * and setters with no checks, so any field never set stays null.
 */
package me.zhouzhuo810.zznote.common.bean;

/**
 * One selected note in the "export in order" dialog: its content (title form), preview text and
 * formatted create time. The list of these is reordered by drag before export.
 */
public class ExportSortEntity {

    private String content;
    private String preViewContent;
    /**
     * Kept as already formatted text; this holder does no date parsing or formatting of its own.
     */
    private String createTime;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPreViewContent() {
        return preViewContent;
    }

    public void setPreViewContent(String preViewContent) {
        this.preViewContent = preViewContent;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
