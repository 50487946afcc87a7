/*
 * Carries the newest WebDAV backup chosen by WebDavLoadTask to the UI thread. There it starts
 * BackupRestorer.restoreWebDavFiles with the task's activity and refresh layout; a null imagePath
 * and imageName mean there is no image zip to download.
 */
package me.zhouzhuo810.zznote.utils;

// WebDav 还原
class RestoreRunnable implements Runnable {
    final String path;
    final String imagePath;
    final String name;
    final String imageName;
    final WebDavLoadTask loadTask;

    RestoreRunnable(WebDavLoadTask loadTask, String path, String imagePath, String name, String imageName) {
        this.loadTask = loadTask;
        this.path = path;
        this.imagePath = imagePath;
        this.name = name;
        this.imageName = imageName;
    }

    @Override
    public void run() {
        BackupRestorer.restoreWebDavFiles(loadTask.activity, path, imagePath, name, imageName, loadTask.refreshLayout);
    }
}
