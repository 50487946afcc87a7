package me.zhouzhuo810.zznote.event;

/**
 * 笔记搜索
 */
public class NoteSearchEvent {
}
