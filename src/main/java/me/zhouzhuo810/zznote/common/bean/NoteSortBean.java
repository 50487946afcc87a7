/*
 * Row model for a note in note lists. It holds the title, the preview text, media paths, folder
 * data, flags such as pinned, selected, reminder and markdown, and timeline labels. Most members
 * only store values. The derived ones are getPreviewContent, which cleans the stored preview each
 * time it is read, hasAudio and hasPic, which check paths, and the static handlePreviewContent,
 * which strips list and heading markers before a preview is stored.
 */
package me.zhouzhuo810.zznote.common.bean;

import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.utils.NoteRepository;

public class NoteSortBean {

    private long id;
    private String title;
    private String date;
    private String previewContent;
    private String picFilePath;
    private String firstImgPath;
    private String voiceFilePath;
    private long dirId;
    private String dirName;
    private String firstLetter;
    /**
     * The boolean fields named isX have accessors named isX()/setX(), for example isTop() and
     * setTop().
     */
    private boolean isTop;
    private boolean selected;
    private boolean showCb;
    private long hintTime;
    private boolean isHint;
    private int level;
    private int customColor;
    private boolean isMarkdown;
    private boolean appWidgetChecked;

    /**
     * A time in milliseconds, kept as a number apart from the date string. createTimeMills,
     * further down, is a second time value.
     */
    private long timeMills;

    /**
     * Three timeline labels that are stored ready for display as strings. This class does not
     * compute them.
     */
    private String dayOfTimeLine;
    private String weekOfTimeLine;
    private String dateOfTimeLine;
    private int appWidgetPreviewType;
    private long createTimeMills;
    private int colorCode;

    public NoteSortBean() {
    }


    public int getColorCode() {
        return colorCode;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    public long getCreateTimeMills() {
        return createTimeMills;
    }

    public void setCreateTimeMills(long createTimeMills) {
        this.createTimeMills = createTimeMills;
    }

    public int getAppWidgetPreviewType() {
        return appWidgetPreviewType;
    }

    public void setAppWidgetPreviewType(int appWidgetPreviewType) {
        this.appWidgetPreviewType = appWidgetPreviewType;
    }

    public boolean isAppWidgetChecked() {
        return appWidgetChecked;
    }

    public void setAppWidgetChecked(boolean appWidgetChecked) {
        this.appWidgetChecked = appWidgetChecked;
    }

    public boolean isMarkdown() {
        return isMarkdown;
    }

    public void setMarkdown(boolean markdown) {
        isMarkdown = markdown;
    }

    public long getTimeMills() {
        return timeMills;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCustomColor() {
        return customColor;
    }

    public void setCustomColor(int customColor) {
        this.customColor = customColor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Uses content when it is present and otherwise falls back to originPreviewContent. Then it
     * removes every "ol、 " and "# " marker. For example, "# Plan" becomes "Plan" and "ol、 buy
     * milk" becomes "buy milk". Every occurrence is removed, not only the first one.
     */
    public static String handlePreviewContent(String content, String originPreviewContent) {
        if (content == null) {
            return originPreviewContent.replace("ol、 ", "").replace("# ", "");
        }
        return content.replace("ol、 ", "").replace("# ", "");
    }

    public String getPreviewContent() {
        // Cleans the stored field on each call and leaves it unchanged. It passes the text through
        // NoteRepository.removeObjectChars and then deletes every full-width space.
        String previewContent = NoteRepository.removeObjectChars(this.previewContent).replace("　", "");
        if (isMarkdown) {
            // For markdown notes, anything between angle brackets is removed as a tag and the
            // result is trimmed. For example, "<b>Hi</b> " becomes "Hi". Plain notes keep any
            // leading or trailing whitespace.
            return previewContent.replaceAll("<[^>]+>", "").trim();
        }
        return previewContent;
    }

    public void setPreviewContent(String previewContent) {
        this.previewContent = previewContent;
    }

    public String getPicFilePath() {
        return picFilePath;
    }

    public void setPicFilePath(String picFilePath) {
        this.picFilePath = picFilePath;
    }

    public String getVoiceFilePath() {
        return voiceFilePath;
    }

    public void setVoiceFilePath(String voiceFilePath) {
        this.voiceFilePath = voiceFilePath;
    }

    /**
     * True when voiceFilePath is not empty according to MagpieStrings.isEmpty.
     */
    public boolean hasAudio() {
        return !MagpieStrings.isEmpty(voiceFilePath);
    }

    /**
     * Checks firstImgPath, not picFilePath, so a note with only picFilePath set reports no
     * picture.
     */
    public boolean hasPic() {
        return !MagpieStrings.isEmpty(firstImgPath);
    }

    public long getDirId() {
        return dirId;
    }

    public void setDirId(long dirId) {
        this.dirId = dirId;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isShowCb() {
        return showCb;
    }

    public void setShowCb(boolean showCb) {
        this.showCb = showCb;
    }

    public long getHintTime() {
        return hintTime;
    }

    public void setHintTime(long hintTime) {
        this.hintTime = hintTime;
    }

    public boolean isHint() {
        return isHint;
    }

    public void setHint(boolean hint) {
        isHint = hint;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getDayOfTimeLine() {
        return dayOfTimeLine;
    }

    public void setDayOfTimeLine(String dayOfTimeLine) {
        this.dayOfTimeLine = dayOfTimeLine;
    }

    public String getWeekOfTimeLine() {
        return weekOfTimeLine;
    }

    public void setWeekOfTimeLine(String weekOfTimeLine) {
        this.weekOfTimeLine = weekOfTimeLine;
    }

    public String getDateOfTimeLine() {
        return dateOfTimeLine;
    }

    public void setDateOfTimeLine(String dateOfTimeLine) {
        this.dateOfTimeLine = dateOfTimeLine;
    }

    public String getFirstImgPath() {
        return firstImgPath;
    }

    public void setFirstImgPath(String firstImgPath) {
        this.firstImgPath = firstImgPath;
    }

}
