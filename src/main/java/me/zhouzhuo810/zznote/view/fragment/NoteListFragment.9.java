package me.zhouzhuo810.zznote.view.fragment;

import colorful.DisposableHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoteListFragment extends BaseFragment {

    TextView tvDirName;
    RvBaseAdapter<NoteSortBean> noteRvAdapter;

    private View viewFooter;

    private boolean selecting;
    private Boolean lastNightMode = null;
    private DisposableHolder mColorful;
    private SmartRefreshLayout mRefreshLayout;

    @Override
    protected void onVisible() {
        super.onVisible();
        // A failure while applying the theme is logged and swallowed so the directory name and
        // layout mode below are still refreshed.
        try {
            switchDayNightMode();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        setDefDirName();
        updateLayoutMode();

        if (mRefreshLayout != null) {
            // Pull-to-restore is disabled during multi-select so the pull gesture cannot trigger a
            // restore while notes are being picked.
            mRefreshLayout.C(!selecting && PrefsUtils.getBoolean2("sp_key_of_is_enable_pull_restore_data", true));
        }
    }

    @Override
    public int getLayoutId() {
        return 2131493012;
    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();

        boolean isNightMode = isNightMode();
        // Nothing to do if the mode has not changed since the last switch
        if (lastNightMode != null && lastNightMode == isNightMode) {
            return;
        }

        ImageView ivEdit = (ImageView) findViewById(R.id.ivEdit);
        int fontColor;
        if (isNightMode) {
            fontColor = PrefsUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night", ResourceUtils.getResourceInt(2131100907));
        } else {
            fontColor = PrefsUtils.getIntOrDefault("sp_key_of_note_custom_font_color", ResourceUtils.getResourceInt(2131100906));
        }
        DrawableUtils.setImageTint(ivEdit, fontColor);

        if (tvDirName != null) {
            tvDirName.setTextColor(fontColor);
        }

        if (isNightMode()) {
            mColorful.setTheme(2131952037);
        } else {
            mColorful.setTheme(2131951969);
        }
        UiUtils.setTextSizeDp(PrefsUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16), tvDirName);
        if (viewFooter != null) {
            viewFooter.setBackgroundResource(2131099860);
        }

        if (noteRvAdapter != null) {
            noteRvAdapter.reloadConfig();
        }

        // Passing null reapplies the icon color and list background for the new mode without an
        // actual event.
        onIconColorChangeEvent(null);
        onUpdateListBg(null);

        // Recorded only after all steps succeed, so if an earlier step throws, the next call
        // retries the whole switch.
        lastNightMode = isNightMode;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateNoteListEvent(UpdateNoteListEvent event) {
        getNotes();
    }

    private void exportTxtMulti(boolean isMd, boolean useTitle) {
        DialogUtils.showCheckDialog(getContext(), isNightMode(), isMd, getString(isMd ? 2131887457 : 2131886387), null, true, new DialogUtils.CheckInputListener() {
            @Override
            public void onConfirm(boolean isUnique, boolean isSubPrefix, String s) {
                // A shared prefix is required only when unique names are off, because it is the
                // only part of those file names besides the counter.
                if (!isUnique && (s == null || s.length() == 0)) {
                    ToastHelper.showShortToast(getString(2131886971));
                    return;
                }

                // This check runs even when unique names are on and the prefix is unused.
                if (!NoteFileUtils.isValidFileName(s)) {
                    ToastHelper.showShortToast(getString(2131886972));
                    return;
                }

                if (noteRvAdapter != null) {
                    List<NoteSortBean> list = noteRvAdapter.getData();
                    if (list != null) {
                        showDialog();
                        final String defDir;
                        String baseDir;
                        if (useTitle) {
                            // When useTitle is set, each bean's title is overwritten with the full
                            // note content from the database before export, so the text written to
                            // each file is the note body rather than its stored title.
                            for (NoteSortBean noteSortBean : list) {
                                noteSortBean.setTitle(NoteDbUtils.getNoteContent(getRealm(), noteSortBean.getId()));
                            }
                        }
                        if (isMd) {
                            defDir = NoteFileUtils.getMarkdownExportDir();
                        } else {
                            defDir = NoteFileUtils.getTxtExportDir();
                        }
                        baseDir = defDir;

                        // The export runs off the main thread via applySchedulers and is disposed
                        // with the fragment's lifecycle, so the callbacks below never touch a
                        // destroyed view.
                        Observable.just(list)
                                .map(new Function<List<NoteSortBean>, List<String>>() {
                                    @Override
                                    public List<String> apply(List<NoteSortBean> noteBeans) {
                                        List<String> strList = new ArrayList<>();
                                        List<String> dirList = new ArrayList<>();
                                        List<String> stringList = new ArrayList<>();
                                        String ext = isMd ? ".md" : ".txt";
                                        for (NoteSortBean noteBean : noteBeans) {
                                            if (noteBean.isSelected()) {
                                                strList.add(useTitle ? noteBean.getTitle() : EditTextHelper.formatOrderedLabels(noteBean.getTitle()));
                                                if (isSubPrefix) {
                                                    List<String> dirPath = new ArrayList<>();
                                                    NoteDbUtils.collectDirPath(null, noteBean.getDirId(), dirPath);
                                                    StringBuilder stringBuilders = new StringBuilder();
                                                    // collectDirPath fills the list starting from the
                                                    // note's own directory, so it is reversed to build
                                                    // the path from the outermost folder inward, each
                                                    // segment followed by a separator.
                                                    Collections.reverse(dirPath);
                                                    for (String s : dirPath) {
                                                        stringBuilders.append(s).append(File.separator);
                                                    }
                                                    dirList.add(stringBuilders.toString());
                                                } else {
                                                    dirList.add("");
                                                }
                                            }
                                        }

                                        // strList and dirList are filled in lockstep for selected
                                        // notes only, so index i pairs a note's text with its
                                        // directory prefix; adding to one list without the other
                                        // would misalign every later file.
                                        for (int i = 0; i < strList.size(); i++) {
                                            String filename = strList.get(i);
                                            try {
                                                if (isUnique) {
                                                    String dirFilename = dirList.get(i);
                                                    String fileFullName = EditTextHelper.generateFileNameInDir(filename, isMd, dirFilename);
                                                    // A note whose generated name is empty is skipped,
                                                    // so the returned list can be shorter than the
                                                    // number of selected notes.
                                                    if (!MagpieStrings.isEmpty(fileFullName)) {
                                                        stringList.add(
                                                                NoteFileUtils.saveTextToFile(filename, baseDir + dirFilename, fileFullName + ext)
                                                        );
                                                    }
                                                } else {
                                                    String dirFilename = dirList.get(i);
                                                    // Without unique names, files are numbered in
                                                    // selection order with a four-digit counter, e.g.
                                                    // prefix "note" and the third selected note gives
                                                    // "note 0003.txt".
                                                    stringList.add(NoteFileUtils.saveTextToFile(filename, baseDir + dirFilename, s + " " + String.format(Locale.getDefault(), "%04d", (i + 1)) + ext));
                                                }
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        return stringList;
                                    }
                                })
                                .compose(AsyncUtils.applySchedulers())
                                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(NoteListFragment.this)))
                                .subscribe(new Consumer<List<String>>() {
                                    @Override
                                    public void accept(List<String> strings) {
                                        cancelSelect();
                                        closeDialog();
                                        // The hint shows the export root, not the subdirectories
                                        // created when the subdirectory prefix is on.
                                        getZzBaseAct().showHintDialog(getString(2131887039) + " " + defDir + getString(2131887029));
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        throwable.printStackTrace();
                                        ToastHelper.showShortToast(getString(2131887860) + throwable.getMessage());
                                        closeDialog();
                                    }
                                });
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        }, null);
    }
}
