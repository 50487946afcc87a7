/*
 * LitePal record for one remembered colour; useTimes and lastUseTime are plain values the caller
 * updates and saves, and colorType keeps the histories of different colour kinds apart.
 */
package me.zhouzhuo810.zznote.entity;

import org.litepal.crud.LitePalSupport;

/**
 * A colour picked before, per colour type, with how often and when it was last used.
 */
public class NoteHistoryColor extends LitePalSupport {

    /**
     * No setter: LitePal fills it on save.
     */
    private long id;
    /**
     * An int colour value stored as given.
     */
    private int color;
    private int colorType;
    /**
     * The setter stores the count as passed; nothing in this class increments it.
     */
    private int useTimes;
    private long lastUseTime;
    private long createTime;

    public NoteHistoryColor() {
    }

    public int getColor() {
        return color;
    }

    public int getColorType() {
        return colorType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getId() {
        return id;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }

    public int getUseTimes() {
        return useTimes;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColorType(int colorType) {
        this.colorType = colorType;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setLastUseTime(long lastUseTime) {
        this.lastUseTime = lastUseTime;
    }

    public void setUseTimes(int useTimes) {
        this.useTimes = useTimes;
    }
}
