/*
 * Holds the whole content of a note backup as a tree of plain mutable objects that have no
 * behaviour beyond getters, setters and one toString. A BackupEntity at the root carries header
 * values (fileName, version, platform, enablePwd and two image paths) and eight lists:
 * directories, settings, themes, mind maps, tables, fast words, search words and history colors.
 * Directories nest notes, which nest text styles; a mind map holds one root node whose nodes list
 * recurses; a table nests rows, which nest cells. Several levels also repeat their owner's link as
 * id fields (dirId, noteId, tableId, rowId), and nothing in these classes keeps those ids
 * consistent with the nesting. No field has a default beyond Java's, so a new object has null
 * lists and strings, zero numbers and false flags until a caller sets them.
 */
package me.zhouzhuo810.zznote.common.bean;

import java.util.List;

/**
 * Root of the backup tree, one instance per backup. The setters store exactly what they are given,
 * so a list set here is the caller's own list object, and later edits to that list show through
 * the matching getter.
 */
public class BackupEntity {

    /**
     * fileName and platform are free strings stored as given, with no path, extension or value
     * checks here.
     */
    private String fileName;
    /**
     * A plain int with no range or compatibility check in this class, so comparing it against a
     * current format number is left to the code that reads the backup.
     */
    private int version;
    private String platform;
    /**
     * Reads false when never set. It is a separate value from the pwd strings on DirEntity and
     * NoteEntity, and nothing here ties the flag to whether those strings are present.
     */
    private boolean enablePwd;
    private List<DirEntity> dir;
    private List<SettingEntity> settings;
    private List<NoteThemeEntity> themes;
    private List<NoteMindMapEntity> mindMaps;
    private List<NoteTableEntity> tables;
    private List<NoteFastWordEntity> fastWords;
    private List<NoteSearchWordEntity> searchWords;
    private List<NoteHistoryColorEntity> historyColors;
    /**
     * imgBackupPath and originImgPath are two independent strings. Neither setter looks at the
     * other or at the file system, so either may be null or empty.
     */
    private String imgBackupPath;
    private String originImgPath;

    /**
     * Returns the stored list itself, not a copy, and returns null if setDir was never called, so
     * a caller that loops over it needs a null check. The other list getters of this class work
     * the same way.
     */
    public List<DirEntity> getDir() {
        return dir;
    }

    public List<NoteFastWordEntity> getFastWords() {
        return fastWords;
    }

    public String getFileName() {
        return fileName;
    }

    public List<NoteHistoryColorEntity> getHistoryColors() {
        return historyColors;
    }

    public String getImgBackupPath() {
        return imgBackupPath;
    }

    public List<NoteMindMapEntity> getMindMaps() {
        return mindMaps;
    }

    public String getOriginImgPath() {
        return originImgPath;
    }

    public String getPlatform() {
        return platform;
    }

    public List<NoteSearchWordEntity> getSearchWords() {
        return searchWords;
    }

    public List<SettingEntity> getSettings() {
        return settings;
    }

    public List<NoteTableEntity> getTables() {
        return tables;
    }

    public List<NoteThemeEntity> getThemes() {
        return themes;
    }

    public int getVersion() {
        return version;
    }

    public boolean isEnablePwd() {
        return enablePwd;
    }

    /**
     * Keeps the passed reference as it is. Passing null clears the directories, and a list that is
     * modified after this call changes this backup too.
     */
    public void setDir(List<DirEntity> dir) {
        this.dir = dir;
    }

    public void setEnablePwd(boolean enablePwd) {
        this.enablePwd = enablePwd;
    }

    public void setFastWords(List<NoteFastWordEntity> fastWords) {
        this.fastWords = fastWords;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setHistoryColors(List<NoteHistoryColorEntity> historyColors) {
        this.historyColors = historyColors;
    }

    public void setImgBackupPath(String imgBackupPath) {
        this.imgBackupPath = imgBackupPath;
    }

    public void setMindMaps(List<NoteMindMapEntity> mindMaps) {
        this.mindMaps = mindMaps;
    }

    public void setOriginImgPath(String originImgPath) {
        this.originImgPath = originImgPath;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSearchWords(List<NoteSearchWordEntity> searchWords) {
        this.searchWords = searchWords;
    }

    public void setSettings(List<SettingEntity> settings) {
        this.settings = settings;
    }

    public void setTables(List<NoteTableEntity> tables) {
        this.tables = tables;
    }

    public void setThemes(List<NoteThemeEntity> themes) {
        this.themes = themes;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * One directory in the backup, with its notes nested under it. DirEntity holds no list of
     * child directories, so the only relation between directories carried here is the pair of
     * plain longs id and pid, which nothing in this class checks.
     */
    public static class DirEntity {
        private long id;
        private long pid;
        private long dirCount;
        private String name;
        private String pwd;
        private String sortStyle;
        private int sortNum;
        /**
         * Stored as a long although both accessors use int. setBgColor widens the int with sign
         * extension and getBgColor narrows it back, so an int round-trips unchanged: -16777216 is
         * stored as -16777216L and is read back as -16777216.
         */
        private long bgColor;
        private int layoutMode;
        private boolean hideNumber;
        /**
         * Notes held by this directory. Each NoteEntity also carries its own dirId, which nothing
         * here checks against this directory's id.
         */
        private List<NoteEntity> notes;
        private boolean expand;
        private int number;

        /**
         * The (int) cast keeps the low 32 bits. If the field ever holds a value outside the int
         * range, it is cut down: 0x1000000FFL reads back as 255.
         */
        public int getBgColor() {
            return (int) bgColor;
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

        public List<NoteEntity> getNotes() {
            return notes;
        }

        public int getNumber() {
            return number;
        }

        public long getPid() {
            return pid;
        }

        public String getPwd() {
            return pwd;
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

        /**
         * Takes an int, unlike the long-taking color setters of the mind map and table classes.
         * The widening to long loses nothing.
         */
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

        public void setId(long id) {
            this.id = id;
        }

        public void setLayoutMode(int layoutMode) {
            this.layoutMode = layoutMode;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNotes(List<NoteEntity> notes) {
            this.notes = notes;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public void setPid(long pid) {
            this.pid = pid;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public void setSortNum(int sortNum) {
            this.sortNum = sortNum;
        }

        public void setSortStyle(String sortStyle) {
            this.sortStyle = sortStyle;
        }

        /**
         * A single note with its text, display state, attachments and a list of style spans. Times
         * appear twice, as the date and time strings and as the timeMills and createTimeMills
         * longs, and this class does nothing to keep the two forms in step.
         */
        public static class NoteEntity {
            private String firstLetter;
            private String title;
            private String content;
            private int customColor;
            private int colorCode;
            private String firstImgPath;
            private String date;
            private String time;
            private long id;
            private long dirId;
            /**
             * The field keeps the is prefix while the setter drops it, so isDelete() and
             * setDelete() pair as getter and setter of a property named delete rather than
             * isDelete. isTop, isHint and isMarkdown follow the same scheme.
             */
            private boolean isDelete;
            private boolean isTop;
            /**
             * timeMills, createTimeMills and hintTime are stored raw, and this class checks no
             * ordering among them.
             */
            private long timeMills;
            private long createTimeMills;
            private long hintTime;
            private boolean isHint;
            private int level;
            private boolean isMarkdown;
            /**
             * picFilePath, voiceFilePath and bgFilePath are plain strings with no existence check.
             * voiceDuration is an independent int that is not derived from the voice file.
             */
            private String picFilePath;
            private String voiceFilePath;
            private int voiceDuration;
            private String bgFilePath;
            /**
             * lastWebScrollY, lastScrollY and lastSelection are ints with no bounds check, so a
             * saved value may lie outside the length of the current content.
             */
            private int lastWebScrollY;
            private int lastScrollY;
            private int lastSelection;
            private String pwd;
            /**
             * Held apart from content. setContent does not refresh it, so a caller that changes
             * content has to set previewContent as well if the two should match.
             */
            private String previewContent;
            /**
             * Style spans for this note, or null when none were set. Each span also records its
             * own noteId, which is not checked against this note's id.
             */
            private List<NoteTextStyleEntity> styles;

            public String getBgFilePath() {
                return bgFilePath;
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
                return firstImgPath;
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

            public String getPicFilePath() {
                return picFilePath;
            }

            public String getPreviewContent() {
                return previewContent;
            }

            public String getPwd() {
                return pwd;
            }

            public List<NoteTextStyleEntity> getStyles() {
                return styles;
            }

            public String getTime() {
                return time;
            }

            public long getTimeMills() {
                return timeMills;
            }

            public String getTitle() {
                return title;
            }

            public int getVoiceDuration() {
                return voiceDuration;
            }

            public String getVoiceFilePath() {
                return voiceFilePath;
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

            public boolean isTop() {
                return isTop;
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

            public void setHint(boolean hint) {
                isHint = hint;
            }

            public void setHintTime(long hintTime) {
                this.hintTime = hintTime;
            }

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

            public void setPicFilePath(String picFilePath) {
                this.picFilePath = picFilePath;
            }

            public void setPreviewContent(String previewContent) {
                this.previewContent = previewContent;
            }

            public void setPwd(String pwd) {
                this.pwd = pwd;
            }

            public void setStyles(List<NoteTextStyleEntity> styles) {
                this.styles = styles;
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

            /**
             * One styled range of a note's text, given by spanStart and spanEnd, with size, color,
             * alignment and an optional image path. spanType and alignType are raw ints whose
             * values are not defined in this class.
             */
            public static class NoteTextStyleEntity {
                private long id;
                private long baseObjId;
                private long noteId;
                /**
                 * Nothing keeps spanStart at or below spanEnd, or keeps either within the note's
                 * content, so code that applies the span has to cope with ranges that do not fit.
                 */
                private int spanStart;
                private int spanEnd;
                private long relativeId;
                private long createTime;
                private int textSize;
                /**
                 * Stored as a long, set through a long setter and read back as an int, so a value
                 * above Integer.MAX_VALUE wraps. For example, setTextColor(0xFFFF0000L), which is
                 * 4294901760, reads back from getTextColor as -65536, the same bit pattern as the
                 * int 0xFFFF0000.
                 */
                private long textColor;
                private int spanType;
                private String imgPath;
                private int alignType;

                public int getAlignType() {
                    return alignType;
                }

                public long getBaseObjId() {
                    return baseObjId;
                }

                public long getCreateTime() {
                    return createTime;
                }

                public long getId() {
                    return id;
                }

                public String getImgPath() {
                    return imgPath;
                }

                public long getNoteId() {
                    return noteId;
                }

                public long getRelativeId() {
                    return relativeId;
                }

                public int getSpanEnd() {
                    return spanEnd;
                }

                public int getSpanStart() {
                    return spanStart;
                }

                public int getSpanType() {
                    return spanType;
                }

                public int getTextColor() {
                    return (int) textColor;
                }

                public int getTextSize() {
                    return textSize;
                }

                public void setAlignType(int alignType) {
                    this.alignType = alignType;
                }

                public void setBaseObjId(long baseObjId) {
                    this.baseObjId = baseObjId;
                }

                public void setCreateTime(long createTime) {
                    this.createTime = createTime;
                }

                public void setId(long id) {
                    this.id = id;
                }

                public void setImgPath(String imgPath) {
                    this.imgPath = imgPath;
                }

                public void setNoteId(long noteId) {
                    this.noteId = noteId;
                }

                public void setRelativeId(long relativeId) {
                    this.relativeId = relativeId;
                }

                public void setSpanEnd(int spanEnd) {
                    this.spanEnd = spanEnd;
                }

                public void setSpanStart(int spanStart) {
                    this.spanStart = spanStart;
                }

                public void setSpanType(int spanType) {
                    this.spanType = spanType;
                }

                /**
                 * Accepts the full long range. Values that differ only above bit 31 become the
                 * same color once they are read through getTextColor.
                 */
                public void setTextColor(long textColor) {
                    this.textColor = textColor;
                }

                public void setTextSize(int textSize) {
                    this.textSize = textSize;
                }

                /**
                 * Builds JSON-like text from five fields: id, spanType, spanStart, spanEnd and
                 * imgPath. textSize, textColor, alignType, noteId, relativeId, baseObjId and
                 * createTime are left out, so two styles that differ only in those print the same.
                 */
                @Override
                public String toString() {
                    // A null imgPath prints as an empty quoted string, so null and an empty path
                    // look alike. For example, id 3, spanType 1, spanStart 0, spanEnd 5 and a null
                    // imgPath give {"id":3, "spanType":1, "spanStart":0, "spanEnd":5,
                    // "imgPath":""}, with a space after each comma and the closing brace appended
                    // as a char.
                    return "{" +
                            "\"id\":" + id +
                            ", \"spanType\":" + spanType +
                            ", \"spanStart\":" + spanStart +
                            ", \"spanEnd\":" + spanEnd +
                            ", \"imgPath\":\"" + (imgPath == null ? "" : imgPath) + "\"" +
                            '}';
                }
            }
        }
    }


    /**
     * One stored setting made of a key, an untyped value and a type tag. The tag and the value are
     * set separately and nothing checks that they agree, so a reader relies on type to decide how
     * to cast value, and value may also be null.
     */
    public static class SettingEntity {
        /**
         * Tags for type. A SettingEntity whose setType was never called reads as 0, which is
         * TYPE_INT, even when value holds a String or a Boolean.
         */
        public static final int TYPE_INT = 0;
        public static final int TYPE_STRING = 1;
        public static final int TYPE_BOOL = 2;

        private String key;
        /**
         * Declared Object, so any value can be stored. A reader that casts it according to type
         * gets a ClassCastException when the two disagree.
         */
        private Object value;
        private int type;

        public String getKey() {
            return key;
        }

        public int getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    /**
     * A named theme whose content is an uninterpreted string. sortIndex, createTime and updateTime
     * are stored as given and are not maintained here, so calling setContent leaves updateTime
     * unchanged.
     */
    public static class NoteThemeEntity {
        private long id;
        private String name;
        private String note;
        private String content;
        private int sortIndex;
        private long createTime;
        private long updateTime;

        public String getContent() {
            return content;
        }

        public long getCreateTime() {
            return createTime;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNote() {
            return note;
        }

        public int getSortIndex() {
            return sortIndex;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setSortIndex(int sortIndex) {
            this.sortIndex = sortIndex;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }
    }

    /**
     * A mind map tied to a note through noteId, with its single root node held in node. The root
     * node has its own noteId field, and nothing here requires it to match this map's noteId.
     */
    public static class NoteMindMapEntity {
        private long id;
        private long noteId;
        private long baseObjId;
        private long createTime;
        private long updateTime;
        /**
         * Root of the node tree. When it is null the map has no nodes to walk.
         */
        private NoteMindMapNodeEntity node;

        public long getBaseObjId() {
            return baseObjId;
        }

        public long getCreateTime() {
            return createTime;
        }

        public long getId() {
            return id;
        }

        public long getNoteId() {
            return noteId;
        }

        public NoteMindMapNodeEntity getNode() {
            return node;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public void setBaseObjId(long baseObjId) {
            this.baseObjId = baseObjId;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setNode(NoteMindMapNodeEntity node) {
            this.node = node;
        }

        public void setNoteId(long noteId) {
            this.noteId = noteId;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }

        /**
         * One mind map node. Its nodes list holds children of the same type, so the tree is walked
         * recursively starting from NoteMindMapEntity.node. Each node also carries pid and
         * position as plain longs, which this class does not reconcile with where the node sits in
         * the nested lists.
         */
        public static class NoteMindMapNodeEntity {
            private long id;
            private long baseObjId;
            private long noteId;
            private long pid;
            /**
             * Links the node to a table by id only; no table object is nested here.
             */
            private long tableId;
            private long createTime;
            private long updateTime;
            /**
             * bgColor, borderColor, textColor and lineColor are longs with int getters and long
             * setters, so each read keeps only the low 32 bits. For example,
             * setLineColor(0xFF00FF00L) reads back as -16711936.
             */
            private long bgColor;
            private long borderColor;
            private long textColor;
            private long lineColor;
            private int textSize;
            private String content;
            private long position;
            /**
             * Children of this node. Both null and an empty list mean that there are no children,
             * so a recursive walk has to check for null before it iterates.
             */
            private List<NoteMindMapNodeEntity> nodes;

            public long getBaseObjId() {
                return baseObjId;
            }

            public int getBgColor() {
                return (int) bgColor;
            }

            public int getBorderColor() {
                return (int) borderColor;
            }

            public String getContent() {
                return content;
            }

            public long getCreateTime() {
                return createTime;
            }

            public long getId() {
                return id;
            }

            public int getLineColor() {
                return (int) lineColor;
            }

            public List<NoteMindMapNodeEntity> getNodes() {
                return nodes;
            }

            public long getNoteId() {
                return noteId;
            }

            public long getPid() {
                return pid;
            }

            public long getPosition() {
                return position;
            }

            public long getTableId() {
                return tableId;
            }

            public int getTextColor() {
                return (int) textColor;
            }

            public int getTextSize() {
                return textSize;
            }

            public long getUpdateTime() {
                return updateTime;
            }

            public void setBaseObjId(long baseObjId) {
                this.baseObjId = baseObjId;
            }

            /**
             * Stores the long without narrowing. The cut to 32 bits happens on read in getBgColor,
             * so the field can hold more than the getter returns.
             */
            public void setBgColor(long bgColor) {
                this.bgColor = bgColor;
            }

            public void setBorderColor(long borderColor) {
                this.borderColor = borderColor;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public void setCreateTime(long createTime) {
                this.createTime = createTime;
            }

            public void setId(long id) {
                this.id = id;
            }

            public void setLineColor(long lineColor) {
                this.lineColor = lineColor;
            }

            public void setNodes(List<NoteMindMapNodeEntity> nodes) {
                this.nodes = nodes;
            }

            public void setNoteId(long noteId) {
                this.noteId = noteId;
            }

            public void setPid(long pid) {
                this.pid = pid;
            }

            public void setPosition(long position) {
                this.position = position;
            }

            public void setTableId(long tableId) {
                this.tableId = tableId;
            }

            public void setTextColor(long textColor) {
                this.textColor = textColor;
            }

            public void setTextSize(int textSize) {
                this.textSize = textSize;
            }

            public void setUpdateTime(long updateTime) {
                this.updateTime = updateTime;
            }
        }
    }

    /**
     * A table tied to a note through noteId, with its rows held in the rows list. The position of
     * a row in that list and the row's rowIndex are independent values, so they can differ unless
     * the writer keeps them in step.
     */
    public static class NoteTableEntity {
        private long id;
        private long noteId;
        private long baseObjId;
        private long createTime;
        private long updateTime;
        private boolean handWH;
        private List<NoteTableRowEntity> rows;

        public long getBaseObjId() {
            return baseObjId;
        }

        public long getCreateTime() {
            return createTime;
        }

        public long getId() {
            return id;
        }

        public long getNoteId() {
            return noteId;
        }

        public List<NoteTableRowEntity> getRows() {
            return rows;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public boolean isHandWH() {
            return handWH;
        }

        public void setBaseObjId(long baseObjId) {
            this.baseObjId = baseObjId;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setHandWH(boolean handWH) {
            this.handWH = handWH;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setNoteId(long noteId) {
            this.noteId = noteId;
        }

        public void setRows(List<NoteTableRowEntity> rows) {
            this.rows = rows;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }

        /**
         * One table row, with its cells in cols. rowHeight is an int stored as given with no
         * minimum applied, and tableId and noteId repeat the owning table's links as ids.
         */
        public static class NoteTableRowEntity {
            private long id;
            private long tableId;
            private int rowIndex;
            private long noteId;
            private int rowHeight;
            private long baseObjId;
            private long createTime;
            private long updateTime;
            private List<NoteTableColEntity> cols;

            public long getBaseObjId() {
                return baseObjId;
            }

            public List<NoteTableColEntity> getCols() {
                return cols;
            }

            public long getCreateTime() {
                return createTime;
            }

            public long getId() {
                return id;
            }

            public long getNoteId() {
                return noteId;
            }

            public int getRowHeight() {
                return rowHeight;
            }

            public int getRowIndex() {
                return rowIndex;
            }

            public long getTableId() {
                return tableId;
            }

            public long getUpdateTime() {
                return updateTime;
            }

            public void setBaseObjId(long baseObjId) {
                this.baseObjId = baseObjId;
            }

            public void setCols(List<NoteTableColEntity> cols) {
                this.cols = cols;
            }

            public void setCreateTime(long createTime) {
                this.createTime = createTime;
            }

            public void setId(long id) {
                this.id = id;
            }

            public void setNoteId(long noteId) {
                this.noteId = noteId;
            }

            public void setRowHeight(int rowHeight) {
                this.rowHeight = rowHeight;
            }

            public void setRowIndex(int rowIndex) {
                this.rowIndex = rowIndex;
            }

            public void setTableId(long tableId) {
                this.tableId = tableId;
            }

            public void setUpdateTime(long updateTime) {
                this.updateTime = updateTime;
            }

            /**
             * One cell of a row. It carries rowId, tableId and noteId, so a cell can be matched to
             * its row, table and note either by nesting or by those ids, and nothing checks that
             * the two agree. colIndex and colWidth are stored on each cell, so cells in the same
             * column of different rows can hold different widths.
             */
            public static class NoteTableColEntity {
                private long id;
                private long rowId;
                private long tableId;
                private int colIndex;
                private long noteId;
                private String text;
                private int colWidth;
                private long createTime;
                private long updateTime;
                private long baseObjId;
                /**
                 * borderColor, bgColor and textColor follow the same long-field, int-getter
                 * scheme. For example, setBgColor(0x80FFFFFFL), which is 2164260863, reads back as
                 * -2130706433.
                 */
                private long borderColor;
                private long bgColor;
                private long textColor;
                /**
                 * borderWidth, textSize and gravity are raw ints. Their allowed values are not
                 * defined here, and a cell that was never set reports zero for each of them.
                 */
                private int borderWidth;
                private int textSize;
                private boolean isItalic;
                private boolean isBold;
                private int gravity;

                public long getBaseObjId() {
                    return baseObjId;
                }

                public int getBgColor() {
                    return (int) bgColor;
                }

                /**
                 * The getters isBold() and isItalic() pair with setBold and setItalic, so the
                 * properties are named bold and italic while the fields keep the is prefix.
                 */
                public boolean isBold() {
                    return isBold;
                }

                public int getBorderColor() {
                    return (int) borderColor;
                }

                public int getBorderWidth() {
                    return borderWidth;
                }

                public int getColIndex() {
                    return colIndex;
                }

                public int getColWidth() {
                    return colWidth;
                }

                public long getCreateTime() {
                    return createTime;
                }

                public int getGravity() {
                    return gravity;
                }

                public long getId() {
                    return id;
                }

                public boolean isItalic() {
                    return isItalic;
                }

                public long getNoteId() {
                    return noteId;
                }

                public long getRowId() {
                    return rowId;
                }

                public long getTableId() {
                    return tableId;
                }

                public String getText() {
                    return text;
                }

                public int getTextColor() {
                    return (int) textColor;
                }

                public int getTextSize() {
                    return textSize;
                }

                public long getUpdateTime() {
                    return updateTime;
                }

                public void setBaseObjId(long baseObjId) {
                    this.baseObjId = baseObjId;
                }

                public void setBgColor(long bgColor) {
                    this.bgColor = bgColor;
                }

                public void setBold(boolean bold) {
                    isBold = bold;
                }

                public void setBorderColor(long borderColor) {
                    this.borderColor = borderColor;
                }

                public void setBorderWidth(int borderWidth) {
                    this.borderWidth = borderWidth;
                }

                public void setColIndex(int colIndex) {
                    this.colIndex = colIndex;
                }

                public void setColWidth(int colWidth) {
                    this.colWidth = colWidth;
                }

                public void setCreateTime(long createTime) {
                    this.createTime = createTime;
                }

                public void setGravity(int gravity) {
                    this.gravity = gravity;
                }

                public void setId(long id) {
                    this.id = id;
                }

                public void setItalic(boolean italic) {
                    isItalic = italic;
                }

                public void setNoteId(long noteId) {
                    this.noteId = noteId;
                }

                public void setRowId(long rowId) {
                    this.rowId = rowId;
                }

                public void setTableId(long tableId) {
                    this.tableId = tableId;
                }

                public void setText(String text) {
                    this.text = text;
                }

                public void setTextColor(long textColor) {
                    this.textColor = textColor;
                }

                public void setTextSize(int textSize) {
                    this.textSize = textSize;
                }

                public void setUpdateTime(long updateTime) {
                    this.updateTime = updateTime;
                }
            }
        }
    }

    /**
     * A saved fast word entry with a title, content and a markdown flag. It has both index and
     * sortIndex, and neither setter touches the other, so the two orderings can diverge and a
     * reader has to choose which one to follow.
     */
    public static class NoteFastWordEntity {
        private long id;
        private long baseObjId;
        private int index;
        private long createTime;
        private String title;
        private String content;
        private boolean markdown;
        private int sortIndex;

        public long getBaseObjId() {
            return baseObjId;
        }

        public String getContent() {
            return content;
        }

        public long getCreateTime() {
            return createTime;
        }

        public long getId() {
            return id;
        }

        public int getIndex() {
            return index;
        }

        public int getSortIndex() {
            return sortIndex;
        }

        public String getTitle() {
            return title;
        }

        public boolean isMarkdown() {
            return markdown;
        }

        public void setBaseObjId(long baseObjId) {
            this.baseObjId = baseObjId;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setMarkdown(boolean markdown) {
            this.markdown = markdown;
        }

        public void setSortIndex(int sortIndex) {
            this.sortIndex = sortIndex;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * A saved search word with a title and content, placed by its stored sortIndex. Unlike
     * NoteFastWordEntity, it has no index field and no markdown flag.
     */
    public static class NoteSearchWordEntity {
        private long id;
        private long baseObjId;
        private String title;
        private String content;
        private long createTime;
        private int sortIndex;

        public long getBaseObjId() {
            return baseObjId;
        }

        public String getContent() {
            return content;
        }

        public long getCreateTime() {
            return createTime;
        }

        public long getId() {
            return id;
        }

        public int getSortIndex() {
            return sortIndex;
        }

        public String getTitle() {
            return title;
        }

        public void setBaseObjId(long baseObjId) {
            this.baseObjId = baseObjId;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setSortIndex(int sortIndex) {
            this.sortIndex = sortIndex;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * A remembered color with usage figures. Unlike the table and mind map colors, color is an int
     * in both the field and its accessors, so no narrowing happens here. useTimes and lastUseTime
     * change only through their setters, so the code that records a use has to update both.
     */
    public static class NoteHistoryColorEntity {
        private long id;
        private int color;
        /**
         * A raw int, with no constants defined for it in this class.
         */
        private int colorType;
        private int useTimes;
        private long lastUseTime;
        private long createTime;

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

        public void setId(long id) {
            this.id = id;
        }

        public void setLastUseTime(long lastUseTime) {
            this.lastUseTime = lastUseTime;
        }

        public void setUseTimes(int useTimes) {
            this.useTimes = useTimes;
        }
    }
}
