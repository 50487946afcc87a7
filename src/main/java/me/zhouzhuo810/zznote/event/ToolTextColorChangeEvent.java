package me.zhouzhuo810.zznote.event;

/**
 * 工具文字颜色变化
 */
public class ToolTextColorChangeEvent {
}
