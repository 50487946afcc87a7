/*
 * Binds views to theme attributes and recolours them when the theme changes. The Builder collects
 * each binding as an int triple of kind, view id and attribute id; create copies the list into the
 * holder. setTheme finds the host activity, applies the style, and picks a root view: the
 * fragment's view, or the window's decor view. It then resolves each bound attribute against the
 * host's theme and applies it to the view found under that root, either as a colour or as a
 * referenced resource.
 */
package theme;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Day/night binder of a screen: binds views (by id) to theme attributes, and on setTheme applies
 * the style to the activity and re-resolves each bound attribute from it onto its view.
 */
public class DisposableHolder {

    /**
     * Kind codes stored in the first slot of each binding triple.
     */
    private static final int TEXT_COLOR = 0;
    private static final int BACKGROUND = 1;

    private final Activity activity;
    private final Fragment fragment;
    /**
     * Each entry is {kind, view id, attribute id}, in the order the builder added them.
     */
    private final List<int[]> bindings;

    private DisposableHolder(Builder builder) {
        activity = builder.activity;
        fragment = builder.fragment;
        // Copied, so later calls on the builder do not change this holder.
        bindings = new ArrayList<>(builder.bindings);
    }

    /**
     * Applies the style to the activity's theme and colours every bound view from it.
     */
    public void setTheme(int styleId) {
        // A fragment that is not attached has no activity, and the call then does nothing.
        Activity host = activity != null ? activity : fragment.getActivity();
        if (host == null) {
            return;
        }
        host.setTheme(styleId);
        // A fragment's own view limits the lookup to its views; before that view exists, the whole
        // window is searched.
        View root = fragment != null && fragment.getView() != null
                ? fragment.getView() : host.getWindow().getDecorView();
        if (root == null) {
            return;
        }
        Resources.Theme theme = host.getTheme();
        TypedValue value = new TypedValue();
        for (int[] binding : bindings) {
            View view = root.findViewById(binding[1]);
            // resolveAttribute with true follows references. A view that is not found or an
            // attribute that does not resolve is skipped without error.
            if (view == null || !theme.resolveAttribute(binding[2], value, true)) {
                continue;
            }
            // For the colour literal types, value.data holds the ARGB colour; otherwise resourceId
            // can name a colour state list or a drawable.
            boolean isColor = value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
            if (binding[0] == TEXT_COLOR) {
                // A text-colour binding on a view that is not a TextView is ignored.
                if (!(view instanceof TextView)) {
                    continue;
                }
                if (isColor) {
                    ((TextView) view).setTextColor(value.data);
                } else if (value.resourceId != 0) {
                    ((TextView) view).setTextColor(ContextCompat.getColorStateList(host, value.resourceId));
                }
            } else {
                if (isColor) {
                    view.setBackgroundColor(value.data);
                } else if (value.resourceId != 0) {
                    // The resource can be a drawable or a colour, so it is set as a background
                    // resource, not as a colour.
                    view.setBackgroundResource(value.resourceId);
                }
            }
        }
    }

    public static class Builder {

        private final Activity activity;
        private final Fragment fragment;
        private final List<int[]> bindings = new ArrayList<>();

        public Builder(Activity activity) {
            this.activity = activity;
            this.fragment = null;
        }

        public Builder(Fragment fragment) {
            this.activity = null;
            this.fragment = fragment;
        }

        /**
         * The text colour of the TextView with the id comes from the theme attribute.
         */
        public Builder textColor(int viewId, int attrId) {
            bindings.add(new int[]{TEXT_COLOR, viewId, attrId});
            return this;
        }

        /**
         * The background of the view with the id comes from the theme attribute (a colour, or a
         * drawable it refers to).
         */
        public Builder backgroundColor(int viewId, int attrId) {
            bindings.add(new int[]{BACKGROUND, viewId, attrId});
            return this;
        }

        public DisposableHolder create() {
            return new DisposableHolder(this);
        }
    }
}
