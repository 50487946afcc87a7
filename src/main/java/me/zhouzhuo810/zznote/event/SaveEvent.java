package me.zhouzhuo810.zznote.event;

/**
 * 保存
 */
public class SaveEvent {
}
