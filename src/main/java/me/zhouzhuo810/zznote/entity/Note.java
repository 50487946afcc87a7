/*
 * Realm-persisted note record keyed by id, holding text content, display options, reminder data,
 * media file paths and saved editor positions. Most getters return their field unchanged; the four
 * file-path getters pass the value through FileUtils.normalizePath, and getTitle turns null into
 * an empty string. Because no field is marked with an ignore annotation, every field here,
 * including showCb and selected, is stored as a Realm column. toString prints only a subset of the
 * fields.
 */
package me.zhouzhuo810.zznote.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import me.zhouzhuo810.zznote.utils.FileUtils;

/**
 * Extending RealmObject lets instances be stored and managed by Realm.
 */
public class Note extends RealmObject{


    /**
     * Being the primary key, each stored note needs a distinct id; nothing in this class assigns
     * one, so callers must set it.
     */
    @PrimaryKey
    private long id;
    private long dirId;
    private String firstLetter;
    private long timeMills;
    private String content;
    private String previewContent;

    /**
     * 系统创建当前记录时间
     */
    private long createTimeMills;
    /**
     * Date and time are kept as separate strings, and nothing here keeps them consistent with
     * timeMills or createTimeMills.
     */
    private String date;
    private String time;
    private int level;
    private int colorCode;
    private int customColor;//自定义颜色
    private long hintTime;
    private boolean isTop;
    private boolean isMarkdown;
    private String title;
    private boolean isDelete;
    private String voiceFilePath;
    private int voiceDuration;
    private String picFilePath;//单张图片
    private String password;

    //设置桌面小部件笔记id
    private int appWidgetId;
    /**
     * These saved positions default to 0 on a new note, as every int and boolean field here starts
     * at 0 or false until set.
     */
    private int lastSelection;
    private int lastScrollY;
    private int lastWebScrollY;

    private String firstImgPath;
    private String bgFilePath;

    private boolean isHint;
    private boolean showCb;
    private boolean selected;

    /**
     * Realm requires a public no-argument constructor for its model classes.
     */
    public Note() {
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    /**
     * The path getters pass the stored value through FileUtils.normalizePath, while the setters
     * store the raw value, so the value read back can differ from the one set.
     */
    public String getBgFilePath() {
        return FileUtils.normalizePath(bgFilePath);
    }

    public int getColorCode() {
        return colorCode;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTimeMills() {
        return createTimeMills;
    }

    public int getCustomColor() {
        return customColor;
    }

    public String getDate() {
        return date;
    }

    public long getDirId() {
        return dirId;
    }

    public String getFirstImgPath() {
        return FileUtils.normalizePath(firstImgPath);
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public long getHintTime() {
        return hintTime;
    }

    public long getId() {
        return id;
    }

    public int getLastScrollY() {
        return lastScrollY;
    }

    public int getLastSelection() {
        return lastSelection;
    }

    public int getLastWebScrollY() {
        return lastWebScrollY;
    }

    public int getLevel() {
        return level;
    }

    public String getPassword() {
        return password;
    }

    public String getPicFilePath() {
        return FileUtils.normalizePath(picFilePath);
    }

    public String getPreviewContent() {
        return previewContent;
    }

    public String getTime() {
        return time;
    }

    public long getTimeMills() {
        return timeMills;
    }

    /**
     * Turns a null title into an empty string, so callers cannot tell an unset title from an empty
     * one; toString reads the raw field and can print null.
     */
    public String getTitle() {
        if (title == null) {
            return "";
        }
        return title;
    }

    public int getVoiceDuration() {
        return voiceDuration;
    }

    public String getVoiceFilePath() {
        return FileUtils.normalizePath(voiceFilePath);
    }

    public boolean isDelete() {
        return isDelete;
    }

    public boolean isHint() {
        return isHint;
    }

    public boolean isMarkdown() {
        return isMarkdown;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isShowCb() {
        return showCb;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public void setBgFilePath(String bgFilePath) {
        this.bgFilePath = bgFilePath;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTimeMills(long createTimeMills) {
        this.createTimeMills = createTimeMills;
    }

    public void setCustomColor(int customColor) {
        this.customColor = customColor;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Only sets the flag; nothing in this class removes the record.
     */
    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    public void setDirId(long dirId) {
        this.dirId = dirId;
    }

    public void setFirstImgPath(String firstImgPath) {
        this.firstImgPath = firstImgPath;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    /**
     * The hint flag and hintTime are set independently; neither setter changes the other.
     */
    public void setHint(boolean hint) {
        isHint = hint;
    }

    public void setHintTime(long hintTime) {
        this.hintTime = hintTime;
    }

    /**
     * Setting the id does not check that it is unique among stored notes.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setLastScrollY(int lastScrollY) {
        this.lastScrollY = lastScrollY;
    }

    public void setLastSelection(int lastSelection) {
        this.lastSelection = lastSelection;
    }

    public void setLastWebScrollY(int lastWebScrollY) {
        this.lastWebScrollY = lastWebScrollY;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMarkdown(boolean markdown) {
        isMarkdown = markdown;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPicFilePath(String picFilePath) {
        this.picFilePath = picFilePath;
    }

    public void setPreviewContent(String previewContent) {
        this.previewContent = previewContent;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setShowCb(boolean showCb) {
        this.showCb = showCb;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public void setVoiceDuration(int voiceDuration) {
        this.voiceDuration = voiceDuration;
    }

    public void setVoiceFilePath(String voiceFilePath) {
        this.voiceFilePath = voiceFilePath;
    }

    @Override
    public String toString() {
        // The leading newline puts each note on its own line when a list of notes is printed. Only
        // id, dirId, appWidgetId, content, title and level are included, with title taken raw
        // rather than through getTitle.
        return "\nNote{" +
                "id=" + id +
                ", dirId=" + dirId +
                ", appWidgetId=" + appWidgetId +
                ", content='" + content + '\'' +
                ", title='" + title + '\'' +
                ", level=" + level +
                '}';
    }
}
