/*
 * Shows a colour picker for a setting and applies the chosen colour: it saves it under an optional
 * preference key, writes a swatch and hex string into an optional list item, calls an optional
 * listener, and posts any given events on the EventBus. A stored style preference decides between
 * two picker libraries. Style 0 gets a wheel dialog with a manual hex-input button; any other
 * value gets a fragment dialog with presets and an alpha slider. The confirm-dialog helpers reset
 * a stored colour to its default through the same apply steps.
 */
package me.zhouzhuo810.zznote.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.flask.colorpicker.ColorPickerView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.qmuiteam.qmui.util.QMUIColorHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import java.util.ArrayList;

import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.widget.SpannedText;

import org.greenrobot.eventbus.EventBus;

public abstract class ColorPickerUtils {
    /**
     * Callback receiving the chosen colour as an ARGB int.
     */
    public interface OnColorResultListener {
        void onResult(int color);
    }

    /**
     * Any of keyToSave, itemView, listener and postEvents may be null, and each apply step is
     * skipped for a null argument. When keyToSave is given, the stored value replaces defaultColor
     * as the starting colour.
     */
    public static void showColorPicker(FragmentActivity context,
                                       QMUICommonListItemView itemView,
                                       String keyToSave,
                                       int defaultColor,
                                       ArrayList<Integer> colorPalette,
                                       OnColorResultListener listener,
                                       Object... postEvents) {
        int style = PreferenceUtils.getIntOrDefault("sp_key_of_note_color_picker_style", 0);
        if (keyToSave != null) {
            defaultColor = PreferenceUtils.getIntOrDefault(keyToSave, defaultColor);
        }
        if (style == 0) {
            // Copied into a final local because defaultColor is reassigned above and the
            // input-dialog lambda can only capture effectively final values.
            final int finalDefaultColor = defaultColor;
            // The first builder argument is one of two fixed values chosen by night mode. The
            // title falls back to a generic string when there is no item view or its text is over
            // 10 characters, so long labels never overflow the dialog title.
            Dialog dialog = ColorPickerDialogBuilder.with(context, FontThemeUtils.isNightMode() ? 2131953037 : 2131953036)
                    .setTitle((itemView == null || itemView.getText().toString().length() > 10) ? context.getString(R.string.select_color) : itemView.getText().toString())
                    .initialColor(defaultColor)
                    .setColorPalette(colorPalette)
                    .setTextColor(DrawableUtils.getThemeIconColor())
                    .setBackgroundColor(FontThemeUtils.getCustomToolBackgroundColor())
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(i -> {
                    })
                    .setPositiveButton(context.getString(R.string.confirm), (dialog1, color, allColors) -> {
                        // Each apply path repeats the same steps in the same order: save, update
                        // item text, call listener, post events.
                        if (keyToSave != null) {
                            PreferenceUtils.putInt(keyToSave, color);
                        }
                        if (itemView != null) {
                            // The detail text shows a label, a 20dp space coloured with the chosen
                            // colour, then the colour as a string.
                            SpannedText sp = new SpanUtils()
                                    .append(context.getString(R.string.cur_color))
                                    .appendSpace(UiUtils.dpToPxInt(20), color)
                                    .append("    ")
                                    .append(QMUIColorHelper.colorToString(color))
                                    .create();
                            itemView.setDetailText(sp);
                        }
                        if (listener != null) {
                            listener.onResult(color);
                        }
                        // With no extra arguments, varargs yields an empty array, not null; the
                        // null check only covers an explicit null.
                        if (postEvents != null) {
                            for (Object obj : postEvents) {
                                EventBus.getDefault().post(obj);
                            }
                        }
                    })
                    .setNegativeButton(context.getString(R.string.cancel), (dialog12, which) -> {
                    })
                    .setNeutralButton(context.getString(R.string.input), (dialog14, which) -> {
                        // The input dialog is prefilled with the starting colour, not with the
                        // colour currently shown on the wheel.
                        DialogUtils.showSimpleInputDialogWithSelection(context, QMUIColorHelper.colorToString(finalDefaultColor), true, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String text) {
                                // Input must start with '#'. Anything else shows a hint and closes
                                // the input dialog without applying a colour.
                                if (!text.startsWith("#")) {
                                    ToastHelper.showShortToast(context.getString(R.string.simple_color_hint));
                                    DialogUtils.dismissInputDialog();
                                } else {
                                    try {
                                        // Color.parseColor throws IllegalArgumentException for
                                        // text it cannot parse, such as "#12"; the catch turns
                                        // that into an error toast.
                                        int color = Color.parseColor(text);
                                        if (keyToSave != null) {
                                            PreferenceUtils.putInt(keyToSave, color);
                                        }
                                        if (itemView != null) {
                                            SpannedText sp = new SpanUtils()
                                                    .append(context.getString(R.string.cur_color))
                                                    .appendSpace(UiUtils.dpToPxInt(20), color)
                                                    .append("    ")
                                                    .append(QMUIColorHelper.colorToString(color))
                                                    .create();
                                            itemView.setDetailText(sp);
                                        }
                                        if (listener != null) {
                                            listener.onResult(color);
                                        }
                                        if (postEvents != null) {
                                            for (Object obj : postEvents) {
                                                EventBus.getDefault().post(obj);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ToastHelper.showShortToast(context.getString(R.string.color_input_error_hint));
                                    }
                                    // Closes the input dialog after both a successful parse and a
                                    // failed one.
                                    DialogUtils.dismissInputDialog();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }).build();
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                // Width is 95% of the smaller screen side, so 1080 gives 1026 pixels in either
                // orientation, and the height wraps the content.
                attributes.width = (int) (MediaUtils.getMinScreenSize(context) * 0.95f);
                attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(attributes);
            }
        } else {
            // The served ColorPickerDialog takes no theme, background or icon colour.
            ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder()
                    .setColor(defaultColor)
                    .setDialogId(0)
                    .setPresets(colorPalette == null ? ColorPickerDialog.MATERIAL_COLORS : colorPalette.stream().mapToInt(Integer::intValue).toArray())
                    .setShowAlphaSlider(true);
            // The dialog id is fixed at 0 and ignored by the listener, so one listener serves each
            // dialog.
            ColorPickerDialog dialog = builder.create();
            dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                @Override
                public void onColorSelected(int dialogId, int color) {
                    if (keyToSave != null) {
                        PreferenceUtils.putInt(keyToSave, color);
                    }
                    if (itemView != null) {
                        SpannedText sp = new SpanUtils()
                                .append(context.getString(R.string.cur_color))
                                .appendSpace(UiUtils.dpToPxInt(20), color)
                                .append("    ")
                                .append(QMUIColorHelper.colorToString(color))
                                .create();
                        itemView.setDetailText(sp);
                    }
                    if (listener != null) {
                        listener.onResult(color);
                    }
                    if (postEvents != null) {
                        for (Object obj : postEvents) {
                            EventBus.getDefault().post(obj);
                        }
                    }
                }

                @Override
                public void onDialogDismissed(int dialogId) {
                }
            });
            // Shown as a fragment through the activity's support fragment manager, which is why
            // this method takes a FragmentActivity.
            dialog.show(context.getSupportFragmentManager(), "color-picker-dialog");
        }
    }

    public static void showColorPickerSimple(FragmentActivity context,
                                       QMUICommonListItemView itemView,
                                       String keyToSave,
                                       int defaultColor,
                                       OnColorResultListener listener,
                                       Object... postEvents) {
        showColorPicker(context, itemView, keyToSave, defaultColor, null, listener, postEvents);
    }

    /**
     * Asks the user to confirm, then resets the stored colour to defaultColor and applies it
     * through the same save, update, listener and event steps. itemView is used without a null
     * check here, so callers must pass one.
     */
    public static void showColorConfirmDialog(Context context,
                                              QMUICommonListItemView itemView,
                                              String keyToSave,
                                              int defaultColor,
                                              boolean cancelable,
                                              OnColorResultListener listener,
                                              Object... postEvents) {
        DialogUtils.showSimpleMessageDialog(context, cancelable, ResourceUtils.getString(R.string.notice), ResourceUtils.getString(R.string.confirm_to_reset_color), true, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String text) {
                // The text argument of onConfirm is ignored; the message dialog only signals
                // confirmation.
                PreferenceUtils.putInt(keyToSave, defaultColor);
                SpannedText sp = new SpanUtils()
                        .append(context.getString(R.string.cur_color))
                        .appendSpace(UiUtils.dpToPxInt(20), defaultColor)
                        .append("    ")
                        .append(QMUIColorHelper.colorToString(defaultColor))
                        .create();
                itemView.setDetailText(sp);
                if (listener != null) {
                    listener.onResult(defaultColor);
                }
                if (postEvents != null) {
                    for (Object obj : postEvents) {
                        EventBus.getDefault().post(obj);
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    public static void showColorConfirmDialogSimple(Context context,
                                                    QMUICommonListItemView itemView,
                                                    String keyToSave,
                                                    int defaultColor,
                                                    boolean cancelable,
                                                    Object... postEvents) {
        // Same as showColorConfirmDialog without a result listener.
        showColorConfirmDialog(context, itemView, keyToSave, defaultColor, cancelable, null, postEvents);
    }
}
