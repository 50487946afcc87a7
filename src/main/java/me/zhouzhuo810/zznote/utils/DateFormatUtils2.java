package me.zhouzhuo810.zznote.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class DateFormatUtils2 {


    private static final Object lock = new Object();

    private static Map formatCache = new HashMap();
    private static Thread ownerThread = null;
    private static ThreadLocal threadFormats = null;

    public static String format2(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return getDateFormat(pattern).format(date);
    }

    /**
     * Caches formats only for the most recent calling thread. When another thread calls, a fresh
     * ThreadLocal is created and the previous thread's cached formats are dropped. Calls are
     * serialised on the class lock.
     */
    private final static synchronized SimpleDateFormat getDateFormat(String pattern) {
        SimpleDateFormat sdf = null;
        if (ownerThread == null) {
            ownerThread = Thread.currentThread();
            threadFormats = new ThreadLocal();

            Map temp = new HashMap(2);
            sdf = new SimpleDateFormat(pattern);
            temp.put(pattern, sdf);
            threadFormats.set(temp);
        } else if (ownerThread == Thread.currentThread()) {
            // current thread already has a map; add the pattern if it is missing
            Map temp = (Map) threadFormats.get();
            if ((sdf = (SimpleDateFormat) temp.get(pattern)) == null) {
                sdf = new SimpleDateFormat(pattern);
                temp.put(pattern, sdf);
                threadFormats.set(temp);
            }
        } else {
            // another thread: start a fresh ThreadLocal for it
            ownerThread = Thread.currentThread();
            threadFormats = new ThreadLocal();
            // A newly created ThreadLocal has no value yet, so this branch always builds a new
            // map.
            Map temp = (Map) threadFormats.get();
            if (temp == null) {
                temp = new HashMap(2);
            }
            if ((sdf = (SimpleDateFormat) temp.get(pattern)) == null) {
                sdf = new SimpleDateFormat(pattern);
                temp.put(pattern, sdf);
            }
            threadFormats.set(temp);
        }
        return sdf;
    }

    public static String formatHourMinute(Date date) {
        return format2(date, "HH:mm");
    }

    /**
     * Returns null both for null input and when parsing throws.
     */
    public static Date parse2(String source, String inPattern) {
        if (source == null) return null;
        Date date = null;
        try {
            SimpleDateFormat df = getDateFormat(inPattern);
            date = df.parse(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }
}
