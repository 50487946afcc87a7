package me.zhouzhuo810.zznote.event;

/**
 * 语音合成音调改变
 */
public class SpeechPitchChangeEvent {
}
