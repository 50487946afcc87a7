package me.zhouzhuo810.zznote.view.act.edit.immersive;

import holder.DisposableHolder;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.utils.HttpUtil;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import compress.OnCompressListener;
import guide.GuideHighLight;
import guideanim.GuideShowAnimator;
import guidecallback.GuideConfig;
import guideposition.GuidePositionCalculator;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.FunctionSortUtils;
import me.zhouzhuo810.zznote.utils.ImageCropper;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import org.litepal.LitePal;

/**
 * Editor screen for a note mixing styled text, a picture box and an optional audio clip. isSaved
 * is reset to false by every edit below so that unsaved changes can be detected.
 */
public class SpanPicWordDetailImmersiveActivity extends BaseActivity{

    FixSelectionEditTextPlus editText;
    ZzImageBox imageBox;
    boolean isSaved = false;
    private boolean delete = false;

    private boolean autoSaveEnabled = false;
    private boolean isStyleChanged = false;
    private boolean alignChanged = false;
    private boolean bgChanged = false;
    private TextView titleView;
    int editMode = 0;
    int cropIndex = 0;
    private String audioPath;
    private int voiceDuration;
    private MediaPlayer mediaPlayer;
    private Disposable playDisposable;
    private ImageView playButton;
    private AppCompatSeekBar audioSeekBar;
    private TextView currentTimeText;
    private TextView currentTimeText2;
    private GuideHighLight guideHighLight;
    private boolean isReadMode = false;
    private boolean fromWidget;
    private int appWidgetId = -1;
    private int fontSize;
    private DisposableHolder attachedSource;

    TextView todayLabel;
    TextView matchCountView;
    String bgFilePath;
    private int customColor;
    private FastWordsRvAdapter fastWordsAdapter;
    private FilePickerHelper imagePicker;

    /**
     * Applies a text or background colour to the current selection. With no selection it tries the
     * span at the cursor instead, and a toast asks the user to select text if that fails.
     */
    private void applySpanColor(boolean isBg, boolean isLongClick) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // start == end means only a cursor, so there is no range to colour and the cursor-based
        // path is used instead.
        boolean noSelection = start == end;

        if (noSelection) {
            if (isBg) {
                if (editText.tryApplyBgColorAtCursor()) {
                    isStyleChanged = true;
                    isSaved = false;
                } else {
                    ToastHelper.showShortToast("\u8bf7\u9009\u62e9\u8981\u4fee\u6539\u80cc\u666f\u8272\u7684\u6587\u5b57");
                }
            } else {
                if (editText.tryApplyTextColorAtCursor()) {
                    isStyleChanged = true;
                    isSaved = false;
                } else {
                    ToastHelper.showShortToast("\u8bf7\u9009\u62e9\u8981\u4fee\u6539\u989c\u8272\u7684\u6587\u5b57");
                }
            }
            return;
        }

        // The stored colour preference is used directly only when the last colour is reused;
        // otherwise it becomes the picker's starting value.
        int defaultColor = isBg ? PrefsUtils.getIntOrDefault("sp_key_of_note_font_bg_color", Color.parseColor("#80d76c00")) : PrefsUtils.getIntOrDefault("sp_key_of_note_font_color", Color.RED);
        boolean justLast = PrefsUtils.getBoolean2(isBg ? "sp_key_of_tool_bg_just_last_color" : "sp_key_of_tool_text_just_last_color", false);
        // A long click inverts the "just use the last colour" setting.
        boolean useLastColor = justLast && !isLongClick || !justLast && isLongClick;

        // When the picker is shown, start and end are captured by the listener, so the colour goes
        // onto the range selected before the dialog opened, even if the selection moves meanwhile.
        if (!useLastColor) {
            // Editor state is reset before the dialog is shown.
            resetEditorState();
            ColorPickerUtils.showColorPicker(
                    SpanPicWordDetailImmersiveActivity.this,
                    null,
                    isBg ? "sp_key_of_note_font_bg_color" : "sp_key_of_note_font_color",
                    isBg ? Color.parseColor("#80d76c00") : Color.RED,
                    NoteDbUtils.getHistoryColors(isBg ? 1 : 0),
                    new ColorPickerUtils.OnColorResultListener() {
                        @Override
                        public void onResult(int color) {
                            // The colour is recorded in history before being applied, so it stays
                            // in history even if applying it throws. Type 1 is background colours
                            // and 0 is text colours, matching getHistoryColors above.
                            NoteDbUtils.recordHistoryColor(color, isBg ? 1 : 0);
                            try {
                                if (isBg) {
                                    editText.applyBgColor(start, end, color, 0L, true);
                                } else {
                                    editText.applyTextColor(start, end, color, 0L, true);
                                }
                                isStyleChanged = true;
                                isSaved = false;
                            } catch (Exception ignored) {
                            }
                        }
                    }
            );
            return;
        }

        // Failures while applying the span are ignored, but the note is still marked changed and
        // unsaved below.
        try {
            if (isBg) {
                editText.applyBgColor(start, end, defaultColor, 0L, true);
            } else {
                editText.applyTextColor(start, end, defaultColor, 0L, true);
            }
        } catch (Exception ignored) {
        }

        isStyleChanged = true;
        isSaved = false;
    }

    /**
     * Hides the soft keyboard and ignores any exception, so a view that is detached or null cannot
     * crash the caller.
     */
    private void hideViewSafely(View view) {
        try {
            KeyboardUtils2.hideSoftInputForView(view);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts or stops playback of audioPath with a single button. It throws IOException if the
     * data source cannot be set or prepared.
     */
    private void toggleAudioPlayback() throws IOException {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        // A press while playing stops playback and the once-per-second ticker, leaving the seek
        // bar where it was so the next start resumes from there.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            cancelDisposable(playDisposable);
            playButton.setImageResource(R.mipmap.note_ic_play_white);
            return;
        }

        playButton.setImageResource(R.mipmap.note_ic_stop_white);
        // reset() is needed before setDataSource because the player may have been used already.
        // setDataSource is only legal in the idle state.
        mediaPlayer.reset();
        mediaPlayer.setDataSource(audioPath);
        mediaPlayer.prepare();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                audioSeekBar.setProgress(audioSeekBar.getMax());
                cancelDisposable(playDisposable);
                long maxValue = audioSeekBar.getMax();
                // The seek bar maximum is in seconds, so these are really minutes and seconds. For
                // example, 125 gives "02:05".
                long hours = maxValue / 60;
                long minutes = maxValue % 60;
                currentTimeText2.setText(String.format("%02d:%02d", hours, minutes));
                playButton.setImageResource(R.mipmap.note_ic_play_white);
            }
        });

        // The duration is truncated to whole seconds. A clip of 2.9 s gives 2, and any clip under
        // 1 s gives 0, which skips the progress ticker below.
        voiceDuration = mediaPlayer.getDuration() / 1000;
        int hours = voiceDuration / 60;
        int minutes = voiceDuration % 60;
        currentTimeText.setText(String.format("%02d:%02d", hours, minutes));
        audioSeekBar.setMax(voiceDuration);
        mediaPlayer.start();

        // Resume from the position the seek bar was left at.
        int progress = audioSeekBar.getProgress();
        // A bar left at its maximum, after the clip finished, restarts from the beginning instead
        // of seeking to the end.
        if (progress < audioSeekBar.getMax()) {
            // Progress is in seconds and seekTo takes milliseconds. A progress of 30 seeks to
            // 30000 ms, but only while that is inside the clip.
            int pos = progress * 1000;
            if (pos < mediaPlayer.getDuration()) {
                mediaPlayer.seekTo(pos);
            }
        }

        if (voiceDuration > 0) {
            // Any earlier ticker is cancelled first so that repeated starts never leave two
            // intervals updating the bar.
            cancelDisposable(playDisposable);
            playDisposable = AsyncUtils.interval(1L, TimeUnit.SECONDS, new Consumer<Long>() {
                @Override
                public void accept(Long aLong) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        int current = mediaPlayer.getCurrentPosition() / 1000;
                        // The shown time is one second ahead of the position, so the bar reaches
                        // the maximum on the final tick.
                        int progress = current + 1;
                        long hours = progress / 60;
                        long minutes = progress % 60;
                        audioSeekBar.setProgress(current + 1);
                        currentTimeText2.setText(String.format("%02d:%02d", hours, minutes));
                    }
                }
            });
        }
    }

    /**
     * Shows the first-use highlight guide only while the preference is still true. The flag is
     * cleared when the guide is removed, so the guide appears once.
     */
    private void showEditGuide() {
        boolean showGuide = PrefsUtils.getBoolean2("sp_key_of_is_fist_edit_note_page", true);
        if (showGuide) {
            guideHighLight = new GuideHighLight(this).autoRemove(false).intercept(true).enableNext()
                    .setOnRemoveCallback(new GuideConfig.OnGuideDismissListener() {
                        @Override
                        public void onRemove() {
                            PrefsUtils.putBoolean2("sp_key_of_is_fist_edit_note_page", false);
                        }
                    })
                    .setClickCallback(new GuideConfig.OnGuideTapListener() {
                        @Override
                        public void onClick() {
                            // A tap advances to the next guide step while one exists; otherwise it
                            // removes the guide, which triggers the flag update above.
                            if (guideHighLight.isShowing() && guideHighLight.isNext()) {
                                guideHighLight.next();
                            } else {
                                guideHighLight.remove();
                            }
                        }
                    });

            ImageView toolButton = findViewById(2131296800);
            if (toolButton != null) {
                guideHighLight.addHighLight(toolButton, R.layout.note_layout_add_first_guide, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float centerX, float centerY, RectF bounds, GuideHighLight.GuidePosition guidePosition) {
                        guidePosition.leftMargin = centerX;
                        // The guide is placed horizontally centred on the button and just below
                        // its bottom edge.
                        guidePosition.topMargin = bounds.top + bounds.height() + offset;
                    }
                }, new GuideShowAnimator());
            }
            guideHighLight.show();
        }
    }

    private int resolveBgColor(int color) {
        return resolveColor(color, isNightMode());
    }

    /**
     * With a custom background, the colour keeps its RGB but takes the user's alpha (default 153
     * of 255, about 60% opaque). In night mode the RGB comes from the transparent_bg resource
     * instead. Without a custom background, night mode uses the fixed night colour.
     */
    private int resolveColor(int color, boolean night) {
        if (hasCustomBg()) {
            int alpha = PrefsUtils.getIntOrDefault("sp_key_of_note_edit_bg_alpha", 153);
            if (night) {
                int base = ResourceUtils.getResourceInt(R.color.transparent_bg);
                return Color.argb(alpha, Color.red(base), Color.green(base), Color.blue(base));
            }
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }
        return night ? ResourceUtils.getResourceInt(R.color.color_night_bg) : color;
    }

    private boolean ocrTokenReady;

    // Compresses and adds the picked pictures one after another, starting at index i.
    private void importPictures(ArrayList<AlbumFile> pickList, int i) {
        if (!CollectionUtils.isEmpty(pickList) && i >= 0 && i < pickList.size()) {
            AlbumFile item = pickList.get(i);
            String srcPath = item.getPath();
            File file = new File(srcPath);
            if (file.exists()) {
                String fileName = NoteFileUtils.getFileName(file);
                BitmapUtils.compressPicture(file, new OnCompressListener() {
                    @Override
                    public void onCompressed(boolean isCompressed, Bitmap bitmap, String outPath, Throwable t) {
                        NoteFileUtils.hideLoading();
                        if (isCompressed) {
                            // Cropping is offered only when a single picture was picked. The
                            // bitmap is passed to the cropper and is not recycled on that path.
                            if (PrefsUtils.getBoolean2("sp_key_of_is_enable_crop", false) && pickList.size() == 1) {
                                cropIndex = 0;
                                ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, outPath, true, false);
                            } else {
                                isSaved = false;
                                imageBox.addImage(outPath);
                                // The bitmap is recycled only after its path has been added,
                                // because only the file path is kept.
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                        } else {
                            // If compression fails, the returned bitmap is saved to the cache
                            // under the original file name and used in place of the compressed
                            // file.
                            if (bitmap != null) {
                                String saveImg = ShareImageUtils.saveCacheImage(SpanPicWordDetailImmersiveActivity.this, bitmap, fileName);
                                if (saveImg != null) {
                                    if (PrefsUtils.getBoolean2("sp_key_of_is_enable_crop", false) && pickList.size() == 1) {
                                        cropIndex = 0;
                                        ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, saveImg, true, false);
                                    } else {
                                        isSaved = false;
                                        imageBox.addImage(saveImg);
                                        if (!bitmap.isRecycled()) {
                                            bitmap.recycle();
                                        }
                                    }
                                } else {
                                    ToastHelper.showShortToast(getString(R.string.note_save_failed));
                                }
                            } else {
                                ToastHelper.showShortToast(getString(R.string.note_save_failed));
                            }
                        }
                        importPictures(pickList, i + 1);
                    }
                });
            } else {
                // A missing file is skipped so that the remaining pictures are still imported.
                importPictures(pickList, i + 1);
                ToastHelper.showShortToast(getString(R.string.note_pic_not_exist));
            }
        }
    }

    private void initOcr() {
        HttpUtil.getInstance().init();
        OCR.getInstance(this).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken accessToken) {
                accessToken.getAccessToken();
                // OCR is marked ready only after the token arrives. An init error leaves the flag
                // false.
                ocrTokenReady = true;
            }

            @Override
            public void onError(OCRError ocrError) {
                ocrError.printStackTrace();
            }
        }, this.getApplicationContext());
    }

    private void loadFastWords() {
        updateFastWordToolbar();
        // Loads the non-markdown fast words, ordered by the user's sort index and then by newest
        // first.
        List<NoteFastWord> list = LitePal.where("markdown = ?", "0")
                .order("sortIndex, createTime desc")
                .find(NoteFastWord.class);
        if (fastWordsAdapter != null) {
            fastWordsAdapter.updateAll(list);
        }
    }

    private void initRecyclerViews() {
        SwipeRecyclerView recyclerView1 = findViewById(R.id.rv);
        SwipeRecyclerView recyclerView2 = findViewById(R.id.rv2);

        // Change animations are turned off so that item updates do not flash.
        if (recyclerView1.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView1.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        if (recyclerView2.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView2.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // Built-in long-press drag is off: long press edits a word, and dragging starts only
        // through the adapter's touch listener below.
        recyclerView1.setLongPressDragEnabled(false);
        recyclerView2.setLongPressDragEnabled(false);
        recyclerView1.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recyclerView2.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        recyclerView1.setOnItemMoveListener(new com.yanzhenjie.recyclerview.touch.OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder holder) {
            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder src, RecyclerView.ViewHolder dst) {
                // Items of different view types are never swapped.
                if (src.getItemViewType() != dst.getItemViewType()) {
                    return false;
                }
                int right = dst.getBindingAdapterPosition();
                int left = src.getBindingAdapterPosition();
                // A position of -1 (RecyclerView.NO_POSITION) means the holder is no longer bound,
                // so the move is refused.
                if (right >= 0 && left >= 0) {
                    // Both lists share one adapter, so swapping its data reorders both toolbars.
                    Collections.swap(fastWordsAdapter.getData(), left, right);
                    fastWordsAdapter.notifyItemMoved(left, right);
                    return true;
                }
                return false;
            }
        });

        recyclerView2.setOnItemMoveListener(new com.yanzhenjie.recyclerview.touch.OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder holder) {
            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder src, RecyclerView.ViewHolder dst) {
                if (src.getItemViewType() != dst.getItemViewType()) {
                    return false;
                }
                int right = dst.getBindingAdapterPosition();
                int left = src.getBindingAdapterPosition();
                if (right >= 0 && left >= 0) {
                    Collections.swap(fastWordsAdapter.getData(), left, right);
                    fastWordsAdapter.notifyItemMoved(left, right);
                    return true;
                }
                return false;
            }
        });

        recyclerView1.setOnItemLongClickListener(new com.yanzhenjie.recyclerview.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                editFastWord(view, position);
            }
        });

        recyclerView2.setOnItemLongClickListener(new com.yanzhenjie.recyclerview.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                editFastWord(view, position);
            }
        });

        recyclerView1.setOnItemStateChangedListener(new com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder holder, int state) {
                // The order is saved only when the drag ends (the idle state), not on each
                // intermediate move.
                if (state == ItemTouchHelper.ACTION_STATE_IDLE) {
                    try {
                        saveFastWordOrder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        recyclerView2.setOnItemStateChangedListener(new com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder holder, int state) {
                if (state == ItemTouchHelper.ACTION_STATE_IDLE) {
                    try {
                        saveFastWordOrder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        fastWordsAdapter = new FastWordsRvAdapter(this, null);
        recyclerView1.setAdapter(fastWordsAdapter);
        recyclerView2.setAdapter(fastWordsAdapter);
        fastWordsAdapter.setItemTouchListener(new me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(RvBaseAdapter.ViewHolder holder, int position) {
                View v = findViewById(R.id.toolBar2);
                // The drag goes to whichever toolbar is showing, because both lists share the
                // adapter.
                if (v.getVisibility() == View.VISIBLE) {
                    recyclerView2.startDrag(holder);
                } else {
                    recyclerView1.startDrag(holder);
                }
            }
        });

        fastWordsAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                insertFastWord(position);
            }
        });

        ImageView fabAdd = findViewById(R.id.fab);
        ImageView fabAdd2 = findViewById(R.id.fab2);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFastWordDialog();
            }
        });
        fabAdd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFastWordDialog();
            }
        });
        // A long click toggles whether fast words can be sorted.
        fabAdd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PrefsUtils.putBoolean2("sp_key_of_is_enable_fast_word_sort",
                        !PrefsUtils.getBoolean2("sp_key_of_is_enable_fast_word_sort", true));
                if (fastWordsAdapter != null) {
                    fastWordsAdapter.onSortEnabledChanged();
                }
                return true;
            }
        });
        fabAdd2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PrefsUtils.putBoolean2("sp_key_of_is_enable_fast_word_sort",
                        !PrefsUtils.getBoolean2("sp_key_of_is_enable_fast_word_sort", true));
                if (fastWordsAdapter != null) {
                    fastWordsAdapter.onSortEnabledChanged();
                }
                return true;
            }
        });

        final ImageView toolButton = findViewById(R.id.tool);
        FunctionSortUtils.setupToolBarToggle(toolButton, getDelegate());
        toolButton.setOnLongClickListener(view -> {
            searchSettings(getString(R.string.note_tool_search_label));
            return true;
        });
    }

    private void applyEditPadding() {
        int padding = UiUtils.dpToPxInt(PrefsUtils.getIntOrDefault("sp_key_of_edit_padding", 16));
        // The bottom is padded by 40 dp more while the markdown panel is visible, so the panel
        // does not cover the last lines.
        int bottomExtra = findViewById(R.id.markdownPanel).getVisibility() == View.VISIBLE ? UiUtils.dpToPxInt(40) : 0;
        editText.setPadding(padding, padding, padding, padding + bottomExtra);
        // The text is reloaded and re-tagged after the padding change.
        editText.loadFormattedText(editText.getText().toString());
        editText.applyMarkupTags(editText.getText().toString());
    }

}
