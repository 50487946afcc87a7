/*
 * Wraps a single int widget id that is passed to the constructor, with a getter and a setter to
 * read or replace it.
 */
package me.zhouzhuo810.zznote.event;

/**
 * 固定app widget
 */
public class PinAppWidgetEvent {

    public PinAppWidgetEvent(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    private int appWidgetId;
}
