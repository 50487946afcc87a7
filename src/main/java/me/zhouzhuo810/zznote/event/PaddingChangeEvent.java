package me.zhouzhuo810.zznote.event;

/**
 * 假边距变化
 */
public class PaddingChangeEvent {
}
