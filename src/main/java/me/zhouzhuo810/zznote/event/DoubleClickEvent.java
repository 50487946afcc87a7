package me.zhouzhuo810.zznote.event;

/**
 * 双击事件
 */
public class DoubleClickEvent {
}
