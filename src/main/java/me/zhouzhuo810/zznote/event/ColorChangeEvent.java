package me.zhouzhuo810.zznote.event;

/**
 * 颜色改变刷新
 */
public class ColorChangeEvent {
}
