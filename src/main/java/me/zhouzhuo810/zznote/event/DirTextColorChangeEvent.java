package me.zhouzhuo810.zznote.event;

/**
 * 文件夹文字颜色变化
 */
public class DirTextColorChangeEvent {
}
