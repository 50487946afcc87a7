/*
 * Declares an empty generator class in the plugin's generator package.
 */
package me.zhouzhuo810.zznote.andserver.plugin.generator;

/**
 * Final, so no subclass can extend it.
 */
public final class AndServerGenerator {
}
