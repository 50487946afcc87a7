package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.graphics.Bitmap;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.yanzhenjie.album.AlbumFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import image.BitmapCallback;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.FunctionSortUtils;
import me.zhouzhuo810.zznote.utils.ImageCropper;
import me.zhouzhuo810.zznote.utils.LocationFetcher;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FlexibleDividerDecoration;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.view.adapter.VerticalDividerItemDecoration;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;

public class SpanPicWordDetailImmersiveActivity extends BaseActivity {

    AudioRecorder recorder;

    private RecyclerView drawerList;

    private TextView titleView;

    FixSelectionEditTextPlus editText;

    private FastWordsRvAdapter fastWordsAdapter;
    private FunctionToolAdapter functionToolAdapter;
    private ImageView audioPlayButton;
    private PermissionHelper dialogHelper;

    private RecyclerView recyclerView;

    private boolean autoSaveEnabled = false;
    private boolean bgChanged = false;
    private boolean delete = false;
    private boolean fromWidget;
    private boolean fromTrash;

    String bgFilePath;
    private int savedColorCode;
    int editMode = 0;
    int cropIndex = 0;
    int cameraMode = 0;
    private String audioPath;

    LocationFetcher editorHelper;
    private int fontSize;
    boolean isSaved = false;

    // Two number pads; each key inserts its character at the cursor.
    private void bindNumberKeys() {
        ImageView appCompatImageView8 = findViewById(2131298117);
        ImageView appCompatImageView7 = findViewById(2131298119);
        ImageView appCompatImageView6 = findViewById(2131298121);
        ImageView appCompatImageView5 = findViewById(2131298123);
        ImageView appCompatImageView4 = findViewById(2131298125);
        ImageView appCompatImageView3 = findViewById(2131298127);
        ImageView appCompatImageView2 = findViewById(2131298129);
        ImageView appCompatImageView1 = findViewById(2131298131);
        ImageView appCompatImageView0 = findViewById(2131298133);
        ImageView appCompatImageView00 = findViewById(2131298135);
        ImageView appCompatImageViewPoint = findViewById(2131298258);
        // The same tint is used for both pads, so they always match the current tool-icon color.
        final int color = FontThemeUtils.getToolIconColor();
        isNightMode();
        DrawableUtils.setImageViewsTint(color, appCompatImageView8, appCompatImageView7, appCompatImageView6, appCompatImageView5, appCompatImageView4, appCompatImageView3, appCompatImageView2, appCompatImageView1, appCompatImageView0, appCompatImageView00, appCompatImageViewPoint);


        appCompatImageView8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    // A null Editable leaves the text as it is; the key press is simply ignored.
                    editable.insert(index, "0");
                }
            }
        });

        appCompatImageViewPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, ".");
                }
            }
        });

        appCompatImageView00.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "9");
                }
            }
        });

        appCompatImageView0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "8");
                }
            }
        });

        appCompatImageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "7");
                }
            }
        });

        appCompatImageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "6");
                }
            }
        });

        appCompatImageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "5");
                }
            }
        });

        appCompatImageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "4");
                }
            }
        });

        appCompatImageView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "3");
                }
            }
        });

        appCompatImageView6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "2");
                }
            }
        });

        appCompatImageView7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "1");
                }
            }
        });

        // This second pad works like the first: the key for each character inserts the same
        // character as its counterpart on the first pad.
        ImageView appCompatImageView08 = findViewById(2131298118);
        ImageView appCompatImageView07 = findViewById(2131298120);
        ImageView appCompatImageView06 = findViewById(2131298122);
        ImageView appCompatImageView05 = findViewById(2131298124);
        ImageView appCompatImageView04 = findViewById(2131298126);
        ImageView appCompatImageView03 = findViewById(2131298128);
        ImageView appCompatImageView02 = findViewById(2131298130);
        ImageView appCompatImageView01 = findViewById(2131298132);
        ImageView appCompatImageView00m = findViewById(2131298134);
        ImageView appCompatImageView000 = findViewById(2131298136);
        ImageView appCompatImageViewPointm = findViewById(2131298259);
        // Tinted separately because these views are looked up after the first tint call.
        DrawableUtils.setImageViewsTint(color, appCompatImageView08, appCompatImageView07, appCompatImageView06, appCompatImageView05, appCompatImageView04, appCompatImageView03, appCompatImageView02, appCompatImageView01, appCompatImageView00m, appCompatImageView000, appCompatImageViewPointm);

        appCompatImageView08.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "0");
                }
            }
        });

        appCompatImageViewPointm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, ".");
                }
            }
        });

        appCompatImageView000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "9");
                }
            }
        });

        appCompatImageView00m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "8");
                }
            }
        });

        appCompatImageView01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "7");
                }
            }
        });

        appCompatImageView02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "6");
                }
            }
        });

        appCompatImageView03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "5");
                }
            }
        });

        appCompatImageView04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "4");
                }
            }
        });

        appCompatImageView05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "3");
                }
            }
        });

        appCompatImageView06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "2");
                }
            }
        });

        appCompatImageView07.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "1");
                }
            }
        });
    }


    /**
     * Does nothing unless a recording is currently in progress. The play icon and toast only
     * change when a recording was actually stopped.
     */
    private void stopRecording2() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
            audioPlayButton.setImageResource(2131231833);
            ToastHelper.showShortToast(getString(2131887779));
        }
    }

    /**
     * Reads the three link preferences, which all default to off, and converts them into a single
     * mask for the editor.
     */
    private void updateAutoLinkMask() {
        boolean website = PreferenceUtils.getBoolean2("sp_key_of_is_enable_web_sign", false);
        boolean phone = PreferenceUtils.getBoolean2("sp_key_of_is_enable_phone_sign", false);
        boolean email = PreferenceUtils.getBoolean2("sp_key_of_is_enable_email_sign", false);

        // Bits as in Linkify: web 1, email 2, phone 4
        int autoLinkMask = 0;
        if (website) {
            // Web adds 1; a later phone flag adds 4 and an email flag adds 2, so all three
            // together give 7.
            autoLinkMask |= 1;
        }
        if (phone) {
            autoLinkMask |= 4;
        }
        if (email) {
            autoLinkMask |= 2;
        }

        // When every option is off, the editor's existing mask and link color are left as they are
        // rather than reset to zero.
        if (autoLinkMask != 0) {
            editText.setLinkTextColor(DrawableUtils.getThemeIconColor());
            editText.setAutoLinkMask(autoLinkMask);
        }
    }

    /**
     * The theme and settings buttons always share one visibility, and both are shown when the
     * preference has never been set.
     */
    private void refreshToolButtons() {
        ImageView setTheme = findViewById(2131296773);
        ImageView settingBtn = findViewById(2131296774);

        boolean showBtn = PreferenceUtils.getBoolean2("sp_key_of_is_show_tool_setting_btn", true);
        setTheme.setVisibility(showBtn ? View.VISIBLE : View.GONE);
        settingBtn.setVisibility(showBtn ? View.VISIBLE : View.GONE);

        // The adapter is created in initToolRecyclers. Before that runs, only the button
        // visibility changes here.
        if (functionToolAdapter != null) {
            functionToolAdapter.updateAll(FunctionSortUtils.getFunctionList(false));
        }
    }

    /**
     * Both tool rows use the same grid settings, and the span count comes from the stored line
     * count, which defaults to 2 rows.
     */
    private void initToolRecyclers() {
        this.drawerList = findViewById(2131297909);
        recyclerView = findViewById(2131297910);
        int spanCount = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2);

        this.drawerList.setLayoutManager(new FixGridLayoutManager(this, spanCount, RecyclerView.HORIZONTAL, false));
        this.recyclerView.setLayoutManager(new FixGridLayoutManager(this, spanCount, RecyclerView.HORIZONTAL, false));

        // The divider size is asked for on every layout pass instead of being stored. This way, a
        // change to bgFilePath is picked up on the next layout without rebuilding the decoration.
        this.drawerList.addItemDecoration(((VerticalDividerItemDecoration.Builder) new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int dividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getDividerSize(bgFilePath);
                    }
                }))
                .build());

        this.recyclerView.addItemDecoration(((VerticalDividerItemDecoration.Builder) new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int dividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getDividerSize(bgFilePath);
                    }
                }))
                .build());

        // A single adapter is attached to both lists, so updateAll in refreshToolButtons refreshes
        // both at once.
        this.functionToolAdapter = new FunctionToolAdapter(this, null);
        this.drawerList.setAdapter(functionToolAdapter);
        this.recyclerView.setAdapter(functionToolAdapter);

        this.functionToolAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                executeFunction(position);
            }
        });

        // Returning true consumes the long press, so the normal click action does not also run.
        this.functionToolAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                applyFunctionTool(position);
                return true;
            }
        });
    }

    /**
     * A stored value of 0 selects a horizontal layout, and any other value, including the default
     * 1, selects a vertical one.
     */
    private void updateToolOrientation() {
        int orientation = PreferenceUtils.getIntOrDefault("sp_key_of_time_qty_orientation", 1);
        if (orientation == 0) {
            LinearLayout lv = findViewById(2131297600);
            // Orientation and gravity are only changed when they differ, which avoids an extra
            // relayout on repeated calls.
            if (lv.getOrientation() != LinearLayout.HORIZONTAL) {
                lv.setOrientation(LinearLayout.HORIZONTAL);
                lv.setGravity(Gravity.CENTER_VERTICAL);
            }
        } else {
            LinearLayout lv = findViewById(2131297600);
            if (lv.getOrientation() != LinearLayout.VERTICAL) {
                lv.setOrientation(LinearLayout.VERTICAL);
                lv.setGravity(Gravity.START);
            }
        }
    }

    /**
     * The fetcher is created once and then reused on later calls.
     */
    private void initSymbolPanel() {
        if (editorHelper == null) {
            editorHelper = new LocationFetcher(this);
        }

        editorHelper.requestLocation(result -> {
            // A negative selection start means the editor has no cursor, so the result is appended
            // to the end instead.
            int index = editText.getSelectionStart();
            if (index < 0) {
                editText.append(result);
            } else {
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, result);
                }
            }
        });
    }

    /**
     * Persists the current on-screen order of the quick words. Each word's sortIndex is one-based:
     * the first word gets 1 and the third gets 3. Every word is saved on each call, even if its
     * position did not change.
     */
    private void saveFastWordOrder() {
        fastWordsAdapter.notifyDataSetChanged();
        List<NoteFastWord> words = fastWordsAdapter.getData();
        // A null list means there is nothing to store.
        if (words != null) {
            for (int i = 0; i < words.size(); i++) {
                NoteFastWord w = words.get(i);
                w.setSortIndex(i + 1);
                w.save();
            }
        }
    }


    /**
     * Works through the picked images one at a time, starting at index, and moves to the next
     * entry only after the current one is handled. An empty or null list, or an index outside the
     * list, ends the chain. The caller normally passes 0.
     */
    final void processSelectedImages(final ArrayList<AlbumFile> albumFiles, final int index) {
        if (CollectionUtils.isEmpty(albumFiles)) {
            return;
        }
        if (index < 0 || index >= albumFiles.size()) {
            return;
        }
        final String bitmapPath = albumFiles.get(index).getPath();
        // An entry with no path is skipped and the chain moves on at once, so a run of such
        // entries recurses once per entry on the calling thread.
        if (bitmapPath == null) {
            processSelectedImages(albumFiles, index + 1);
            return;
        }

        File file = new File(bitmapPath);
        // A missing file is also skipped. The chain is restarted before the toast, so the toast
        // appears after any synchronous work done for the following entries.
        if (!file.exists()) {
            processSelectedImages(albumFiles, index + 1);
            ToastHelper.showShortToast(getString(2131887153));
            return;
        }

        // This is taken from the source file before loading, so the fallback branch can still name
        // the copy it saves when the load reports failure.
        final String insertDirPath = NoteFileUtils.getFileName(file);
        BitmapUtils.loadBitmap(file, new BitmapCallback() {
            @Override
            public void onResult(boolean success, Bitmap b, String path, Throwable throwable) {
                // The callback runs once per image and always advances the chain at its end, so
                // every branch below must fall through rather than return.
                NoteFileUtils.hideLoading();
                if (success) {
                    // Cropping is offered only when exactly one image was picked. With several
                    // images, each is inserted directly so the chain is not interrupted by the
                    // cropper. In that case the crop result is handled elsewhere, and cropIndex
                    // tells that handler which mode the crop came from.
                    if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && albumFiles.size() == 1) {
                        // Edit mode 15 inserts the image as a file through insertImageFile. Every
                        // other mode puts the bitmap inline in the editor.
                        if (editMode == 15) {
                            cropIndex = 5;
                        } else {
                            cropIndex = 0;
                        }
                        ImageCropper.startCrop(SpanPicWordDetailImmersiveActivity.this, b, path,
                                true, false);
                    } else if (b != null) {
                        if (editMode == 15) {
                            insertImageFile(new File(path), true);
                        } else {
                            // Marks the note as changed so that a later save is not skipped.
                            isSaved = false;
                            editText.insertPhoto(path, b);
                        }
                    }
                } else {
                    // Even on failure, a decoded bitmap can still be used. It is written to a new
                    // file first, and that new path replaces the original one from here on.
                    if (b != null) {
                        String newPath = ShareImageUtils.saveBitmap(SpanPicWordDetailImmersiveActivity.this,
                                b, insertDirPath);
                        // A null path means the copy could not be written. The image is then
                        // dropped with a toast, and the chain still continues.
                        if (newPath != null) {
                            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && albumFiles.size() == 1) {
                                if (editMode == 15) {
                                    cropIndex = 5;
                                } else {
                                    cropIndex = 0;
                                }
                                ImageCropper.startCrop(SpanPicWordDetailImmersiveActivity.this, b,
                                        newPath, true, false);
                            } else {
                                if (editMode == 15) {
                                    insertImageFile(new File(newPath), true);
                                } else {
                                    isSaved = false;
                                    editText.insertPhoto(newPath, b);
                                }
                            }
                        } else {
                            ToastHelper.showShortToast(getString(2131887019));
                        }
                    } else {
                        ToastHelper.showShortToast(getString(2131887019));
                    }
                }
                // The next image starts only after this one finishes, which keeps the inserted
                // images in the same order as the picked list.
                processSelectedImages(albumFiles, index + 1);
            }
        });
    }

    /**
     * Saves only when the note has changed, passing false to saveNoteIfChanged.
     */
    private void resetEditState() {
        saveNoteIfChanged(false);
    }


}
