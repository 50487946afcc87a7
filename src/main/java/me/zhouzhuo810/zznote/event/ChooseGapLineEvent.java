package me.zhouzhuo810.zznote.event;

/**
 * 选择间隔行数
 */
public class ChooseGapLineEvent {
}
