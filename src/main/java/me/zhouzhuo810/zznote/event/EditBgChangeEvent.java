package me.zhouzhuo810.zznote.event;

/**
 * 编辑背景变化
 */
public class EditBgChangeEvent {
}
