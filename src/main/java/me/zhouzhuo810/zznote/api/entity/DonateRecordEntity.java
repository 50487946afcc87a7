/*
 * Read-only page of donation records, with the page index and page count for paging.
 */
package me.zhouzhuo810.zznote.api.entity;

import java.util.List;

/**
 * One page of donation records.
 */
public class DonateRecordEntity {

    private List<DataEntity> rows;
    /**
     * indexPage and totalPage let callers tell whether more pages remain.
     */
    private int indexPage;
    private int totalPage;

    public List<DataEntity> getRows() {
        return rows;
    }

    public int getIndexPage() {
        return indexPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    /**
     * One donation: nickname, amount, message and time.
     */
    public static class DataEntity {

        private String nickName;
        /**
         * A double amount, so it may show floating-point rounding when printed without formatting.
         */
        private double money;
        private String note;
        /**
         * A long time stamp; 0 when absent.
         */
        private long createTimeMills;

        public String getNickName() {
            return nickName;
        }

        public double getMoney() {
            return money;
        }

        public String getNote() {
            return note;
        }

        public long getCreateTimeMills() {
            return createTimeMills;
        }
    }
}
