/*
 * Realm model for one folder record: Realm persists the private fields and reads them through the
 * getters and setters, while the links between folders go through plain ids (id, pid) rather than
 * object references. None of the fields carries the Realm ignore annotation, so view state such as
 * expand and selected is stored with the folder data.
 */
package me.zhouzhuo810.zznote.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored note folder (Realm). Folders form a tree through pid (0 for a top-level folder); notes
 * point at their folder through Note.dirId. As a RealmObject it needs the public no-argument
 * constructor, and field access goes through the getters and setters.
 */
public class NoteDir extends RealmObject {

    /**
     * Primary key; two folders with the same id cannot both be stored.
     */
    @PrimaryKey
    private long id;
    /**
     * Id of the parent folder, 0 for a top-level folder.
     */
    private long pid;
    private String name;
    /**
     * Number of notes in the folder, as last counted.
     */
    private long number;
    /**
     * Number of sub-folders.
     */
    private long dirCount;
    /**
     * An int colour value, stored as given with no range check.
     */
    private int bgColor;
    /**
     * Position among the folders of the same parent; lists sort by it ascending.
     */
    private int sortNum;
    private String password;
    private boolean hideNumber;
    /**
     * A bare int code; this class gives it no meaning and no range check.
     */
    private int layoutMode;
    /**
     * The folder's own note sort style, or null to use the global one.
     */
    private String sortStyle;
    /**
     * Both flags are stored with the record, so an expanded or selected state survives a restart
     * unless the caller resets it.
     */
    private boolean expand;
    private boolean selected;

    public NoteDir() {
    }

    public int getBgColor() {
        return bgColor;
    }

    public long getDirCount() {
        return dirCount;
    }

    public long getId() {
        return id;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public String getName() {
        return name;
    }

    public long getNumber() {
        return number;
    }

    public String getPassword() {
        return password;
    }

    public long getPid() {
        return pid;
    }

    public int getSortNum() {
        return sortNum;
    }

    public String getSortStyle() {
        return sortStyle;
    }

    public boolean isExpand() {
        return expand;
    }

    public boolean isHideNumber() {
        return hideNumber;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setDirCount(long dirCount) {
        this.dirCount = dirCount;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public void setHideNumber(boolean hideNumber) {
        this.hideNumber = hideNumber;
    }

    /**
     * Realm does not assign primary keys, so the caller picks this value before the object is
     * stored; Realm also refuses a change of the primary key once the object is managed.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A stored count, not recomputed from the notes; callers have to update it when notes move
     * into or out of the folder.
     */
    public void setNumber(long number) {
        this.number = number;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Ties are not prevented, so two folders of one parent with equal sortNum keep whatever order
     * the query gives them.
     */
    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
    }

    public void setSortStyle(String sortStyle) {
        this.sortStyle = sortStyle;
    }
}
