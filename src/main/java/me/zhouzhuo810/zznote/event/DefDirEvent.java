package me.zhouzhuo810.zznote.event;

/**
 * 读取默认文件夹
 */
public class DefDirEvent {
}
