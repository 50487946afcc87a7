/*
 * Read-only holder of the drive id from the user info reply; null if the reply has none.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Aliyun drive reply with the signed-in user's drives; default_drive_id is the drive backups go
 * to.
 */
public class AliyunCloudUserResult {

    private String default_drive_id;

    public String getDefault_drive_id() {
        return default_drive_id;
    }
}
