package me.zhouzhuo810.zznote.event;

/**
 * 长按事件
 */
public class LongClickEvent {
}
