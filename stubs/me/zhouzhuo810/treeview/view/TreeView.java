/* Stand-in for the maker's library treeview (not served): draws a TreeModel as a mind map (node boxes joined by curves), keeps a focus node, edits the tree and can be dragged around. */
package me.zhouzhuo810.treeview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.IdentityHashMap;
import java.util.Map;

import me.zhouzhuo810.treeview.model.MindMapItem;
import me.zhouzhuo810.treeview.model.NodeModel;
import me.zhouzhuo810.treeview.model.TreeModel;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TreeView extends ViewGroup {

    private final Map<NodeModel<?>, View> nodeViews = new IdentityHashMap<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private final int touchSlop;
    private final int padding;

    private TreeModel treeModel;
    private NodeModel currentFocusNode;
    private RightTreeLayoutManager layoutManager;
    private OnTreeItemClickListener itemClickListener;
    private OnTreeItemLongClickListener itemLongClickListener;
    private final Rect treeBounds = new Rect();

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public TreeView(Context context) {
        this(context, null);
    }

    public TreeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TreeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setClipChildren(false);
        linePaint.setStyle(Paint.Style.STROKE);
        float density = context.getResources().getDisplayMetrics().density;
        linePaint.setStrokeWidth(2 * density);
        padding = Math.round(16 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        layoutManager = new RightTreeLayoutManager(Math.round(20 * density), Math.round(10 * density), 0);
    }

    public void setTreeLayoutManager(RightTreeLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        requestLayout();
    }

    public void setTreeViewItemClick(OnTreeItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setTreeViewItemLongClick(OnTreeItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Shows the tree; its root becomes the focus node.
     */
    public void setTreeModel(TreeModel treeModel) {
        this.treeModel = treeModel;
        this.currentFocusNode = treeModel == null ? null : treeModel.getRootNode();
        refreshView();
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public NodeModel getCurrentFocusNode() {
        return currentFocusNode;
    }

    /**
     * Rebuilds the node views from the model (after the model was changed) and lays them out again.
     */
    public void refreshView() {
        removeAllViews();
        nodeViews.clear();
        if (treeModel != null) {
            addNodeViews(treeModel.getRootNode());
        }
        requestLayout();
        invalidate();
    }

    /**
     * Measures and places the nodes again.
     */
    public void relayout() {
        requestLayout();
        invalidate();
    }

    /**
     * Moves the tree back to where it started (undoes dragging).
     */
    public void resetPosition() {
        scrollTo(0, 0);
    }

    /**
     * Adds a last child under the focus node.
     */
    public void addChildNode(MindMapItem value) {
        if (treeModel == null || currentFocusNode == null) {
            return;
        }
        treeModel.addNode(currentFocusNode, new NodeModel(value));
        refreshView();
    }

    /**
     * Adds a node right after the focus node, under the same parent.
     */
    public void addSiblingNode(MindMapItem value) {
        insertSibling(value, 1);
    }

    /**
     * Adds a node right before the focus node, under the same parent.
     */
    public void addSiblingNodeAbove(MindMapItem value) {
        insertSibling(value, 0);
    }

    private void insertSibling(MindMapItem value, int offset) {
        if (treeModel == null || currentFocusNode == null || currentFocusNode.getParentNode() == null) {
            return;
        }
        NodeModel parent = currentFocusNode.getParentNode();
        int index = parent.getChildNodes().indexOf(currentFocusNode);
        treeModel.insertNode(parent, index + offset, new NodeModel(value));
        refreshView();
    }

    /**
     * Removes the node and its subtree (not the root); its parent becomes the focus node.
     */
    public void deleteNode(NodeModel node) {
        if (treeModel == null || node == null || node.getParentNode() == null) {
            return;
        }
        NodeModel parent = node.getParentNode();
        treeModel.removeNode(node);
        if (currentFocusNode == node || isAncestor(node, currentFocusNode)) {
            currentFocusNode = parent;
        }
        refreshView();
    }

    /**
     * Moves {@code node} (with its subtree) to be the last child of {@code target}. Refused (false)
     * for the root, for a target inside the moved subtree and for the node itself.
     */
    public boolean moveNode(NodeModel node, NodeModel target) {
        if (treeModel == null || node == null || target == null || node.getParentNode() == null
                || node == target || isAncestor(node, target)) {
            return false;
        }
        treeModel.removeNode(node);
        treeModel.addNode(target, node);
        return true;
    }

    public void setNodeText(NodeModel node, String text) {
        node.getValue().setValue(text);
        updateNodeView(node);
    }

    public void setNodeTextColor(NodeModel node, int color) {
        node.getValue().setTextColor(color);
        updateNodeView(node);
    }

    /**
     * @param size text size in sp
     */
    public void setNodeTextSize(NodeModel node, int size) {
        node.getValue().setTextSize(size);
        updateNodeView(node);
    }

    public void setNodeBorderColor(NodeModel node, int color) {
        node.getValue().setBorderColor(color);
        updateNodeView(node);
    }

    public void setNodeBgColor(NodeModel node, int color) {
        node.getValue().setBgColor(color);
        updateNodeView(node);
    }

    public void setNodeLineColor(NodeModel node, int color) {
        node.getValue().setLineColor(color);
        invalidate();
    }

    private static boolean isAncestor(NodeModel ancestor, NodeModel node) {
        for (NodeModel n = node == null ? null : node.getParentNode(); n != null; n = n.getParentNode()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }

    private void addNodeViews(final NodeModel<?> node) {
        final TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;
        tv.setPadding(Math.round(10 * density), Math.round(6 * density), Math.round(10 * density), Math.round(6 * density));
        nodeViews.put(node, tv);
        bindNodeView(node, tv);
        tv.setOnClickListener(v -> {
            currentFocusNode = node;
            updateFocus();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v);
            }
        });
        tv.setOnLongClickListener(v -> {
            currentFocusNode = node;
            updateFocus();
            if (itemLongClickListener != null) {
                itemLongClickListener.onLongClick(v);
            }
            return true;
        });
        addView(tv);
        for (NodeModel<?> child : node.getChildNodes()) {
            addNodeViews(child);
        }
    }

    private void updateNodeView(NodeModel<?> node) {
        View view = nodeViews.get(node);
        if (view instanceof TextView) {
            bindNodeView(node, (TextView) view);
            requestLayout();
            invalidate();
        }
    }

    private void updateFocus() {
        for (Map.Entry<NodeModel<?>, View> entry : nodeViews.entrySet()) {
            bindNodeView(entry.getKey(), (TextView) entry.getValue());
        }
    }

    private void bindNodeView(NodeModel<?> node, TextView tv) {
        MindMapItem item = node.getValue();
        float density = getResources().getDisplayMetrics().density;
        tv.setText(item == null ? "" : item.getValue());
        if (item == null) {
            return;
        }
        tv.setTextColor(item.getTextColor());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize() > 0 ? item.getTextSize() : 18);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(6 * density);
        bg.setColor(item.getBgColor());
        boolean focused = node == currentFocusNode;
        bg.setStroke(Math.round((focused ? 3 : 1) * density), item.getBorderColor());
        tv.setBackground(bg);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(unspecified, unspecified);
        }
        treeBounds.setEmpty();
        if (treeModel != null && layoutManager != null) {
            treeBounds.set(layoutManager.layout(treeModel.getRootNode(), nodeViews, padding, padding));
        }
        int width = treeBounds.right + padding;
        int height = treeBounds.bottom + padding;
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (treeModel != null && layoutManager != null) {
            treeBounds.set(layoutManager.layout(treeModel.getRootNode(), nodeViews, padding, padding));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (treeModel != null) {
            drawLines(canvas, treeModel.getRootNode());
        }
        super.dispatchDraw(canvas);
    }

    private void drawLines(Canvas canvas, NodeModel<?> node) {
        View from = nodeViews.get(node);
        if (from == null) {
            return;
        }
        for (NodeModel<?> child : node.getChildNodes()) {
            View to = nodeViews.get(child);
            if (to == null) {
                continue;
            }
            float startX = from.getRight();
            float startY = (from.getTop() + from.getBottom()) / 2f;
            float endX = to.getLeft();
            float endY = (to.getTop() + to.getBottom()) / 2f;
            float midX = (startX + endX) / 2f;
            linePath.reset();
            linePath.moveTo(startX, startY);
            linePath.cubicTo(midX, startY, midX, endY, endX, endY);
            MindMapItem item = child.getValue();
            linePaint.setColor(item == null || item.getLineColor() == 0 ? Color.GRAY : item.getLineColor());
            canvas.drawPath(linePath, linePaint);
            drawLines(canvas, child);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy(Math.round(lastX - event.getX()), Math.round(lastY - event.getY()));
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
