package me.zhouzhuo810.zznote.event;

/**
 * 标题颜色变化
 */
public class TitleColorChangeEvent {
}
