package me.zhouzhuo810.zznote.event;

/**
 * 查找替换
 */
public class FindAndReplaceEvent {
}
