/*
 * Read-only page of Aliyun drive items; callers walk items and use next_marker to decide whether
 * another page follows.
 */
package me.zhouzhuo810.zznote.api.entity;

import java.util.List;

/**
 * One page of an Aliyun drive folder listing; next_marker is empty on the last page.
 */
public class AliyunCloudListResult {

    /**
     * Null when the reply has no items field, which differs from an empty page.
     */
    private List<ItemsEntity> items;
    private String next_marker;

    public List<ItemsEntity> getItems() {
        return items;
    }

    public String getNext_marker() {
        return next_marker;
    }

    /**
     * One file or folder of the listing. url is the download URL when the listing gives one.
     */
    public static class ItemsEntity {

        private String drive_id;
        private String file_id;
        private String name;
        /**
         * Null when the listing omits a URL for this item.
         */
        private String url;

        public String getDrive_id() {
            return drive_id;
        }

        public String getFile_id() {
            return file_id;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
