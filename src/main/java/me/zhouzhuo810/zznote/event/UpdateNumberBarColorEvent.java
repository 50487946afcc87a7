package me.zhouzhuo810.zznote.event;

/**
 * 描述：更新数字栏颜色事件
 */
public class UpdateNumberBarColorEvent {
}
