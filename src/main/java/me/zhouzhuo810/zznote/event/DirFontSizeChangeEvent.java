package me.zhouzhuo810.zznote.event;

/**
 * 文件夹字体大小变化
 */
public class DirFontSizeChangeEvent {
}
