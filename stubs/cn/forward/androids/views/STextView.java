/* Small replacement for cn.forward.androids (not served): STextView, a TextView (the library's
 * selector attributes are not used by the app). */
package cn.forward.androids.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class STextView extends AppCompatTextView {

    public STextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
