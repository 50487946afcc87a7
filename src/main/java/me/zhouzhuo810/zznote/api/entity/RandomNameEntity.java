/*
 * Read-only reply whose data wraps a list of generated names.
 */
package me.zhouzhuo810.zznote.api.entity;

import java.util.List;

/**
 * Reply with generated names; code 1 means success.
 */
public class RandomNameEntity {

    private int code;
    private String msg;
    private DataEntity data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataEntity getData() {
        return data;
    }

    /**
     * The generated names.
     */
    public static class DataEntity {

        /**
         * Null, not empty, when the reply has no names, so check it before iterating.
         */
        private List<String> names;

        public List<String> getNames() {
            return names;
        }
    }
}
