package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.yalantis.ucrop.UCrop;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;

import callback.BitmapCallback;
import loader.DisposableHolder;
import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.event.ChooseBgColorEvent;
import me.zhouzhuo810.zznote.event.ChooseGapLineEvent;
import me.zhouzhuo810.zznote.event.ColorChangeEvent;
import me.zhouzhuo810.zznote.event.ColorCodeEvent;
import me.zhouzhuo810.zznote.event.CountCharEvent;
import me.zhouzhuo810.zznote.event.CropImageEvent;
import me.zhouzhuo810.zznote.event.CropMindMapImageEvent;
import me.zhouzhuo810.zznote.event.CropTableImageEvent;
import me.zhouzhuo810.zznote.event.CutEvent;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.event.EditMindMapImageEvent;
import me.zhouzhuo810.zznote.event.EditTableImageEvent;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.OcrTextUtils;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.ExitCopyUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ImageCropper;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.mind.MindMapEditActivity;
import me.zhouzhuo810.zznote.view.act.table.TableEditActivity;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import audio.AudioRecordPlayer;

/**
 * Rich note editor that collects images from the picker, the camera, croppers and the table and
 * mind-map editors. Every result comes back through onActivityResult, and mode fields such as
 * pickType, cropIndex and cameraMode must be set before the other activity is launched so the
 * result can be routed.
 */
public class SpanPicWordAddImmersiveActivity extends BaseActivity {
    // 图片选择
    private FilePickerHelper imagePicker;

    private PermissionHelper activityResultManager;

    // 背景图片地址
    String bgFilePath;

    private AudioRecordPlayer editorState;

    private DisposableHolder lazyLoader;

    private MediaPlayer mediaPlayer;
    private ImageView playImage;
    FixSelectionEditTextPlus contentEditText;
    private Disposable imageDisposable;
    private Disposable autoSaveDisposable;

    private long lastSaveTime;

    private int currentIndex;

    boolean isEditing = false;

    // =====================================
    // 图片相关
    // =====================================

    // ===== 图片选择与裁剪 =====

    /** 文件选择的用途（0=加入图片框, 5=批量处理, 14=背景图, 15=裁剪后按文件插入, 20=直接使用文件）*/
    int pickType = 0;

    /** 裁剪来源，决定裁剪结果的去向（0=选图, 1=拍照, 2=正文图片, 3=表格图片, 4=导图图片, 5=按文件插入, 6=背景图）*/
    int cropIndex = 0;

    ZzImageBox imageBox;

    /** 拍照结果的去向（0=插入正文, 1=加入图片框, 4=裁剪后按文件插入）*/
    int cameraMode = 0;

    /** 待编辑图片在EditText中的起始文本位置 */
    private int imgStart;
    /** 待编辑图片在EditText中的结束文本位置 */
    private int imgEnd;

    /** 待编辑表格ID */
    private long tableId;

    /** 待编辑导图ID */
    private long mindMapId;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call and the permission manager run first, so their request codes are consumed
        // before this activity's own routing below.
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultManager != null) {
            activityResultManager.onActivityResult(requestCode, resultCode, data);
        }

        // 图片选择回调
        if (imagePicker != null) {
            // pickType is read when the result arrives, not when the picker was opened, so
            // changing it while the picker is showing redirects the result.
            if (pickType == 0) {
                // handleResult returns false for request codes the picker did not start, so camera
                // and crop results fall through to the checks below.
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = imagePicker.getFiles();
                    if (files.length > 0) {
                        File crFile0 = files[0];
                        if (crFile0.exists()) {
                            final String fileName = NoteFileUtils.getFileName(crFile0);
                            // Compression runs before cropping or adding, so the crop tool and the
                            // image box get the compressed copy at newPath, not the original file.
                            BitmapUtils.compress(crFile0, new BitmapCallback() {
                                @Override
                                public void onResult(boolean success, Bitmap bitmap, String newPath, Throwable throwable) {
                                    NoteFileUtils.dismissProgress();
                                    if (success) {
                                        // When cropping is enabled the bitmap is handed to
                                        // startCrop and is not recycled here, because the crop
                                        // flow still needs it.
                                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                            //跳转去裁剪
                                            cropIndex = 0;
                                            startCrop(bitmap, newPath, true);
                                        } else {
                                            //直接添加图片
                                            isEditing = false;
                                            // isEditing is cleared before each insert. The same
                                            // step comes before every content change in this
                                            // method.
                                            imageBox.addImage(newPath);
                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                // The bitmap is recycled only on the direct-add
                                                // path, since the image box only needs the path.
                                                bitmap.recycle();
                                            }
                                        }
                                    } else {
                                        // When compression fails, a returned bitmap is still saved
                                        // under the original file name so the image is not lost.
                                        // Without a bitmap the user only gets a toast.
                                        if (bitmap != null) {
                                            String copyPath = ShareImageUtils.saveBitmap(SpanPicWordAddImmersiveActivity.this, bitmap, fileName);
                                            if (copyPath != null) {
                                                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                    //跳转去裁剪
                                                    cropIndex = 0;
                                                    startCrop(bitmap, copyPath, true);
                                                } else {
                                                    //直接添加图片
                                                    isEditing = false;
                                                    imageBox.addImage(copyPath);
                                                    if (!bitmap.isRecycled()) {
                                                        bitmap.recycle();
                                                    }
                                                }
                                            } else {
                                                ToastHelper.show(getString(R.string.text_get_image_fail));
                                            }
                                        } else {
                                            ToastHelper.show(getString(R.string.text_get_image_fail));
                                        }
                                    }
                                }
                            });
                        } else {
                            ToastHelper.show(getString(R.string.text_get_img_fail));
                        }
                    } else {
                        ToastHelper.show(getString(R.string.text_get_img_fail));
                    }
                }
            }  else if (pickType == 5) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files5 = imagePicker.getFiles();
                    if (files5.length > 0) {
                        // Batch mode hands over every picked file, starting at index 0. Cropping
                        // and compression are left to processImageFiles.
                        processImageFiles(files5, 0);
                    }
                }
            }  else if (pickType == 14) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files14 = imagePicker.getFiles();
                    if (files14.length > 0) {
                        File crFile14 = files14[0];
                        if (crFile14.exists()) {
                            //先压缩再裁剪
                            BitmapUtils.compress(crFile14, new BitmapCallback() {
                                @Override
                                public void onResult(boolean success, Bitmap bitmap, String newPath, Throwable throwable) {
                                    NoteFileUtils.dismissProgress();
                                    //跳转去裁剪
                                    cropIndex = 6;
                                    // The result comes back with cropIndex 6 and is stored in
                                    // bgFilePath, which is then announced with EditBgChangeEvent.
                                    ImageCropper.cropImage(SpanPicWordAddImmersiveActivity.this, bitmap, newPath, true, true);
                                }
                            });

                        } else {
                            ToastHelper.show(getString(R.string.text_get_img_fail));
                        }
                    } else {
                        ToastHelper.show(getString(R.string.text_get_img_fail));
                    }
                }
            } else if (pickType == 15) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files15 = imagePicker.getFiles();
                    if (files15.length > 0) {
                        File crFile15 = files15[0];
                        if (crFile15.exists()) {
                            //跳转去裁剪
                            cropIndex = 5;
                            // No compression here. The original file is cropped with a null
                            // bitmap, and the result is inserted as a file through cropIndex 5.
                            startCrop(null, crFile15.getAbsolutePath(), false);
                        } else {
                            ToastHelper.show(getString(R.string.text_get_img_fail));
                        }
                    } else {
                        ToastHelper.show(getString(R.string.text_get_img_fail));
                    }
                }
            } else if (pickType == 20) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files20 = imagePicker.getFiles();
                    if (files20.length > 0) {
                        //不需要裁剪，直接使用所选文件
                        loadVoiceFile(files20[0], null, true);
                    }
                }
            }
        }
        // uCrop结果回调
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            Uri resultUri = null;
            resultUri = UCrop.getOutput(data);
            // A Uri that cannot be turned into a path drops the result without any message.
            String filePath = NoteFileUtils.getPathFromUri(resultUri);
            if (filePath != null) {
                //跳转去裁剪的源头不同需要分别处理
                if (cropIndex == 0 && pickType == 0) {
                    isEditing = false;
                    imageBox.addImage(filePath);
                } else if (cropIndex == 0 && pickType == 5) {
                    isEditing = false;
                    contentEditText.insertImage(filePath, resultUri);
                } else if (cropIndex == 1 && cameraMode == 1) {
                    isEditing = false;
                    imageBox.addImage(filePath);
                } else if (cropIndex == 1 && cameraMode == 0) {
                    isEditing = false;
                    contentEditText.insertImage(filePath, resultUri);
                } else if (cropIndex == 2) {
                    isEditing = false;
                    contentEditText.replaceImage(imgStart, imgEnd, filePath);
                } else if (cropIndex == 3) {
                    isEditing = false;
                    contentEditText.replaceTableImage(imgStart, imgEnd, filePath, tableId);
                } else if (cropIndex == 4) {
                    isEditing = false;
                    contentEditText.replaceMindMapImage(imgStart, imgEnd, filePath, mindMapId);
                } else if (cropIndex == 5) {
                    File resultFile = new File(filePath);
                    if (resultFile.exists()) {
                        insertPictureFromFile(resultFile, true);
                    } else {
                        ToastHelper.show(getString(R.string.text_get_img_fail));
                    }
                } else if (cropIndex == 6) {
                    //背景图片
                    bgFilePath = filePath;
                    EventBus.getDefault().post(new EditBgChangeEvent());
                    ToastHelper.show(getString(R.string.text_set_success));
                }

            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
            if (cropError != null) {
                ToastHelper.show(cropError.getMessage());
            }
        } else if (requestCode == 52) {
            // 拍照结果回调
            String filePath = PreferenceUtils.getString("sp_key_of_camera_pic_path");
            if (filePath != null) {
                File crFile = new File(filePath);
                if (crFile.exists()) {
                    // Mode 4 crops the raw photo without compressing it. Modes 0 and 1 compress
                    // first. Any other mode only deletes the temporary photo.
                    if (cameraMode == 4) {
                        cropIndex = 5;
                        startCrop(null, crFile.getAbsolutePath(), false);
                    } else {
                        final String fileName = NoteFileUtils.getFileName(crFile);
                        BitmapUtils.compress(crFile, new BitmapCallback() {
                            @Override
                            public void onResult(boolean success, Bitmap bitmap, String newPath, Throwable throwable) {
                                NoteFileUtils.dismissProgress();
                                if (cameraMode == 0) {
                                    //插入正文
                                    if (success) {
                                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                            //跳转去裁剪
                                            cropIndex = 1;
                                            startCrop(bitmap, newPath, true);
                                        } else {
                                            //直接添加图片
                                            if (bitmap != null) {
                                                isEditing = false;
                                                // Text insertion keeps the bitmap because
                                                // insertBitmap takes it directly, so it is not
                                                // recycled as in the image-box path.
                                                contentEditText.insertBitmap(newPath, bitmap);
                                            }
                                        }
                                    } else {
                                        //压缩失败尝试拷贝文件
                                        if (bitmap != null) {
                                            String copyPath = ShareImageUtils.saveBitmap(SpanPicWordAddImmersiveActivity.this, bitmap, fileName);
                                            if (copyPath != null) {
                                                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                    //跳转去裁剪
                                                    cropIndex = 1;
                                                    startCrop(bitmap, copyPath, true);
                                                } else {
                                                    //直接添加图片
                                                    isEditing = false;
                                                    contentEditText.insertBitmap(copyPath, bitmap);
                                                }
                                            } else {
                                                ToastHelper.show(getString(R.string.text_get_image_fail));
                                            }
                                        } else {
                                            ToastHelper.show(getString(R.string.text_get_image_fail));
                                        }
                                    }
                                } else if (cameraMode == 1) {
                                    //加入图片框
                                    if (success) {
                                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                            //跳转去裁剪
                                            cropIndex = 1;
                                            startCrop(bitmap, newPath, true);
                                        } else {
                                            //直接添加图片
                                            isEditing = false;
                                            imageBox.addImage(newPath);
                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                bitmap.recycle();
                                            }
                                        }
                                    } else {
                                        //压缩失败尝试拷贝文件
                                        if (bitmap != null) {
                                            String copyPath = ShareImageUtils.saveBitmap(SpanPicWordAddImmersiveActivity.this, bitmap, fileName);
                                            if (copyPath != null) {
                                                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                    //跳转去裁剪
                                                    cropIndex = 1;
                                                    startCrop(bitmap, copyPath, true);
                                                } else {
                                                    //直接添加图片
                                                    isEditing = false;
                                                    imageBox.addImage(copyPath);
                                                    if (!bitmap.isRecycled()) {
                                                        bitmap.recycle();
                                                    }
                                                }
                                            } else {
                                                ToastHelper.show(getString(R.string.text_get_image_fail));
                                            }
                                        } else {
                                            ToastHelper.show(getString(R.string.text_get_image_fail));
                                        }
                                    }
                                }
                                // The temporary camera file is deleted after compression whatever
                                // the outcome, because the result now lives at newPath or
                                // copyPath. The mode 4 crop path never reaches this delete.
                                try {
                                    NoteFileUtils.deleteFile(PreferenceUtils.getString("sp_key_of_camera_pic_path"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        } else if (requestCode == 119 && resultCode == -1) {
            // Result code -1 equals RESULT_OK. A cancelled editor returns null data and never
            // reaches this line.
            String path = data.getStringExtra("filePath");
            if (path != null) {
                Uri uri = null;
                try {
                    // If the Uri cannot be built, uri stays null and the image is still inserted
                    // by path.
                    uri = Uri.fromFile(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isEditing = false;
                contentEditText.insertImage(path, uri);
            }
        } else if (requestCode == 120 && resultCode == -1) {
        //表格编辑
            String path = data.getStringExtra("filePath");
            // The editor returns an id of 0 when it sends no tableId extra. The table and mind-map
            // branches store the id before checking the path, so the field is overwritten even
            // when nothing is inserted.
            tableId = data.getLongExtra("tableId", 0);
            if (path != null) {
                Uri uri = null;
                try {
                    uri = Uri.fromFile(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isEditing = false;
                // Request code 120 inserts a new table image, while 121 below replaces the span
                // saved by onEditTableImageEvent.
                contentEditText.insertTableImage(path, uri, tableId);
            }
        } else if (requestCode == 121 && resultCode == -1) {
            String path = data.getStringExtra("filePath");
            tableId = data.getLongExtra("tableId", 0);
            if (path != null) {
                isEditing = false;
                contentEditText.replaceTableImage(imgStart, imgEnd, path, tableId);
            }
        } else if (requestCode == 128 && resultCode == -1) {
            String path = data.getStringExtra("filePath");
            // The mind-map editor returns its id under the "tableId" key, the same key used by the
            // table editor.
            mindMapId = data.getLongExtra("tableId", 0);
            if (path != null) {
                Uri uri = null;
                try {
                    uri = Uri.fromFile(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isEditing = false;
                contentEditText.insertMindMapImage(path, uri, mindMapId);
            }
        } else if (requestCode == 129 && resultCode == -1) {
            String path = data.getStringExtra("filePath");
            // Replacement uses the imgStart and imgEnd saved when the mind-map editor was
            // launched.
            mindMapId = data.getLongExtra("tableId", 0);
            if (path != null) {
                isEditing = false;
                contentEditText.replaceMindMapImage(imgStart, imgEnd, path, mindMapId);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // CropImage uses the same routing as the uCrop branch above. Keep the two in step.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                if (result != null) {
                    Uri resultUri = result.getUri();
                    String filePath = NoteFileUtils.getPathFromUri(resultUri);
                    if (filePath != null) {
                        //跳转去裁剪的源头不同需要分别处理
                        if (cropIndex == 0 && pickType == 0) {
                            isEditing = false;
                            imageBox.addImage(filePath);
                        } else if (cropIndex == 0 && pickType == 5) {
                            isEditing = false;
                            contentEditText.insertImage(filePath, resultUri);
                        } else if (cropIndex == 1 && cameraMode == 1) {
                            isEditing = false;
                            imageBox.addImage(filePath);
                        } else if (cropIndex == 1 && cameraMode == 0) {
                            isEditing = false;
                            contentEditText.insertImage(filePath, resultUri);
                        } else if (cropIndex == 2) {
                            isEditing = false;
                            contentEditText.replaceImage(imgStart, imgEnd, filePath);
                        } else if (cropIndex == 3) {
                            isEditing = false;
                            contentEditText.replaceTableImage(imgStart, imgEnd, filePath, tableId);
                        } else if (cropIndex == 4) {
                            isEditing = false;
                            contentEditText.replaceMindMapImage(imgStart, imgEnd, filePath, mindMapId);
                        } else if (cropIndex == 5) {
                            File resultFile = new File(filePath);
                            if (resultFile.exists()) {
                                insertPictureFromFile(resultFile, true);
                            } else {
                                ToastHelper.show(getString(R.string.text_get_img_fail));
                            }
                        } else if (cropIndex == 6) {
                            //背景图片
                            bgFilePath = filePath;
                            EventBus.getDefault().post(new EditBgChangeEvent());
                            ToastHelper.show(getString(R.string.text_set_success));
                        }
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // result is used here without a null check, unlike in the success branch.
                Throwable error = result.getError();
                if (error != null) {
                    ToastHelper.show(error.getMessage());
                }
            }
        } else if (requestCode == 85 && data != null) {
        //编辑后的图片替换原图
            String imagePath = data.getStringExtra("key_image_path");
            if (!TextUtils.isEmpty(imagePath)) {
                isEditing = false;
                contentEditText.replaceImage(imgStart, imgEnd, imagePath);
            }
        }
    }

    /**
     * Each back press closes only one layer, from the top down: the expanded audio panel
     * collapses, a visible panel is dismissed, and an open format bar returns to edit mode. Only
     * after all of those does the activity save and finish.
     */
    @Override
    public void onBackPressed() {
        // 回退时释放共享保护标记
        MyApplication.setIsSharing(false);
        // 音频相关的状态处理
        if (editorState != null) {
            if (editorState.isShowing() && editorState.isExpanded()) {
                editorState.collapse();
                return;
            } else if (editorState.isShowing()) {
                editorState.dismiss();
                return;
            }
        }

        // Recording resumes before the format bar check, so it also runs when a back press only
        // leaves the format bar.
        resumeRecording();

        if (isFormatBarVisible()) {
            switchToEditMode();
            return;
        }

        try {
            // Exceptions from the exit copy are caught so they cannot stop the empty-note handling
            // and the finish below.
            copyTextOnExit();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        // Empty-note handling runs before setResult and finish, so the caller receives RESULT_OK
        // only after the note state is settled.
        handleEmptyNote();

        setResult(RESULT_OK, new Intent());
        finish();
        // The fade is applied right after finish so it replaces the default close animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
    }

    // =====================================
    // EventBus事件处理
    // =====================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 文本颜色变化事件
    public void onColorChangeEvent(ColorChangeEvent event) {
        applyTextColor(false, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 颜色码事件
    public void onColorCodeEvent(ColorCodeEvent event) {
        showColorPickerDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 选择背景颜色
    public void onChooseBgColorEvent(ChooseBgColorEvent event) {
        // event.isBg chooses between background and text color in the same handler.
        applyFontColor(event.isBg, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 选择分隔线
    public void onChooseGapLineEvent(ChooseGapLineEvent event) {
        showColorPicker();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 裁剪图片
    public void onCropImageEvent(CropImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            // cropIndex and the span bounds are stored before the crop starts, because the crop
            // result only carries a file path.
            cropIndex = 2;
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();

            startCrop(null, imgPath, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 裁剪表格图片
    public void onCropTableImageEvent(CropTableImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            cropIndex = 3;
            // The table id is stored so the cropped image can be re-linked to the same table by
            // replaceTableImage.
            tableId = event.getTableId();
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();

            startCrop(null, imgPath, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 裁剪导图图片
    public void onCropMindMapImageEvent(CropMindMapImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            cropIndex = 4;
            // The mind-map id is read from getTableId on the event.
            mindMapId = event.getTableId();
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();

            startCrop(null, imgPath, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 编辑表格图片
    public void onEditTableImageEvent(EditTableImageEvent event) {
        Intent intent = new Intent(this, TableEditActivity.class);
        // The id and bounds are stored before launching, because the result for request 121 uses
        // them to replace the span.
        tableId = event.getTableId();
        imgStart = event.getImgStart();
        imgEnd = event.getImgEnd();
        intent.putExtra("tableId", tableId);
        startActivityForResult(intent, 121);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 编辑导图图片
    public void onEditMindMapImageEvent(EditMindMapImageEvent event) {
        Intent intent = new Intent(this, MindMapEditActivity.class);
        mindMapId = event.getTableId();
        imgStart = event.getImgStart();
        imgEnd = event.getImgEnd();
        intent.putExtra("tableId", mindMapId);
        startActivityForResult(intent, 129);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 剪切事件：开启退出复制时执行
    public void onCutEvent(CutEvent event) {
        // The cut event does something only when exit-copy is enabled in preferences.
        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_exit_copy", false)) {
            applyImmersiveMode();
            ExitCopyUtils.copy(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 统计正文文本数
    public void onCountCharEvent(CountCharEvent event) {
        FixSelectionEditTextPlus editView = contentEditText;
        if (editView != null) {
            updateSelectionWordCount(editView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 横屏
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The status bar spacer is always hidden in landscape. In other orientations, the
            // no-pic preference decides.
            findViewById(R.id.view_statusbar).setVisibility(View.GONE);
        } else {
            // 其他方向
            boolean isHide = PreferenceUtils.getBoolean("sp_key_of_is_no_pic_mode", false);
            findViewById(R.id.view_statusbar).setVisibility(isHide ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The sharing flag is cleared here as well as in onBackPressed and onDetachedFromWindow,
        // so it is reset however the screen goes away.
        MyApplication.setIsSharing(false);
        try {
            if (mediaPlayer != null) {
                // The player is stopped and released inside a try, because stop throws on a player
                // in the wrong state and that must not skip the cleanup below.
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (contentEditText != null) {
                // Editor tasks are stopped before release so no background work touches a released
                // editor.
                contentEditText.stopTasks();
                contentEditText.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both subscriptions are disposed before super.onDestroy so their callbacks do not run
        // against a destroyed activity.
        cancelDisposable(imageDisposable);
        cancelDisposable(autoSaveDisposable);

        releaseAudioRecorder();
        try {
            // A panel that is still showing is dismissed so its window is not leaked once the
            // activity is gone.
            if (editorState != null && editorState.isShowing()) {
                editorState.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 释放共享保护标记
        MyApplication.setIsSharing(false);
        // OCR resources and the autosave timer are released on detach as well, since detach can
        // happen apart from onDestroy.
        OcrTextUtils.releaseOcr(this);
        cancelAutoSaveTimer();
    }

}
