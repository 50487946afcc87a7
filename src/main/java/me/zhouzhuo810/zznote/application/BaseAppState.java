/*
 * Declares an empty abstract base class with no members or behavior.
 */
package me.zhouzhuo810.zznote.application;

public abstract class BaseAppState {
}
