package me.zhouzhuo810.zznote.event;

/**
 * 颜色码
 */
public class ColorCodeEvent {
}
