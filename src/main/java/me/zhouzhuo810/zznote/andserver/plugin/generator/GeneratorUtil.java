/*
 * Declares a final class with no members, so it cannot be subclassed.
 */
package me.zhouzhuo810.zznote.andserver.plugin.generator;

public final class GeneratorUtil {
}
