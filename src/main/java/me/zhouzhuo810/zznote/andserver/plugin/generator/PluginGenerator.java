/*
 * An empty final class with no fields or methods, so it carries no behavior.
 */
package me.zhouzhuo810.zznote.andserver.plugin.generator;

public final class PluginGenerator {
}
