package me.zhouzhuo810.zznote.event;

/**
 * 文件夹背景变化
 */
public class DirBgChangeEvent {
}
