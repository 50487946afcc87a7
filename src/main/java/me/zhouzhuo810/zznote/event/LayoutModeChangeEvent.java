package me.zhouzhuo810.zznote.event;

/**
 * 布局模式变化事件
 */
public class LayoutModeChangeEvent {
}
