package me.zhouzhuo810.zznote.event;

/**
 * 返回事件
 */
public class BackEvent {
}
