/*
 * Declares an empty class that has no fields or methods.
 */
package me.zhouzhuo810.zznote.andserver.plugin.generator;

/**
 * Marked final, so no other class can extend it.
 */
public final class AndServerPluginGenerator {
}
