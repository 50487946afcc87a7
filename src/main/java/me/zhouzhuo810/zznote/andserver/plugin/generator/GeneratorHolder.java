/*
 * Declares a final class with no fields, methods or explicit constructors.
 */
package me.zhouzhuo810.zznote.andserver.plugin.generator;

public final class GeneratorHolder {

}
