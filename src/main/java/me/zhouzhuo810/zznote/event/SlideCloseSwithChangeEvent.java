package me.zhouzhuo810.zznote.event;

/**
 * 滑动关闭开关改变
 */
public class SlideCloseSwithChangeEvent {
}
