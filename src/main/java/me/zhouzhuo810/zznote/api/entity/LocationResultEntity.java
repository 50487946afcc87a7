/*
 * Read-only reply holding a structured address split into province, city, district, street and
 * street number.
 */
package me.zhouzhuo810.zznote.api.entity;

/**
 * Reply with the address of a location; code 1 means data holds it.
 */
public class LocationResultEntity {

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
     * Address parts.
     */
    public static class DataEntity {

        /**
         * Each part is a separate string, null when the reply omits it, so joining them needs null
         * checks.
         */
        private String province;
        private String city;
        private String district;
        private String street;
        /**
         * The getter keeps the underscore, as getStreet_number.
         */
        private String street_number;

        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }

        public String getDistrict() {
            return district;
        }

        public String getStreet() {
            return street;
        }

        public String getStreet_number() {
            return street_number;
        }
    }
}
