/*
 * Read-only reply of Aliyun drive to a create call, holding the ids a later step needs and, for
 * uploads, the per-part upload URLs.
 */
package me.zhouzhuo810.zznote.api.entity;

import java.util.List;

/**
 * Aliyun drive reply to creating a file or folder. For an upload, part_info_list gives the
 * upload URL of each part; exist is set when a file of that name was already there.
 */
public class AliyunCloudCreateResult {

    private String drive_id;
    private String file_id;
    private String upload_id;
    /**
     * False when the field is absent, since that is the boolean default.
     */
    private boolean exist;
    /**
     * Null unless the reply lists parts; each entry gives the URL for one part in order.
     */
    private List<PartInfo> part_info_list;

    public String getDrive_id() {
        return drive_id;
    }

    public String getFile_id() {
        return file_id;
    }

    public String getUpload_id() {
        return upload_id;
    }

    public boolean isExist() {
        return exist;
    }

    public List<PartInfo> getPart_info_list() {
        return part_info_list;
    }

    /**
     * One part of an upload and the URL its bytes are sent to.
     */
    public static class PartInfo {

        private String upload_url;

        public String getUpload_url() {
            return upload_url;
        }
    }
}
