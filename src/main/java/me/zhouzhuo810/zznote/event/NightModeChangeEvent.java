package me.zhouzhuo810.zznote.event;

/**
 * 夜间模式改变
 */
public class NightModeChangeEvent {
}
