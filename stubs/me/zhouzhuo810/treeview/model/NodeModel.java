/* Stand-in for the maker's library treeview (not served): one node of a tree, with its value, parent and ordered children. */
package me.zhouzhuo810.treeview.model;

import java.util.LinkedList;

public class NodeModel<T extends MindMapItem> {

    public T value;
    NodeModel<T> parentNode;
    final LinkedList<NodeModel<T>> childNodes = new LinkedList<>();

    public NodeModel(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /**
     * The parent, or null for the root.
     */
    public NodeModel<T> getParentNode() {
        return parentNode;
    }

    /**
     * The children in display order (top to bottom); changing this list reorders the tree.
     */
    public LinkedList<NodeModel<T>> getChildNodes() {
        return childNodes;
    }
}
