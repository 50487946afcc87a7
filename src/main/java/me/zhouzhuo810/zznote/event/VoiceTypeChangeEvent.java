package me.zhouzhuo810.zznote.event;

/**
 * 描述：语音类型变更事件
 */
public class VoiceTypeChangeEvent {
}
