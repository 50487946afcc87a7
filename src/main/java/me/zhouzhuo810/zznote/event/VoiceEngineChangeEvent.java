package me.zhouzhuo810.zznote.event;

/**
 * 描述：语音引擎改变事件
 */
public class VoiceEngineChangeEvent {
}
