/*
 * One page of notices with page index and page count. Each notice is read-only except its three
 * button counters, which have setters so a shown item can change them locally without reloading
 * the page.
 */
package me.zhouzhuo810.zznote.api.entity;

import java.util.List;

/**
 * One page of notices.
 */
public class NoticeRecordEntity {

    private List<DataEntity> rows;
    /**
     * indexPage and totalPage tell whether more pages remain.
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
     * One notice with its author, time, text, up to four pictures and the counts of the
     * "known", support and oppose buttons. publish marks a release notice with an APK link.
     */
    public static class DataEntity {

        private String id;
        private int noticeType;
        private String nickName;
        private String deviceId;
        private long createTimeMills;
        private String content;
        /**
         * Defaults to false when the reply leaves it out.
         */
        private boolean publish;
        private String apkUrl;
        /**
         * Four fixed picture slots rather than a list; each is null when that picture is missing.
         */
        private String imgOne;
        private String imgTwo;
        private String imgThree;
        private String imgFour;
        /**
         * Counters default to 0; the setters change only this object, not the server.
         */
        private int iKnownCount;
        /**
         * supportText and opposeText are the labels of the two buttons whose counts follow them.
         */
        private String supportText;
        private int supportCount;
        private String opposeText;
        private int opposeCount;

        public String getId() {
            return id;
        }

        public int getNoticeType() {
            return noticeType;
        }

        public String getNickName() {
            return nickName;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public long getCreateTimeMills() {
            return createTimeMills;
        }

        public String getContent() {
            return content;
        }

        public boolean isPublish() {
            return publish;
        }

        public String getApkUrl() {
            return apkUrl;
        }

        public String getImgOne() {
            return imgOne;
        }

        public String getImgTwo() {
            return imgTwo;
        }

        public String getImgThree() {
            return imgThree;
        }

        public String getImgFour() {
            return imgFour;
        }

        /**
         * Getter and setter names keep the lowercase i, as getiKnownCount and setiKnownCount.
         */
        public int getiKnownCount() {
            return iKnownCount;
        }

        public void setiKnownCount(int iKnownCount) {
            this.iKnownCount = iKnownCount;
        }

        public String getSupportText() {
            return supportText;
        }

        public int getSupportCount() {
            return supportCount;
        }

        /**
         * Replaces the count rather than adding to it, so callers pass the new total.
         */
        public void setSupportCount(int supportCount) {
            this.supportCount = supportCount;
        }

        public String getOpposeText() {
            return opposeText;
        }

        public int getOpposeCount() {
            return opposeCount;
        }

        /**
         * Like setSupportCount, this replaces the stored count.
         */
        public void setOpposeCount(int opposeCount) {
            this.opposeCount = opposeCount;
        }
    }
}
