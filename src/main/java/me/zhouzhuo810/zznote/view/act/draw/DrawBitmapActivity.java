/*
 * Hosts a freehand drawing screen where the user sets the pen color, stroke width and a
 * transparent or white canvas, then saves the drawing as a PNG and returns its path to the caller.
 * Each touch-down hands a canvas bitmap to pushBitmapPath, which writes it to a temp PNG off the
 * calling chain and passes the path back to the draw view. Saving trims the drawing, writes it to
 * the image cache and ends the activity with RESULT_OK and a "filePath" extra. The pen color and
 * stroke width are shared through two preference keys read in several places, and the listeners in
 * initEvent use view fields that initView assigns, so initView has to run first.
 */
package me.zhouzhuo810.zznote.view.act.draw;

import theme.DisposableHolder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.lifecycle.Lifecycle;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.qmuiteam.qmui.util.QMUIColorHelper;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.SpanUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.drawview.IPenConfig;
import me.zhouzhuo810.zznote.widget.drawview.NewDrawPenView;
import me.zhouzhuo810.zznote.widget.SpannedText;
import swipeback.SwipeBackSupport;

public class DrawBitmapActivity extends BaseActivity {

    private ImageView backView;
    private TextView resetText;
    private TextView saveText;
    private NewDrawPenView drawView;
    private AppCompatSeekBar strokeSeekBar;
    private TextView strokeWidthText;
    private RadioGroup canvasModeGroup;
    private TextView colorText;

    /**
     * Built in initData; switchDayNightMode calls setTheme on it, so it must exist before any
     * theme switch.
     */
    private DisposableHolder skinManager;

    /**
     * Any exception from the view's undo is printed and dropped, so a failed undo leaves the
     * screen open with the drawing as it was.
     */
    private void undoLastStroke() {
        try {
            this.drawView.undo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pickPenColor(int initColor) {
        // the picker reads the saved color by key and falls back to the default pen color
        ColorPickerUtils.showColorPickerSimple(this, null, "sp_key_of_draw_color", IPenConfig.PEN_CORLOUR, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int colorInt) {
                // Same label layout as in initView: title text, a 20dp swatch in the chosen color,
                // four spaces, then the color as text. Change both places together.
                SpannedText span = new SpanUtils()
                        .append(getString(2131886697))
                        .appendSpace(UiUtils.dpToPxInt(20), colorInt)
                        .append("    ")
                        .append(QMUIColorHelper.colorToString(colorInt))
                        .create();
                colorText.setText(span);
                drawView.updatePaintColor(colorInt);
            }
        });
    }

    private void saveAndReturn() {
        // With nothing drawn, the method only shows a toast and the activity stays open.
        if (drawView.getHasDraw()) {
            showDialog();
            // The padding passed to clearBlank is 10dp in pixels. clearBlank runs right here on
            // the calling thread, because just takes a value that is already computed. Only the
            // map step below runs on the schedulers set by AsyncUtils.applySchedulers.
            Observable.just(drawView.clearBlank(UiUtils.dpToPxInt(10)))
                    .map(new Function<Bitmap, String>() {
                        @Override
                        public String apply(Bitmap bitmap) throws Exception {
                            // Temp images are cleared before the cache PNG is written. The bitmap
                            // is recycled after saving, so nothing after this step may use it.
                            ShareImageUtils.clearTempBitmaps();
                            String filePath = ShareImageUtils.saveCacheImage(AppContextHolder.getContext(), bitmap, ".png");
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            return filePath;
                        }
                    })
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String filePath) throws Exception {
                            // On success, the drawing data is cleared and the cache path is
                            // returned under the "filePath" key with RESULT_OK. Callers must read
                            // that exact key.
                            closeDialog();
                            drawView.clearData();
                            Intent intent = new Intent();
                            intent.putExtra("filePath", filePath);
                            setResult(RESULT_OK, intent);
                            finish();
                            overridePendingTransition(2130772076, 2130772076);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On failure, the error message is appended to the toast text and the
                            // dialog is closed. The activity and the drawing stay as they were, so
                            // the user can try again.
                            ToastHelper.show(getString(2131887861) + throwable.getLocalizedMessage());
                            closeDialog();
                        }
                    });
        } else {
            ToastHelper.show(getString(2131887559));
        }
    }

    /**
     * Receives the bitmap from the draw view's down listener and saves it with saveTempPng. A null
     * path is skipped. Errors are only printed, so the drawing carries on without that path.
     * Disposal is tied to ON_DESTROY explicitly, unlike the save stream.
     */
    public void pushBitmapPath(Bitmap bitmap) {
        Observable.just(bitmap)
                .map(new Function<Bitmap, String>() {
                    @Override
                    public String apply(Bitmap bitmap) throws Exception {
                        return ShareImageUtils.saveTempPng(bitmap);
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String path) throws Exception {
                        if (path != null) {
                            drawView.pushPath(path);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }


    /**
     * Left empty, and initView also disables swipe-back. Leaving the screen therefore goes through
     * the back arrow or onBackPressed, which both check for unsaved drawing.
     */
    @Override
    protected void onSwipeBack() {
        // ignore
    }

    @Override
    public int getLayoutId() {
        return 2131492913;
    }

    @Override
    public void initData() {
        skinManager = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .textColor(R.id.view_line, 2130970807)
                .textColor(R.id.tv_stroke_color, 2130970807)
                .textColor(2131298312, 2130970807)
                .textColor(R.id.rb_transparent, 2130970807)
                .textColor(R.id.rb_white, 2130970807)
                .textColor(R.id.tv_color, 2130970807)
                .backgroundColor(R.id.fl_save, 2130970806)
                .create();

        // Theme errors are printed and ignored, so a failure in day/night switching does not stop
        // the screen from loading.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initEvent() {
        colorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the saved pen color, or the default pen color when none is stored.
                pickPenColor(PreferenceUtils.getInt("sp_key_of_draw_color", IPenConfig.PEN_CORLOUR));
            }
        });
        strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in initView fires this with fromUser false, so restoring the saved
                // width does not rewrite the preference. Example: dragging to 35 shows "35", sets
                // width 35 and stores 35.
                if (fromUser) {
                    strokeWidthText.setText(progress + "");
                    drawView.updateStrokeWidth(progress);
                    PreferenceUtils.putInt("sp_key_of_draw_stroke_width", progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        canvasModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps white to canvas code 2 and transparent to 1, the same mapping used in reset
                // and initView. After each switch the saved pen color is re-read and applied
                // again. Any other id is ignored.
                switch (checkedId) {
                    case R.id.rb_white://白色背景
                        drawView.setCanvasCode(2);
                        drawView.updatePaintColor(PreferenceUtils.getInt("sp_key_of_draw_color", IPenConfig.PEN_CORLOUR));
                        break;
                    case R.id.rb_transparent://透明背景
                        drawView.setCanvasCode(1);
                        drawView.updatePaintColor(PreferenceUtils.getInt("sp_key_of_draw_color", IPenConfig.PEN_CORLOUR));
                        break;
                }
            }
        });

        resetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirm, the view is reset and then given the canvas code of the button that
                // is still checked. Exceptions in either step are swallowed, so a failed reset
                // does not stop the code being re-applied.
                DialogUtils.showSimpleMessageDialog(DrawBitmapActivity.this, isNightMode(), getString(2131886537), getString(2131886590),
                        true, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String text) {
                                try {
                                    drawView.reset();
                                } catch (Exception e) {
                                }

                                try {
                                    // If neither button is checked, no canvas code is set after
                                    // the reset.
                                    int selectedId = canvasModeGroup.getCheckedRadioButtonId();
                                    switch (selectedId) {
                                        case R.id.rb_white://白色背景
                                            drawView.setCanvasCode(2);
                                            break;
                                        case R.id.rb_transparent://透明背景
                                            drawView.setCanvasCode(1);
                                            break;
                                    }
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
        });

        // Every touch-down hands the current bitmap to pushBitmapPath, which runs asynchronously,
        // so paths reach the draw view after the down event has returned.
        drawView.setOnDownListener(new NewDrawPenView.OnDownListener() {
            @Override
            public void onDown(Bitmap bitmap) {
                pushBitmapPath(bitmap);
            }
        });

        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndReturn();
            }
        });
        undoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoLastStroke();
            }
        });
        // Mirrors onBackPressed step for step; keep the two copies in sync. With nothing drawn it
        // finishes at once. Confirm saves through saveAndReturn, and cancel discards.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawView.getHasDraw()) {
                    finish();
                    overridePendingTransition(2130772076, 2130772076);
                } else {
                    DialogUtils.showSimpleMessageDialog(DrawBitmapActivity.this, isNightMode(), getString(2131886349), getString(2131887191),
                            false, new DialogUtils.TextInputListener() {
                                @Override
                                public void onConfirm(String text) {
                                    saveAndReturn();
                                }

                                @Override
                                public void onCancel() {
                                    // Discarding clears the temp images and the drawing data, then
                                    // finishes without setResult, so the caller gets the default
                                    // RESULT_CANCELED with no data.
                                    DialogUtils.dismissMessageDialog();
                                    ShareImageUtils.clearTempBitmaps();
                                    if (drawView != null) {
                                        drawView.clearData();
                                    }
                                    finish();
                                    overridePendingTransition(2130772076, 2130772076);
                                }
                            });

                }
            }
        });
    }

    /**
     * Assigned in initView together with the other views, and wired to undoLastStroke in
     * initEvent.
     */
    private TextView undoText;

    @Override
    public void initView(Bundle savedInstanceState) {
        // Swipe-back is turned off so the unsaved-drawing prompt cannot be bypassed by a swipe.
        SwipeBackSupport.getPage(this).setEnabled(false);
        this.backView = findViewById(R.id.iv_back);
        this.resetText = findViewById(R.id.tv_reset);
        this.saveText = findViewById(R.id.tv_save);
        this.drawView = findViewById(R.id.draw_view);
        this.strokeSeekBar = findViewById(R.id.seek_bar_stroke);
        this.strokeWidthText = findViewById(R.id.tv_stroke_width);
        this.canvasModeGroup = findViewById(R.id.rg_canvas);
        this.colorText = findViewById(R.id.tv_color);
        this.undoText = findViewById(R.id.iv_undo);

        setSeekBarIconColor(this.strokeSeekBar);

        // The canvas code is also set directly, so the view matches the checked button whether or
        // not the group listener is attached yet.
        this.canvasModeGroup.check(R.id.rb_transparent);
        drawView.setCanvasCode(1);
        this.drawView.updatePaintColor(PreferenceUtils.getInt("sp_key_of_draw_color", IPenConfig.PEN_CORLOUR));
        // The width falls back to 20 when nothing is saved. The label and the seek bar use the
        // same default, so all three must agree.
        this.drawView.updateStrokeWidth(PreferenceUtils.getInt("sp_key_of_draw_stroke_width", 20));
        this.strokeWidthText.setText(PreferenceUtils.getInt("sp_key_of_draw_stroke_width", 20) + "");

        SpannedText span = new SpanUtils()
                .append(getString(2131886697))
                .appendSpace(UiUtils.dpToPxInt(20), PreferenceUtils.getInt("sp_key_of_draw_color", IPenConfig.PEN_CORLOUR))
                .append("    ")
                .append(QMUIColorHelper.colorToString(PreferenceUtils.getInt("sp_key_of_draw_color", IPenConfig.PEN_CORLOUR)))
                .create();
        this.colorText.setText(span);

        // The progress is set last, and the listener ignores changes not made by the user, so this
        // only moves the thumb.
        strokeSeekBar.setProgress(PreferenceUtils.getInt("sp_key_of_draw_stroke_width", 20));
    }

    @Override
    public void onBackPressed() {
        // With nothing drawn it finishes straight away with the shared transition. Otherwise
        // confirm saves and returns the path, and cancel discards and finishes with no result.
        if (!drawView.getHasDraw()) {
            finish();
            overridePendingTransition(2130772076, 2130772076);
        } else {
            DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(2131886349), getString(2131887191),
                    false, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String text) {
                            saveAndReturn();
                        }

                        @Override
                        public void onCancel() {
                            DialogUtils.dismissMessageDialog();
                            ShareImageUtils.clearTempBitmaps();
                            if (drawView != null) {
                                drawView.clearData();
                            }
                            finish();
                            overridePendingTransition(2130772076, 2130772076);
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        // Only delegates. Both Rx chains are disposed through AutoDispose by the lifecycle, not
        // here.
        super.onDestroy();
    }


    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        if (isNightMode()) {
            skinManager.setTheme(2131952037);
        } else {
            skinManager.setTheme(2131951969);
        }
    }
}
