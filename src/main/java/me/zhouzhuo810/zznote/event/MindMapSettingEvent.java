package me.zhouzhuo810.zznote.event;

/**
 * 思维导图设置改变
 */
public class MindMapSettingEvent {


}
