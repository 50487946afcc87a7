/*
 * Called with the picker as o once it has closed, whichever way it closed.
 */
package pickerlistener;

/**
 * The picker was dismissed; o is the picker.
 */
public interface OnDismissListener {
    void onDismiss(Object o);
}
