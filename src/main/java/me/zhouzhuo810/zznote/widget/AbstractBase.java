/*
 * Declares an abstract class with no members, so it defines no behavior.
 */
package me.zhouzhuo810.zznote.widget;

public abstract class AbstractBase {
}
