package me.zhouzhuo810.zznote.event;

/**
 * 图标颜色改变
 */
public class IconColorChangeEvent {
}
