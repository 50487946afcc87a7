package me.zhouzhuo810.zznote.event;

/**
 * 刷新图片
 */
public class RefreshImgListEvent {
}
