/*
 * Reply listing the entries of one dictionary; entries are read-only except choose, the only field
 * with a setter, so a list can mark picks on them.
 */
package me.zhouzhuo810.zznote.api.entity;

import java.util.List;

/**
 * Reply with the entries of one server-side dictionary (prices, remarks, fonts ...); code 1 means
 * success.
 */
public class DicListEntity {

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
     * One dictionary entry: id, name and up to four note values. choose is the pick state in a
     * list and is not sent by the server.
     */
    public static class DataEntity {

        private String id;
        private String dicName;
        /**
         * dicNote to dicNote4 are separate optional strings, each null when the reply omits it.
         */
        private String dicNote;
        private String dicNote2;
        private String dicNote3;
        private String dicNote4;
        /**
         * Defaults to false, so every entry starts unpicked when it is read.
         */
        private boolean choose;

        public String getId() {
            return id;
        }

        public String getDicName() {
            return dicName;
        }

        public String getDicNote() {
            return dicNote;
        }

        public String getDicNote2() {
            return dicNote2;
        }

        public String getDicNote3() {
            return dicNote3;
        }

        public String getDicNote4() {
            return dicNote4;
        }

        public boolean isChoose() {
            return choose;
        }

        /**
         * Sets the pick on this object only; a newly read entry starts false again.
         */
        public void setChoose(boolean choose) {
            this.choose = choose;
        }
    }
}
