package me.zhouzhuo810.zznote.andserver.plugin.generator;

/**
 * Empty placeholder class in the generator package.
 */
public final class GeneratorStub {}
