package me.zhouzhuo810.zznote.event;

/**
 * 图片边框变化
 */
public class ImgBorderChangeEvent {
}
