package me.zhouzhuo810.zznote.event;

/**
 * 网格变化
 */
public class GridLinesChangeEvent {
}
