package me.zhouzhuo810.zznote.event;

/**
 * 恢复
 */
public class RestoreEvent {
}
