/*
 * Declares an empty, final class that has no declared fields or methods.
 */
package me.zhouzhuo810.zznote.andserver.plugin.generator;

public final class Generator {
}
