/*
 * A dialog holding only a progress bar, which outside touches cannot close and which reports
 * itself to PopupManager when shown and when dismissed.
 */
package loading;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import me.zhouzhuo810.zznote.R;
import popup.PopupManager;

/**
 * A spinner shown over the screen while work runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.custom_dialog);
        setContentView(new ProgressBar(context));
        setCanceledOnTouchOutside(false);
        setOnDismissListener(dialog -> PopupManager.onDismissed(this));
    }

    @Override
    public void show() {
        super.show();
        // Reported only after the dialog is up, pairing with the dismiss listener set in the
        // constructor.
        PopupManager.onShown(this);
    }
}
