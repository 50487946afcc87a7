package me.zhouzhuo810.zznote.event;

/**
 * 检测还原文件
 */
public class CheckRestoreEvent {
}
