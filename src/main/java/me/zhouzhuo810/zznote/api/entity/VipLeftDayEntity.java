/*
 * Read-only reply of the VIP check. DataEntity mixes the VIP state with a set of ad settings, and
 * every field is reached only through plain getters.
 */
package me.zhouzhuo810.zznote.api.entity;

import java.util.List;

/**
 * Reply to the VIP check; code 1 means data holds the account state and the ad settings.
 */
public class VipLeftDayEntity {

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
     * VIP days left and whether VIP is forever, plus the ad settings sent with it.
     */
    public static class DataEntity {

        /**
         * leftDays and forever default to 0 and false when absent.
         */
        private int leftDays;
        private boolean forever;
        /**
         * The ad flags all default to false when the reply leaves them out.
         */
        private boolean customBtn;
        private boolean disableOAID;
        private boolean disableOneDay;
        private boolean bidding;
        /**
         * An int, 0 when absent.
         */
        private int price;
        /**
         * A list of position ids, null when absent; combinePosId is a single id kept apart from
         * it.
         */
        private List<String> posIds;
        private String combinePosId;
        /**
         * Both are long values, 0 when absent.
         */
        private long bgDelayTime;
        private long splashStartTime;
        /**
         * A raw string left unparsed here.
         */
        private String configJson;

        public int getLeftDays() {
            return leftDays;
        }

        public boolean isForever() {
            return forever;
        }

        public boolean isCustomBtn() {
            return customBtn;
        }

        public boolean isDisableOAID() {
            return disableOAID;
        }

        public boolean isDisableOneDay() {
            return disableOneDay;
        }

        public boolean isBidding() {
            return bidding;
        }

        public int getPrice() {
            return price;
        }

        public List<String> getPosIds() {
            return posIds;
        }

        public String getCombinePosId() {
            return combinePosId;
        }

        public long getBgDelayTime() {
            return bgDelayTime;
        }

        public long getSplashStartTime() {
            return splashStartTime;
        }

        public String getConfigJson() {
            return configJson;
        }
    }
}
