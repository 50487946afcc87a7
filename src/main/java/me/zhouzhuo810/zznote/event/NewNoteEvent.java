package me.zhouzhuo810.zznote.event;

/**
 * 新建笔记
 */
public class NewNoteEvent {
}
