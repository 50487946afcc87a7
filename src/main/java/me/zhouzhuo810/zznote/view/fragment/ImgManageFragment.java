/*
 * Shows the images found by FileUtils.listImageFiles() in a two-column staggered grid.
 * refreshImg() scans the files off the main thread, keeps existing files whose names pass
 * isImageFile, wraps each as an entity with path, name and formatted size, and replaces the
 * adapter data. A tap previews the whole list starting at the tapped image, and a long press opens
 * a menu to open the note that uses the image, copy its path, save it or share it. The grid
 * reloads after a successful download and on each RefreshImgListEvent.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteImgLibraryEntity;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.event.RefreshImgListEvent;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailPlusImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.adapter.NotePicRvAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixStaggerLayoutManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImgManageFragment extends BaseFragment {

    private RecyclerView rvPic;
    private NotePicRvAdapter mAdapter;

    public static ImgManageFragment newInstance() {

        Bundle args = new Bundle();

        ImgManageFragment fragment = new ImgManageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_img_manage;
    }


    /**
     * The file scan and size lookups run inside map, so they happen on the schedulers
     * AsyncUtils.applySchedulers supplies; the subscriber then updates the adapter and the empty
     * tip. AutoDispose uses AndroidLifecycleScopeProvider.from(this) with no explicit event, so
     * disposal follows the provider's default for the current lifecycle state. Errors are ignored
     * and leave the grid unchanged.
     */
    private void refreshImg() {
        showDialog();
        Observable.just("").map(new Function<String, List<NoteImgLibraryEntity>>() {
                    @Override
                    public List<NoteImgLibraryEntity> apply(String s) {
                        List<File> list = FileUtils.listImageFiles();
                        List<NoteImgLibraryEntity> imgList = new ArrayList<>();
                        for (File file : list) {
                            // A file is kept only if its name passes isImageFile and it still
                            // exists at scan time; other files are dropped without notice.
                            if (FileUtils.isImageFile(file.getName()) && file.exists()) {
                                NoteImgLibraryEntity entity = new NoteImgLibraryEntity();
                                entity.setImgPath(file.getAbsolutePath());
                                entity.setImgName(file.getName());
                                // Size is stored as the display string from formatFileSize, not as
                                // a byte count.
                                entity.setImgSize(FileUtils.formatFileSize(file.length()));
                                imgList.add(entity);
                            }
                        }
                        return imgList;
                    }
                })
                .compose(AsyncUtils.<List<NoteImgLibraryEntity>>applySchedulers())
                .to(AutoDispose.<List<NoteImgLibraryEntity>>autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<List<NoteImgLibraryEntity>>() {
                    @Override
                    public void accept(List<NoteImgLibraryEntity> entityList) {
                        mAdapter.updateAll(entityList);
                        // The tip is chosen from the adapter count after the update, so a null or
                        // empty result shows it.
                        findViewById(R.id.tv_empty_tip).setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {

                    }
                });
        closeDialog();
    }

    @Override
    public void initData() {
        mAdapter = new NotePicRvAdapter(getContext(), null);
        rvPic.setAdapter(mAdapter);
        refreshImg();
    }

    @Override
    public void initEvent() {
        // Paths are collected in adapter order, so position picks the same image in the preview,
        // and the tapped ImageView is handed to the preview with them. Any exception is swallowed
        // and nothing opens.
        mAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    ImageView imageView = view.findViewById(R.id.iv_pic);
                    List<NoteImgLibraryEntity> data = mAdapter.getData();
                    if (data != null) {
                        ArrayList<String> imgList = new ArrayList<>();
                        for (NoteImgLibraryEntity entity : data) {
                            imgList.add(entity.getImgPath());
                        }
                        MediaUtils.previewImages(getZzBaseAct(), imageView, imgList, position);
                    }
                } catch (Exception e) {

                }
            }
        });

        mAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                try {
                    String imgName = mAdapter.getData().get(position).getImgName();
                    String imgPath = mAdapter.getData().get(position).getImgPath();
                    // The branches below read index 0 as open the note, 1 copy path, 2 save, 3
                    // share, so the img_operate array must keep that order.
                    String[] items = ResourceUtils.getStringArray(R.array.img_operate);
                    getZzBaseAct().showListDialog(getString(R.string.choose_operate)
                            , false, false, items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        // 笔记跳转
                                        Note note = NoteRepository.findNoteByFilePath(getZzBaseAct().getRealm(), imgName);
                                        if (note != null) {
                                            Intent intent;
                                            if (note.isMarkdown()) {
                                                boolean newMarkdown = PreferenceUtils.getBoolean("sp_key_of_new_version_markdown", true);
                                                intent = new Intent(getContext(), newMarkdown ? MarkdownDetailPlusImmersiveActivity.class : MarkdownDetailImmersiveActivity.class);
                                            } else {
                                                intent = new Intent(getContext(), SpanPicWordDetailImmersiveActivity.class);
                                            }
                                            intent.putExtra("noteId", note.getId());
                                            startActivityForResult(intent, 1);
                                        } else {
                                            ToastHelper.showToast(getString(R.string.can_not_found_note_by_img));
                                        }
                                    } else if (which == 1) {
                                        ClipboardUtils.copyToClipboard(getString(R.string.file_path), imgPath);
                                        ToastHelper.showShortToast(getString(R.string.copy_ok));
                                    } else if (which == 2) {
                                        // The success toast shows only when saveImageFromPath
                                        // returns non-null; a null result shows nothing.
                                        if (ShareImageUtils.saveImageFromPath(getContext(), imgPath) != null) {
                                            ToastHelper.showShortToast(getString(R.string.save_img_suc));
                                        }
                                    } else if (which == 3) {
                                        try {
                                            ShareUtils.shareImage(AppContextHolder.getContext(), getString(R.string.share_img), new File(imgPath));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ToastHelper.showShortToast(getString(R.string.share_fail));
                                        }
                                    }
                                }
                            });
                } catch (Exception e) {
                }
                // True consumes the long press even when the try block failed.
                return true;
            }
        });
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        rvPic = (RecyclerView) findViewById(R.id.rv_pic);
        // The layout manager is set here, before initData attaches the adapter, and gives two
        // vertical columns.
        rvPic.setLayoutManager(new FixStaggerLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
    }

    @Override
    public void onDownloadOk(boolean suc, String msg) {
        super.onDownloadOk(suc, msg);
        if (suc) {
            refreshImg();
        }
    }

    /**
     * Delivered on the main thread, so refreshImg can touch the adapter and views when the scan
     * finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshImgListEvent(RefreshImgListEvent event) {
        refreshImg();
    }
}
