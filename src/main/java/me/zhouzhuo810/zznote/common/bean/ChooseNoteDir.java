/*
 * Three node classes build the BRVAH tree of a directory picker. The two upper levels extend
 * BaseExpandNode and keep their own copy of their children, while the leaf extends BaseNode and
 * returns no children. All three carry the same directory fields, so a pick at any level is read
 * the same way. Each level's choosed and locked are set separately by whoever builds the tree.
 */
package me.zhouzhuo810.zznote.common.bean;

import com.chad.library.adapter.base.entity.node.BaseExpandNode;
import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Top level of the three-level directory tree of the directory pickers: this node holds
 * ChooseNoteChildDir children, which in turn hold ChooseNoteChildChildDir leaves. choosed marks
 * the picked directory; locked is set when the directory has a password. expand is the state kept
 * with the directory, while isExpanded (BRVAH) is the state the tree shows.
 */
public class ChooseNoteDir extends BaseExpandNode {

    /**
     * The id is a long, 0 until set.
     */
    private long id;
    private String name;
    /**
     * locked is a separate flag, not derived from password in this class.
     */
    private String password;
    /**
     * An int color value, 0 when not set.
     */
    private int bgColor;
    private long number;
    private boolean choosed;
    private boolean locked;
    /**
     * setExpand does not call BaseExpandNode's setExpanded, so the state the tree shows changes
     * only through setExpanded.
     */
    private boolean expand;
    /**
     * Null until setChildren is called.
     */
    private List<BaseNode> children;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public boolean isChoosed() {
        return choosed;
    }

    public void setChoosed(boolean choosed) {
        this.choosed = choosed;
    }

    /**
     * locked has only a setter, so it cannot be read back through this class.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    /**
     * Children are copied into a list of nodes, which the tree adapter then expands, collapses
     * and edits in place.
     */
    public void setChildren(List<? extends BaseNode> children) {
        // A null argument stays null instead of becoming an empty list. The copy means later
        // changes to the caller's list do not reach the tree, and the tree's edits do not reach
        // the caller's list.
        this.children = children == null ? null : new ArrayList<BaseNode>(children);
    }

    /**
     * Both null and an empty list count as having no sub items.
     */
    public boolean hasSubItem() {
        // Example: after setChildren(new ArrayList<>()) the copy is empty, so this returns false,
        // as it does before any setChildren.
        return children != null && !children.isEmpty();
    }

    @Override
    public List<BaseNode> getChildNode() {
        // Returns the stored copy itself, so edits by the adapter change this node's children
        // directly.
        return children;
    }

    /**
     * Middle level of the tree; its children are ChooseNoteChildChildDir leaves.
     */
    public static class ChooseNoteChildDir extends BaseExpandNode {

        /**
         * Same fields as the top level; its children list is null until setChildren.
         */
        private long id;
        private String name;
        private String password;
        private int bgColor;
        private long number;
        private boolean choosed;
        private boolean locked;
        private boolean expand;
        private List<BaseNode> children;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public int getBgColor() {
            return bgColor;
        }

        public void setBgColor(int bgColor) {
            this.bgColor = bgColor;
        }

        public void setNumber(long number) {
            this.number = number;
        }

        public boolean isChoosed() {
            return choosed;
        }

        public void setChoosed(boolean choosed) {
            this.choosed = choosed;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        /**
         * Only a setter exists for expand here, so unlike the top level's isExpand it cannot be
         * read back.
         */
        public void setExpand(boolean expand) {
            this.expand = expand;
        }

        /**
         * Children are copied into a list of nodes, which the tree adapter then expands,
         * collapses and edits in place.
         */
        public void setChildren(List<? extends BaseNode> children) {
            // As at the top level, null stays null and any other list is copied.
            this.children = children == null ? null : new ArrayList<BaseNode>(children);
        }

        /**
         * Both null and an empty list count as having no sub items.
         */
        public boolean hasSubItem() {
            // Returns false both before setChildren and after an empty list.
            return children != null && !children.isEmpty();
        }

        @Override
        public List<BaseNode> getChildNode() {
            // Returns the copy made in setChildren, not the caller's original list.
            return children;
        }
    }

    /**
     * Leaf level: it has no children, so the tree stops here.
     */
    public static class ChooseNoteChildChildDir extends BaseNode {

        /**
         * No number, expand or children fields exist at this level.
         */
        private long id;
        private String name;
        private String password;
        private int bgColor;
        private boolean choosed;
        private boolean locked;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public int getBgColor() {
            return bgColor;
        }

        public void setBgColor(int bgColor) {
            this.bgColor = bgColor;
        }

        public boolean isChoosed() {
            return choosed;
        }

        public void setChoosed(boolean choosed) {
            this.choosed = choosed;
        }

        /**
         * locked has only a setter here, as at the other levels.
         */
        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        @Override
        public List<BaseNode> getChildNode() {
            // Null rather than an empty list, so callers of getChildNode must check for null.
            return null;
        }
    }
}
