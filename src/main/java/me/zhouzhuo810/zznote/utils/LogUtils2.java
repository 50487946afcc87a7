package me.zhouzhuo810.zznote.utils;

// Logging hooks; all of them do nothing.
public abstract class LogUtils2 {
    public static void logEvent(String event, String value) {
    }

    public static void logMessage(String message) {
    }

    public static void logDebug(String message) {
    }
}
