/*
 * An empty abstract class with no members to call.
 */
package me.zhouzhuo810.zznote.utils;

public abstract class PlaceholderUtils {
}
