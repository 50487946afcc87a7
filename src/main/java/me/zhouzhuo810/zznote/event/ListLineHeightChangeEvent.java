package me.zhouzhuo810.zznote.event;

/**
 * 列表行高变化
 */
public class ListLineHeightChangeEvent {
}
