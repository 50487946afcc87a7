package me.zhouzhuo810.zznote.event;

/**
 * 备份
 */
public class BackupEvent {
}
