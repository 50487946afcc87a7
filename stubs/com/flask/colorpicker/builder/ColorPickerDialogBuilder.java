/* Small replacement for flask colorpicker (com.flask.colorpicker, not served): an AlertDialog with
 * the colour wheel, an optional row of palette colours, and a swatch of the colour chosen. */
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

import java.util.List;

public class ColorPickerDialogBuilder {

    private final AlertDialog.Builder builder;
    private final Context context;
    private final ColorPickerView pickerView;
    private final View swatch;
    private final LinearLayout root;
    private List<Integer> palette;
    private OnColorSelectedListener selectedListener;
    private Integer textColor;

    private ColorPickerDialogBuilder(Context context, int theme) {
        this.context = context;
        builder = new AlertDialog.Builder(context, theme);
        int pad = dp(16);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, 0);
        pickerView = new ColorPickerView(context);
        root.addView(pickerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        swatch = new View(context);
        LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32));
        swatchParams.topMargin = dp(8);
        root.addView(swatch, swatchParams);
        pickerView.setOnColorSelectedListener(color -> {
            showColor(color);
            if (selectedListener != null) {
                selectedListener.onColorSelected(color);
            }
        });
    }

    public static ColorPickerDialogBuilder with(Context context, int theme) {
        return new ColorPickerDialogBuilder(context, theme);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int initialColor) {
        pickerView.setInitialColor(initialColor);
        showColor(initialColor);
        return this;
    }

    /** Colours offered in a row under the wheel; null for none. */
    public ColorPickerDialogBuilder setColorPalette(List<Integer> colors) {
        palette = colors;
        return this;
    }

    /** Colour of the buttons' text. */
    public ColorPickerDialogBuilder setTextColor(int color) {
        textColor = color;
        return this;
    }

    public ColorPickerDialogBuilder setBackgroundColor(int color) {
        root.setBackgroundColor(color);
        return this;
    }

    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        pickerView.setWheelType(wheelType);
        return this;
    }

    /** Number of rings of the wheel. */
    public ColorPickerDialogBuilder density(int density) {
        pickerView.setDensity(density);
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        selectedListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, final ColorPickerClickListener onClickListener) {
        // allColors here always holds just the selected colour, once, whereas the library fills it
        // with the colours of all the picker's colour slots.
        builder.setPositiveButton(text, (dialog, which) -> onClickListener.onClick(dialog, pickerView.getSelectedColor(),
                new Integer[]{pickerView.getSelectedColor()}));
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        builder.setNegativeButton(text, onClickListener);
        return this;
    }

    public ColorPickerDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        builder.setNeutralButton(text, onClickListener);
        return this;
    }

    public AlertDialog build() {
        if (palette != null && !palette.isEmpty()) {
            HorizontalScrollView scroll = new HorizontalScrollView(context);
            LinearLayout row = new LinearLayout(context);
            for (final Integer color : palette) {
                View dot = new View(context);
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(color);
                circle.setStroke(1, Color.GRAY);
                dot.setBackground(circle);
                dot.setOnClickListener(v -> {
                    pickerView.setInitialColor(color);
                    showColor(color);
                    if (selectedListener != null) {
                        selectedListener.onColorSelected(color);
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(32), dp(32));
                lp.rightMargin = dp(8);
                row.addView(dot, lp);
            }
            scroll.addView(row);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(8);
            root.addView(scroll, root.indexOfChild(swatch), lp);
        }
        builder.setView(root);
        final AlertDialog dialog = builder.create();
        if (textColor != null) {
            dialog.setOnShowListener(d -> {
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button button = dialog.getButton(which);
                    if (button != null) {
                        button.setTextColor(textColor);
                    }
                }
            });
        }
        return dialog;
    }

    private void showColor(int color) {
        swatch.setBackgroundColor(color);
    }

    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }
}
