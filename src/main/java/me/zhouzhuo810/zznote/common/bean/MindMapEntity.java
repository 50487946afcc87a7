/*
 * Node model for a mind map: it extends MindMapItem and supplies the text and the text size and
 * colour values through the getters and setters that MindMapItem declares. The two id fields tie a
 * node to storage, and content doubles as the item's value through getValue and setValue. All
 * colours are Android ARGB ints.
 */
package me.zhouzhuo810.zznote.common.bean;

import android.graphics.Color;

import me.zhouzhuo810.treeview.model.MindMapItem;

/**
 * 思维导图基础model
 */
public class MindMapEntity extends MindMapItem {

    private long id; //主键id
    private long tableId; //表格id
    private String content; //思维导图内容文本
    private int textSize; //字体大小
    private int textColor; //文字颜色
    private int bgColor; //背景颜色
    private int borderColor; //背景边框颜色
    private int lineColor; //连接线颜色

    /**
     * Text defaults to white. bgColor, borderColor and lineColor stay 0, which as an ARGB int is
     * fully transparent, and textSize stays 0.
     */
    public MindMapEntity() {
        this.textColor = Color.WHITE;
    }

    public MindMapEntity(String content) {
        this.content = content;
        this.textColor = Color.WHITE;
    }

    /**
     * Unlike the other two constructors, this one does not force white text: the caller's
     * textColor is used as given.
     */
    public MindMapEntity(String content, int textColor, int bgColor) {
        this.content = content;
        this.textColor = textColor;
        this.bgColor = bgColor;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTableId() {
        return tableId;
    }

    public void setTableId(long tableId) {
        this.tableId = tableId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int getTextSize() {
        return textSize;
    }

    @Override
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public int getTextColor() {
        return textColor;
    }

    @Override
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    public int getBgColor() {
        return bgColor;
    }

    @Override
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    @Override
    public int getBorderColor() {
        return borderColor;
    }

    @Override
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    @Override
    public int getLineColor() {
        return lineColor;
    }

    @Override
    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * The generic value and content are one field, so setValue("A") makes getContent() return "A"
     * as well.
     */
    @Override
    public String getValue() {
        return getContent();
    }

    @Override
    public void setValue(String value) {
        setContent(value);
    }

    @Override
    public String toString() {
        // Builds a JSON-like string by hand. A null content is written as an empty string. Content
        // is inserted as it is, so any quotes in it appear unchanged in the output.
        return "{" +
                "\"id\":" + id +
                ", \"tableId\":" + tableId +
                ", \"content\":\"" + (content == null ? "" : content) + "\"" +
                ", \"bgColor\":" + bgColor +
                ", \"textColor\":" + textColor +
                ", \"textSize\":" + textSize +
                ", \"borderColor\":" + borderColor +
                ", \"lineColor\":" + lineColor +
                '}';
    }
}
