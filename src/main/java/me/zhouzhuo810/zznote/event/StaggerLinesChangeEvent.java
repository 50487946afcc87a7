package me.zhouzhuo810.zznote.event;

/**
 * 瀑布流行数改变
 */
public class StaggerLinesChangeEvent {
}
