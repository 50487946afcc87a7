/*
 * Declares an empty abstract class that has no fields or methods.
 */
package me.zhouzhuo810.zznote.utils;

public abstract class BaseUtils {
}
