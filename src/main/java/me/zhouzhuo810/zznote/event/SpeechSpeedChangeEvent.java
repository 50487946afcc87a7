package me.zhouzhuo810.zznote.event;

/**
 * 语音合成速度改变
 */
public class SpeechSpeedChangeEvent {
}
