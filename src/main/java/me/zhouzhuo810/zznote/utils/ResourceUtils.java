/*
 * Each method passes its resource id unchanged to the matching method of
 * me.zhouzhuo810.magpiex.utils.ResourceUtils and returns that result. The calls are fully
 * qualified because this class has the same simple name.
 */
package me.zhouzhuo810.zznote.utils;

public abstract class ResourceUtils {


    public static String getResourceString(int stringResId) {
        return me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(stringResId);
    }

    /**
     * 获取string数组资源
     */
    public static String[] getResourceStringArray(int arrayResId) {
        return me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(arrayResId);
    }

    /**
     * 获取int型资源
     */
    public static int getResourceInt(int intResId) {
        return me.zhouzhuo810.magpiex.utils.ResourceUtils.getInt(intResId);
    }

    /**
     * Returns the colour for a colour resource id.
     */
    public static int getColor(int colorResId) {
        return me.zhouzhuo810.magpiex.utils.ResourceUtils.getColor(colorResId);
    }
}
