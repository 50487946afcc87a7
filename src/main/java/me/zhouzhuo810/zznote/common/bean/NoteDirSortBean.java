/*
 * Three-level folder tree for an expandable list in BaseRecyclerViewAdapterHelper's node adapter.
 * The top NoteDirSortBean holds NoteDirSortChildBean children, and each child holds
 * NoteDirSortChildChildBean leaves. Every level carries the same folder fields (colour, counts,
 * name, password, sort settings and selection flags). The adapter walks the tree through
 * getChildNode, which returns each level's own children list. hasSubItem and hasSubSubItem let
 * callers find out how deep a branch reaches.
 */
package me.zhouzhuo810.zznote.common.bean;

import com.chad.library.adapter.base.entity.node.BaseExpandNode;
import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.List;

import me.zhouzhuo810.magpiex.utils.CollectionUtils;

import org.jetbrains.annotations.Nullable;

public class NoteDirSortBean extends BaseExpandNode {

    private int bgColor;
    private long dirCount;
    private boolean hideNumber;
    private long id;
    private int layoutMode;
    private String name;
    private long number;
    private String password;
    private long pid;
    private int sortNum;
    private String sortStyle;
    /**
     * choose and selected are two separate flags. Each is only stored and returned here, and their
     * setters do not affect each other.
     */
    private boolean choose;
    private boolean selected;
    /**
     * Second-level folders. getChildNode hands the adapter this same list object, so adding to or
     * removing from it changes what the adapter sees.
     */
    private List<NoteDirSortChildBean> children;
    /**
     * Only isExpand and setExpand touch this field. Nothing in this class links it to any
     * expansion state held in BaseExpandNode.
     */
    private boolean expand;

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public long getDirCount() {
        return dirCount;
    }

    public void setDirCount(long dirCount) {
        this.dirCount = dirCount;
    }

    public boolean isHideNumber() {
        return hideNumber;
    }

    public void setHideNumber(boolean hideNumber) {
        this.hideNumber = hideNumber;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public int getSortNum() {
        return sortNum;
    }

    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
    }

    public String getSortStyle() {
        return sortStyle;
    }

    public void setSortStyle(String sortStyle) {
        this.sortStyle = sortStyle;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<NoteDirSortChildBean> getChildren() {
        return children;
    }

    public void setChildren(List<NoteDirSortChildBean> children) {
        this.children = children;
    }

    /**
     * Whether this folder has any child entries, as judged by CollectionUtils.isEmpty on the
     * children list.
     */
    public boolean hasSubItem() {
        return !CollectionUtils.isEmpty(children);
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public List<BaseNode> getChildNode() {
        // Java generics are invariant, so a List<NoteDirSortChildBean> cannot be cast straight to
        // List<BaseNode>. The cast goes through List<?> and returns the same list without copying
        // it. The unchecked warning is suppressed because every element really is a BaseNode
        // subclass.
        return (List<BaseNode>) (List<?>) children;
    }

    @Override
    public String toString() {
        // The leading newline puts each top-level folder on its own line when a list of them is
        // printed. The children are rendered by List.toString, which calls each child's toString,
        // so the output nests down to the leaves.
        return "\n{" +
                "\"name\":\"" + (name == null ? "" : name) + "\"" +
                ", \"pid\":" + pid +
                ", \"expand\":" + expand +
                ", \"children\":" + children +
                '}';
    }

    /**
     * True only when some second-level child has leaves of its own, that is, when the tree is
     * three levels deep under this folder. For example, children [A with no leaves, B with 2
     * leaves] returns true at B. If no child has leaves, or there are no children at all, it
     * returns false.
     */
    public boolean hasSubSubItem() {
        // Checking hasSubItem first skips the loop when there are no children to iterate.
        if (hasSubItem()) {
            for (NoteDirSortChildBean child : children) {
                if (child.hasSubItem()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Middle level of the tree. It has the same fields as the top level, plus hideCheckBox, and
     * its children are NoteDirSortChildChildBean leaves.
     */
    public static class NoteDirSortChildBean extends BaseExpandNode {

        private int bgColor;
        private long dirCount;
        /**
         * The top-level bean has no such flag. This level and the leaves each keep their own, and
         * it is only stored and returned here.
         */
        private boolean hideCheckBox;
        private boolean hideNumber;
        private long id;
        private int layoutMode;
        private String name;
        private long number;
        private String password;
        private long pid;
        private int sortNum;
        private String sortStyle;
        private boolean choose;
        private boolean selected;
        /**
         * Third-level entries. The adapter sees this same list through getChildNode.
         */
        private List<NoteDirSortChildChildBean> children;
        private boolean expand;

        public int getBgColor() {
            return bgColor;
        }

        public void setBgColor(int bgColor) {
            this.bgColor = bgColor;
        }

        public long getDirCount() {
            return dirCount;
        }

        public void setDirCount(long dirCount) {
            this.dirCount = dirCount;
        }

        public boolean isHideCheckBox() {
            return hideCheckBox;
        }

        public void setHideCheckBox(boolean hideCheckBox) {
            this.hideCheckBox = hideCheckBox;
        }

        public boolean isHideNumber() {
            return hideNumber;
        }

        public void setHideNumber(boolean hideNumber) {
            this.hideNumber = hideNumber;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getLayoutMode() {
            return layoutMode;
        }

        public void setLayoutMode(int layoutMode) {
            this.layoutMode = layoutMode;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getNumber() {
            return number;
        }

        public void setNumber(long number) {
            this.number = number;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public long getPid() {
            return pid;
        }

        public void setPid(long pid) {
            this.pid = pid;
        }

        public int getSortNum() {
            return sortNum;
        }

        public void setSortNum(int sortNum) {
            this.sortNum = sortNum;
        }

        public String getSortStyle() {
            return sortStyle;
        }

        public void setSortStyle(String sortStyle) {
            this.sortStyle = sortStyle;
        }

        public boolean isChoose() {
            return choose;
        }

        public void setChoose(boolean choose) {
            this.choose = choose;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public List<NoteDirSortChildChildBean> getChildren() {
            return children;
        }

        public void setChildren(List<NoteDirSortChildChildBean> children) {
            this.children = children;
        }

        /**
         * Used by the parent's hasSubSubItem to find out whether this branch reaches a third
         * level.
         */
        public boolean hasSubItem() {
            return !CollectionUtils.isEmpty(children);
        }

        public boolean isExpand() {
            return expand;
        }

        public void setExpand(boolean expand) {
            this.expand = expand;
        }

        @Nullable
        @Override
        @SuppressWarnings("unchecked")
        public List<BaseNode> getChildNode() {
            // Same cast through List<?> as at the top level. It returns the live children list,
            // not a copy.
            return (List<BaseNode>) (List<?>) children;
        }

        @Override
        public String toString() {
            // Unlike the top level, pid is left out. The leaves are printed by calling their
            // toString through the list.
            return "\n{" +
                    "\"name\":\"" + (name == null ? "" : name) + "\"" +
                    ", \"expand\":" + expand +
                    ", \"children\":" + children +
                    '}';
        }
    }

    /**
     * Leaf level: it extends BaseNode directly and has no children list, so the tree stops
     * here.
     */
    public static class NoteDirSortChildChildBean extends BaseNode {

        /**
         * Same folder fields as the middle level, but there is no children or expand field,
         * because nothing sits below this level.
         */
        private int bgColor;
        private long dirCount;
        private boolean hideCheckBox;
        private boolean hideNumber;
        private long id;
        private int layoutMode;
        private String name;
        private long number;
        private String password;
        private long pid;
        private int sortNum;
        private String sortStyle;
        private boolean choose;
        private boolean selected;

        public int getBgColor() {
            return bgColor;
        }

        public void setBgColor(int bgColor) {
            this.bgColor = bgColor;
        }

        public long getDirCount() {
            return dirCount;
        }

        public void setDirCount(long dirCount) {
            this.dirCount = dirCount;
        }

        public boolean isHideCheckBox() {
            return hideCheckBox;
        }

        public void setHideCheckBox(boolean hideCheckBox) {
            this.hideCheckBox = hideCheckBox;
        }

        public boolean isHideNumber() {
            return hideNumber;
        }

        public void setHideNumber(boolean hideNumber) {
            this.hideNumber = hideNumber;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getLayoutMode() {
            return layoutMode;
        }

        public void setLayoutMode(int layoutMode) {
            this.layoutMode = layoutMode;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getNumber() {
            return number;
        }

        public void setNumber(long number) {
            this.number = number;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public long getPid() {
            return pid;
        }

        public void setPid(long pid) {
            this.pid = pid;
        }

        public int getSortNum() {
            return sortNum;
        }

        public void setSortNum(int sortNum) {
            this.sortNum = sortNum;
        }

        public String getSortStyle() {
            return sortStyle;
        }

        public void setSortStyle(String sortStyle) {
            this.sortStyle = sortStyle;
        }

        public boolean isChoose() {
            return choose;
        }

        public void setChoose(boolean choose) {
            this.choose = choose;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }


        @Nullable
        @Override
        public List<BaseNode> getChildNode() {
            // A null child list marks this entry as having no children for the node adapter.
            return null;
        }

        @Override
        public String toString() {
            // Prints only name and choose. It has no leading newline, so leaves appear inline
            // inside their parent's children array.
            return "{" +
                    "\"name\":\"" + (name == null ? "" : name) + "\"" +
                    ", \"choose\":" + choose +
                    '}';
        }
    }

}
