package me.zhouzhuo810.zznote.event;

/**
 * 刷新事件
 */
public class ReCreateEvent {
}
