package me.zhouzhuo810.zznote.event;

/**
 * 时间线行数
 */
public class TimeLinesChangeEvent {
}
