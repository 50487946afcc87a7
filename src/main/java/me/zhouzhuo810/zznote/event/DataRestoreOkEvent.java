package me.zhouzhuo810.zznote.event;

/**
 * 还原完成
 */
public class DataRestoreOkEvent {
}
