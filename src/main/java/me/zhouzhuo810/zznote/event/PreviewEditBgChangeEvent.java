package me.zhouzhuo810.zznote.event;

/**
 * 预览编辑背景变化
 */
public class PreviewEditBgChangeEvent {
}
