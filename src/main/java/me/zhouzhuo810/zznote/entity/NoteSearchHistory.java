/*
 * LitePal record of a past search. The class declares no id and no getters for the two times, so
 * they can be set and saved through it but not read back.
 */
package me.zhouzhuo810.zznote.entity;

import org.litepal.crud.LitePalSupport;

/**
 * A word searched for, with how often and when it was last used.
 */
public class NoteSearchHistory extends LitePalSupport {

    private String searchWord;
    /**
     * Left as the caller sets it; nothing here increments it on a repeated search.
     */
    private int useTimes;
    private long lastUseTime;
    private long createTime;

    public NoteSearchHistory() {
    }

    public String getSearchWord() {
        return searchWord;
    }

    public int getUseTimes() {
        return useTimes;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setLastUseTime(long lastUseTime) {
        this.lastUseTime = lastUseTime;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public void setUseTimes(int useTimes) {
        this.useTimes = useTimes;
    }
}
