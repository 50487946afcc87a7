/* Stand-in for the maker's library magpiex (not served): dialog with a title, a horizontal progress bar, its text and one cancel button. */
package me.zhouzhuo810.magpiex.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class OneBtnProgressDialog extends Dialog {

    public interface OnProgressListener {
        /**
         * The dialog's views, once created: the bar (max 100), its text and the button.
         */
        void onViewCreated(ProgressBar progressBar, TextView tvProgress, TextView btn);

        /**
         * The button was pressed; the dialog is dismissed.
         */
        void onCancel();
    }

    private final String title;
    private final String msg;
    private final String btnText;
    private final OnProgressListener listener;

    public OneBtnProgressDialog(Context context, String title, String msg, String btnText, OnProgressListener listener) {
        super(context);
        this.title = title;
        this.msg = msg;
        this.btnText = btnText;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView tvTitle = new TextView(context);
        tvTitle.setText(title);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        root.addView(tvTitle);

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.topMargin = pad;
        root.addView(progressBar, barLp);

        TextView tvProgress = new TextView(context);
        tvProgress.setText(msg);
        root.addView(tvProgress);

        TextView btn = new TextView(context);
        btn.setText(btnText != null ? btnText : context.getString(android.R.string.cancel));
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(pad, pad / 2, pad, pad / 2);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.gravity = Gravity.END;
        btnLp.topMargin = pad / 2;
        root.addView(btn, btnLp);
        btn.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        });

        setContentView(root);
        if (listener != null) {
            listener.onViewCreated(progressBar, tvProgress, btn);
        }
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
