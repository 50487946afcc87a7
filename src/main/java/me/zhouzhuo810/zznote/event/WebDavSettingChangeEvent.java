package me.zhouzhuo810.zznote.event;

/**
 * 描述：WebDav设置改变事件
 */
public class WebDavSettingChangeEvent {
}
