/*
 * Shows a list of backup entries with an optional multi-select mode: each row shows the path, name
 * and image name, plus a checkbox that appears only in select mode, with day or night colours.
 * Selection state lives on each ChooseBackup item through its chosen flag. selectAll and
 * deselectAll change those flags and redraw. getChosenPaths and getChosenImagePaths read the same
 * flags in list order, so their results line up index by index.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseBackup;

public class BackupManageRvAdapter extends RvBaseAdapter<ChooseBackup> {

    /**
     * Read only in bindItem to hide or show the checkbox; setSelectMode does not redraw, so the
     * caller must refresh the list for a change to appear.
     */
    private boolean selectMode;

    public BackupManageRvAdapter(Context context, List<ChooseBackup> data) {
        super(context, data);
    }

    /**
     * Returns an empty list when nothing is chosen and null only when data is null. For example,
     * with three items and only the second chosen, the list holds one path.
     */
    public List<String> getChosenPaths(){
        if (data != null){
            List<String> paths = new ArrayList<>();
            for (ChooseBackup datum : data) {
                if (datum.isChoosed()){
                    paths.add(datum.getPath());
                }
            }
            return paths;
        }
        return null;
    }

    /**
     * Uses the same filter and order as getChosenPaths, so entry i here belongs to the same backup
     * as entry i there.
     */
    public List<String> getChosenImagePaths(){
        if (data != null){
            List<String> paths = new ArrayList<>();
            for (ChooseBackup datum : data) {
                if (datum.isChoosed()){
                    paths.add(datum.getImagePath());
                }
            }
            return paths;
        }
        return null;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void selectAll(){
        if (data != null){
            for (ChooseBackup datum : data) {
                datum.setChoosed(true);
            }
            // A full redraw is needed because the flags changed on every item, not on one row.
            notifyDataSetChanged();
        }
    }

    public void deselectAll(){
        if (data != null){
            for (ChooseBackup datum : data) {
                datum.setChoosed(false);
            }
            notifyDataSetChanged();
        }
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return 2131493289;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, ChooseBackup item, int position) {
        // When the image name is empty, the literal "无" is appended instead of a resource string.
        holder.setText(R.id.tv_path, item.getPath())
                .setText(2131298292, ResourceUtils.getString(2131888108)+item.getName())
                .setText(2131298208, ResourceUtils.getString(2131887151)+(TextUtils.isEmpty(item.getImageName())?"无":item.getImageName()))
                .setChecked(R.id.cb_choose, item.isChoosed())
                .setGone(R.id.cb_choose, !selectMode);

        // Both branches set the same four views, so a recycled row never keeps colours from the
        // other theme.
        if (nightMode){
            holder.setBackgroundRes(2131297537, 2131231538);
            holder.setBackgroundRes(2131297503, 2131099786);
            holder.setTextColorRes(2131298292, 2131099837);
            holder.setTextColorRes(2131298208, 2131099837);
        }else{
            holder.setBackgroundRes(2131297537, 2131231537);
            holder.setBackgroundRes(2131297503, 2131099782);
            holder.setTextColorRes(2131298292, 2131099836);
            holder.setTextColorRes(2131298208, 2131099836);
        }
    }
}
