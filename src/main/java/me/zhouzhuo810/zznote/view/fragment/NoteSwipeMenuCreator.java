package me.zhouzhuo810.zznote.view.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;

import java.util.List;

import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;

/**
 * Builds the swipe menus per row: right side holds top, hint and move items, left side holds
 * rename and recycle items.
 */
class NoteSwipeMenuCreator implements SwipeMenuCreator {

    final  SearchOpenConsumer consumer;NoteSwipeMenuCreator(SearchOpenConsumer consumer) {this.consumer = consumer;}

    @Override
    public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
        // 菜单宽度不超过屏幕宽度的六分之一
        int hMax = MediaUtils.getRealScreenWidth(consumer.fragment.getContext()) / 6;
        int width = UiUtils.dpToPxInt(60);
        int fontSize = UiUtils.dpToPxInt(14);
        // Item width is 60dp but capped at one sixth of the screen width; on a 300px-wide screen
        // every item is at most 50px.
        width = Math.min(width, hMax);
            SwipeMenuItem topItem = new SwipeMenuItem(consumer.fragment
                    .getZzBaseAct().getApplicationContext());
            topItem.k(new ColorDrawable(Color.rgb(198, 199, 205)));
            topItem.setTextTypeface(MyApplication.getFont());
            topItem.u(width);
            topItem.l(Color.WHITE);
            topItem.r(2131100876);
            topItem.s(fontSize);

            SwipeMenuItem hintItem = new SwipeMenuItem(consumer.fragment
                    .getZzBaseAct().getApplicationContext());
            hintItem.k(new ColorDrawable(Color.rgb(0x12, 0x96, 0xdb)));
            hintItem.u(width);
            hintItem.setTextTypeface(MyApplication.getFont());
            hintItem.l(Color.WHITE);
            hintItem.r(2131100876);
            hintItem.s(fontSize);
            // Both flags stay false when the adapter, its list or the position is invalid, and the
            // top and hint items then keep no title set.
            boolean isTop = false;
            boolean isHint = false;
            if (consumer.fragment.noteRvAdapter != null){
                List<NoteSortBean> list = consumer.fragment.noteRvAdapter.getList();
                // The bounds check keeps a stale position from throwing when the list changed
                // since the row was bound.
                if (list != null && position >= 0 && position < list.size()){
                    NoteSortBean noteSortBean = list.get(position);
                    isTop = noteSortBean.isTop();
                    isHint = noteSortBean.isHint();
                    // The top item's title follows the note's current pinned state, so the same
                    // slot shows either the set or the cancel wording.
                    if (isTop) {
                        topItem.o(2131886437);
                    }else {
                        topItem.o(2131888037);
                    }
                    // Likewise the hint item's title follows whether the note already has a
                    // reminder.
                    if (isHint) {
                        hintItem.o(2131886432);
                    }else {
                        hintItem.o(2131887053);
                    }
                }
            }

            // The move item uses an image instead of text, so no typeface or text size is set on
            // it.
            SwipeMenuItem moveItem = new SwipeMenuItem(consumer.fragment
                    .getZzBaseAct().getApplicationContext());
            moveItem.k(new ColorDrawable(Color.rgb(0xF5, 0xB3, 0x41)));
            moveItem.u(width);
            moveItem.l(Color.WHITE);
            moveItem.m(2131231079);

            // 右侧菜单按添加顺序排列
            rightMenu.a(topItem);
            rightMenu.a(hintItem);
            rightMenu.a(moveItem);


            SwipeMenuItem renameItem = new SwipeMenuItem(consumer.fragment
                    .getZzBaseAct().getApplicationContext());
            renameItem.k(new ColorDrawable(Color.rgb(0xF5, 0xB3, 0x41)));
            renameItem.u(width);
            renameItem.l(Color.WHITE);
            renameItem.m(2131231043);

            // Left menu order is rename first, then recycle.
            leftMenu.a(renameItem);
            SwipeMenuItem recycleItem = new SwipeMenuItem(consumer.fragment
                    .getZzBaseAct().getApplicationContext());
            recycleItem.k(new ColorDrawable(Color.rgb(0x12, 0x96, 0xdb)));
            recycleItem.u(width);
            recycleItem.l(Color.WHITE);
            recycleItem.m(2131231394);
            leftMenu.a(recycleItem);
    }
}
