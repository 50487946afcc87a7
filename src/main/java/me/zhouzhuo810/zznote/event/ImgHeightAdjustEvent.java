package me.zhouzhuo810.zznote.event;

/**
 * 图片高度自适应
 */
public class ImgHeightAdjustEvent {
}
