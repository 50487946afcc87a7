package me.zhouzhuo810.zznote.event;

/**
 * 描述：更新笔记列表事件
 */
public class UpdateNoteListEvent {
}
