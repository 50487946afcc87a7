package me.zhouzhuo810.zznote.event;

/**
 * 剪切
 */
public class CutEvent {
}
