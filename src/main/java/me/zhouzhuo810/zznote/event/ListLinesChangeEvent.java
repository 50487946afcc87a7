package me.zhouzhuo810.zznote.event;

/**
 * 列表行数
 */
public class ListLinesChangeEvent {
}
