/* Stand-in for the maker's library treeview (not served): places a tree growing to the right, the root on the left and each node's children stacked beside it. */
package me.zhouzhuo810.treeview.view;

import android.graphics.Rect;
import android.view.View;

import java.util.Map;

import me.zhouzhuo810.treeview.model.NodeModel;

public class RightTreeLayoutManager {

    private final int spaceX;
    private final int spaceY;
    private final int viewHeight;

    /**
     * @param spaceX     gap between a node and its children
     * @param spaceY     gap between siblings
     * @param viewHeight height the root is centred in
     */
    public RightTreeLayoutManager(int spaceX, int spaceY, int viewHeight) {
        this.spaceX = spaceX;
        this.spaceY = spaceY;
        this.viewHeight = viewHeight;
    }

    /**
     * Lays out the measured node views; returns the bounds of the whole tree.
     */
    Rect layout(NodeModel<?> root, Map<NodeModel<?>, View> views, int left, int top) {
        int treeHeight = subtreeHeight(root, views);
        int offsetTop = top + Math.max(0, (viewHeight - treeHeight) / 2);
        Rect bounds = new Rect(left, offsetTop, left, offsetTop);
        place(root, views, left, offsetTop, bounds);
        return bounds;
    }

    private int subtreeHeight(NodeModel<?> node, Map<NodeModel<?>, View> views) {
        View view = views.get(node);
        int own = view == null ? 0 : view.getMeasuredHeight();
        int children = 0;
        for (NodeModel<?> child : node.getChildNodes()) {
            if (children > 0) {
                children += spaceY;
            }
            children += subtreeHeight(child, views);
        }
        return Math.max(own, children);
    }

    private void place(NodeModel<?> node, Map<NodeModel<?>, View> views, int left, int top, Rect bounds) {
        View view = views.get(node);
        if (view == null) {
            return;
        }
        int height = subtreeHeight(node, views);
        int viewTop = top + (height - view.getMeasuredHeight()) / 2;
        view.layout(left, viewTop, left + view.getMeasuredWidth(), viewTop + view.getMeasuredHeight());
        bounds.union(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        int childLeft = view.getRight() + spaceX;
        int childTop = top + (height - childrenHeight(node, views)) / 2;
        for (NodeModel<?> child : node.getChildNodes()) {
            place(child, views, childLeft, childTop, bounds);
            childTop += subtreeHeight(child, views) + spaceY;
        }
    }

    private int childrenHeight(NodeModel<?> node, Map<NodeModel<?>, View> views) {
        int total = 0;
        for (NodeModel<?> child : node.getChildNodes()) {
            if (total > 0) {
                total += spaceY;
            }
            total += subtreeHeight(child, views);
        }
        return total;
    }
}
