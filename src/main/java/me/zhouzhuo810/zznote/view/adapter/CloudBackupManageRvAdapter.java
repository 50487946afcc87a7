/*
 * Lists backup files stored on a WebDAV server, one row per resource showing its kind, name, size
 * and modification time, with icon, divider and text colors taken from the inherited nightMode
 * flag.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;

import webdav.DavResource;

import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;

public class CloudBackupManageRvAdapter extends RvBaseAdapter<DavResource> {

    public CloudBackupManageRvAdapter(Context context, List<DavResource> datas) {
        super(context, datas);
    }

    @Override
    protected int getLayoutId(int position) {
        return R.layout.rv_item_cloud_backup;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, DavResource cloudBackupFile, int position) {
        // The resource's ETag goes into tv_pk. A name ending in ".json" is labelled as text and
        // any other name as images with audio, so "notes.json" shows as "文本：notes.json". Size is
        // formatted from the content length.
        holder.setText(R.id.tv_pk, cloudBackupFile.getEtag())
                .setText(2131298292, (cloudBackupFile.getName().endsWith(".json") ? "文本：" : "图片(含音频)：") + cloudBackupFile.getName())
                .setText(R.id.tv_size, FileUtils.formatFileSize(cloudBackupFile.getContentLength()))
                .setText(R.id.tv_time, DateTimeUtils.formatDateTimeOfDate(cloudBackupFile.getModified()));
        // Both branches set the same three views, so a recycled row never keeps the other theme's
        // icon, divider or text color.
        if (nightMode) {
            holder.setBackgroundRes(R.id.iv_icon, R.drawable.icon_round_backup_night2);
            holder.setBackgroundRes(R.id.v_divider, R.color.colorWhite15);
            holder.setTextColorRes(2131298292, R.color.colorWhite50);
        } else {
            holder.setBackgroundRes(R.id.iv_icon, R.drawable.icon_round_backup2);
            holder.setBackgroundRes(R.id.v_divider, 2131099782);
            holder.setTextColorRes(2131298292, R.color.colorBlack50);
        }
    }

}
