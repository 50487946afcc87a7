/*
 * Mutable holder for one row of the resource manager list, filled through setters and read by
 * getters with no checks or derived values. Folders and files share the type, and the video-only
 * fields simply stay null for anything else.
 */
package me.zhouzhuo810.zznote.common.bean;

/**
 * A file (or folder, when dir is set) listed in the resource manager: name, absolute path, size in
 * bytes, last modification time, and the choose mark. Video files also carry a thumbnail path and
 * a duration text.
 */
public class OtherFileEntity {

    private String name;
    private String path;
    private boolean dir;
    /**
     * A long, so sizes beyond the int range fit; it stays 0 when never set, which cannot be told
     * apart here from an empty file.
     */
    private long length;
    private long lastModifyTime;
    /**
     * Selection mark changed only through setChoose; it is not derived from any other field.
     */
    private boolean choose;
    /**
     * Left null unless set; the holder does not create or check the file it names.
     */
    private String thumbnail;
    private String videoDuration;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(String videoDuration) {
        this.videoDuration = videoDuration;
    }
}
