/*
 * Edits one stored mind map. initView reads a tableId, loadTree rebuilds the tree from
 * NoteMapNodeTable rows into the TreeView, and a draggable button grid plus a long-press menu
 * change the focused node, posting refreshView after structural edits. Buttons dispatch on
 * function code, so their order never changes what they do; saveFunctionSort keeps that order as
 * JSON in a preference. Saving touches the NoteMapTable row, deletes and rewrites all node rows,
 * and then, unless noNeedPreview is set, captures, crops and compresses an image and returns its
 * path with the tableId. copyStyle must run before either apply call, and markNodeForMove makes
 * the next node click a move.
 */
package me.zhouzhuo810.zznote.view.act.mind;

import theme.DisposableHolder;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;
import com.zxy.tiny.Tiny;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import com.zxy.tiny.callback.FileCallback;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.treeview.model.NodeModel;
import me.zhouzhuo810.treeview.model.TreeModel;
import me.zhouzhuo810.treeview.view.OnTreeItemClickListener;
import me.zhouzhuo810.treeview.view.OnTreeItemLongClickListener;
import me.zhouzhuo810.treeview.view.RightTreeLayoutManager;
import me.zhouzhuo810.treeview.view.TreeView;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.MindMapEntity;
import me.zhouzhuo810.zznote.common.bean.MindMapFunctionEntity;
import me.zhouzhuo810.zznote.entity.NoteMapNodeTable;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingMindMapActivity;
import me.zhouzhuo810.zznote.view.adapter.MindMapFunctionSortRvAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;

import me.zhouzhuo810.magpiex.utils.ScreenUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.litepal.LitePal;

import rxview.ViewClicks;

import swipeback.SwipeBackSupport;

/**
 * 思维导图编辑页面
 * <p>
 * 整体结构：
 * 1) 顶部 - 返回按钮、标题、设置入口；
 * 2) 中部 - TreeView 区域，展示与交互思维导图；
 * 3) 底部 - 可拖拽排序的功能按钮列表，支持节点操作与导出；
 * <p>
 * 关于功能排序：
 * - 拖拽结束时将当前最新的集合整体落盘；
 * <p>
 * 关于节点操作与同步刷新：
 * - 增删、移动节点后在 post 回调里刷新 TreeView；
 * <p>
 * 关于导出与落库：
 * - 保存时先清空再重新写入节点，随后截图、压缩并回传图片路径；压缩失败时回退到原图；
 * <p>
 * 关于生命周期与异步：
 * - 使用 AutoDispose 绑定页面生命周期，确保页面销毁后不再回调；
 */
public class MindMapEditActivity extends BaseActivity {

    // 主题刷新句柄：集中持有需要随主题变化刷新的 View
    private DisposableHolder disposables;
    // 可拖拽排序的功能按钮列表
    private SwipeRecyclerView recyclerView;
    // 功能按钮适配器
    private MindMapFunctionSortRvAdapter functionAdapter;
    // 内部持有的可变功能列表，便于拖拽后整体落盘
    private List functionList;
    // 思维导图表主键
    private long tableId;
    // 根节点记录的 noteId，保存节点时写入 noteId
    private long noteId;
    // 文本颜色（样式复制/套用）
    private int textColor;
    // 字号（样式复制/套用）
    private int textSize;
    // 节点背景色（样式复制/套用）
    private int bgColor;
    // 连线颜色（样式复制/套用）
    private int lineColor;
    // 边框颜色（样式复制/套用）
    private int borderColor;
    // 是否已复制样式：用于控制“套用到节点/全部”操作
    private boolean hasCopiedStyle;
    // 保存后是否无需生成预览图直接退出
    private boolean noNeedPreview;
    // 记住要移动的节点
    private NodeModel pendingMoveNode;
    // TreeView 主体
    private TreeView treeView;

    /**
     * 标记当前选中的节点，待下一次点击其他节点时执行移动（移动到目标节点下）
     */
    private void markNodeForMove() {
        // A focus node with no parent is the root, and it is refused here, so pendingMoveNode can
        // only ever hold a non-root node.
        if (treeView.getCurrentFocusNode().getParentNode() == null) {
            // 根节点不支持移动
            ToastHelper.showShortToast(getString(R.string.not_support_move_root));
            return;
        }
        // The node is only remembered here. The move itself happens in the tree click listener set
        // in initView, which calls treeView.moveNode with this node and the node focused by the
        // next click, then clears pendingMoveNode whether the move succeeded or not.
        pendingMoveNode = treeView.getCurrentFocusNode();
        ToastHelper.showShortToast(getString(R.string.please_click_one_to_move));
    }

    /**
     * 当前选中节点下移（数据树层移动，仅移动对应节点同级顺序）
     */
    private void moveNodeDown() {
        // getCurrentFocusNode is used without a null check. onFunctionClick rejects a null focus
        // before it dispatches here.
        if (treeView.getCurrentFocusNode().getParentNode() == null) {
            ToastHelper.showShortToast(getString(R.string.not_support_move_root));
            return;
        }
        NodeModel parent = treeView.getCurrentFocusNode().getParentNode();
        // With a single child there is no neighbour to swap with, so the method stops before
        // scanning.
        if (parent.getChildNodes().size() == 1) {
            // 当前只有一个节点不能下移
            ToastHelper.showShortToast("当前只有一个节点不能下移");
            return;
        }

        LinkedList<NodeModel> childNodes = parent.getChildNodes();
        // index starts at the last position, so a focused node not found among the siblings falls
        // through to the is-bottom toast instead of a swap.
        int index = childNodes.size() - 1;
        for (int i = 0; i < childNodes.size(); i++) {
            NodeModel tn = childNodes.get(i);
            // Nodes are compared by reference (==), so two siblings with equal text are still told
            // apart. The first identical object ends the scan.
            if (tn == treeView.getCurrentFocusNode()) {
                // 找到父节点下的当前节点索引
                index = i;
                break;
            }
        }
        // Example: with children [A, B, C] and B focused, index is 1, which is below 2 (size minus
        // one), so positions 1 and 2 swap to give [A, C, B]. With C focused, index is 2 and the
        // bottom toast is shown.
        if (index < childNodes.size() - 1) {
            // The swap changes only the parent's child list in the model. refreshView is posted so
            // it runs after the current event has finished.
            Collections.swap(childNodes, index, index + 1);
            treeView.post(new Runnable() {
                @Override
                public void run() {
                    treeView.refreshView();
                }
            });
        } else {
            ToastHelper.showShortToast(getString(R.string.is_bottom_already));
        }
    }

    /**
     * 当前选中节点上移（数据树层移动，仅移动对应节点同级顺序）
     */
    private void moveNodeUp() {
        // This is the same root guard as moveNodeDown, with its own message string.
        if (treeView.getCurrentFocusNode().getParentNode() == null) {
            ToastHelper.showShortToast(getString(R.string.not_support_move_root2));
            return;
        }
        NodeModel parent = treeView.getCurrentFocusNode().getParentNode();
        if (parent.getChildNodes().size() == 1) {
            // 当前只有一个节点不能上移
            ToastHelper.showShortToast("当前只有一个节点不能上移");
            return;
        }

        LinkedList<NodeModel> childNodes = parent.getChildNodes();
        // index defaults to 0 here, the mirror of moveNodeDown, so a focused node not found among
        // its siblings is reported as already at the top.
        int index = 0;
        for (int i = 0; i < childNodes.size(); i++) {
            NodeModel tn = childNodes.get(i);
            if (tn == treeView.getCurrentFocusNode()) {
                // 找到父节点下的当前节点索引
                index = i;
                break;
            }
        }
        // Example: with children [A, B, C] and C focused, index is 2, and swapping 1 and 2 gives
        // [A, C, B]. With A focused, index stays 0 and the top toast is shown.
        if (index > 0) {
            Collections.swap(childNodes, index - 1, index);
            treeView.post(new Runnable() {
                @Override
                public void run() {
                    treeView.refreshView();
                }
            });
        } else {
            ToastHelper.showShortToast(getString(R.string.is_top_already));
        }
    }

    /**
     * 功能按钮单击处理
     * 说明：根据功能 code 分发到具体逻辑。
     */
    private void onFunctionClick(int position) {
        // Only copy outline (18) and export (16) don't need the focused node, but this check
        // covers every code, so with no center node yet no function runs at all.
        if (treeView.getCurrentFocusNode() == null) {
            ToastHelper.showShortToast(getString(R.string.please_create_center_node));
            return;
        }
        // 当前焦点节点文本
        String currNode = ((MindMapEntity) treeView.getCurrentFocusNode().value).getValue();
        // 当前列表：用 position 与 functionAdapter 保持一致，便于拖拽后数据最新
        List list = functionAdapter.getData();
        // position comes from the adapter click and is checked against the adapter's current data,
        // so a null list or an out-of-range position does nothing.
        if (list != null && position >= 0 && position < list.size()) {
            MindMapFunctionEntity entity = (MindMapFunctionEntity) list.get(position);
            // Dispatch is on the stored function code, not on position, so after a drag a code
            // keeps its action wherever its button sits. Codes 0 to 18 match the default entries
            // built in loadFunctionSort, and any other code falls to default and does nothing.
            switch (entity.getFunctionCode()) {
                // 一、节点编辑
                // 编辑节点文本：弹出单行输入，确认后对当前焦点节点应用新文本
                case 0: {
                    // The dialog is pre-filled with the node's current text (currNode). On
                    // confirm, the text goes to the node focused at confirm time, and a refresh is
                    // posted afterwards.
                    DialogUtils.showSimpleInputDialog(MindMapEditActivity.this, isNightMode(), getString(R.string.edit_node_text), currNode, true, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String input) {
                            treeView.setNodeText(treeView.getCurrentFocusNode(), input);

                            treeView.post(new Runnable() {
                                @Override
                                public void run() {
                                    treeView.refreshView();
                                }
                            });
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, null);
                    break;
                }
                // 以下为样式项：选择颜色/调整字号 -> 后期可复制/套用
                // 选择文本颜色
                case 1:
                    // The colour and size codes change only the focused node's own style. None of
                    // them touches the copied-style fields, which change only through copyStyle
                    // (code 11).
                    pickTextColor();
                    break;
                // 选择背景色
                case 2:
                    pickBgColor();
                    break;
                // 选择边框色
                case 10:
                    pickBorderColor();
                    break;
                // 选择线条色
                case 7:
                    pickLineColor();
                    break;
                // 增/减字号
                case 8:
                    increaseTextSize();
                    break;
                case 9:
                    decreaseTextSize();
                    break;
                // 样式复制 / 套用
                case 11:
                    // Copy (11) must come before apply to node (12) or apply to all (13). Both
                    // apply methods show a toast and return while hasCopiedStyle is false.
                    copyStyle();
                    break;
                case 12:
                    applyStyleToNode();
                    break;
                case 13:
                    applyStyleToAll();
                    break;
                // 二、节点操作
                // 节点增删与顺序调整：处理后通过 post 驱动 TreeView 刷新
                case 3:
                    // Codes 3 to 5 open an input dialog first. The tree changes only inside the
                    // dialog's confirm callback, so cancelling leaves it untouched.
                    addChildNode();
                    break;
                case 4:
                    insertSiblingAbove();
                    break;
                case 5:
                    addSiblingNode();
                    break;
                case 14:
                    moveNodeUp();
                    break;
                case 15:
                    moveNodeDown();
                    break;
                case 17:
                    markNodeForMove();
                    break;
                case 6:
                    deleteNode();
                    break;
                // 三、节点快捷操作：剪贴板与大纲导出
                // 复制大纲文本：遍历树拼接纯文本并写入剪贴板
                case 18:
                    // copyOutline and exportAsImage read the whole tree rather than the focused
                    // node.
                    copyOutline();
                    break;
                // 四、导出为图片
                case 16:
                    exportAsImage();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 递归将已复制的样式套用到所有子节点
     */
    private void applyStyleToChildren(NodeModel parent) {
        // The walk is depth first over getChildNodes. Each child gets the five copied style fields
        // before its own children are visited, so the whole subtree under parent ends up with one
        // style. The empty check stops the recursion at leaves.
        LinkedList<NodeModel> childNodes = parent.getChildNodes();
        if (!CollectionUtils.isEmpty(childNodes)) {
            for (NodeModel childNode : childNodes) {
                treeView.setNodeTextColor(childNode, textColor);
                treeView.setNodeTextSize(childNode, textSize);
                treeView.setNodeBorderColor(childNode, borderColor);
                treeView.setNodeLineColor(childNode, lineColor);
                treeView.setNodeBgColor(childNode, bgColor);
                applyStyleToChildren(childNode);
            }
        }
    }

    private void applyStyleToNode() {
        // Without a prior copyStyle the five style fields still hold 0, so the apply is refused
        // rather than painting the node with those values.
        if (!hasCopiedStyle) {
            ToastHelper.showShortToast(getString(R.string.not_copy_style_yet));
            return;
        }
        NodeModel currentFocusNode = treeView.getCurrentFocusNode();
        if (currentFocusNode == null) {
            ToastHelper.showShortToast(getString(R.string.please_create_center_node));
            return;
        }
        // Only the focused node changes here. Its children keep their own style, unlike in
        // applyStyleToAll.
        treeView.setNodeTextColor(currentFocusNode, textColor);
        treeView.setNodeTextSize(currentFocusNode, textSize);
        treeView.setNodeBorderColor(currentFocusNode, borderColor);
        treeView.setNodeLineColor(currentFocusNode, lineColor);
        treeView.setNodeBgColor(currentFocusNode, bgColor);
    }

    private void applyStyleToAll() {
        if (!hasCopiedStyle) {
            ToastHelper.showShortToast(getString(R.string.not_copy_style_yet));
            return;
        }
        // Here currentFocusNode holds the tree's root, not the focused node, so the style reaches
        // every node whatever has focus.
        NodeModel currentFocusNode = treeView.getTreeModel().getRootNode();
        if (currentFocusNode == null) {
            ToastHelper.showShortToast(getString(R.string.please_create_center_node));
            return;
        }
        // The root is styled first, then applyStyleToChildren walks every descendant. After this
        // call every node carries the copied text colour, size, border, line and background.
        treeView.setNodeTextColor(currentFocusNode, textColor);
        treeView.setNodeTextSize(currentFocusNode, textSize);
        treeView.setNodeBorderColor(currentFocusNode, borderColor);
        treeView.setNodeLineColor(currentFocusNode, lineColor);
        treeView.setNodeBgColor(currentFocusNode, bgColor);
        applyStyleToChildren(currentFocusNode);
    }

    /**
     * 从本地偏好加载功能排序
     * 说明：
     * - 缓存为空则按既定默认顺序生成；有缓存则按 code 重建实体；
     * - 有缓存时会补齐缺失项；
     * - 解析成功后主动 saveFunctionSort 一次，规范化本地缓存。
     */
    private void loadFunctionSort() {
        // A null string means no order was ever saved, and the default branch builds one. A
        // non-null but malformed string throws JSONException below.
        String sort = PreferenceUtils.getString2("sp_key_of_mind_map_function_sort");
        if (sort != null) {
            try {
                JSONObject jb = new JSONObject(sort);
                // The expected shape is the one saveFunctionSort writes: an object whose
                // "function" array holds objects with code, sortId and name. Only code and sortId
                // are read back; name is ignored.
                JSONArray ja = jb.getJSONArray("function");
                // Entries are added in array order, which is the display order because
                // saveFunctionSort writes them by position. sortId is stored, but the list is not
                // re-sorted by it.
                functionList = new ArrayList<>();
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject j = ja.getJSONObject(i);
                    int code = j.getInt("code");
                    int sortId = j.getInt("sortId");
                    // The constructor takes the order first and the function code second, the same
                    // argument order as the default entries below.
                    MindMapFunctionEntity mindMapFunctionEntity = new MindMapFunctionEntity(sortId, code);
                    functionList.add(mindMapFunctionEntity);
                }
                // Codes 14 to 18 are appended when the cached list lacks them. Example: a cache
                // holding only codes 0 to 13 gets 14, 15, 16, 17 and 18 added at the end in that
                // order, each with an order equal to its code until saveFunctionSort renumbers it.
                fillMissingFunctions();
                functionAdapter.updateAll(functionList);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            try {
                // Saving right after a successful parse rewrites the cache with any appended codes
                // and with every order reset to its position, so the next load reads a complete,
                // sequential list.
                saveFunctionSort();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Each default entry has an order equal to its code, so the default layout shows codes
            // 0 through 18 in ascending order.
            MindMapFunctionEntity fEdit = new MindMapFunctionEntity(0, 0);
            MindMapFunctionEntity fTextColor = new MindMapFunctionEntity(1, 1);
            MindMapFunctionEntity fBg = new MindMapFunctionEntity(2, 2);
            MindMapFunctionEntity fAddChild = new MindMapFunctionEntity(3, 3);
            MindMapFunctionEntity fAddSibAbove = new MindMapFunctionEntity(4, 4);
            MindMapFunctionEntity fAddSib = new MindMapFunctionEntity(5, 5);
            MindMapFunctionEntity fDelete = new MindMapFunctionEntity(6, 6);
            MindMapFunctionEntity fLine = new MindMapFunctionEntity(7, 7);
            MindMapFunctionEntity fIncrease = new MindMapFunctionEntity(8, 8);
            MindMapFunctionEntity fDecrease = new MindMapFunctionEntity(9, 9);
            MindMapFunctionEntity fBorder = new MindMapFunctionEntity(10, 10);
            MindMapFunctionEntity fCopyStyle = new MindMapFunctionEntity(11, 11);
            MindMapFunctionEntity fApplySelf = new MindMapFunctionEntity(12, 12);
            MindMapFunctionEntity fApplyAll = new MindMapFunctionEntity(13, 13);
            MindMapFunctionEntity fMoveUp = new MindMapFunctionEntity(14, 14);
            MindMapFunctionEntity fMoveDown = new MindMapFunctionEntity(15, 15);
            MindMapFunctionEntity fExpImg = new MindMapFunctionEntity(16, 16);
            MindMapFunctionEntity fMoveToNode = new MindMapFunctionEntity(17, 17);
            MindMapFunctionEntity fCopyOutline = new MindMapFunctionEntity(18, 18);
            functionList = new ArrayList<>();
            functionList.add(fEdit); // 0 编辑节点文本
            functionList.add(fTextColor); // 1 文字颜色
            functionList.add(fBg); // 2 背景颜色
            functionList.add(fAddChild); // 3 添加子节点
            functionList.add(fAddSibAbove); // 4 插入同级(上方)
            functionList.add(fAddSib); // 5 添加同级
            functionList.add(fDelete); // 6 删除节点
            functionList.add(fLine); // 7 线条颜色
            functionList.add(fIncrease); // 8 字号+
            functionList.add(fDecrease); // 9 字号-
            functionList.add(fBorder); // 10 边框颜色
            functionList.add(fCopyStyle); // 11 复制样式
            functionList.add(fApplySelf); // 12 应用样式到当前节点
            functionList.add(fApplyAll); // 13 应用样式到全部
            functionList.add(fMoveUp); // 14 当前节点上移
            functionList.add(fMoveDown); // 15 当前节点下移
            functionList.add(fExpImg); // 16 导出为图片
            functionList.add(fMoveToNode); // 17 移动节点到
            functionList.add(fCopyOutline); // 18 复制大纲
            // The list is already added in order 0 to 18, so this sort leaves it as it is. The
            // comparator returns -1, 0 or 1 by comparing the two ints directly rather than
            // subtracting them.
            Collections.sort(functionList, new Comparator<MindMapFunctionEntity>() {
                @Override
                public int compare(MindMapFunctionEntity o1, MindMapFunctionEntity o2) {
                    int x = o1.getOrder();
                    int y = o2.getOrder();
                    return (x == y ? 0 : (x < y ? -1 : 1));
                }
            });
            // The default order is not saved here. The preference stays empty until a drag ends or
            // the order is reset, so this branch runs again on the next load.
            functionAdapter.updateAll(functionList);
        }
    }

    /**
     * 重置功能排序为默认顺序
     * 说明：从默认列表重建并排序，落地到本地缓存并提示用户。
     */
    private void resetFunctionSort() {

        // Builds the same nineteen default entries as the no-cache branch of loadFunctionSort. A
        // new function code has to be added to both lists and to fillMissingFunctions.
        MindMapFunctionEntity fEdit = new MindMapFunctionEntity(0, 0);
        MindMapFunctionEntity fTextColor = new MindMapFunctionEntity(1, 1);
        MindMapFunctionEntity fBg = new MindMapFunctionEntity(2, 2);
        MindMapFunctionEntity fAddChild = new MindMapFunctionEntity(3, 3);
        MindMapFunctionEntity fAddSibAbove = new MindMapFunctionEntity(4, 4);
        MindMapFunctionEntity fAddSib = new MindMapFunctionEntity(5, 5);
        MindMapFunctionEntity fDelete = new MindMapFunctionEntity(6, 6);
        MindMapFunctionEntity fLine = new MindMapFunctionEntity(7, 7);
        MindMapFunctionEntity fIncrease = new MindMapFunctionEntity(8, 8);
        MindMapFunctionEntity fDecrease = new MindMapFunctionEntity(9, 9);
        MindMapFunctionEntity fBorder = new MindMapFunctionEntity(10, 10);
        MindMapFunctionEntity fCopyStyle = new MindMapFunctionEntity(11, 11);
        MindMapFunctionEntity fApplySelf = new MindMapFunctionEntity(12, 12);
        MindMapFunctionEntity fApplyAll = new MindMapFunctionEntity(13, 13);
        MindMapFunctionEntity fMoveUp = new MindMapFunctionEntity(14, 14);
        MindMapFunctionEntity fMoveDown = new MindMapFunctionEntity(15, 15);
        MindMapFunctionEntity fExpImg = new MindMapFunctionEntity(16, 16);
        MindMapFunctionEntity fMoveToNode = new MindMapFunctionEntity(17, 17);
        MindMapFunctionEntity fCopyOutline = new MindMapFunctionEntity(18, 18);
        functionList = new ArrayList<>();
        functionList.add(fEdit); // 0 编辑节点文本
        functionList.add(fTextColor); // 1 文字颜色
        functionList.add(fBg); // 2 背景颜色
        functionList.add(fAddChild); // 3 添加子节点
        functionList.add(fAddSibAbove); // 4 插入同级(上方)
        functionList.add(fAddSib); // 5 添加同级
        functionList.add(fDelete); // 6 删除节点
        functionList.add(fLine); // 7 线条颜色
        functionList.add(fIncrease); // 8 字号+
        functionList.add(fDecrease); // 9 字号-
        functionList.add(fBorder); // 10 边框颜色
        functionList.add(fCopyStyle); // 11 复制样式
        functionList.add(fApplySelf); // 12 应用样式到当前节点
        functionList.add(fApplyAll); // 13 应用样式到全部
        functionList.add(fMoveUp); // 14 当前节点上移
        functionList.add(fMoveDown); // 15 当前节点下移
        functionList.add(fExpImg); // 16 导出为图片
        functionList.add(fMoveToNode); // 17 移动节点到
        functionList.add(fCopyOutline); // 18 复制大纲
        Collections.sort(functionList, new Comparator<MindMapFunctionEntity>() {
            @Override
            public int compare(MindMapFunctionEntity o1, MindMapFunctionEntity o2) {
                int x = o1.getOrder();
                int y = o2.getOrder();
                return (x == y ? 0 : (x < y ? -1 : 1));
            }
        });
        // Unlike the default branch of loadFunctionSort, the reset order is written to the
        // preference at once, replacing any custom order. The success toast appears only if saving
        // did not throw.
        functionAdapter.updateAll(functionList);
        try {
            saveFunctionSort();
            ToastHelper.showShortToast(getString(R.string.mind_map_order_reset_success));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 递归保存树（含根）
     * 说明：从 treeView 的 TreeModel 出发深度遍历，自上而下写入父子关系。
     */
    private void saveNodesToDb(long tableId) {
        // The root is written with pid 0 and position 0, which is what loadTree looks for (pid 0)
        // when the map is opened again.
        TreeModel treeModel = treeView.getTreeModel();
        NodeModel rootNode = treeModel.getRootNode();
        saveNodeRecursive(treeModel, tableId, 0, rootNode, 0);
    }

    // 将功能按钮的“展示顺序”落地到偏好，下次进入页面按该顺序填充
    private void saveFunctionSort() throws JSONException {
        // The order written is the order of the adapter's current data, which is what the grid
        // shows after drags.
        List<MindMapFunctionEntity> list = functionAdapter.getData();
        if (list != null) {
            JSONStringer jsonStringer = new JSONStringer();
            jsonStringer.object().key("function").array();
            for (int i = 0; i < list.size(); i++) {
                MindMapFunctionEntity m = list.get(i);
                // setOrder(i) renumbers every entry to its list position before writing, so cached
                // sortIds run 0, 1, 2 and onward in array order. Example: after code 16 is dragged
                // to the front, it is written with sortId 0 and the former first entry with sortId
                // 1.
                m.setOrder(i);
                jsonStringer
                        .object()
                        .key("code").value(m.getFunctionCode())
                        .key("sortId").value(m.getOrder())
                        .key("name").value(m.getName())
                        .endObject();
            }
            jsonStringer.endArray().endObject();

            // This is the same key loadFunctionSort reads. A JSONException from the stringer
            // propagates to the caller, and every caller in this class catches it.
            PreferenceUtils.putString2("sp_key_of_mind_map_function_sort", jsonStringer.toString());
        }
    }

    /**
     * 保存单个节点
     * 说明：用于递归持久化树结构；通过 tableId + pid 记录层级关系。
     */
    private void saveNodeRecursive(TreeModel treeModel, long tableId, long pid, NodeModel node, int position) {
        // A new row is created for every node on every save. exportAndFinish deletes the table's
        // old rows first, so rows are never updated in place.
        NoteMapNodeTable noteMapNodeTable = new NoteMapNodeTable();
        noteMapNodeTable.setCreateTime(System.currentTimeMillis());
        noteMapNodeTable.setTableId(tableId);
        noteMapNodeTable.setPid(pid);
        noteMapNodeTable.setBgColor(((MindMapEntity) node.getValue()).getBgColor());
        noteMapNodeTable.setBorderColor(((MindMapEntity) node.getValue()).getBorderColor());
        noteMapNodeTable.setLineColor(((MindMapEntity) node.getValue()).getLineColor());
        noteMapNodeTable.setTextSize(((MindMapEntity) node.getValue()).getTextSize());
        // noteId comes from the root row read in loadTree. If no root row was found, it keeps its
        // initial value of 0.
        noteMapNodeTable.setNoteId(noteId);
        // position is the node's index among its siblings and starts at 0 under each parent.
        noteMapNodeTable.setPosition(position);
        noteMapNodeTable.setTextColor(((MindMapEntity) node.getValue()).getTextColor());
        noteMapNodeTable.setContent(((MindMapEntity) node.getValue()).getValue());
        // The child rows need this row's generated id as their pid, so children are written only
        // after save succeeds. If save returns false, the whole subtree below this node is
        // skipped.
        boolean save = noteMapNodeTable.save();
        if (save) {
            LinkedList<NodeModel> childrenNodes = treeModel.getNodeChildNodes(node);
            if (!CollectionUtils.isEmpty(childrenNodes)) {
                int index = 0;
                for (NodeModel childrenNode : childrenNodes) {
                    // Example: a root saved with id 40 that has two children writes them with pid
                    // 40 and positions 0 and 1. A grandchild under the second child takes that
                    // child's new id as its pid.
                    saveNodeRecursive(treeModel, tableId, noteMapNodeTable.getId(), childrenNode, index);
                    index++;
                }
            }
        }
    }

    /**
     * 保存并退出
     * 说明：更新导图的修改时间，随后清空并重新写入节点，再导出预览图回传。
     */
    private void saveAndExit() {
        // The progress dialog opened here is closed on every path out: by the error consumer, by
        // exportAndFinish when no preview is needed, when the capture fails, or in the compression
        // callback.
        showDialog();
        Observable.just("")
                .map(new Function<String, Long>() {

                    @Override
                    public Long apply(String s) {

                        // Any exception thrown in this function skips exportAndFinish. The error
                        // consumer then closes the dialog and shows the exception text, and no
                        // node rows are deleted or written.
                        NoteMapTable noteMapTable = LitePal.find(NoteMapTable.class, tableId);
                        noteMapTable.setUpdateTime(System.currentTimeMillis());

                        boolean save = noteMapTable.save();
                        // When save fails, the incoming tableId is passed on unchanged, so the
                        // node rows are still rewritten under the id the page was opened with.
                        return save ? noteMapTable.getId() : tableId;
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MindMapEditActivity.this)))
                .subscribe(new Consumer<Long>() {

                    @Override
                    public void accept(Long id) {
                        // exportAndFinish uses the id emitted by the map step, not the field, for
                        // deleting, writing and returning.
                        exportAndFinish(id);
                    }

                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) {
                        closeDialog();
                        showHintDialog(throwable.toString());
                    }
                });
    }

    private void exportAsImage() {
        // Unlike the save path, this captures the tree as it is laid out now, without refreshView
        // or relayout first, and writes the image to the gallery rather than to the cache.
        showDialog();
        Bitmap viewBitmap = null;
        try {
            // A capture exception is swallowed and treated like a null bitmap, which the check
            // below reports as no mind map created.
            viewBitmap = ShareImageUtils.captureViewBitmap(treeView, 1.0f);
        } catch (Exception e) {
            // ignore
        }

        if (viewBitmap == null) {
            closeDialog();
            ToastHelper.showShortToast("未创建思维导图，请先创建思维导图");
            return;
        }

        try {
            // Cropping uses white as the border colour with a 20 dp margin. If the crop or the
            // save throws, the catch saves the uncropped bitmap instead, and both routes show the
            // same success toast.
            Bitmap croppedBitmap = ShareImageUtils.cropBorderByColor(viewBitmap, Color.WHITE, UiUtils.dpToPxInt(20));
            ShareImageUtils.saveToGallery(MindMapEditActivity.this, croppedBitmap);
            // Both bitmaps are released only after the gallery save has finished with them.
            if (!viewBitmap.isRecycled()) {
                viewBitmap.recycle();
            }
            if (!croppedBitmap.isRecycled()) {
                croppedBitmap.recycle();
            }
            closeDialog();
            ToastHelper.showShortToast(getString(R.string.tips_of_export_success));
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback uses the full captured bitmap, so the exported image keeps its white
            // margins.
            ShareImageUtils.saveToGallery(MindMapEditActivity.this, viewBitmap);
            if (!viewBitmap.isRecycled()) {
                viewBitmap.recycle();
            }
            closeDialog();
            ToastHelper.showShortToast(getString(R.string.tips_of_export_success));
        }
    }

    /**
     * 二、样式类：通过拾色对话框选择颜色，再套用到当前节点
     */
    private void pickBgColor() {
        // The picker opens on the focused node's background colour through currentBgColor. The
        // result goes to whatever node is focused when the picker returns, and it is ignored if
        // none is.
        ColorPickerUtils.showColorPickerSimple(this, null, null, currentBgColor(), new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int resultColor) {
                NodeModel currentFocusNode = treeView.getCurrentFocusNode();
                if (currentFocusNode != null) {
                    treeView.setNodeBgColor(currentFocusNode, resultColor);
                }
            }
        });
    }

    /**
     * 调出颜色拾取并应用到当前焦点节点的边框色
     */
    private void pickBorderColor() {
        // This follows the same flow as pickBgColor, seeded with the border colour. No refreshView
        // is posted after the setter.
        ColorPickerUtils.showColorPickerSimple(this, null, null, currentBorderColor(), new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int resultColor) {
                NodeModel currentFocusNode = treeView.getCurrentFocusNode();
                if (currentFocusNode != null) {
                    treeView.setNodeBorderColor(currentFocusNode, resultColor);
                }
            }
        });
    }

    private void pickTextColor() {
        // The starting colour is the focused node's text colour, or white. Unlike
        // currentTextColor, this does not consult the saved default text colour preference.
        NodeModel nodeModel = treeView.getCurrentFocusNode();
        MindMapEntity mindMapEntity;
        int dftTextColor = Color.WHITE;
        if (nodeModel != null && (mindMapEntity = ((MindMapEntity) nodeModel.getValue())) != null) {
            dftTextColor = mindMapEntity.getTextColor();
        }
        ColorPickerUtils.showColorPickerSimple(this, null, null, dftTextColor, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int resultColor) {
                NodeModel currentFocusNode = treeView.getCurrentFocusNode();
                if (currentFocusNode != null) {
                    treeView.setNodeTextColor(currentFocusNode, resultColor);
                }
            }
        });
    }

    private void increaseTextSize() {
        NodeModel currentFocusNode = treeView.getCurrentFocusNode();
        if (currentFocusNode == null) {
            ToastHelper.showShortToast(getString(R.string.please_create_center_node));
            return;
        }
        // Example: size 18 becomes 20. Size 29 would become 31, which is over the cap of 30, so
        // the max-size toast is shown and 30 is set. At 30 the toast still appears and the size
        // stays at 30.
        int textSize = ((MindMapEntity) currentFocusNode.getValue()).getTextSize();
        int newSize = textSize + 2;
        if (newSize > 30) {
            ToastHelper.showShortToast(getString(R.string.text_size_max_tips));
            newSize = 30;
        }
        treeView.setNodeTextSize(currentFocusNode, newSize);
    }

    private void decreaseTextSize() {
        NodeModel currentFocusNode = treeView.getCurrentFocusNode();
        if (currentFocusNode == null) {
            ToastHelper.showShortToast(getString(R.string.please_create_center_node));
            return;
        }
        // Example: size 18 becomes 16. Size 13 would become 11, below the floor of 12, so the
        // min-size toast is shown and 12 is set.
        int textSize = ((MindMapEntity) currentFocusNode.getValue()).getTextSize();
        int newSize = textSize - 2;
        if (newSize < 12) {
            ToastHelper.showShortToast(getString(R.string.text_size_min_tips));
            newSize = 12;
        }
        treeView.setNodeTextSize(currentFocusNode, newSize);
    }

    private void pickLineColor() {
        // This follows the same flow as the other pickers, seeded from currentLineColor.
        ColorPickerUtils.showColorPickerSimple(this, null, null, currentLineColor(), new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int resultColor) {
                NodeModel currentFocusNode = treeView.getCurrentFocusNode();
                if (currentFocusNode != null) {
                    treeView.setNodeLineColor(currentFocusNode, resultColor);
                }
            }
        });
    }

    /**
     * 递归加载子节点
     * 说明：使用 tableId + pid 联合查询，保证只加载当前导图的节点。
     */
    private void loadChildNodes(TreeModel treeModel, NodeModel parentNode, long parentNoteMapNodeTableId) {
        // Children come back in whatever order the query returns; the stored position column is
        // not used to sort them here.
        List<NoteMapNodeTable> childNodeTables = LitePal.where("tableId = ? AND pid = ?", tableId + "", parentNoteMapNodeTableId + "").find(NoteMapNodeTable.class);
        if (!CollectionUtils.isEmpty(childNodeTables)) {
            for (NoteMapNodeTable noteMapNodeTable : childNodeTables) {
                MindMapEntity mindMapEntity = new MindMapEntity();
                mindMapEntity.setContent(noteMapNodeTable.getContent());
                mindMapEntity.setTextColor(noteMapNodeTable.getTextColor());
                mindMapEntity.setBgColor(noteMapNodeTable.getBgColor());
                mindMapEntity.setBorderColor(noteMapNodeTable.getBorderColor());
                mindMapEntity.setLineColor(noteMapNodeTable.getLineColor());
                mindMapEntity.setTextSize(noteMapNodeTable.getTextSize());
                // Each row becomes a node with the same six style and content fields that the save
                // path writes. The recursion then goes down using the row's id, which is the pid
                // its children were saved with.
                NodeModel<MindMapEntity> currNodeModel = new NodeModel<>(mindMapEntity);
                treeModel.addNode(parentNode, currNodeModel);
                // The recursion stops at a row whose query returns no children.
                loadChildNodes(treeModel, currNodeModel, noteMapNodeTable.getId());
            }
        }
    }

    /**
     * 添加同级节点
     * 说明：新节点沿用当前焦点节点的样式（颜色/字号等）。
     */
    private void addSiblingNode() {
        // The root has no siblings, so adding one beside it is refused before any dialog opens.
        if (treeView.getCurrentFocusNode().getParentNode() == null) {
            ToastHelper.showShortToast(getString(R.string.not_support_add_sibling_at_root));
            return;
        }
        DialogUtils.showSimpleInputDialog(MindMapEditActivity.this, isNightMode(),
                getString(R.string.add_sibling_node), "", true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String input) {

                        // The new node copies text colour, background, border, line colour and
                        // size from the focused node through the current* helpers. Those helpers
                        // fall back to preference defaults only when no node is focused.
                        MindMapEntity mindMapEntity2 = new MindMapEntity();
                        mindMapEntity2.setContent(input);
                        mindMapEntity2.setTextColor(currentTextColor());
                        mindMapEntity2.setBgColor(currentBgColor());
                        mindMapEntity2.setBorderColor(currentBorderColor());
                        mindMapEntity2.setLineColor(currentLineColor());
                        mindMapEntity2.setTextSize(currentTextSize());

                        // The TreeView decides where the sibling goes relative to the focused
                        // node, and refreshView is posted after it.
                        treeView.addSiblingNode(mindMapEntity2);

                        treeView.post(new Runnable() {
                            @Override
                            public void run() {
                                treeView.refreshView();
                            }
                        });
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }

    /**
     * 在当前焦点节点的“同级上方”插入节点
     * 说明：失败时提供异常提示。
     */
    private void insertSiblingAbove() {
        if (treeView.getCurrentFocusNode().getParentNode() == null) {
            ToastHelper.showShortToast(getString(R.string.not_support_add_sibling_at_top));
            return;
        }
        DialogUtils.showSimpleInputDialog(MindMapEditActivity.this, isNightMode(), "添加同级节点到上方", "", true, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String input) {
                // An exception from the TreeView insert is caught and shown as a toast with its
                // message, so a failed insert does not end the page.
                try {

                    MindMapEntity mindMapEntity2 = new MindMapEntity();
                    mindMapEntity2.setTextColor(currentTextColor());
                    mindMapEntity2.setBgColor(currentBgColor());
                    mindMapEntity2.setBorderColor(currentBorderColor());
                    mindMapEntity2.setLineColor(currentLineColor());
                    mindMapEntity2.setTextSize(currentTextSize());
                    mindMapEntity2.setContent(input);

                    treeView.addSiblingNodeAbove(mindMapEntity2);
                    treeView.post(new Runnable() {
                        @Override
                        public void run() {
                            treeView.refreshView();
                        }
                    });
                } catch (Exception e) {
                    ToastHelper.showShortToast("操作异常：" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onCancel() {

            }
        }, null);
    }

    /**
     * 给当前焦点节点新增子节点
     * 说明：与添加同级类似，添加后通过 post 触发 TreeView 刷新。
     */
    private void addChildNode() {
        // There is no root check, so a child can be added under any focused node, including the
        // root. A focused node must exist, and onFunctionClick checks that before it gets here.
        DialogUtils.showSimpleInputDialog(MindMapEditActivity.this, isNightMode(), "添加子节点", "", true, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String input) {
                try {

                    MindMapEntity mindMapEntity2 = new MindMapEntity();
                    mindMapEntity2.setContent(input);
                    mindMapEntity2.setTextColor(currentTextColor());
                    mindMapEntity2.setBgColor(currentBgColor());
                    mindMapEntity2.setBorderColor(currentBorderColor());
                    mindMapEntity2.setLineColor(currentLineColor());
                    mindMapEntity2.setTextSize(currentTextSize());

                    // The new child takes the style of the focused node, which becomes its parent.
                    treeView.addChildNode(mindMapEntity2);
                    treeView.post(new Runnable() {
                        @Override
                        public void run() {
                            treeView.refreshView();
                        }
                    });
                } catch (Exception e) {
                    ToastHelper.showShortToast("操作异常：" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onCancel() {

            }
        }, null);
    }

    /**
     * 补齐缓存中缺失的功能按钮
     * 说明：缓存里可能没有较新的 code，缺失时追加到列表末尾。
     */
    private void fillMissingFunctions() {
        // hasFunction returns true for a null list, so this adds nothing before functionList
        // exists. Only codes 14 to 18 are filled in; a cache missing one of codes 0 to 13 stays
        // without it.
        if (!hasFunction(14)) {
            functionList.add(new MindMapFunctionEntity(14, 14));
        }
        if (!hasFunction(15)) {
            functionList.add(new MindMapFunctionEntity(15, 15));
        }
        if (!hasFunction(16)) {
            functionList.add(new MindMapFunctionEntity(16, 16));
        }
        if (!hasFunction(17)) {
            functionList.add(new MindMapFunctionEntity(17, 17));
        }
        if (!hasFunction(18)) {
            functionList.add(new MindMapFunctionEntity(18, 18));
        }
    }

    /**
     * 删除当前导图下的所有节点
     */
    private void deleteNodesByTable(long tableId) {
        // Removes every row of this map in one delete. exportAndFinish calls it just before
        // saveNodesToDb; doing the two in the other order would delete the rows just written.
        LitePal.deleteAll(NoteMapNodeTable.class, "tableId = ?", tableId + "");
    }

    /**
     * 递归将节点文本追加到 StringBuilder
     * 说明：按树结构逐级追加 4 空格缩进。
     */
    private void appendNodeOutline(TreeModel treeModel, int deep, NodeModel node, StringBuilder sBuilder) {
        // A null node, or a node without a value, ends this branch quietly. For a tree with no
        // root the outline is an empty string.
        if (node == null || node.value == null) {
            return;
        }
        String content = ((MindMapEntity) node.value).getContent();
        // Indentation is four spaces per depth level. Example: root A with child B and grandchild
        // C gives a line A, a line of four spaces and B, and a line of eight spaces and C, each
        // ending in a newline.
        for (int i = 0; i < deep; i++) {
            sBuilder.append("    ");
        }
        sBuilder.append(content).append("\n");
        LinkedList<NodeModel> childNodes = treeModel.getNodeChildNodes(node);
        if (!CollectionUtils.isEmpty(childNodes)) {
            for (NodeModel child : childNodes) {
                appendNodeOutline(treeModel, deep + 1, child, sBuilder);
            }
        }
    }

    /**
     * 缓存当前焦点节点的样式到“可复用模板”
     * 说明：只保留常用样式字段，便于一键套用/批量套用。
     */
    private void copyStyle() {
        // The five style fields act as a clipboard for the life of this activity. A later copy
        // overwrites them, and nothing in this class saves them.
        NodeModel currentFocusNode = treeView.getCurrentFocusNode();
        if (currentFocusNode == null) {
            ToastHelper.showShortToast(getString(R.string.please_create_center_node));
            return;
        }
        MindMapEntity entity = (MindMapEntity) currentFocusNode.getValue();
        if (entity != null) {
            textColor = entity.getTextColor();
            textSize = entity.getTextSize();
            bgColor = entity.getBgColor();
            lineColor = entity.getLineColor();
            borderColor = entity.getBorderColor();
            // hasCopiedStyle is set only here and never cleared, so after the first copy both
            // apply methods stay enabled.
            hasCopiedStyle = true;
            ToastHelper.showShortToast(getString(R.string.has_copy_style));
        }
    }

    /**
     * 复制当前节点的纯文本到剪贴板
     */
    private void copyNodeText() {
        // Copies only the focused node's own text, without its children; copyOutline covers the
        // whole tree.
        NodeModel currentFocusNode = treeView.getCurrentFocusNode();
        if (currentFocusNode == null) {
            ToastHelper.showShortToast(getString(R.string.please_create_center_node));
            return;
        }
        MindMapEntity entity = (MindMapEntity) currentFocusNode.getValue();
        if (entity != null) {
            String content = entity.getContent();
            ClipboardUtils.copyToClipboard(getString(R.string.node_text), content);
            ToastHelper.showShortToast(getString(R.string.has_copy_style));
        }
    }

    /**
     * 复制整个导图大纲文本
     * 说明：从根节点出发递归拼接，结构上按缩进表达层级关系。
     */
    private void copyOutline() {
        // The outline starts at depth 0 from the root, so the root line has no indentation.
        TreeModel treeModel = treeView.getTreeModel();
        NodeModel rootNode = treeModel.getRootNode();
        StringBuilder sb = new StringBuilder();
        appendNodeOutline(treeModel, 0, rootNode, sb);
        ClipboardUtils.copyToClipboard("大纲", sb.toString());
        ToastHelper.showShortToast("大纲已复制～");
    }

    /**
     * 删除当前焦点节点
     * 说明：根节点不可删除；从树中移除后刷新视图。
     */
    private void deleteNode() {
        // The root cannot be deleted, so the tree always keeps a center node. Any other node is
        // removed only after the user confirms.
        if (treeView.getCurrentFocusNode().getParentNode() == null) {
            ToastHelper.showShortToast(getString(R.string.not_support_delete_node_at_root));
            return;
        }
        DialogUtils.showSimpleMessageDialog(MindMapEditActivity.this, isNightMode(), "删除节点", "确定删除么？", true, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String input) {

                try {
                    // The node deleted is the one focused when confirm is pressed. What happens to
                    // its children is up to TreeView.deleteNode.
                    treeView.deleteNode(treeView.getCurrentFocusNode());
                    treeView.post(new Runnable() {
                        @Override
                        public void run() {
                            treeView.refreshView();
                        }
                    });
                } catch (Exception e) {
                    ToastHelper.showShortToast("操作异常：" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 先删旧树，再写入当前树，再导出图片并回传路径
     * 说明：压缩失败也继续向下触发回传，避免阻断主流程。
     */
    private void exportAndFinish(long tableId) {
        // The save is a delete followed by a write. Rows from the previous save are removed, so
        // loadTree, which takes the first pid-0 row, finds only the newly written root and its
        // descendants.
        deleteNodesByTable(tableId);
        saveNodesToDb(tableId);
        // 无需预览时直接返回，不走导出分支
        if (noNeedPreview) {
            // With noNeedPreview set the nodes are already written, so the page closes without
            // setResult, and no image path or tableId is returned.
            closeDialog();
            finish();
            overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
            return;
        }

        // 尝试生成思维导图预览图并回传
        treeView.refreshView();

        // 布局排布
        treeView.relayout();

        // 等待布局完成
        treeView.post(new Runnable() {
            @Override
            public void run() {

                // Running inside post lets the refreshView and relayout calls above take effect
                // before the capture.
                Bitmap viewBitmap = null;
                try {
                    // Capture exceptions are swallowed. A null bitmap closes the dialog, shows the
                    // save-failed toast and leaves the page open, even though the node rows have
                    // already been rewritten.
                    viewBitmap = ShareImageUtils.captureViewBitmap(treeView, 1.0f);
                } catch (Exception e) {
                    // ignore
                }

                if (viewBitmap == null) {
                    closeDialog();
                    ToastHelper.showShortToast(getString(R.string.save_mind_map_failed));
                    return;
                }

                try {
                    Bitmap croppedBitmap = ShareImageUtils.cropBorderByColor(viewBitmap, Color.WHITE,
                            UiUtils.dpToPxInt(20));
                    // The cropped image goes to a cache file first because Tiny compresses from a
                    // file path. The bitmaps can be recycled once that file exists.
                    final String filePath = ShareImageUtils.saveCacheImage(MindMapEditActivity.this, croppedBitmap, null);
                    if (!viewBitmap.isRecycled()) {
                        viewBitmap.recycle();
                    }
                    if (!croppedBitmap.isRecycled()) {
                        croppedBitmap.recycle();
                    }
                    Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
                    // Tiny is given quality 85 and size 800. The callback runs for both outcomes,
                    // and in both the page finishes with RESULT_OK.
                    options.quality = 85;
                    options.size = 800.0f;
                    Tiny.getInstance().source(filePath).asFile().withOptions(options).compress(new FileCallback() {
                        @Override
                        public void callback(boolean isSuccess, String outfile, Throwable t) {
                            // On success the uncompressed cache file is deleted and outfile is
                            // returned. On failure the uncompressed file is kept and its path is
                            // returned instead, so the caller gets an image path under the
                            // filePath extra in either case, along with tableId.
                            if (isSuccess) {
                                FileUtils.deleteFile(filePath);
                                closeDialog();
                                Intent intent = new Intent();
                                intent.putExtra("filePath", outfile);
                                // tableId here is the method parameter, the id emitted by
                                // saveAndExit's map step.
                                intent.putExtra("tableId", tableId);
                                setResult(RESULT_OK, intent);
                                // Every exit of this page follows finish with
                                // overridePendingTransition using the no-animation pair.
                                finish();
                                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                            } else {
                                closeDialog();
                                Intent intent = new Intent();
                                intent.putExtra("filePath", filePath);
                                intent.putExtra("tableId", tableId);
                                setResult(RESULT_OK, intent);
                                finish();
                                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // 如果裁剪失败，使用原图
                    final String filePath = ShareImageUtils.saveCacheImage(MindMapEditActivity.this, viewBitmap, null);
                    if (!viewBitmap.isRecycled()) {
                        viewBitmap.recycle();
                    }
                    Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
                    options.quality = 85;
                    options.size = 800.0f;
                    Tiny.getInstance().source(filePath).asFile().withOptions(options).compress(new FileCallback() {
                        @Override
                        public void callback(boolean isSuccess, String outfile, Throwable t) {
                            if (isSuccess) {
                                FileUtils.deleteFile(filePath);
                                closeDialog();
                                Intent intent = new Intent();
                                intent.putExtra("filePath", outfile);
                                intent.putExtra("tableId", tableId);
                                setResult(RESULT_OK, intent);
                                finish();
                                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                            } else {
                                closeDialog();
                                Intent intent = new Intent();
                                intent.putExtra("filePath", filePath);
                                intent.putExtra("tableId", tableId);
                                setResult(RESULT_OK, intent);
                                finish();
                                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 当前背景色
     * 说明：节点 → 偏好 → 资源默认值，三段式兜底。
     */
    private int currentBgColor() {
        NodeModel nodeModel = treeView.getCurrentFocusNode();
        MindMapEntity mindMapEntity;
        // Example: with no focused node and no saved default, the result is the transparent
        // resource colour. Once a node is focused, its colour wins even if a default is saved.
        int dftBgColor = getResources().getColor(R.color.transparent);
        if (nodeModel != null && (mindMapEntity = ((MindMapEntity) nodeModel.getValue())) != null) {
            dftBgColor = mindMapEntity.getBgColor();
        } else {
            dftBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_bg_color", dftBgColor);
        }
        return dftBgColor;
    }

    /**
     * 当前边框色
     * 说明：同 currentBgColor，三段式兜底。
     */
    private int currentBorderColor() {
        NodeModel nodeModel = treeView.getCurrentFocusNode();
        MindMapEntity mindMapEntity;
        // This uses the same fallback chain as currentBgColor, with its own preference key.
        int dftBorderColor = getResources().getColor(R.color.transparent);
        if (nodeModel != null && (mindMapEntity = ((MindMapEntity) nodeModel.getValue())) != null) {
            dftBorderColor = mindMapEntity.getBorderColor();
        } else {
            dftBorderColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_border_color", dftBorderColor);
        }
        return dftBorderColor;
    }

    /**
     * 当前连接线颜色
     * 说明：同上。
     */
    private int currentLineColor() {
        NodeModel nodeModel = treeView.getCurrentFocusNode();
        MindMapEntity mindMapEntity;
        int dftLineColor = getResources().getColor(R.color.transparent);
        if (nodeModel != null && (mindMapEntity = ((MindMapEntity) nodeModel.getValue())) != null) {
            dftLineColor = mindMapEntity.getLineColor();
        } else {
            dftLineColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_line_color", dftLineColor);
        }
        return dftLineColor;
    }

    /**
     * 当前文字颜色
     */
    private int currentTextColor() {
        NodeModel nodeModel = treeView.getCurrentFocusNode();
        MindMapEntity mindMapEntity;
        // White is the fallback text colour when there is neither a focused node nor a saved
        // default.
        int dftTextColor = Color.WHITE;
        if (nodeModel != null && (mindMapEntity = ((MindMapEntity) nodeModel.getValue())) != null) {
            dftTextColor = mindMapEntity.getTextColor();
        } else {
            dftTextColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_text_color", dftTextColor);
        }
        return dftTextColor;
    }

    /**
     * 当前文字大小
     */
    private int currentTextSize() {
        // Unlike the colour helpers there is no preference lookup here. Without a focused node
        // that has a value, the size is the fixed 18, which lies inside the 12 to 30 range that
        // the size buttons keep.
        NodeModel nodeModel = treeView.getCurrentFocusNode();
        if (nodeModel != null) {
            MindMapEntity mindMapEntity;
            if ((mindMapEntity = ((MindMapEntity) nodeModel.getValue())) != null) {
                return mindMapEntity.getTextSize();
            }
        }
        return 18;
    }

    /**
     * 判断是否包含指定 code；列表尚未创建时视为已包含
     */
    private boolean hasFunction(int functionCode) {
        // A null list counts as holding every code, so fillMissingFunctions adds nothing in that
        // case. Otherwise this is a linear scan comparing function codes.
        if (functionList != null) {
            for (Object object : functionList) {
                // The cast relies on every entry being a MindMapFunctionEntity, which holds for
                // all lists built in this class.
                MindMapFunctionEntity entity = (MindMapFunctionEntity) object;
                if (entity.getFunctionCode() == functionCode) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * 从数据库加载思维导图树
     * 说明：
     * - 根节点 pid=0 作为树入口，递归装配子节点；
     * - 加载完成后在 post 中刷新 TreeView，驱动初次渲染；
     */
    private void loadTree() {
        // The root is this table's row with pid 0. exportAndFinish deletes old rows before
        // writing, so after a save only one such row exists.
        NoteMapNodeTable noteMapNodeTable = LitePal.where("tableId = ? AND pid = ?", tableId + "", 0 + "")
                .findFirst(NoteMapNodeTable.class);

        // With no root row, the TreeView keeps whatever model it had, and noteId stays 0.
        if (noteMapNodeTable != null) {
            // noteId is taken from the root row. Every node row written later carries this value.
            noteId = noteMapNodeTable.getNoteId();

            MindMapEntity mindMapEntity = new MindMapEntity();
            mindMapEntity.setContent(noteMapNodeTable.getContent());
            mindMapEntity.setTextColor(noteMapNodeTable.getTextColor());
            mindMapEntity.setBgColor(noteMapNodeTable.getBgColor());
            mindMapEntity.setBorderColor(noteMapNodeTable.getBorderColor());
            mindMapEntity.setLineColor(noteMapNodeTable.getLineColor());
            mindMapEntity.setTextSize(noteMapNodeTable.getTextSize());
            NodeModel<MindMapEntity> rootNode = new NodeModel<>(mindMapEntity);
            TreeModel<MindMapEntity> treeModel = new TreeModel<>(rootNode);

            // 递归生成
            loadChildNodes(treeModel, rootNode, noteMapNodeTable.getId());
            // The model is fully built before it is handed to the TreeView. The first refresh is
            // posted so it runs after the current call returns.
            treeView.setTreeModel(treeModel);
            treeView.post(new Runnable() {
                @Override
                public void run() {
                    treeView.refreshView();
                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        // Swipe-back is turned off for this page, so a swipe cannot close it without the exit
        // prompt that the back key and back button show.
        SwipeBackSupport.getPage(this).setEnabled(false);
        return R.layout.activity_of_mind_map_edit;
    }

    /**
     * 初始化视图与交互
     * 说明：
     * - 设置入口跳转思维导图设置页；
     * - TreeView 单击编辑空节点或完成节点移动，长按弹出操作菜单；
     * - 底部功能按钮采用 SwipeRecyclerView 长按拖拽排序；
     * - 保存并退出按钮触发持久化与导出流程；
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        // The extra is read under the key "noNeePreview", and a caller must use that exact key to
        // skip the preview image.
        noNeedPreview = getIntent().getBooleanExtra("noNeePreview", false);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.mind_map_def_node_text));

        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // treeView is assigned further down in initView, and the null check guards against
                // a tap before that.
                if (treeView != null) {
                    treeView.resetPosition();
                }
            }
        });

        // Every view named in the holder must exist in the layout. switchDayNightMode calls
        // setTheme on this holder, so it must be built before that call at the end of initView.
        disposables = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, R.attr.split_count_bg_color)
                .backgroundColor(R.id.rl_temp_container, R.attr.start_camera_bg)
                .backgroundColor(R.id.topRl, R.attr.child_spinner_item_bg)
                .create();

        findViewById(R.id.iv_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MindMapEditActivity.this, SettingMindMapActivity.class));
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLongPressDragEnabled(true);
        // The adapter is created while functionList is still null. loadFunctionSort fills the list
        // and pushes it with updateAll a few lines later, which needs the adapter to exist by
        // then.
        functionAdapter = new MindMapFunctionSortRvAdapter(this, functionList);
        functionAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                onFunctionClick(position);
            }
        });
        recyclerView.setOnItemMoveListener(new OnItemMoveListener() {

            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {

            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                // Moves between rows of different view types are refused. A negative position,
                // from a holder no longer bound to the adapter, also rejects the move.
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }
                final int fromPosition = srcHolder.getBindingAdapterPosition();
                final int toPosition = targetHolder.getBindingAdapterPosition();
                if (fromPosition < 0 || toPosition < 0) {
                    return false;
                }

                // Change adapter data.
                if (fromPosition < toPosition) {
                    // Moving one step at a time keeps every other entry in relative order.
                    // Example: a drag from 0 to 3 swaps (0,1), (1,2) and (2,3), so the dragged
                    // item lands at 3 and the items that were at 1 to 3 each shift up by one.
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(functionList, i, i + 1);
                    }
                } else {
                    // The reverse walk works the other way: a drag from 3 to 0 swaps (3,2), (2,1)
                    // and (1,0).
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(functionList, i, i - 1);
                    }
                }
                // onItemMove fires for each row the drag crosses. The order is not saved here but
                // once, when the drag ends and the state returns to idle.
                functionAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }
        });
        recyclerView.setOnItemStateChangedListener(new OnItemStateChangedListener() {

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

                switch (actionState) {
                    case ItemTouchHelper.ACTION_STATE_DRAG:
                        break;
                    case ItemTouchHelper.ACTION_STATE_SWIPE:
                        break;
                    case ItemTouchHelper.ACTION_STATE_IDLE:
                        // When a drag ends, the whole list is rebound and the new order is
                        // written. saveFunctionSort reads the adapter's data, so the saved order
                        // is the one on screen.
                        functionAdapter.notifyDataSetChanged();
                        try {
                            saveFunctionSort();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
        recyclerView.setLayoutManager(new FixGridLayoutManager(this, 3, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(functionAdapter);

        // This must run after the adapter is created, because loadFunctionSort calls
        // functionAdapter.updateAll and saveFunctionSort reads the adapter's data.
        loadFunctionSort();

        treeView = findViewById(R.id.treeView);

        TextView tvReset = findViewById(R.id.tv_reset);
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetFunctionSort();
            }
        });

        TextView tvSaveAndExit = findViewById(R.id.tv_save_and_exit);
        // throttleFirst lets the first tap through and drops further taps for one second, so a
        // quick double tap does not start two saves.
        ViewClicks.clicks(tvSaveAndExit)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        saveAndExit();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm saves and exits through saveAndExit. Cancel leaves at once without
                // saving, discarding unsaved edits.
                DialogUtils.showSimpleMessageDialog(MindMapEditActivity.this, isNightMode(), getString(R.string.exit_show_tips), getString(R.string.exit_hint), false, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String input) {
                        DialogUtils.dismissMessageDialog();
                        saveAndExit();
                    }

                    @Override
                    public void onCancel() {
                        DialogUtils.dismissMessageDialog();
                        finish();
                        overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                    }
                });
            }
        });

        int itemWidth = ScreenUtils.dpToPx(20);
        int itemHeight = ScreenUtils.dpToPx(10);
        // The third argument is the real screen height minus 120 dp, in pixels. itemWidth and
        // itemHeight are 20 dp and 10 dp.
        int dp20 = MediaUtils.getRealScreenHeight(this) - UiUtils.dpToPxInt(120);
        treeView.setTreeLayoutManager(new RightTreeLayoutManager(itemWidth, itemHeight, dp20));

        //设置节点点击事件
        treeView.setTreeViewItemClick(new OnTreeItemClickListener() {

            @Override
            public void onItemClick(View view) {
                // While a move is pending, the click is taken as the move target: the clicked node
                // is now focused and becomes the new parent of pendingMoveNode. The pending state
                // is cleared on both outcomes, so a failed move needs a new mark.
                if (pendingMoveNode != null) {
                    boolean ok = treeView.moveNode(pendingMoveNode, treeView.getCurrentFocusNode());
                    if (ok) {
                        treeView.post(new Runnable() {
                            @Override
                            public void run() {
                                treeView.refreshView();
                            }
                        });
                        pendingMoveNode = null;
                        ToastHelper.showShortToast(getString(R.string.move_node_success));
                    } else {
                        pendingMoveNode = null;
                        ToastHelper.showShortToast(getString(R.string.move_node_failed));
                    }
                    return;
                }
                // Outside a move, a click opens the text editor only for a node with empty text.
                // Nodes that have text are edited through function code 0.
                String currNode = ((MindMapEntity) treeView.getCurrentFocusNode().value).getValue();
                if (TextUtils.isEmpty(currNode)) {
                    DialogUtils.showSimpleInputDialog(MindMapEditActivity.this, isNightMode(), getString(R.string.edit_node_text), currNode, true, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String input) {
                            // This path sets the text without posting refreshView, unlike function
                            // code 0.
                            treeView.setNodeText(treeView.getCurrentFocusNode(), input);
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, null);
                }
            }
        });

        //设置节点的长按事件
        treeView.setTreeViewItemLongClick(new OnTreeItemLongClickListener() {

            @Override
            public void onLongClick(View view) {
                // Menu indexes 0 to 9 map to the methods below by their position in the
                // mind_map_node_function_items array, so the array's order and this switch must
                // change together.
                String[] stringArray = getResources().getStringArray(R.array.mind_map_node_function_items);
                showListDialog(getString(R.string.operation), stringArray, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                addChildNode();
                                break;
                            }
                            case 1: {
                                insertSiblingAbove();
                                break;
                            }
                            case 2: {
                                addSiblingNode();
                                break;
                            }
                            case 3: {
                                moveNodeUp();
                                break;
                            }
                            case 4: {
                                moveNodeDown();
                                break;
                            }
                            case 5: {
                                markNodeForMove();
                                break;
                            }
                            case 6: {
                                copyNodeText();
                                break;
                            }
                            case 7: {
                                copyStyle();
                                break;
                            }
                            case 8: {
                                applyStyleToNode();
                                break;
                            }
                            case 9: {
                                deleteNode();
                                break;
                            }
                        }
                    }
                });
            }
        });

        if (savedInstanceState == null) {
            // A fresh start takes tableId from the intent, or 0 if it is absent. A recreated
            // activity takes it from the state written in onSaveInstanceState, so loadTree reloads
            // the same map.
            tableId = getIntent().getLongExtra("tableId", 0);
        } else {
            tableId = savedInstanceState.getLong("tableId");
        }
        // loadTree must follow the tableId assignment above, since it queries rows by that id.
        loadTree();

        try {
            // This is called last because switchDayNightMode uses disposables and recyclerView,
            // both set earlier in this method. A failure only prints the stack trace.
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // This offers the same choice as the on-screen back button: confirm saves and then
        // finishes from the save flow, and cancel finishes without saving. super.onBackPressed is
        // not called, so the dialog is the back key's only effect.
        DialogUtils.showSimpleMessageDialog(MindMapEditActivity.this, isNightMode(), getString(R.string.exit_show_tips), getString(R.string.exit_hint), false, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String input) {
                DialogUtils.dismissMessageDialog();
                saveAndExit();
            }

            @Override
            public void onCancel() {
                DialogUtils.dismissMessageDialog();
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
            }
        });
    }

    /**
     * 该方法用于初始化数据
     */
    @Override
    public void initData() {

    }

    /**
     * 该方法用于初始化控件事件
     */
    @Override
    public void initEvent() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // tableId is the only value carried across recreation. The tree is rebuilt from the
        // database, and the copied style and any pending move are lost.
        outState.putLong("tableId", tableId);
        super.onSaveInstanceState(outState);
    }

    /**
     * 日夜切换
     * 说明：集中对需要主题感知的区域进行主题切换刷新。
     */
    @Override
    public void switchDayNightMode() throws Exception {
        // super runs first, then the theme holder and the function grid's background switch to the
        // matching day or night resources.
        super.switchDayNightMode();
        transBar(this);
        if (isNightMode()) {
            disposables.setTheme(R.style.nightTheme);
            recyclerView.setBackgroundColor(ResourceUtils.getResourceInt(R.color.night_page_bg_color));
        } else {
            disposables.setTheme(R.style.dayTheme);
            recyclerView.setBackgroundColor(ResourceUtils.getResourceInt(R.color.day_page_bg_color));
        }
    }

    /**
     * Left empty; swipe-back is turned off in getLayoutId.
     */
    @Override
    protected void onSwipeBack() {

    }
}
