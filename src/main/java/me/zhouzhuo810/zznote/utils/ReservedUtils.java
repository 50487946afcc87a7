/*
 * Declares an abstract class with no members, so it provides no behaviour.
 */
package me.zhouzhuo810.zznote.utils;

public abstract class ReservedUtils {

}
