package me.zhouzhuo810.zznote.event;

/**
 * 滑动栏设置改变
 */
public class SlideBarSettingChangeEvent {
}
