package me.zhouzhuo810.zznote.event;

/**
 * 字体变化事件
 */
public class FontChangeEvent {
}
