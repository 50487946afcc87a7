package me.zhouzhuo810.zznote.event;

/**
 * 列表背景变化
 */
public class ListBgChangeEvent {
}
