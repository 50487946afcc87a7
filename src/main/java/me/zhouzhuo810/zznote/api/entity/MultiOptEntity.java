/*
 * Read-only reply whose data is a list of actions, each made of a label, a type string and a
 * target string.
 */
package me.zhouzhuo810.zznote.api.entity;

import java.util.List;

/**
 * Reply with the operation entries shown on the notice screen; code 1 means success.
 */
public class MultiOptEntity {

    private int code;
    private String msg;
    private List<DataEntity> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataEntity> getData() {
        return data;
    }

    /**
     * One entry: the text shown, the action type (app, miniProgram, webIn, webOut, appStore) and
     * its target.
     */
    public static class DataEntity {

        private String showContent;
        /**
         * A plain String, so an unknown type is not rejected here; whoever reads it decides what
         * to do.
         */
        private String optType;
        /**
         * What this target is depends on optType.
         */
        private String optContent;

        public String getShowContent() {
            return showContent;
        }

        public String getOptType() {
            return optType;
        }

        public String getOptContent() {
            return optContent;
        }
    }
}
