/* Small replacement for hjq Toast (com.hjq.toast, not served): makes the view a toast shows. */
package com.hjq.toast.style;

import android.content.Context;
import android.widget.TextView;

public interface IToastStyle {

    /** The toast's view; the text is put into it. */
    TextView createView(Context context);
}
