/*
 * Declares an empty abstract base class that defines no fields or methods.
 */
package markdown.tags;

public abstract class TagHandlerBase {
}
