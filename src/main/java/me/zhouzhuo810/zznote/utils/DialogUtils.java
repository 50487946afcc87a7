/*
 * Builds and tracks the app's modal dialogs. Each show method inflates a layout, scales it with
 * magpiex ResourceUtils.scaleView, tints it for dark or light mode, wires its buttons to a
 * listener interface, and opens it in a Dialog styled custom_dialog. The open dialog of each kind
 * sits in a static field. Most show methods first call the matching dismiss method, and each
 * dialog's dismiss listener nulls its field, so the is...Showing checks and the next show call see
 * an empty slot. Some fields are shared: six methods use editDialog, three use messageDialog and
 * two use dualInputDialog, so opening one closes another. All work touches Views and creates
 * Handlers on the calling thread, so calls need a thread with a Looper, normally the main thread.
 */
package me.zhouzhuo810.zznote.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import me.zhouzhuo810.zznote.R;

import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.ActivityUtils;
import me.zhouzhuo810.zznote.common.bean.ChooseDirColorEntity;
import me.zhouzhuo810.zznote.view.adapter.ChooseDirColorRvAdapter;
import me.zhouzhuo810.zznote.widget.FingerPrinterView;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.theme.CustomFontCheckBox;

/**
 * Declared abstract and holding only static members, so it is used through its static methods and
 * is never instantiated directly.
 */
public abstract class DialogUtils {

    /**
     * One static slot per dialog kind. A show call on a slot normally dismisses whatever the slot
     * holds before building a new dialog; the bottom sheet and the view dialogs instead return
     * early while theirs is showing. The slots keep a Dialog, and so its Context, alive until they
     * are cleared by a dismiss method or by the dialog's own dismiss listener.
     */
    private static Dialog findReplaceDialog;
    private static Dialog replaceDialog;
    private static Dialog validatedDialog;
    private static Dialog bottomSheetDialog;
    private static Dialog viewDialog;
    private static Dialog secureViewDialog;

    private static Dialog secureContentDialog;
    /**
     * Shared by showEditDialog, showPlainEditDialog, showEditDialogWithInputType,
     * showColorPickDialog, showHintInputDialog and showDualInputDialog, so at most one of these is
     * tracked at a time and opening any of them closes the one before.
     */
    private static Dialog editDialog;
    /**
     * Shared by showMessageDialog, showHtmlMessageDialog and showScrollableMessageDialog, and
     * through it by showSimpleMessageDialog.
     */
    private static Dialog messageDialog;
    private static Dialog checkDialog;
    /**
     * The view inflated by the latest showFingerprintDialog call, handed out by
     * getFingerPrinterView. dismissFingerprintDialog does not clear it, so it keeps pointing at
     * the last inflated view after that dialog closes.
     */
    private static FingerPrinterView fingerprintView;
    private static Dialog fingerprintDialog;
    /**
     * Used only by showSimpleInputDialogWithSelection, whose Done button leaves the dialog open,
     * so callers close it through dismissInputDialog.
     */
    private static Dialog inputDialog;
    /**
     * Shared by showNumberInputDialog and showReplaceWithCheckDialog; showDualInputDialog uses
     * editDialog, not this field.
     */
    private static Dialog dualInputDialog;

    /**
     * The same pattern is used by every dismiss method below. Dialog.dismiss can throw, for
     * example when the window has already gone away with its activity. The catch prints the
     * exception. Because the null assignment comes after dismiss, a throw leaves the field set.
     * Calling it again with an empty slot does nothing.
     */
    public static void dismissSecureViewDialog() {
        try {
            if (secureViewDialog != null) {
                secureViewDialog.dismiss();
                secureViewDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Closes only the secure content slot; the secure view slot is separate, so both dialogs can
     * be open and each needs its own dismiss call.
     */
    public static void dismissSecureContentDialog() {
        try {
            if (secureContentDialog != null) {
                secureContentDialog.dismiss();
                secureContentDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called first by all three message dialog builders and by their buttons, so a message dialog
     * of any variant is closed here.
     */
    public static void dismissMessageDialog() {
        try {
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the check dialog's Cancel button and by its Done button once the input passes the
     * check.
     */
    public static void dismissCheckDialog() {
        try {
            if (checkDialog != null) {
                checkDialog.dismiss();
                checkDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by all three buttons of the find-replace dialog after they notify the listener.
     */
    public static void dismissFindReplaceDialog() {
        try {
            if (findReplaceDialog != null) {
                findReplaceDialog.dismiss();
                findReplaceDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears only the dialog slot. fingerprintView still holds the last view, and the dismiss
     * listener passed to showFingerprintDialog is the caller's own, so it does not clear this
     * slot.
     */
    public static void dismissFingerprintDialog() {
        try {
            if (fingerprintDialog != null) {
                fingerprintDialog.dismiss();
                fingerprintDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The only path that closes the selection input dialog after Done, because that button reports
     * the text without dismissing.
     */
    public static void dismissInputDialog() {
        try {
            if (inputDialog != null) {
                inputDialog.dismiss();
                inputDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes whichever of the number input or the replace-with-check dialog currently owns the
     * shared slot.
     */
    public static void dismissDualInputDialog() {
        try {
            if (dualInputDialog != null) {
                dualInputDialog.dismiss();
                dualInputDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * showViewDialog sets no dismiss listener, so viewDialog can still hold a dialog the user
     * already closed; the isShowing test separates that case from one that is open.
     */
    public static boolean isViewDialogShowing() {
        return viewDialog != null && viewDialog.isShowing();
    }

    /**
     * Null-safe: the slot is nulled when the dialog closes, and isShowing also covers a dialog
     * that was built but not yet shown.
     */
    public static boolean isSecureViewDialogShowing() {
        return secureViewDialog != null && secureViewDialog.isShowing();
    }

    /**
     * Used by showSecureContentDialog to ignore a second request while one is on screen.
     */
    public static boolean isSecureContentDialogShowing() {
        return secureContentDialog != null && secureContentDialog.isShowing();
    }

    /**
     * Used by showBottomSheet to ignore a second request while a sheet is visible.
     */
    public static boolean isBottomSheetShowing() {
        return bottomSheetDialog != null && bottomSheetDialog.isShowing();
    }

    /**
     * Asks the input method to show the soft keyboard for the given view, with flags 0 so it is
     * not forced. A missing InputMethodManager is skipped. Callers request focus on the field
     * beforehand and call this from a delayed Runnable.
     */
    private static void showKeyboard(Context context, View view) {
        InputMethodManager imm = ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE));
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    public static void showEditDialog(Context context, boolean isDark, String label, String hint, String content, boolean touchOutSideDismiss, TextInputListener listener, DialogInterface.OnDismissListener dismissListener) {
        // Because the slot is shared, this closes any open dialog from the other edit-slot methods
        // and fires that dialog's own dismiss listener. Afterwards the slot is normally null, so
        // the creation block below builds a fresh Dialog around this call's view and listeners.
        dismissEditDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
        // Every layout in this class goes through magpiex ResourceUtils.scaleView right after
        // inflation, before any view is tinted or filled.
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
        // Two views found by raw numeric id get the night or day line color. Several layouts here
        // use the same pair of ids.
        view.findViewById(2131297503).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        view.findViewById(2131297504).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        EditText et = view.findViewById(R.id.et_2);
        DrawableUtils.setViewBackgroundColor(et, DrawableUtils.getThemeIconColor());
        et.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        TextView hintLabel = view.findViewById(R.id.hint_label);
        // Focus is set before the text so that the delayed keyboard request targets this field.
        et.requestFocus();
        if (hint != null) {
            hintLabel.setVisibility(View.VISIBLE);
            hintLabel.setText(hint);
        }
        // Selects the whole prefilled text so typing replaces it; for "Notes" the selection is 0
        // to 5. A null content leaves the field empty.
        if (content != null) {
            et.setText(content);
            et.setSelection(0, content.length());
        }

        TextView tv = view.findViewById(R.id.tv_title);
        tv.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        tv.setText(label);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        cancel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        TextView done = view.findViewById(R.id.done_2);
        // The listener hears about the cancel before the dialog closes; the dismiss then runs the
        // caller's dismissListener through the onDismiss handler below.
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissEditDialog();
        });
        // The trimmed text reaches the listener on every tap, even when empty, but the dialog
        // closes only when it is non-empty. For input "  " the listener gets onConfirm("") and the
        // dialog stays open, so the caller decides how to react to a blank name.
        done.setOnClickListener(v -> {
            String s = et.getText().toString().trim();

            if (listener != null) {
                listener.onConfirm(s);
            }
            if (!TextUtils.isEmpty(s)) {
                dismissEditDialog();
            }
        });
        if (editDialog == null) {
            editDialog = new Dialog(context, R.style.custom_dialog);
            editDialog.setContentView(view);
            // Runs for any way the dialog closes: buttons, back key or a tap outside. It forwards
            // to the caller's listener first and then frees the slot for the next show call.
            editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    editDialog = null;
                }
            });
            // Full screen width and content height. The attributes are edited in place and pushed
            // through onWindowAttributesChanged. A null window skips the sizing and leaves the
            // style's defaults.
            Window window = editDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                editDialog.onWindowAttributesChanged(layoutParams);
            }
            // When true, a tap outside the window cancels the dialog, which still runs the dismiss
            // listener above but not listener.onCancel.
            editDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

            // The Handler binds to the calling thread's Looper. The keyboard request fires 300 ms
            // later, after the show call below has run, and uses the field captured from this
            // call.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(context, et);
                }
            }, 300);

        }
        // Shows the dialog only if it is not already visible; with the slot cleared above this
        // normally shows the newly built dialog.
        if (!editDialog.isShowing()) {
            editDialog.show();
        }

    }

    /**
     * Same layout and slot as showEditDialog but without a hint label. Done always closes the
     * dialog, even for blank input: "  " gives onConfirm("") and then a dismiss.
     */
    public static void showPlainEditDialog(Context context, boolean isDark, String label, String content, boolean touchOutSideDismiss, TextInputListener listener, DialogInterface.OnDismissListener dismissListener) {
        dismissEditDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
        view.findViewById(2131297503).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        view.findViewById(2131297504).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        EditText et = view.findViewById(R.id.et_2);
        DrawableUtils.setViewBackgroundColor(et, DrawableUtils.getThemeIconColor());
        et.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        et.requestFocus();
        if (content != null) {
            et.setText(content);
            et.setSelection(0, content.length());
        }

        TextView tv = view.findViewById(R.id.tv_title);
        tv.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        tv.setText(label);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        cancel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        TextView done = view.findViewById(R.id.done_2);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissEditDialog();
        });
        // Unlike showEditDialog, an empty trimmed value still closes the dialog after the listener
        // runs.
        done.setOnClickListener(v -> {
            String s = et.getText().toString().trim();

            if (listener != null) {
                listener.onConfirm(s);
            }
            dismissEditDialog();
        });
        if (editDialog == null) {
            editDialog = new Dialog(context, R.style.custom_dialog);
            editDialog.setContentView(view);
            editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    editDialog = null;
                }
            });
            Window window = editDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                editDialog.onWindowAttributesChanged(layoutParams);
            }
            editDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(context, et);
                }
            }, 300);

        }
        if (!editDialog.isShowing()) {
            editDialog.show();
        }

    }

    /**
     * Variant of showEditDialog that can mask the input. It colors the hint label and, unlike the
     * other edit builders, does not tint the two line views.
     */
    public static void showEditDialogWithInputType(Context context, boolean isDark, boolean isPwd, String label, String hint, String content, boolean touchOutSideDismiss, TextInputListener listener, DialogInterface.OnDismissListener dismissListener) {
        dismissEditDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
        EditText et = view.findViewById(R.id.et_2);
        DrawableUtils.setViewBackgroundColor(et, DrawableUtils.getThemeIconColor());
        et.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        TextView hintLabel = view.findViewById(R.id.hint_label);
        // The hint label gets the night or day hint color whether or not a hint is supplied; it
        // becomes visible only when hint is non-null.
        hintLabel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.hint_night : R.color.hint_day));
        et.requestFocus();
        if (hint != null) {
            hintLabel.setVisibility(View.VISIBLE);
            hintLabel.setText(hint);
        }
        // Replaces the layout's input type with plain text plus password variation, so the
        // characters are masked. It runs before setText, so the prefilled content is also masked.
        if (isPwd) {
            et.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        if (content != null) {
            et.setText(content);
            et.setSelection(0, content.length());
        }

        TextView tv = view.findViewById(R.id.tv_title);
        tv.setText(label);
        tv.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        TextView cancel = view.findViewById(R.id.tv_cancel);
        cancel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        TextView done = view.findViewById(R.id.done_2);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissEditDialog();
        });
        // Done always closes, passing the trimmed text even when empty.
        done.setOnClickListener(v -> {
            String s = et.getText().toString().trim();
            if (listener != null) {
                listener.onConfirm(s);
            }
            dismissEditDialog();
        });
        if (editDialog == null) {
            editDialog = new Dialog(context, R.style.custom_dialog);
            editDialog.setContentView(view);
            editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    editDialog = null;
                }
            });
            Window window = editDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                editDialog.onWindowAttributesChanged(layoutParams);
            }
            editDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(context, et);
                }
            }, 300);

        }
        if (!editDialog.isShowing()) {
            editDialog.show();
        }
    }

    /**
     * Lets the user edit a text and pick one color from a grid built from the dir_colors string
     * array. Done reports both. It shares the edit slot, so it closes any open edit-style dialog.
     */
    public static void showColorPickDialog(Context context, boolean isDark, String content, int color, boolean touchOutSideDismiss, ColorPickListener listener) {
        dismissEditDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color_pick, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
        view.findViewById(2131297503).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        view.findViewById(2131297504).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        EditText et = view.findViewById(R.id.et_2);
        DrawableUtils.setViewBackgroundColor(et, DrawableUtils.getThemeIconColor());
        et.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        et.requestFocus();
        if (content != null) {
            et.setText(content);
            et.setSelection(0, content.length());
        }
        RecyclerView rv = view.findViewById(R.id.rv_2);
        // Each string is parsed with Color.parseColor, which throws IllegalArgumentException for a
        // format it does not know, so the array must hold forms such as "#RRGGBB".
        String[] chooseColorStr = context.getResources().getStringArray(R.array.dir_colors);
        List<ChooseDirColorEntity> colorEntities = new ArrayList<>();
        for (int i = 0; i < chooseColorStr.length; i++) {
            int resultColor = Color.parseColor(chooseColorStr[i]);
            // Exact int match, alpha included: a color of 0xFFFF0000 marks the entry parsed from
            // "#FF0000" as chosen. A color absent from the array leaves no entry chosen.
            if (resultColor == color) {
                colorEntities.add(new ChooseDirColorEntity(true, resultColor));
            } else {
                colorEntities.add(new ChooseDirColorEntity(false, resultColor));
            }
        }

        ChooseDirColorRvAdapter adapter = new ChooseDirColorRvAdapter(context, colorEntities);
        TextView tv = view.findViewById(R.id.tv_title);
        tv.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        TextView cancel = view.findViewById(R.id.tv_cancel);
        cancel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        TextView done = view.findViewById(R.id.done_2);
        // Single selection: every entry is cleared and the tapped one marked, then the whole grid
        // is redrawn. A null list or a position outside 0 to size-1 is ignored.
        adapter.setOnItemClickListener((v, position) -> {
            List<ChooseDirColorEntity> data = adapter.getData();
            if (data == null) {
                return;
            }
            if (position >= 0 && position < data.size()) {
                for (ChooseDirColorEntity entity : data) {
                    entity.setChoose(false);
                }
                data.get(position).setChoose(true);
                adapter.notifyDataSetChanged();
            }
        });
        // FixGridLayoutManager is built with span count 2 and horizontal orientation.
        rv.setLayoutManager(new FixGridLayoutManager(context, 2, RecyclerView.HORIZONTAL, false));
        rv.setAdapter(adapter);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissEditDialog();
        });
        rv.setAdapter(adapter);
        // The text is passed untrimmed, together with the color the adapter reports as chosen, and
        // the dialog always closes.
        done.setOnClickListener(v -> {
            String s = et.getText().toString();

            if (listener != null && adapter != null) {
                listener.onConfirm(s, adapter.getChosenColor());
            } else if (listener != null) {
                listener.onConfirm(s, 0);
            }
            dismissEditDialog();
        });
        if (editDialog == null) {
            editDialog = new Dialog(context, R.style.custom_dialog);
            editDialog.setContentView(view);
            // This builder takes no external dismiss listener; closing only frees the slot.
            editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    editDialog = null;
                }
            });
            Window window = editDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                editDialog.onWindowAttributesChanged(layoutParams);
            }
            editDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(context, et);
                }
            }, 300);

        }
        if (!editDialog.isShowing()) {
            editDialog.show();
        }
    }

    /**
     * Shows two text fields, a source (et1) and a replacement (et2). Done reports both texts and
     * the cursor position in the source. It uses its own slot and closes any earlier replace
     * dialog first.
     */
    public static void showReplaceDialog(Context context, boolean isDark, String label, String hint1, String hint2, String content, String replace, int pos, boolean touchOutSideDismiss, ReplaceTextListener listener, DialogInterface.OnDismissListener dismissListener) {
        dismissReplaceDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_replace, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        // Two views found by raw numeric id are tinted with the theme icon color from
        // DrawableUtils.
        DrawableUtils.setViewBackgroundColor(view.findViewById(2131297574), DrawableUtils.getThemeIconColor());
        DrawableUtils.setViewBackgroundColor(view.findViewById(2131297555), DrawableUtils.getThemeIconColor());
        view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
        view.findViewById(2131297503).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        view.findViewById(2131297504).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        TextView tv = view.findViewById(R.id.tv_title);
        tv.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        // A null label, hint1 or hint2 keeps the text from the layout instead of blanking it.
        if (label != null) {
            tv.setText(label);
        }
        TextView tvHint1 = view.findViewById(R.id.tv_hint1);
        TextView tvHint2 = view.findViewById(R.id.tv_hint2);
        tvHint1.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        tvHint2.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        if (hint1 != null) {
            tvHint1.setText(hint1);
        }
        if (hint2 != null) {
            tvHint2.setText(hint2);
        }
        EditText et1 = view.findViewById(R.id.et1_2);
        EditText et2 = view.findViewById(R.id.et2);
        et1.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        et2.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        // Cursor placement: for content "hello", pos 3 puts the cursor between "hel" and "lo", and
        // pos 9 is skipped because it exceeds the length 5. A negative pos makes setSelection
        // throw, which the empty catch swallows, leaving the default cursor. In every case et1
        // takes focus.
        if (content == null) {
            et1.requestFocus();
        } else {
            et1.setText(content);
            try {
                if (pos > content.length()) {

                } else {
                    et1.setSelection(pos);
                }
            } catch (Exception e) {
            }
            et1.requestFocus();
        }
        if (replace != null) {
            et2.setText(replace);
        }
        TextView cancel = view.findViewById(R.id.tv_cancel);
        cancel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        TextView done = view.findViewById(R.id.done_2);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissReplaceDialog();
        });
        // Both texts go out untrimmed. getSelectionStart is -1 when the field has no cursor; the
        // position then falls back to the end of the source, 5 for "hello".
        done.setOnClickListener(v -> {
            String src = et1.getText().toString();
            String destination = et2.getText().toString();
            int pos12 = et1.getSelectionStart();

            if (pos12 < 0) {
                pos12 = src.length();
            }
            if (listener != null) {
                listener.onReplace(src, destination, pos12);
            }
            dismissReplaceDialog();
        });
        if (replaceDialog == null) {
            replaceDialog = new Dialog(context, R.style.custom_dialog);
            replaceDialog.setContentView(view);
            replaceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    replaceDialog = null;
                }
            });
            Window window = replaceDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                replaceDialog.onWindowAttributesChanged(layoutParams);
            }
            replaceDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

            // The delayed keyboard request targets et1, the field that received focus above.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(context, et1);
                }
            }, 300);

        }
        if (!replaceDialog.isShowing()) {
            replaceDialog.show();
        }
    }

    /**
     * Wrapper around showHintInputDialog with free text, no length limit, and hint used as the
     * field's placeholder.
     */
    public static void showInputDialog(Context context, boolean isDark, String label, String content, String hint, boolean touchOutSideDismiss, TextInputListener listener, DialogInterface.OnDismissListener dismissListener) {
        showHintInputDialog(context, isDark, label, content, hint, touchOutSideDismiss, false, listener, dismissListener);
    }

    /**
     * Single-line input whose hint becomes the EditText placeholder rather than a separate label.
     * It shares the edit slot with the other edit-style builders.
     */
    public static void showHintInputDialog(Context context, boolean isDark, String label, String content, String hint, boolean touchOutSideDismiss, boolean limit3Number, TextInputListener listener, DialogInterface.OnDismissListener dismissListener) {
        dismissEditDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
        view.findViewById(2131297503).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        view.findViewById(2131297504).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        EditText et = view.findViewById(R.id.et_2);
        DrawableUtils.setViewBackgroundColor(et, DrawableUtils.getThemeIconColor());
        et.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        if (hint != null) {
            et.setHint(hint);
        }
        // With limit3Number, the field takes digits only and setFilters installs a three-character
        // LengthFilter. This replaces any filters the layout set, and typing "1234" stops at
        // "123", so values range from 0 to 999 as text.
        if (limit3Number) {
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        }
        et.requestFocus();
        if (content != null) {
            et.setText(content);
            et.setSelection(0, content.length());
        }

        TextView tv = view.findViewById(R.id.tv_title);
        tv.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        tv.setText(label);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        cancel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        TextView done = view.findViewById(R.id.done_2);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissEditDialog();
        });
        // The raw, untrimmed text goes to the listener and the dialog always closes.
        done.setOnClickListener(v -> {
            String s = et.getText().toString();
            if (listener != null) {
                listener.onConfirm(s);
            }
            dismissEditDialog();
        });
        if (editDialog == null) {
            editDialog = new Dialog(context, R.style.custom_dialog);
            editDialog.setContentView(view);
            editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    editDialog = null;
                }
            });
            Window window = editDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                editDialog.onWindowAttributesChanged(layoutParams);
            }
            editDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(context, et);
                }
            }, 300);

        }
        if (!editDialog.isShowing()) {
            editDialog.show();
        }
    }

    /**
     * Wrapper around showHintInputDialog with no placeholder and no digit limit.
     */
    public static void showSimpleInputDialog(Context context, boolean isDark, String label, String content, boolean touchOutSideDismiss, TextInputListener listener, DialogInterface.OnDismissListener dismissListener) {
        showHintInputDialog(context, isDark, label, content, null, touchOutSideDismiss, false, listener, dismissListener);
    }

    /**
     * Same fields and position handling as showReplaceDialog, in its own slot and layout, but Done
     * refuses an empty source text.
     */
    public static void showValidatedDialog(Context context, boolean isDark, String label, String hint1, String hint2, String content, String replace, int pos, boolean touchOutSideDismiss, ReplaceTextListener listener, DialogInterface.OnDismissListener dismissListener) {
        dismissValidatedDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_validated_input, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        DrawableUtils.setViewBackgroundColor(view.findViewById(2131297574), DrawableUtils.getThemeIconColor());
        DrawableUtils.setViewBackgroundColor(view.findViewById(2131297555), DrawableUtils.getThemeIconColor());
        view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
        view.findViewById(2131297503).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        view.findViewById(2131297504).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        TextView tv = view.findViewById(R.id.tv_title);
        if (label != null) {
            tv.setText(label);
        }
        TextView tvHint1 = view.findViewById(R.id.tv_hint1);
        TextView tvHint2 = view.findViewById(R.id.tv_hint2);
        tv.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        tvHint1.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        tvHint2.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        if (hint1 != null) {
            tvHint1.setText(hint1);
        }
        if (hint2 != null) {
            tvHint2.setText(hint2);
        }
        EditText et1 = view.findViewById(R.id.et1_2);
        EditText et2 = view.findViewById(R.id.et2);
        et1.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        et2.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        if (content == null) {
            et1.requestFocus();
        } else {
            et1.setText(content);
            try {
                if (pos > content.length()) {

                } else {
                    et1.setSelection(pos);
                }
            } catch (Exception e) {
            }
            et1.requestFocus();
        }
        if (replace != null) {
            et2.setText(replace);
        }
        TextView cancel = view.findViewById(R.id.tv_cancel);
        cancel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        TextView done = view.findViewById(R.id.done_2);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissValidatedDialog();
        });
        done.setOnClickListener(v -> {
            String src = et1.getText().toString();
            String destination = et2.getText().toString();
            // An empty source shows a toast and returns, so the listener is not called and the
            // dialog stays open. Only zero length is refused: " " has length 1 and passes.
            if (src.length() == 0) {
                ToastHelper.showShortToast(context.getString(R.string.find_text_empty));
                return;
            }
            // As in showReplaceDialog, a missing cursor (-1) falls back to the source length.
            int pos12 = et1.getSelectionStart();

            if (pos12 < 0) {
                pos12 = src.length();
            }
            if (listener != null) {
                listener.onReplace(src, destination, pos12);
            }
            dismissValidatedDialog();
        });
        if (validatedDialog == null) {
            validatedDialog = new Dialog(context, R.style.custom_dialog);
            validatedDialog.setContentView(view);
            validatedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    validatedDialog = null;
                }
            });
            Window window = validatedDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                validatedDialog.onWindowAttributesChanged(layoutParams);
            }
            validatedDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(context, et1);
                }
            }, 300);

        }
        if (!validatedDialog.isShowing()) {
            validatedDialog.show();
        }
    }

    /**
     * Slides a list of BottomSheetItem rows up from the bottom. Tapping a row closes the sheet and
     * reports the item and its index; Cancel just closes.
     */
    public static void showBottomSheet(Context context, boolean isDark, boolean falseClickHide, List<BottomSheetItem> data, DialogInterface.OnShowListener onShowListener, ItemClickListener itemClickListener, DialogInterface.OnDismissListener onDismissListener) {
        // Unlike most builders this does not replace an open sheet: a call while one is visible is
        // ignored, and its data and listeners are never used.
        if (isBottomSheetShowing()) {
            return;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_sheet, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_header_night : R.drawable.bg_dialog_header_day);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_3);
        RvBaseAdapter adapter = new BottomSheetAdapter(context, data);
        // The sheet is dismissed before the callback, so the slot is already empty and the
        // callback may open another sheet. Negative positions are ignored.
        adapter.setOnItemClickListener((v, position) -> {
            if (position < 0 || position > data.size()) {
                return;
            }
            dismissBottomSheet();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(data.get(position), position);
            }

        });
        recyclerView.setAdapter(adapter);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        // Cancel skips itemClickListener; the onDismissListener below still fires.
        cancel.setOnClickListener(v -> dismissBottomSheet());

        // An existing dialog in the slot, which cannot be showing at this point, is reused, and
        // setContentView swaps in the new view.
        if (bottomSheetDialog == null) {
            bottomSheetDialog = new Dialog(context, R.style.custom_dialog);
        }
        bottomSheetDialog.setContentView(view);
        // When onShowListener is null, a reused dialog keeps whatever show listener it had before.
        if (onShowListener != null) {
            bottomSheetDialog.setOnShowListener(onShowListener);
        }
        bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialog);
                }
                bottomSheetDialog = null;
            }
        });
        Window window = bottomSheetDialog.getWindow();
        if (window != null) {

            // Keeps the screen on while the sheet is visible. The flag is set inside its own try
            // so that a failure is only printed.
            try {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Bottom-anchored with the BottomDialogAnimation style, and with zero decor padding so
            // the content reaches the screen edges.
            window.setWindowAnimations(R.style.BottomDialogAnimation);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.BOTTOM);
            bottomSheetDialog.onWindowAttributesChanged(layoutParams);
        }
        // falseClickHide true lets a tap outside the sheet cancel it.
        bottomSheetDialog.setCanceledOnTouchOutside(falseClickHide);
        if (!bottomSheetDialog.isShowing()) {
            bottomSheetDialog.show();
        }
    }

    /**
     * Shows a caller-built view in a bottom-anchored dialog. No dismiss listener is set, so the
     * slot keeps a dialog the user closed until the next call or dismissViewDialog.
     */
    public static void showViewDialog(Context context, View view, boolean falseClickHide, DialogInterface.OnShowListener onShowListener) {
        if (isViewDialogShowing()) {
            return;
        }
        // Skips showing when magpiex ActivityUtils reports the context's activity as destroyed.
        if (ActivityUtils.isDestroyed(context)) {
            return;
        }
        // Clears a stale, already-closed dialog left in the slot before a new one is built around
        // the view.
        dismissViewDialog();
        viewDialog = new Dialog(context, R.style.custom_dialog);
        // The caller's view becomes the content directly; a view that still has a parent makes
        // setContentView throw.
        viewDialog.setContentView(view);
        if (onShowListener != null) {
            viewDialog.setOnShowListener(onShowListener);
        }
        Window window = viewDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setWindowAnimations(R.style.BottomDialogAnimation);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.BOTTOM);
            viewDialog.onWindowAttributesChanged(layoutParams);
        }
        viewDialog.setCanceledOnTouchOutside(falseClickHide);
        if (!viewDialog.isShowing()) {
            viewDialog.show();
        }
    }

    /**
     * Shows a caller-built view at the bottom with the screen kept on, and forwards the close to
     * onDismissListener. Calls while one is showing, or on a destroyed activity, are ignored.
     */
    public static void showSecureViewDialog(Context context, View view, boolean falseClickHide, DialogInterface.OnShowListener onShowListener, DialogInterface.OnDismissListener onDismissListener) {
        if (isSecureViewDialogShowing()) {
            return;
        }
        if (ActivityUtils.isDestroyed(context)) {
            return;
        }
        // Clears a slot left by a dialog that closed without its listener running; afterwards the
        // slot is normally null, so a fresh dialog is built.
        dismissSecureViewDialog();
        if (secureViewDialog == null) {
            secureViewDialog = new Dialog(context, R.style.custom_dialog);
        }

        secureViewDialog.setContentView(view);
        if (onShowListener != null) {
            secureViewDialog.setOnShowListener(onShowListener);
        }
        secureViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialog);
                }
                secureViewDialog = null;
            }
        });
        Window window = secureViewDialog.getWindow();
        if (window != null) {
            try {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setWindowAnimations(R.style.BottomDialogAnimation);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.BOTTOM);
            secureViewDialog.onWindowAttributesChanged(layoutParams);
        }
        secureViewDialog.setCanceledOnTouchOutside(falseClickHide);
        if (!secureViewDialog.isShowing()) {
            secureViewDialog.show();
        }
    }

    /**
     * Same setup as showSecureViewDialog but in its own slot, so a secure content dialog and a
     * secure view dialog can be open at once.
     */
    public static void showSecureContentDialog(Context context, View view, boolean falseClickHide, DialogInterface.OnShowListener onShowListener, DialogInterface.OnDismissListener onDismissListener) {
        if (isSecureContentDialogShowing()) {
            return;
        }
        if (ActivityUtils.isDestroyed(context)) {
            return;
        }
        // As with the secure view slot, this normally leaves the field null so that a new Dialog
        // is created.
        dismissSecureContentDialog();
        if (secureContentDialog == null) {
            secureContentDialog = new Dialog(context, R.style.custom_dialog);
        }

        secureContentDialog.setContentView(view);
        if (onShowListener != null) {
            secureContentDialog.setOnShowListener(onShowListener);
        }
        secureContentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialog);
                }
                secureContentDialog = null;
            }
        });
        Window window = secureContentDialog.getWindow();
        if (window != null) {
            try {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setWindowAnimations(R.style.BottomDialogAnimation);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.BOTTOM);
            secureContentDialog.onWindowAttributesChanged(layoutParams);
        }
        secureContentDialog.setCanceledOnTouchOutside(falseClickHide);
        if (!secureContentDialog.isShowing()) {
            secureContentDialog.show();
        }
    }

    /**
     * Two-button message dialog with optional custom button labels. Done calls onConfirm(null)
     * because there is no text to return. Nothing is shown when the activity is destroyed.
     */
    public static void showMessageDialog(Context context, boolean isDark, String label, String content, String cancelText, String doneText, boolean touchOutSideDismiss, TextInputListener listener, DialogInterface.OnDismissListener dismissListener) {
        if (ActivityUtils.isDestroyed(context)) {
            return;
        }
        dismissMessageDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
        view.findViewById(2131297503).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        view.findViewById(2131297504).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        TextView tv = view.findViewById(R.id.tv_title);
        TextView tvMessage = view.findViewById(R.id.tv_message);
        if (label != null) {
            tv.setText(label);
        }
        // A null content sets an empty message, so the layout's placeholder text never shows.
        if (content != null) {
            tvMessage.setText(content);
        } else {
            tvMessage.setText("");
        }
        TextView cancel = view.findViewById(R.id.tv_cancel);
        // The title takes the cancel-button color, not the main text color used by the edit
        // dialogs.
        tv.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        cancel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        // A null cancelText or doneText keeps the layout's default label.
        if (cancelText != null) {
            cancel.setText(cancelText);
        }
        TextView done = view.findViewById(R.id.done_2);
        if (doneText != null) {
            done.setText(doneText);
        }
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissMessageDialog();
        });
        done.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm(null);
            }
            dismissMessageDialog();
        });
        if (messageDialog == null) {
            messageDialog = new Dialog(context, R.style.custom_dialog);
            messageDialog.setContentView(view);
            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    messageDialog = null;
                }
            });
            Window window = messageDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                messageDialog.onWindowAttributesChanged(layoutParams);
            }
            messageDialog.setCanceledOnTouchOutside(touchOutSideDismiss);


        }
        if (!messageDialog.isShowing()) {
            messageDialog.show();
        }
    }

    /**
     * Like showMessageDialog but can render content as HTML through Html.fromHtml. It has no
     * destroyed-activity check.
     */
    public static void showHtmlMessageDialog(Context context, boolean isDark, String label, String content, String cancelText, String doneText, boolean isHtml, boolean touchOutSideDismiss, TextInputListener listener, DialogInterface.OnDismissListener dismissListener) {
        dismissMessageDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
        view.findViewById(2131297503).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        view.findViewById(2131297504).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        TextView tv = view.findViewById(R.id.tv_title);
        TextView tvMessage = view.findViewById(R.id.tv_message);
        if (label != null) {
            tv.setText(label);
        }
        // With isHtml false the string is shown as-is, tags included; with true, the markup is
        // parsed into styled text.
        if (content != null) {
            tvMessage.setText(isHtml ? Html.fromHtml(content) : content);
        } else {
            tvMessage.setText("");
        }
        TextView cancel = view.findViewById(R.id.tv_cancel);
        tv.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        cancel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        if (cancelText != null) {
            cancel.setText(cancelText);
        }
        TextView done = view.findViewById(R.id.done_2);
        if (doneText != null) {
            done.setText(doneText);
        }
        // Here the dialog is dismissed before onCancel, so inside onCancel the messageDialog slot
        // is already empty, and a new message dialog opened there is not closed by this click.
        cancel.setOnClickListener(v -> {
            dismissMessageDialog();
            if (listener != null) {
                listener.onCancel();
            }
        });
        done.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm(null);
            }
            dismissMessageDialog();
        });
        if (messageDialog == null) {
            messageDialog = new Dialog(context, R.style.custom_dialog);
            messageDialog.setContentView(view);
            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    messageDialog = null;
                }

            });
            Window window = messageDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                messageDialog.onWindowAttributesChanged(layoutParams);
            }
            messageDialog.setCanceledOnTouchOutside(touchOutSideDismiss);


        }
        if (!messageDialog.isShowing()) {
            messageDialog.show();
        }
    }

    /**
     * Plain-text scrollable message with default button labels and no dismiss listener.
     */
    public static void showSimpleMessageDialog(Context context, boolean isDark, String label, String content, boolean touchOutSideDismiss, TextInputListener listener) {
        showScrollableMessageDialog(context, isDark, label, content, false, touchOutSideDismiss, listener, null);
    }

    /**
     * Message dialog whose text scrolls inside the TextView through ScrollingMovementMethod, for
     * content longer than the layout shows. Button labels stay at the layout defaults.
     */
    public static void showScrollableMessageDialog(Context context, boolean isDark, String label, String content, boolean isHtml, boolean touchOutSideDismiss, TextInputListener listener, DialogInterface.OnDismissListener dismissListener) {
        dismissMessageDialog();
        // All view setup sits inside this check. After dismissMessageDialog the slot is normally
        // null, so a new view and dialog are built each call.
        if (messageDialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
            me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
            view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
            view.findViewById(2131297503).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
            view.findViewById(2131297504).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
            TextView tv = view.findViewById(R.id.tv_title);
            TextView tvMessage = view.findViewById(R.id.tv_message);
            tvMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
            if (label != null) {
                tv.setText(label);
            }
            if (content != null) {
                tvMessage.setText(isHtml ? Html.fromHtml(content) : content);
            } else {
                tvMessage.setText("");
            }
            TextView cancel = view.findViewById(R.id.tv_cancel);
            tv.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
            cancel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
            TextView done = view.findViewById(R.id.done_2);
            cancel.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCancel();
                }
                dismissMessageDialog();
            });
            done.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onConfirm(null);
                }
                dismissMessageDialog();
            });
            messageDialog = new Dialog(context, R.style.custom_dialog);
            messageDialog.setContentView(view);
            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    messageDialog = null;
                }

            });
            Window window = messageDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                messageDialog.onWindowAttributesChanged(layoutParams);
            }
            messageDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

        }
        if (!messageDialog.isShowing()) {
            messageDialog.show();
        }
    }

    /**
     * Asks for an export name with two options. The first box ("all") makes the name unnecessary,
     * and the second box is reported as the listener's second flag. number selects the md or txt
     * hint text.
     */
    public static void showCheckDialog(Context context, boolean isDark, boolean number, String label, String content, boolean touchOutSideDismiss, CheckInputListener listener, DialogInterface.OnDismissListener dismissListener) {
        dismissCheckDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_check_input, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
        view.findViewById(2131297503).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        view.findViewById(2131297504).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        EditText et = view.findViewById(R.id.et_2);
        DrawableUtils.setViewBackgroundColor(et, DrawableUtils.getThemeIconColor());
        et.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        TextView hintLabel = view.findViewById(R.id.hint_label);
        et.requestFocus();
        CheckBox checkBox = view.findViewById(R.id.check_box);
        // The hint follows the first box: checked shows the unique-name hint; unchecked shows the
        // md hint when number is true and the txt hint when it is false. The next statement sets
        // the same hint once for the initial state.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> hintLabel.setText(context.getString(isChecked ? R.string.batch_export_unique_hint : number ? R.string.batch_export_prefix_hint_md : R.string.batch_export_prefix_hint_txt)));
        hintLabel.setText(context.getString(checkBox.isChecked() ? R.string.batch_export_unique_hint : number ? R.string.batch_export_prefix_hint_md : R.string.batch_export_prefix_hint_txt));
        LinearLayout llCheckAll = view.findViewById(R.id.ll_check_all);
        // Only this row handler disables and hides the name field; the checked-change listener
        // above updates just the hint.
        llCheckAll.setOnClickListener(v -> {
            checkBox.setChecked(!checkBox.isChecked());
            et.setEnabled(!checkBox.isChecked());
            et.setVisibility(checkBox.isChecked() ? View.GONE : View.VISIBLE);
        });
        CheckBox checkBox2 = view.findViewById(R.id.check_box2);
        LinearLayout llOverwrite = view.findViewById(R.id.ll_overwrite);
        // Tapping the row flips the second box, whose state goes to the listener as needDeleteOld.
        llOverwrite.setOnClickListener(v -> checkBox2.setChecked(!checkBox2.isChecked()));
        if (content != null) {
            et.setText(content);
            et.setSelection(0, content.length());
        }

        TextView tv = view.findViewById(R.id.tv_title);
        tv.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        tv.setText(label);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        cancel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        TextView done = view.findViewById(R.id.done_2);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissCheckDialog();
        });
        // The listener is told on every tap. The dialog closes only when "all" is checked, or when
        // the trimmed name is non-empty and FileUtils.isValidFileName accepts it. Otherwise it
        // stays open for correction.
        done.setOnClickListener(v -> {
            String s = et.getText().toString().trim();
            if (listener != null) {
                listener.onConfirm(checkBox.isChecked(), checkBox2.isChecked(), s);
            }
            if (checkBox.isChecked() || (!TextUtils.isEmpty(s) && FileUtils.isValidFileName(s))) {
                dismissCheckDialog();
            }
        });
        // The check dialog has its own slot and otherwise follows the usual creation steps.
        if (checkDialog == null) {
            checkDialog = new Dialog(context, R.style.custom_dialog);
            checkDialog.setContentView(view);
            checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    checkDialog = null;
                }
            });
            Window window = checkDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                checkDialog.onWindowAttributesChanged(layoutParams);
            }
            checkDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(context, et);
                }
            }, 300);

        }
        if (!checkDialog.isShowing()) {
            checkDialog.show();
        }
    }

    /**
     * Find-only form of showFindReplaceDialog: no label, and hint1 goes into the hint2 parameter,
     * so it prefills et2. showBothBtn controls the extra button.
     */
    public static void showFindDialog(Context context, boolean isDark, String label, String hint1, String content, int pos, boolean showBothBtn, boolean touchOutSideDismiss, FindReplaceListener listener, DialogInterface.OnDismissListener dismissListener) {
        showFindReplaceDialog(context, isDark, label, null, hint1, content, pos, showBothBtn, touchOutSideDismiss, listener, dismissListener);
    }

    /**
     * et1 holds content with the cursor at pos, et2 is prefilled from hint2, and hint1 fills the
     * optional label. Both listener calls pass et2's text first and et1's second. The layout labels
     * the fields and buttons for fast words (title, content; Delete, Save); the dialog's view is
     * returned so that other uses can relabel them.
     */
    public static View showFindReplaceDialog(Context context, boolean isDark, String label, String hint1, String hint2, String content, int pos, boolean showFindBtn, boolean touchOutSideDismiss, FindReplaceListener listener, DialogInterface.OnDismissListener dismissListener) {
        // The find-replace dialog has its own slot; any earlier one is closed first.
        dismissFindReplaceDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_find_replace, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        DrawableUtils.setViewBackgroundColor(view.findViewById(2131297554), DrawableUtils.getThemeIconColor());
        DrawableUtils.setViewBackgroundColor(view.findViewById(2131297555), DrawableUtils.getThemeIconColor());
        view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
        TextView tv = view.findViewById(R.id.tv_title);
        tv.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        tv.setText(label);

        TextView tvHint1 = view.findViewById(R.id.tv_hint1);
        TextView tvHint2 = view.findViewById(R.id.tv_hint2);
        tvHint1.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        tvHint2.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        // The hint label shows only when hint1 is non-null; otherwise it keeps the layout's
        // visibility.
        if (hint1 != null) {
            TextView tvHint = view.findViewById(R.id.hint_label);
            tvHint.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.hint_label_night : R.color.text_secondary_day));
            tvHint.setText(hint1);
            tvHint.setVisibility(View.VISIBLE);
        }
        // et1 is the field with id et2_2 and et2 the field with id et1; the rest of the method
        // uses these local names.
        EditText et1 = view.findViewById(R.id.et2_2);
        EditText et2 = view.findViewById(R.id.et1);
        et1.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        et2.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        if (content != null) {
            et1.setText(content);
            // Same cursor rule as showReplaceDialog: pos past the content length is skipped, and a
            // negative pos throws inside setSelection and is swallowed.
            try {
                if (pos > content.length()) {

                } else {
                    et1.setSelection(pos);
                }
            } catch (Exception e) {
            }
            et1.requestFocus();
        }
        // Every branch that requests focus picks et1, so et1 holds focus whatever combination of
        // content and hint2 is given.
        if (hint2 != null) {
            et2.setText(hint2);
        } else {
            et1.requestFocus();
        }
        if (hint2 == null && content == null) {
            et1.requestFocus();
        }
        view.findViewById(2131297502).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        view.findViewById(2131297499).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        view.findViewById(2131297503).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        cancel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        TextView find = view.findViewById(R.id.tv_delete);
        // The button and the view with raw numeric id beside it become visible only when
        // showFindBtn is true; otherwise they keep the layout's visibility.
        if (showFindBtn) {
            view.findViewById(2131297502).setVisibility(View.VISIBLE);
            find.setVisibility(View.VISIBLE);
        }
        TextView done = view.findViewById(R.id.done_2);
        // This path trims both fields, unlike Done, and calls onFind with et2's text first.
        find.setOnClickListener(v -> {
            String src = et2.getText().toString().trim();
            String destination = et1.getText().toString().trim();
            if (listener != null) {
                listener.onFind(src, destination);
            }
            dismissFindReplaceDialog();
        });
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissFindReplaceDialog();
        });
        // Done passes both texts untrimmed. The cursor comes from et1, and when it is missing (-1)
        // it falls back to the length of et1's text.
        done.setOnClickListener(v -> {
            String src = et2.getText().toString();
            String destination = et1.getText().toString();
            int pos12 = et1.getSelectionStart();

            if (pos12 < 0) {
                pos12 = destination.length();
            }
            if (listener != null) {
                listener.onReplace(src, destination, pos12);
            }
            dismissFindReplaceDialog();
        });
        if (findReplaceDialog == null) {
            findReplaceDialog = new Dialog(context, R.style.custom_dialog);
            findReplaceDialog.setContentView(view);
            findReplaceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    findReplaceDialog = null;
                }
            });
            Window window = findReplaceDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                findReplaceDialog.onWindowAttributesChanged(layoutParams);
            }
            findReplaceDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

            // The delayed keyboard request targets et2, while focus was given to et1 above.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(context, et2);
                }
            }, 300);

        }
        if (!findReplaceDialog.isShowing()) {
            findReplaceDialog.show();
        }
        return view;
    }

    /**
     * Shows the fingerprint view in a content-sized dialog and keeps the view in fingerprintView
     * for getFingerPrinterView.
     */
    public static void showFingerprintDialog(Context context, boolean cancelTouchOutside, DialogInterface.OnDismissListener listener) {
        dismissFingerprintDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_fingerprint, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        fingerprintView = view.findViewById(R.id.finger_printer_view);
        // A state of 1 reported by the view is immediately set back to 0.
        fingerprintView.setOnStateChangedListener(new FingerPrinterView.OnStateChangedListener() {
            @Override
            public void onStateChanged(int state) {
                if (state == 1) {
                    fingerprintView.setState(0);
                }
            }
        });

        if (fingerprintDialog == null) {
            fingerprintDialog = new Dialog(context, R.style.custom_dialog);
            fingerprintDialog.setContentView(view);
            Window window = fingerprintDialog.getWindow();
            // Both width and height wrap the content here, unlike the full-width dialogs
            // elsewhere.
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                fingerprintDialog.onWindowAttributesChanged(layoutParams);
            }

            fingerprintDialog.setCanceledOnTouchOutside(cancelTouchOutside);
            // The caller's listener is installed directly, so closing the dialog by any path other
            // than dismissFingerprintDialog leaves the slot set; the next show call clears it
            // first.
            fingerprintDialog.setOnDismissListener(listener);
        }
        if (!fingerprintDialog.isShowing()) {
            fingerprintDialog.show();
        }
    }

    /**
     * Returns the view from the latest showFingerprintDialog call, or null before the first one.
     */
    public static FingerPrinterView getFingerPrinterView() {
        return fingerprintView;
    }

    /**
     * Bare input dialog with no dark or light theming. It preselects everything after the first
     * character, and Done reports the text without closing.
     */
    public static void showSimpleInputDialogWithSelection(Context context, String content, boolean touchOutSideDismiss, TextInputListener listener) {
        dismissInputDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_simple_input_selection, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        EditText et = view.findViewById(R.id.et);
        et.requestFocus();
        if (content != null) {
            et.setText(content);
            // Selection runs from index 1 to the end: "#abc" selects "abc", and a one-character
            // text gets just a cursor after it. An empty string is skipped, since selecting from 1
            // would be out of range.
            if (content.length() > 0) {
                et.setSelection(1, content.length());
            }
        }


        TextView cancel = view.findViewById(R.id.tv_cancel);
        TextView done = view.findViewById(R.id.done_2);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissInputDialog();
        });
        // The dialog stays open after Done; the caller closes it with dismissInputDialog when the
        // value is accepted.
        done.setOnClickListener(v -> {
            String s = et.getText().toString().trim();

            if (listener != null) {
                listener.onConfirm(s);
            }
        });
        if (inputDialog == null) {
            inputDialog = new Dialog(context, R.style.custom_dialog);
            inputDialog.setContentView(view);
            // No external dismiss listener; closing only frees the slot.
            inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    inputDialog = null;
                }
            });
            Window window = inputDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                inputDialog.onWindowAttributesChanged(layoutParams);
            }
            inputDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(context, et);
                }
            }, 300);

        }
        if (!inputDialog.isShowing()) {
            inputDialog.show();
        }
    }

    /**
     * Two-field input in the shared edit slot, not dualInputDialog. hint1 is the label, hint2
     * prefills the first field, and replace prefills the second.
     */
    public static void showDualInputDialog(Context context, boolean isDark, String label, String hint1, String hint2, String replace,  boolean touchOutSideDismiss, ValidatedInputListener listener, DialogInterface.OnDismissListener dismissListener) {
        dismissEditDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_dual_input, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        view.findViewById(R.id.header_background).setBackgroundResource(isDark ? R.drawable.bg_dialog_dark : R.drawable.bg_dialog_light);
        view.findViewById(2131297503).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        view.findViewById(2131297504).setBackgroundResource(isDark ? R.color.line_night_dark : R.color.line_day_light);
        EditText et1 = view.findViewById(R.id.et1_3);
        EditText et2 = view.findViewById(R.id.et2_3);
        et1.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        et2.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        TextView hintLabel = view.findViewById(R.id.hint_label);
        et1.requestFocus();
        if (hint1 != null) {
            hintLabel.setVisibility(View.VISIBLE);
            hintLabel.setText(hint1);
        }
        // The prefilled first field is fully selected, using TextView.length for the end index.
        if (hint2 != null) {
            et1.setText(hint2);
            et1.setSelection(0, et1.length());
        }
        // The second field's cursor goes to the end of its text, ready for appending.
        if (replace != null) {
            et2.setText(replace);
            et2.setSelection(replace.length());
        }

        TextView tv = view.findViewById(R.id.tv_title);
        tv.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.text_main_night : R.color.text_main_day));
        tv.setText(label);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        cancel.setTextColor(ResourceUtils.getResourceInt(isDark ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        TextView done = view.findViewById(R.id.done_2);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissEditDialog();
        });
        // Both values are trimmed and always reported. The dialog closes only when the second
        // value is non-empty: ("a", "") keeps it open and ("a", "b") closes it.
        done.setOnClickListener(v -> {
            String s = et1.getText().toString().trim();
            String s1 = et2.getText().toString().trim();

            if (listener != null) {
                listener.onConfirm(s, s1);
            }
            if (!TextUtils.isEmpty(s1)) {
                dismissEditDialog();
            }
        });
        if (editDialog == null) {
            editDialog = new Dialog(context, R.style.custom_dialog);
            editDialog.setContentView(view);
            editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    editDialog = null;
                }
            });
            Window window = editDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                editDialog.onWindowAttributesChanged(layoutParams);
            }
            editDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

            // The delayed keyboard request targets et2, while focus was given to et1 above.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(context, et2);
                }
            }, 300);

        }
        if (!editDialog.isShowing()) {
            editDialog.show();
        }
    }

    /**
     * Two numeric fields with labels hint1 and hint2. There is no dark or light theming, and Done
     * always closes after reporting both trimmed strings.
     */
    public static void showNumberInputDialog(Context context,  String label, String hint1, String hint2,  boolean touchOutSideDismiss, NumberInputListener listener, DialogInterface.OnDismissListener dismissListener) {
        dismissDualInputDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_number_input, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        DrawableUtils.setViewBackgroundColor(view.findViewById(2131297567), DrawableUtils.getThemeIconColor());
        DrawableUtils.setViewBackgroundColor(view.findViewById(2131297592), DrawableUtils.getThemeIconColor());
        TextView tv = view.findViewById(R.id.tv_title);
        tv.setText(label);
        TextView tvHint1 = view.findViewById(R.id.tv_hint1);
        TextView tvHint2 = view.findViewById(R.id.tv_hint2);
        // TextView.setText treats null as empty, so a null label clears the layout's text.
        tvHint1.setText(hint1);
        tvHint2.setText(hint2);
        EditText et1 = view.findViewById(R.id.et1);
        // TYPE_CLASS_NUMBER without signed or decimal flags limits both fields to plain digits.
        et1.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText et2 = view.findViewById(R.id.et2_2);
        et2.setInputType(InputType.TYPE_CLASS_NUMBER);
        et1.requestFocus();

        TextView cancel = view.findViewById(R.id.tv_cancel);
        TextView done = view.findViewById(R.id.done_2);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissDualInputDialog();
        });
        // The trimmed strings can be empty; parsing them is left to the listener.
        done.setOnClickListener(v -> {
            String s1 = et1.getText().toString().trim();
            String s2 = et2.getText().toString().trim();

            if (listener != null) {
                listener.onConfirm(s1, s2);
            }
            dismissDualInputDialog();
        });
        if (dualInputDialog == null) {
            dualInputDialog = new Dialog(context, R.style.custom_dialog);
            dualInputDialog.setContentView(view);
            dualInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    dualInputDialog = null;
                }
            });
            Window window = dualInputDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dualInputDialog.onWindowAttributesChanged(layoutParams);
            }
            dualInputDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(context, et1);
                }
            }, 300);

        }
        if (!dualInputDialog.isShowing()) {
            dualInputDialog.show();
        }
    }

    /**
     * Find-and-replace panel with a "check all" box. Two buttons report and leave the panel open,
     * and two report and close it. The panel's translucency and the window dim both come from
     * stored preferences.
     */
    public static void showReplaceWithCheckDialog(Context context, boolean isDark, String content, boolean checked, boolean touchOutSideDismiss, ReplaceWithCheckListener listener, DialogInterface.OnDismissListener dismissListener) {
        dismissDualInputDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_replace_with_check, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        View container = view.findViewById(R.id.container);
        // Only a GradientDrawable background is recolored. The alpha preference defaults to 102 of
        // 255, so dark mode gets black at 40 percent opacity and light mode white at 40 percent.
        Drawable background = container.getBackground();
        if (background instanceof GradientDrawable) {
            int alpha = PreferenceUtils.getIntOrDefault("sp_key_of_note_replace_dialog_bg_alpha", 102);
            ((GradientDrawable) background).setColor(ColorUtils.setAlphaComponent(isDark ? Color.BLACK : Color.WHITE, alpha));
        }
        DrawableUtils.setViewBackgroundColor(view.findViewById(2131297567), DrawableUtils.getThemeIconColor());
        DrawableUtils.setViewBackgroundColor(view.findViewById(2131297592), DrawableUtils.getThemeIconColor());
        CustomFontCheckBox checkBox = view.findViewById(R.id.check_box_2);
        // The box starts in the caller's state, and its current value goes with every listener
        // call.
        checkBox.setChecked(checked);

        EditText et1 = view.findViewById(R.id.et1);
        EditText et2 = view.findViewById(R.id.et2_2);
        et1.requestFocus();
        // Prefills the find field fully selected, so typing replaces it.
        if (content != null) {
            et1.setText(content);
            et1.setSelection(0, content.length());
        }

        TextView cancel = view.findViewById(R.id.tv_cancel);
        TextView done = view.findViewById(R.id.done);
        TextView find = view.findViewById(R.id.find);
        TextView replace = view.findViewById(R.id.replace);
        TextView replaceAll = view.findViewById(R.id.replace_all);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissDualInputDialog();
        });
        // Hides the keyboard, reports only the find text and leaves the panel open for further
        // searching. The keyboard calls sit in their own try so that a failure only prints.
        done.setOnClickListener(v -> {
            String find1 = et1.getText().toString();
            try {
                KeyboardUtils2.hideSoftInputForView(et1);
                KeyboardUtils2.hideSoftInputForView(et2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onConfirmText(find1, checkBox.isChecked());
            }
        });
        // Reports the find text through onSecondaryAction and closes the panel.
        find.setOnClickListener(v -> {
            String find12 = et1.getText().toString();
            if (listener != null) {
                listener.onSecondaryAction(find12, checkBox.isChecked());
            }
            dismissDualInputDialog();
        });
        // Reports both texts through onReplaceAll and closes the panel.
        replaceAll.setOnClickListener(v -> {
            String find12 = et1.getText().toString();
            String replace1 = et2.getText().toString();
            if (listener != null) {
                listener.onReplaceAll(find12, replace1, checkBox.isChecked());
            }
            dismissDualInputDialog();
        });
        // Hides the keyboard and reports both texts through onConfirmBoth without closing, so
        // single replacements can repeat.
        replace.setOnClickListener(v -> {
            try {
                KeyboardUtils2.hideSoftInputForView(et1);
                KeyboardUtils2.hideSoftInputForView(et2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String find12 = et1.getText().toString();
            String replace1 = et2.getText().toString();
            if (listener != null) {
                listener.onConfirmBoth(find12, replace1, checkBox.isChecked());
            }
        });
        if (dualInputDialog == null) {
            dualInputDialog = new Dialog(context, R.style.custom_dialog);
            dualInputDialog.setContentView(view);
            dualInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    dualInputDialog = null;
                }
            });
            Window window = dualInputDialog.getWindow();
            if (window != null) {
                // Stored dim alpha is scaled from 0 to 255 into the 0 to 1 range setDimAmount
                // takes: the default 76 gives about 0.30, and 255 gives 1.0.
                int alpha = PreferenceUtils.getIntOrDefault("sp_key_of_note_replace_dialog_mask_alpha", 76);
                window.setDimAmount(alpha / 255f);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dualInputDialog.onWindowAttributesChanged(layoutParams);
            }
            dualInputDialog.setCanceledOnTouchOutside(touchOutSideDismiss);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(context, et1);
                }
            }, 300);

        }
        if (!dualInputDialog.isShowing()) {
            dualInputDialog.show();
        }
    }


    /**
     * Called first by all six edit-slot builders and by their buttons, so it closes whichever of
     * them is open.
     */
    public static void dismissEditDialog() {
        try {
            if (editDialog != null) {
                editDialog.dismiss();
                editDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only by showReplaceDialog and its buttons; the validated variant has its own slot.
     */
    public static void dismissReplaceDialog() {
        try {
            if (replaceDialog != null) {
                replaceDialog.dismiss();
                replaceDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by showValidatedDialog and its buttons, but not when an empty find text keeps the
     * dialog open.
     */
    public static void dismissValidatedDialog() {
        try {
            if (validatedDialog != null) {
                validatedDialog.dismiss();
                validatedDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also run by a row tap before the item callback, which leaves the slot empty while the
     * callback runs.
     */
    public static void dismissBottomSheet() {
        try {
            if (bottomSheetDialog != null) {
                bottomSheetDialog.dismiss();
                bottomSheetDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Because showViewDialog sets no dismiss listener, this and the next showViewDialog call are
     * what clear the slot.
     */
    public static void dismissViewDialog() {
        try {
            if (viewDialog != null) {
                viewDialog.dismiss();
                viewDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses every dialog this class holds, so none keeps a finished activity's window alive.
     * Called when the main window is detached.
     */
    public static void releaseDialogs() {
        // Each dismiss method catches its own exceptions, so a failure on one slot does not stop
        // the later ones.
        dismissFindReplaceDialog();
        dismissReplaceDialog();
        dismissValidatedDialog();
        dismissBottomSheet();
        dismissViewDialog();
        dismissSecureViewDialog();
        dismissSecureContentDialog();
        dismissEditDialog();
        dismissMessageDialog();
        dismissCheckDialog();
        dismissFingerprintDialog();
        dismissInputDialog();
        dismissDualInputDialog();
    }

    /**
     * Used by showColorPickDialog: onConfirm gets the untrimmed text and the adapter's chosen
     * color.
     */
    public interface ColorPickListener {
        void onConfirm(String s, int color);

        void onCancel();
    }

    /**
     * Used by showFindReplaceDialog and showFindDialog. onReplace gets et2's untrimmed text, et1's
     * untrimmed text and the cursor in et1; onFind gets the same two texts trimmed.
     */
    public interface FindReplaceListener {
        void onReplace(String s1, String s2, int pos);

        void onFind(String s1, String s2);

        void onCancel();
    }

    /**
     * Used by showReplaceDialog and showValidatedDialog: source, replacement and the cursor in the
     * source, with the source length when there is no cursor.
     */
    public interface ReplaceTextListener {
        void onReplace(String s1, String s2, int pos);

        void onCancel();
    }

    /**
     * Used by showReplaceWithCheckDialog. onConfirmText and onConfirmBoth come from buttons that
     * leave the panel open; onSecondaryAction and onReplaceAll come from buttons that close it.
     * Each call carries the check box state.
     */
    public interface ReplaceWithCheckListener {
        void onConfirmText(String s1, boolean isCheckAll);
        void onConfirmBoth(String s1, String s2, boolean isCheckAll);
        void onSecondaryAction(String s1, boolean isCheckAll);

        void onReplaceAll(String s1, String s2, boolean isCheckAll);
        void onCancel();
    }

    /**
     * Used by showNumberInputDialog; both strings are trimmed digit text and may be empty.
     */
    public interface NumberInputListener {
        void onConfirm(String s1, String s2);

        void onCancel();
    }

    /**
     * Used by the single-field and message dialogs. Message dialogs call onConfirm with null, and
     * input dialogs pass the field text, trimmed or not depending on the builder.
     */
    public interface TextInputListener {
        void onConfirm(String content);

        void onCancel();
    }

    /**
     * Used by showCheckDialog: the first box's state, the second box's state, then the trimmed
     * name. It is called on every Done tap, including ones that leave the dialog open.
     */
    public interface CheckInputListener {
        void onConfirm(boolean checkAllCategory, boolean needDeleteOld, String content);

        void onCancel();
    }

    /**
     * Used by showDualInputDialog with both trimmed values; it is called on every Done tap,
     * including ones that leave the dialog open.
     */
    public interface ValidatedInputListener {
        void onConfirm(String s1, String s2);

        void onCancel();
    }

    /**
     * One row of showBottomSheet. Only text is bound by BottomSheetAdapter; description is stored
     * but not displayed by it.
     */
    public static class BottomSheetItem {
        private String text;
        private String description;
        private int tag;

        public BottomSheetItem(String text, String description) {
            this.text = text;
            this.description = description;
            this.tag = tag;
        }
    }

    /**
     * Receives the tapped BottomSheetItem and its index after the sheet has been dismissed.
     */
    public static interface ItemClickListener {
        void onItemClick(BottomSheetItem item, int position);
    }

    /**
     * Adapter behind showBottomSheet, inflating item_bottom_sheet for every row.
     */
    private static class BottomSheetAdapter extends me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter<BottomSheetItem> {

        public BottomSheetAdapter(Context context, List<BottomSheetItem> data) {
            super(context, data);
        }

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.item_bottom_sheet;
        }

        @Override
        protected void bindItem(me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter.ZzViewHolder holder, BottomSheetItem item, int position) {
            // Binds only the item's text, to a view found by raw numeric id.
            holder.setText(2131298265, item.text);
        }
    }
}
