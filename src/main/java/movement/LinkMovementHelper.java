/*
 * LinkMovementMethod shared as a single instance, so every view that uses it gets the same object.
 */
package movement;

import android.text.method.LinkMovementMethod;

/**
 * The one movement method of the Markdown previews: links in the text open on a tap.
 */
public class LinkMovementHelper extends LinkMovementMethod {

    private static LinkMovementHelper instance;

    public static LinkMovementHelper getInstance() {
        // Created on the first call; every later call returns that same object.
        if (instance == null) {
            instance = new LinkMovementHelper();
        }
        return instance;
    }
}
