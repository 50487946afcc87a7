/*
 * Read-only holder of one download URL returned by Aliyun drive.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Aliyun drive reply with the download URL of a file.
 */
public class AliyunCloudGetDownloadUrlResult {

    private String url;

    public String getUrl() {
        return url;
    }
}
