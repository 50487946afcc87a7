/*
 * Run through AndServer's Executors by BackupRestorer.restoreFromCloud, it picks the newest WebDAV
 * backup and starts restoring it. It builds the ZzNote folder URL from the saved WebDAV URL,
 * creates the folder if missing, lists it newest first and collects up to four JSON backups with
 * their matching zips. The first one goes to RestoreRunnable on the UI thread; with none, complete
 * is posted and the refresh ended. A failed listing sends the user to the WebDAV settings screen.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.Intent;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.EventUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseBackup;
import me.zhouzhuo810.zznote.event.RestoreProgressEvent;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingWebDavActivity;

// WebDav 还原
class WebDavLoadTask implements Runnable {
    final BaseActivity activity;
    final SmartRefreshLayout refreshLayout;

    WebDavLoadTask(BaseActivity activity, SmartRefreshLayout refreshLayout) {
        this.activity = activity;
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void run() {
        // The URL gets exactly one slash before ZzNote, so a saved URL with or without a trailing
        // slash ends in /ZzNote.
        String url = PreferenceUtils.getString2("sp_key_of_webdav_url");
        webdav.WebDavClient sardine = activity.getSardine();
        if (url.endsWith("/")) {
            url = url + "ZzNote";
        } else {
            url = url + "/ZzNote";
        }

        // exists and createDirectory are outside the try, so only the listing's IOException leads
        // to the settings screen.
        if (!sardine.exists(url)) {
            sardine.createDirectory(url);
        }

        List<ChooseBackup> chooseBackups = new ArrayList<>();
        List<webdav.DavResource> list;
        try {
            // the listing call does not declare IOException but may still throw it
            if (false) {
                throw (IOException) null;
            }
            list = sardine.list(url);
        } catch (IOException e) {
            EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
            // The refresh layout, the toasts and startActivity are reached through runOnUiThread
            // because run executes on the executor's thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (refreshLayout != null) {
                        refreshLayout.finishRefresh();
                    }
                    ToastHelper.showShortToast(activity.getString(R.string.webdav_load_list_failed));
                    activity.startActivity(new Intent(activity, SettingWebDavActivity.class));
                    ToastHelper.showShortToast(activity.getString(R.string.config_webdav_hint));
                }
            });
            return;
        }
        if (list != null) {
            // Same ordering as the other WebDAV listings: newest modified first, with null entries
            // and undated entries first.
            Collections.sort(list, new Comparator<webdav.DavResource>() {
                @Override
                public int compare(webdav.DavResource o1, webdav.DavResource o2) {
                    if (o1 == null) return -1;
                    if (o2 == null) return 1;
                    if (o1.getModified() == null) return -1;
                    if (o2.getModified() == null) return 1;
                    return Long.compare(o2.getModified().getTime(), o1.getModified().getTime());
                }
            });
            for (webdav.DavResource file : list) {
                if (!file.isDirectory()) {
                    ChooseBackup backup = new ChooseBackup();
                    String fName = file.getName();
                    if (fName.endsWith(".json")) {
                        // Four entries are collected, but only the first is used; the cap only
                        // decides where the loop stops.
                        if (chooseBackups.size() < 4) {
                            String fPath = file.getPath();
                            String folder = fPath.substring(0, fPath.lastIndexOf(File.separator));
                            String endName = fName.substring(0, fName.indexOf(".")) + ".zip";
                            String dirPath = folder + File.separator + endName;
                            // The zip name is the JSON name up to its first dot plus .zip, in the
                            // same remote folder. Example: backup_1.json pairs with backup_1.zip.
                            if (BackupRestorer.hasZipNamed(endName, list)) {
                                backup.setImageName(endName);
                                backup.setImagePath(dirPath);
                            }

                            backup.setName(fName);
                            backup.setPath(fPath);
                            if (chooseBackups.isEmpty()) {
                                backup.setChoosed(true);
                            }
                            chooseBackups.add(backup);
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        if (!chooseBackups.isEmpty()) {
            ChooseBackup item = chooseBackups.get(0);
            String path = item.getPath();
            String imagePath = item.getImagePath();
            String name = item.getName();
            String imageName = item.getImageName();
            // Plain values are copied out of the chosen item, so RestoreRunnable does not need the
            // list.
            activity.runOnUiThread(new RestoreRunnable(this, path, imagePath, name, imageName));
        } else {
            // With no JSON backup the complete event is posted and only the refresh is ended; no
            // restore starts.
            EventUtils.post(new RestoreProgressEvent(RestoreProgressEvent.RestoreFileType.complete, 1, 1));
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (refreshLayout != null) {
                        refreshLayout.finishRefresh();
                    }
                }
            });
        }
    }
}
