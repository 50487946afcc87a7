/*
 * An abstract class with no members, so it can't be instantiated and has nothing to call.
 */
package me.zhouzhuo810.zznote.utils;

public abstract class EmptyHelper {

}
