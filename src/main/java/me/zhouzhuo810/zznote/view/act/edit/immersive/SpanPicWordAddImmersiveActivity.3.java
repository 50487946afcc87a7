package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.utils.HttpUtil;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.OnItemLongClickListener;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.utils.ToastUtil;
import me.zhouzhuo810.zznote.utils.EditHelper;
import me.zhouzhuo810.zznote.utils.FileUtil;
import me.zhouzhuo810.zznote.utils.DensityUtil;
import me.zhouzhuo810.zznote.utils.FunctionToolUtil;
import me.zhouzhuo810.zznote.utils.SpUtil;
import me.zhouzhuo810.zznote.utils.ImmersiveUtil;
import me.zhouzhuo810.zznote.utils.VoiceRecognizer;
import me.zhouzhuo810.zznote.utils.ColorUtil;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingEditActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingFunctionToolActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import org.litepal.LitePal;

import guide.AudioRecordPlayer;
import guidepos.GuideArrowStyle;
import guidepos.GuidePositionCalculator;
import guidestyle.GuideHideAnimator;
import guidestyle.GuideShowAnimator;

public class SpanPicWordAddImmersiveActivity extends BaseActivity {

    FixSelectionEditTextPlus contentEditText;

    private TextView bottomLabel;
    private TextView currentTimeView;
    private AppCompatSeekBar audioSeekBar;
    private ImageView playImage;
    private Disposable imageDisposable;
    ZzImageBox imageBox;
    private RecyclerView functionToolRecyclerView;
    private TextView addNoteHintView;

    boolean isEditing = false;

    private long dirId;
    private ImageView attachButton;
    private String audioPath;
    private boolean deleted = false;
    private ImageView closeImage;
    private FunctionToolAdapter functionToolAdapter;
    private FastWordsRvAdapter fastWordAdapter;
    private boolean isContentChanged = false;
    int colorIndex = 0;
    int colorIndex2 = 0;
    VoiceRecognizer audioPlayer;
    int cropIndex = 0;
    private boolean hasChanged;
    private int fontSize;
    private MediaPlayer mediaPlayer;
    private AudioRecordPlayer editorState;
    private boolean isRecording;
    private int appWidgetId;
    private int voiceDuration;
    private EditHelper editHelper;

    /**
     * 从分享内容中加载文本
     * @param intent
     */
    private void loadTextFromIntent(Intent intent) {
        // Plain-text shares carry the file in the data URI, while other shares carry it in
        // EXTRA_STREAM; both paths then accept only .txt and .json files.
        if ("text/plain".equals(intent.getType())) {
            Uri uri = intent.getData();
            if (uri == null) {
                ToastUtil.show(getString(2131887565));
            } else {
                String path = FileUtil.getPathFromUri(this, uri, true);
                if (path == null) {
                    ToastUtil.show(getString(2131887565));
                } else {
                    if (path.toLowerCase().endsWith(".txt")
                            || path.toLowerCase().endsWith(".json")) {
                        File file = new File(path);
                        // A missing file is ignored silently, unlike the other failures which show
                        // a toast.
                        if (file.exists()) {
                            String text = FileUtil.readFileText(file);
                            contentEditText.setText(text);
                        }
                    } else {
                        ToastUtil.show(getString(2131887565));
                    }
                }
            }
        } else {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) {
                ToastUtil.show(getString(2131887565));
            } else {
                String path = FileUtil.getPathFromUri(this, uri, true);
                if (path == null) {
                    ToastUtil.show(getString(2131887565));
                } else {
                    if (path.toLowerCase().endsWith(".txt")
                            || path.toLowerCase().endsWith(".json")) {
                        File file = new File(path);
                        if (file.exists()) {
                            String text = FileUtil.readFileText(file);
                            contentEditText.setText(text);
                        }
                    } else {
                        ToastUtil.show(getString(2131887565));
                    }
                }
            }
        }
    }

    /**
     * Plays the attached audio from the seek bar position, or stops it if already playing. The
     * player is created lazily and reused across calls. Throws if the audio path cannot be read or
     * prepared.
     */
    private void togglePlayback() throws IOException {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            cancelDisposable(imageDisposable);
            playImage.setImageResource(2131231489);
        } else {
            playImage.setImageResource(2131231621);
            // reset() is required before setDataSource(), because a player reused from an earlier
            // play would otherwise be in the wrong state and throw.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion the bar is pinned to its maximum, so the next play starts from
                    // the beginning because progress is no longer below max.
                    audioSeekBar.setProgress(audioSeekBar.getMax());
                    cancelDisposable(imageDisposable);
                    long totalSec = audioSeekBar.getMax();
                    long min = totalSec / 60;
                    long sec = totalSec % 60;
                    bottomLabel.setText(String.format("%02d:%02d", min, sec));
                    playImage.setImageResource(2131231489);
                }
            });
            // Duration is truncated to whole seconds, e.g. 125400 ms gives 125, shown as 02:05,
            // and it also becomes the seek bar maximum.
            int secondCounts = mediaPlayer.getDuration() / 1000;
            voiceDuration = secondCounts;
            long min = secondCounts / 60;
            long sec = secondCounts % 60;
            currentTimeView.setText(String.format("%02d:%02d", min, sec));
            audioSeekBar.setMax(voiceDuration);
            mediaPlayer.start();
            if (audioSeekBar.getProgress() < audioSeekBar.getMax()) {
                // The seek bar counts whole seconds, so its progress is scaled by 1000 to
                // milliseconds; resuming is skipped once playback had reached the end, which
                // restarts from zero.
                int progress = audioSeekBar.getProgress() * 1000;
                if (progress < mediaPlayer.getDuration()) {
                    mediaPlayer.seekTo(progress);
                }
            }

            // A clip shorter than one second gets no progress ticker, since its maximum would be
            // zero.
            if (voiceDuration > 0) {
                // Any previous ticker is cancelled first so two intervals never update the same
                // views.
                cancelDisposable(imageDisposable);
                imageDisposable = AsyncUtils.interval(1L, TimeUnit.SECONDS, new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        // The ticker keeps running after a stop or pause, so it only updates while
                        // the player is actually playing.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            // Position is rounded up by one second so the label reaches the total
                            // at the last tick, e.g. 4300 ms shows 00:05.
                            int current = (mediaPlayer.getCurrentPosition() / 1000) + 1;
                            long min = current / 60;
                            long sec = current % 60;
                            audioSeekBar.setProgress(current);
                            bottomLabel.setText(String.format("%02d:%02d", min, sec));
                        }
                    }
                });
            }
        }
    }

    /**
     * 打开设置页面
     * @param content 搜索内容
     */
    private void openSettingEditSearch(String content) {
        Intent intent = new Intent(this, SettingEditActivity.class);
        intent.putExtra("searchContent", content);
        startActivity(intent);
    }

    /**
     * 更新笔记背景色
     * @param defaultBgColor 默认背景色
     * @return 修改后背景色
     */
    private int getBackgroundColor(int defaultBgColor) {
        return resolveBackgroundColor(defaultBgColor, isNightMode());
    }

    /**
     * 打开设置页面并执行工具设置搜索
     *
     * @param content 搜索内容
     */
    private void openSettingToolSearch(String content) {
        Intent intent = new Intent(this, SettingFunctionToolActivity.class);
        intent.putExtra("searchContent", content);
        startActivity(intent);
    }

    /**
     * 更新笔记背景色
     * @param defaultBgColor 默认背景色
     * @param nightMode 是否夜间模式
     * @return 修改后背景色
     */
    private int resolveBackgroundColor(int defaultBgColor, boolean nightMode) {
        if (isEditBgEnabled()) {
            // With a custom edit background, only the alpha comes from settings (default 153 out
            // of 255, about 60% opaque); the RGB comes from the night color or the given default.
            int alpha = SpUtil.getInt("sp_key_of_note_edit_bg_alpha", 153);
            if (nightMode) {
                int color1 = ColorUtil.getColor(2131099772);
                return Color.argb(
                        alpha,
                        Color.red(color1),
                        Color.green(color1),
                        Color.blue(color1)
                );

            } else {
                return Color.argb(
                        alpha,
                        Color.red(defaultBgColor),
                        Color.green(defaultBgColor),
                        Color.blue(defaultBgColor)
                );
            }
        } else {
            if (nightMode) {
                return ColorUtil.getColor(2131099771);
            } else {
                return defaultBgColor;
            }
        }
    }

    private void applyImmersiveMode() {
        try {
            ImmersiveUtil.apply(this);
        } catch (Exception ignored) {
        }
    }

    private void reloadFastWords() {
        updateToolbarVisibility();

        // Loads only non-markdown fast words, sorted by sort index and then newest first.
        List<NoteFastWord> data = LitePal.where("markdown = ?", "0")
                .order("sortIndex, createTime desc")
                .find(NoteFastWord.class);
        // The adapter may not exist yet, in which case the loaded data is dropped.
        if (fastWordAdapter != null) {
            fastWordAdapter.updateAll(data);
        }
    }

    private void showGuideOverlays() {
        // The guide shows only on the first visit; the flag is cleared when the overlay is
        // removed, not when it is shown.
        if (SpUtil.getBoolean("sp_key_of_is_fist_add_note_page", true)) {
            AudioRecordPlayer config = editorState = new AudioRecordPlayer(this)
                    .autoRemove(false)
                    .intercept(true)
                    .enableNext()
                    .setOnNextListener(overlay -> {
                        // When the guide reaches the tool list step, the list is scrolled to its
                        // end so the last tools are in view.
                        if (overlay.getCurentViewPosInfo().viewId == 2131493060) {
                            functionToolRecyclerView.smoothScrollToPosition(functionToolAdapter.getItemCount());
                        }
                    })
                    .setOnLayoutListener((guideOverlay, layoutView, tipView) -> {
                        if (guideOverlay != null && guideOverlay.getCurentViewPosInfo() != null) {
                            if (guideOverlay.getCurentViewPosInfo().viewId == 2131493060) {
                                functionToolRecyclerView.smoothScrollToPosition(functionToolAdapter.getItemCount());
                            }
                        }
                    })
                    .setOnRemoveListener(() -> SpUtil.putBoolean("sp_key_of_is_fist_add_note_page", false)).setOnClickListener(() -> {
                        // A click advances to the next step, and removes the overlay after the
                        // last one.
                        if (editorState.isShowing() && editorState.hasNext()) {
                            editorState.next();
                        } else {
                            editorState.remove();
                        }
                    });
            // Each highlight is added only if its view exists, and most only if visible, so the
            // number of steps depends on the current layout.
            if (addNoteHintView != null) {
                config.addHighlight(addNoteHintView,
                        2131493059,
                        new GuidePositionCalculator() {
                            @Override
                            public void calculatePosition(float absoluteX, float absoluteY, RectF viewRect, AudioRecordPlayer.GuidePosition mCurrentPosition) {
                                // Positions the tip under the view, shifted 30 dp left of its
                                // horizontal center.
                                mCurrentPosition.rightMargin = viewRect.right - viewRect.width() / 2 - DensityUtil.dpToPx(30);
                                mCurrentPosition.topMargin = viewRect.top + viewRect.height() + margin;
                            }
                        }, new GuideHideAnimator());
            }

            TextView childAt1 = findViewById(2131298164);
            if (childAt1 != null) {
                editorState.addHighlight(childAt1, 2131493043,
                        new GuidePositionCalculator() {
                            @Override
                            public void calculatePosition(float absoluteX, float absoluteY,
                                          RectF viewRect, AudioRecordPlayer.GuidePosition mCurrentPosition) {
                                mCurrentPosition.rightMargin = viewRect.right - viewRect.width()/2-DensityUtil.dpToPx(30);
                                mCurrentPosition.topMargin = viewRect.top + viewRect.height() + margin;
                            }

                        }, new GuideHideAnimator());
            }

            ImageView childAt2 = findViewById(2131296810);
            if (childAt2 != null) {
                editorState.addHighlight(childAt2, 2131493055,
                        new GuidePositionCalculator() {
                            @Override
                            public void calculatePosition(float absoluteX, float absoluteY, RectF viewRect, AudioRecordPlayer.GuidePosition mCurrentPosition) {
                                mCurrentPosition.leftMargin = absoluteX;
                                mCurrentPosition.topMargin = viewRect.top + viewRect.height() + margin;
                            }
                        }, new GuideShowAnimator());
            }

            ImageView childAt3 = findViewById(2131296784);
            if (childAt3 != null) {
                editorState.addHighlight(childAt3, 2131493057,
                        new GuidePositionCalculator() {
                            @Override
                            public void calculatePosition(float absoluteX, float absoluteY, RectF viewRect, AudioRecordPlayer.GuidePosition mCurrentPosition) {
                                mCurrentPosition.leftMargin = absoluteX;
                                mCurrentPosition.topMargin = viewRect.top + viewRect.height() + margin;
                            }
                        }, new GuideShowAnimator());
            }

            if (functionToolRecyclerView != null && functionToolRecyclerView.getVisibility() == View.VISIBLE) {
                editorState.addHighlight(functionToolRecyclerView,
                        2131493060, new GuideArrowStyle(), new GuideHideAnimator());
            }

            ImageView childAt = findViewById(2131296773);
            if (childAt != null && childAt.getVisibility() == View.VISIBLE) {
                editorState.addHighlight(childAt, 2131493058,
                        new GuidePositionCalculator() {
                            @Override
                            public void calculatePosition(float absoluteX, float absoluteY, RectF viewRect, AudioRecordPlayer.GuidePosition mCurrentPosition) {
                                mCurrentPosition.leftMargin = absoluteX;
                                mCurrentPosition.topMargin = viewRect.top + viewRect.height() + margin;
                            }
                        }, new GuideHideAnimator());
            }

            View ibSort = findViewById(2131297581);
            if (ibSort != null && ibSort.getVisibility() == View.VISIBLE) {
                editorState.addHighlight(ibSort, 2131493040, new GuideArrowStyle(), new GuideHideAnimator());
            }

            if (imageBox != null && imageBox.getVisibility() == View.VISIBLE) {
                editorState.addHighlight(imageBox, 2131493064, new GuidePositionCalculator() {
                    @Override
                    public void calculatePosition(float absoluteX, float absoluteY, RectF viewRect, AudioRecordPlayer.GuidePosition mCurrentPosition) {
                        // The image box tip is placed above the box by measuring its bottom margin
                        // from the box's bottom edge.
                        mCurrentPosition.rightMargin = 0;
                        mCurrentPosition.bottomMargin = absoluteY + viewRect.height() + margin;
                    }
                }, new GuideHideAnimator());
            }
            editorState.show();
        }
    }

    private void stopVoiceRecognition() {
        // Stopping is done only while recognition is running, so the icon and toast are not
        // changed otherwise.
        boolean recognized = audioPlayer != null && audioPlayer.isRecognizing();
        if (recognized) {
            audioPlayer.stop();
            closeImage.setImageResource(2131231833);
            ToastUtil.show(getString(2131887779));
        }
    }

    private void initOcrService() {
        HttpUtil.getInstance().init();
        OCR.getInstance(this).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken accessToken) {
                // Getting the token marks the state as changed; failures are only logged and leave
                // it unchanged.
                accessToken.getAccessToken();
                hasChanged = true;
            }

            @Override
            public void onError(OCRError error) {
                error.printStackTrace();
            }
        }, getApplicationContext());
    }


    private void refreshToolVisibility() {
        ImageView iconSmall = findViewById(2131296773);
        ImageView iconBig = findViewById(2131296774);
        // Both the small and big tool setting icons follow the same setting, which defaults to
        // shown.
        iconSmall.setVisibility(SpUtil.getBoolean("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);
        iconBig.setVisibility(SpUtil.getBoolean("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);
        if (functionToolAdapter != null) {
            functionToolAdapter.updateAll(FunctionToolUtil.getTools(false));
        }
    }

    private void initRecyclerViews() {
        SwipeRecyclerView fastWordRv = findViewById(2131297895);
        SwipeRecyclerView fastWordRv2 = findViewById(2131297896);
        // Change animations are turned off so rebinding an item does not flash it.
        if (fastWordRv.getItemAnimator() != null) {
            ((SimpleItemAnimator) fastWordRv.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        if (fastWordRv2.getItemAnimator() != null) {
            ((SimpleItemAnimator) fastWordRv2.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // Long press is used for editing a fast word, so drag on long press is off; drag is
        // started from the item touch listener instead.
        fastWordRv.setLongPressDragEnabled(false);
        fastWordRv2.setLongPressDragEnabled(false);

        fastWordRv.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        fastWordRv2.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        OnItemMoveListener fastWordMoveListener = new OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {
            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                // Items are only swapped within the same view type.
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }
                final int fromPosition = srcHolder.getBindingAdapterPosition();
                final int toPosition = targetHolder.getBindingAdapterPosition();
                // A negative position means the holder is no longer bound to the adapter, so the
                // move is refused.
                if (fromPosition < 0 || toPosition < 0) {
                    return false;
                }
                // Only the in-memory list is reordered here; sort indexes are saved when the drag
                // ends.
                Collections.swap(fastWordAdapter.getData(), fromPosition, toPosition);
                fastWordAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }
        };
        fastWordRv.setOnItemMoveListener(fastWordMoveListener);
        fastWordRv2.setOnItemMoveListener(fastWordMoveListener);

        //长按事件
        OnItemLongClickListener longClickListener = new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View itemView, int adapterPosition) {
                editFastWord(itemView, adapterPosition);
            }
        };
        fastWordRv.setOnItemLongClickListener(longClickListener);
        fastWordRv2.setOnItemLongClickListener(longClickListener);

        OnItemStateChangedListener stateChangedListener = new OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder srcHolder, int actionState) {
                if (actionState == OnItemStateChangedListener.ACTION_STATE_IDLE) {
                    //拖动完成才计算位置索引
                    try {
                        // Sort indexes are saved only once the drag is idle, not on every swap; a
                        // failure is logged and the drag result stays on screen.
                        updateFastWordSortIndex();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        fastWordRv.setOnItemStateChangedListener(stateChangedListener);
        fastWordRv2.setOnItemStateChangedListener(stateChangedListener);

        // Both lists share one adapter, so they always show the same data and order.
        fastWordRv.setAdapter(fastWordAdapter = new FastWordsRvAdapter(this, null));
        fastWordRv2.setAdapter(fastWordAdapter);

        me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter.OnItemChildTouchListener listener = new me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(RvBaseAdapter.ViewHolder vh, int position) {
                // The touch is sent to whichever of the two lists is currently visible, which is
                // decided by that container's visibility.
                if (findViewById(2131297565).getVisibility() == View.VISIBLE) {
                    fastWordRv2.startDrag(vh);
                } else {
                    fastWordRv.startDrag(vh);
                }
            }
        };
        fastWordAdapter.setItemTouchListener(listener);
        fastWordAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                insertFastWord(pos);
            }
        });

        ImageView ibAdd = findViewById(2131296747);
        ImageView ibAdd2 = findViewById(2131296748);

        ibAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFastWord();
            }
        });
        ibAdd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long pressing either add button flips fast word sorting, which is enabled by
                // default.
                boolean old = SpUtil.getBoolean("sp_key_of_is_enable_fast_word_sort", true);
                SpUtil.putBoolean("sp_key_of_is_enable_fast_word_sort", !old);
                if (fastWordAdapter != null) {
                    fastWordAdapter.updateSortEnabled();
                }
                return true;
            }
        });
        ibAdd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFastWord();
            }
        });
        ibAdd2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean old = SpUtil.getBoolean("sp_key_of_is_enable_fast_word_sort", true);
                SpUtil.putBoolean("sp_key_of_is_enable_fast_word_sort", !old);
                if (fastWordAdapter != null) {
                    fastWordAdapter.updateSortEnabled();
                }
                return true;
            }
        });

        ImageView ibSort = findViewById(2131296814);
        FunctionToolUtil.tintIcon(ibSort, getDelegate());
        ibSort.setOnLongClickListener(v -> {
            openSettingEditSearch(getString(2131887965));
            return true;
        });
    }

    /**
     * 更新布局方向
     */
    private void updateToolLayoutOrientation() {
        int orientation = SpUtil.getInt("sp_key_of_time_qty_orientation", 1);
        // A stored value of 0 means horizontal; any other value, including the default 1, means
        // vertical. The layout is only changed when it differs.
        if (orientation == 0) {
            LinearLayout toolLayout = findViewById(2131297600);
            if (toolLayout.getOrientation() != LinearLayout.HORIZONTAL) {
                toolLayout.setOrientation(LinearLayout.HORIZONTAL);
                toolLayout.setGravity(Gravity.CENTER_VERTICAL);
            }
        } else {
            LinearLayout toolLayout = findViewById(2131297600);
            if (toolLayout.getOrientation() != LinearLayout.VERTICAL) {
                toolLayout.setOrientation(LinearLayout.VERTICAL);
                toolLayout.setGravity(Gravity.START);
            }
        }
    }

}
