package me.zhouzhuo810.zznote.event;

/**
 * 图片间隔行数
 */
public class ImgTextLinesChangeEvent {
}
