package me.zhouzhuo810.zznote.event;

/**
 * 功能发生变化时
 */
public class FunctionOrderChangeEvent {
}
