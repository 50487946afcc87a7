/*
 * Backs a single-choice list of backups, where each row shows the path, name, image name and a
 * checkbox always visible. Every getter scans the data in order and returns one field of the first
 * item whose chosen flag is set, or null when nothing is chosen or data is null. All getters use
 * the same scan, so when several items are flagged, they all describe the same first item.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudListResult;
import me.zhouzhuo810.zznote.common.bean.ChooseBackup;

public class ChooseBackupRvAdapter extends RvBaseAdapter<ChooseBackup> {

    public ChooseBackupRvAdapter(Context context, List<ChooseBackup> data) {
        super(context, data);
    }

    /**
     * For example, with items A (not chosen), B (chosen) and C (chosen), this returns B's path.
     */
    public String getChosenPath(){
        if (data != null){
            for (ChooseBackup datum : data) {
                if (datum.isChoosed()){
                    return datum.getPath();
                }
            }
        }
        return null;
    }

    public String getChosenName(){
        if (data != null){
            for (ChooseBackup datum : data) {
                if (datum.isChoosed()){
                    return datum.getName();
                }
            }
        }
        return null;
    }

    public String getChosenImagePath(){
        if (data != null){
            for (ChooseBackup datum : data) {
                if (datum.isChoosed()){
                    return datum.getImagePath();
                }
            }
        }
        return null;
    }

    public String getChosenImageName(){
        if (data != null){
            for (ChooseBackup datum : data) {
                if (datum.isChoosed()){
                    return datum.getImageName();
                }
            }
        }
        return null;
    }

    /**
     * Returns the entity held by the first chosen item, which may itself be null for items built
     * without one.
     */
    public AliyunCloudListResult.ItemsEntity getChosenEntity(){
        if (data != null){
            for (ChooseBackup datum : data) {
                if (datum.isChoosed()){
                    return datum.getEntity();
                }
            }
        }
        return null;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return 2131493289;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, ChooseBackup item, int position) {
        // Unlike BackupManageRvAdapter, an empty image name shows a resource string, and both text
        // colours are resolved here from nightMode.
        holder.setText(R.id.tv_path, item.getPath())
                .setText(2131298292, ResourceUtils.getString(2131888108)+item.getName())
                .setTextColor(2131298292, me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(nightMode?2131099837:2131099836))
                .setTextColor(2131298208, me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(nightMode?2131099837:2131099836))
                .setText(2131298208, ResourceUtils.getString(2131887151)+(TextUtils.isEmpty(item.getImageName())?ResourceUtils.getString(2131888580):item.getImageName()))
                .setChecked(R.id.cb_choose, item.isChoosed());
    }

}
