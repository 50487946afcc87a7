/*
 * Supplies one piece of text, as a CharSequence so it can carry spans.
 */
package label;

public interface LabelProvider {
    public CharSequence getText();
}
