package me.zhouzhuo810.zznote.event;

/**
 * 列表文字大小变化
 */
public class ListFontSizeChangeEvent {
}
