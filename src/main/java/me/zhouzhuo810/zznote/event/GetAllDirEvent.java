package me.zhouzhuo810.zznote.event;

/**
 * 获取全部文件夹
 */
public class GetAllDirEvent {
}
