/*
 * Builds the swipe menus for each row of the note list. One width is chosen per call, capped at a
 * sixth of the real screen width; the right menu gets pin, reminder and move items and the left
 * menu gets rename and recycle items. Pin and reminder items show text whose resource depends on
 * the row's note state, read from the fragment's adapter; the other three items show only an
 * image.
 */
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

class NoteSwipeMenuCreator implements SwipeMenuCreator {

    /**
     * Gives access to noteListFragment, the source of context, screen width and adapter data.
     */
    final  SearchOpenConsumer consumer;NoteSwipeMenuCreator(SearchOpenConsumer consumer) {this.consumer = consumer;}

    @Override
    public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
        // 菜单宽度不超过屏幕宽度的六分之一
        int hMax = MediaUtils.getRealScreenWidth(consumer.noteListFragment.getContext()) / 6;
        int width = UiUtils.dpToPxInt(60);
        int fontSize = UiUtils.dpToPxInt(14);
        // Worked example: on a 900 px wide screen hMax is 150; if dpToPxInt(60) returns 180 the
        // items get 150 px, and if it returns 120 they keep 120.
        width = Math.min(width, hMax);
            SwipeMenuItem topItem = new SwipeMenuItem(consumer.noteListFragment
                    .getZzBaseAct().getApplicationContext());
            topItem.setBackground(new ColorDrawable(Color.rgb(198, 199, 205)));
            topItem.setTextTypeface(MyApplication.getFont());
            topItem.setWidth(width);
            // -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT, so the item spans the row
            // height.
            topItem.setHeight(-1);
            topItem.setTextColorResource(2131100876);
            topItem.setTextSize(fontSize);

            SwipeMenuItem hintItem = new SwipeMenuItem(consumer.noteListFragment
                    .getZzBaseAct().getApplicationContext());
            hintItem.setBackground(new ColorDrawable(Color.rgb(0x12, 0x96, 0xdb)));
            hintItem.setWidth(width);
            hintItem.setTextTypeface(MyApplication.getFont());
            hintItem.setHeight(-1);
            hintItem.setTextColorResource(2131100876);
            hintItem.setTextSize(fontSize);
            // Both flags start false; neither text item gets a label when the adapter is null, its
            // list is null or position is out of range.
            boolean isTop = false;
            boolean isHint = false;
            if (consumer.noteListFragment.noteRvAdapter != null){
                List<NoteSortBean> list = consumer.noteListFragment.noteRvAdapter.getData();
                if (list != null && position >= 0 && position < list.size()){
                    NoteSortBean noteSortBean = list.get(position);
                    isTop = noteSortBean.isTop();
                    isHint = noteSortBean.isHint();
                    // Text resource ids follow the note's current pin and reminder state, so
                    // labels match that state each time the menu is built.
                    if (isTop) {
                        topItem.setText(2131886437);
                    }else {
                        topItem.setText(2131888037);
                    }
                    if (isHint) {
                        hintItem.setText(2131886432);
                    }else {
                        hintItem.setText(2131887053);
                    }
                }
            }

            SwipeMenuItem moveItem = new SwipeMenuItem(consumer.noteListFragment
                    .getZzBaseAct().getApplicationContext());
            moveItem.setBackground(new ColorDrawable(Color.rgb(0xF5, 0xB3, 0x41)));
            moveItem.setWidth(width);
            moveItem.setHeight(-1);
            // Move, rename and recycle items show an image and no text, so they skip typeface,
            // text colour and size.
            moveItem.setImage(2131231079);

            // 右侧菜单按添加顺序排列
            rightMenu.addMenuItem(topItem);
            rightMenu.addMenuItem(hintItem);
            rightMenu.addMenuItem(moveItem);


            SwipeMenuItem renameItem = new SwipeMenuItem(consumer.noteListFragment
                    .getZzBaseAct().getApplicationContext());
            renameItem.setBackground(new ColorDrawable(Color.rgb(0xF5, 0xB3, 0x41)));
            renameItem.setWidth(width);
            renameItem.setHeight(-1);
            renameItem.setImage(2131231043);

            // Rename is added to the left menu before recycle.
            leftMenu.addMenuItem(renameItem);
            SwipeMenuItem recycleItem = new SwipeMenuItem(consumer.noteListFragment
                    .getZzBaseAct().getApplicationContext());
            recycleItem.setBackground(new ColorDrawable(Color.rgb(0x12, 0x96, 0xdb)));
            recycleItem.setWidth(width);
            recycleItem.setHeight(-1);
            recycleItem.setImage(2131231394);
            leftMenu.addMenuItem(recycleItem);
    }
}
