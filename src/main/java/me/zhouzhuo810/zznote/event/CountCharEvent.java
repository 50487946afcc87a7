package me.zhouzhuo810.zznote.event;

/**
 * 统计
 */
public class CountCharEvent {
}
