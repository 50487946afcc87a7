/*
 * Declares an empty abstract class with no members in the utils package.
 */
package me.zhouzhuo810.zznote.utils;

public abstract class UtilsStub {
}
