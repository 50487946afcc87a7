/* Stand-in for the maker's library treeview (not served): a tree of NodeModels under one root. */
package me.zhouzhuo810.treeview.model;

import java.util.LinkedList;

public class TreeModel<T extends MindMapItem> {

    private final NodeModel<T> rootNode;

    public TreeModel(NodeModel<T> rootNode) {
        this.rootNode = rootNode;
    }

    public NodeModel<T> getRootNode() {
        return rootNode;
    }

    /**
     * Appends the children, in order, after the parent's existing children.
     */
    @SafeVarargs
    public final void addNode(NodeModel<T> parent, NodeModel<T>... children) {
        for (NodeModel<T> child : children) {
            child.parentNode = parent;
            parent.childNodes.add(child);
        }
    }

    /**
     * Puts {@code child} under {@code parent} at {@code index}.
     */
    public void insertNode(NodeModel<T> parent, int index, NodeModel<T> child) {
        child.parentNode = parent;
        parent.childNodes.add(index, child);
    }

    /**
     * Takes the node (with its subtree) out of its parent; the root can't be removed.
     */
    public void removeNode(NodeModel<T> node) {
        NodeModel<T> parent = node.parentNode;
        if (parent != null) {
            parent.childNodes.remove(node);
            node.parentNode = null;
        }
    }

    public LinkedList<NodeModel<T>> getNodeChildNodes(NodeModel<T> node) {
        return node.childNodes;
    }
}
