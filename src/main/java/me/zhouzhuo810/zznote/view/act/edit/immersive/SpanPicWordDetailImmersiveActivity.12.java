package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.yalantis.ucrop.UCrop;
import com.yanzhenjie.andserver.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import callback.BitmapCallback;
import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.zznote.event.ChooseBgColorEvent;
import me.zhouzhuo810.zznote.event.ChooseGapLineEvent;
import me.zhouzhuo810.zznote.event.ColorChangeEvent;
import me.zhouzhuo810.zznote.event.ColorCodeEvent;
import me.zhouzhuo810.zznote.event.CountCharEvent;
import me.zhouzhuo810.zznote.event.CropImageEvent;
import me.zhouzhuo810.zznote.event.CropMindMapImageEvent;
import me.zhouzhuo810.zznote.event.CropTableImageEvent;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ImageCropper;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.LocationFetcher;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import audio.AudioRecordPlayer;

// This file holds one section of a larger activity class. The section covers the
// activity result handling, the back press handling and the event bus handlers
// for picking, cropping and inserting images, tables and mind maps into the editor.
public class SpanPicWordDetailImmersiveActivity extends BaseActivity {

    private boolean isReadMode = false;
    private boolean isEdit;
    private int noteSortByCustom;
    private PermissionHelper dialogHelper;
    private boolean isDrawingNote;
    LocationFetcher editorHelper;
    private boolean fromWidget = false;
    boolean isSaved = false;
    private int savedColorCode;
    private boolean isStyleChanged = false;
    private boolean alignChanged = false;
    private boolean bgChanged = false;
    int editMode = 0;
    int cameraMode = 0;
    private FilePickerHelper imagePicker;
    int cropIndex = 0;
    private long editTableId;
    private long editMindMapId;
    ZzImageBox imageBox;
    String bgFilePath;
    private AudioRecordPlayer audioPlayer;
    private boolean hasAudio;
    private int voiceDuration;
    private String audioPath;
    private TextView currentTimeText;
    private ImageView playIcon;
    private AppCompatSeekBar audioSeekBar;
    private int imgStart;
    private int imgEnd;
    private int pageNumber = 1;

    me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus editText;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (dialogHelper != null) {
            dialogHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (imagePicker != null) {
            // editMode picks where a picked image goes: 0 adds the first file to the image box, 5
            // inserts every picked file into the text, 14 crops the first file as the editor
            // background, 15 crops the first file before inserting it, and 20 copies the first
            // file in as the note's audio.
            if (editMode == 0) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = imagePicker.getFiles();
                    if (files.length > 0) {
                        File file = files[0];
                        if (file.exists()) {
                            String imageName = NoteFileUtils.getFileName(file);
                            // Compression is asynchronous, so the crop or insert happens in the
                            // callback; the callback hides the loading indicator before anything
                            // else so it is hidden on every outcome.
                            BitmapUtils.compressPicture(file, new BitmapCallback() {

                                @Override
                                public void onResult(boolean success, Bitmap bitmap, String savePath, Throwable error) {
                                    NoteFileUtils.hideLoading();
                                    if (success) {
                                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                            // cropIndex must be set before the cropper starts,
                                            // because the crop result handlers below read it to
                                            // decide where the cropped file goes; 0 sends it back
                                            // to the box or text according to editMode.
                                            cropIndex = 0;
                                            ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, savePath, true, false);
                                        } else {
                                            isSaved = false;
                                            // The image box only receives the path, so the bitmap
                                            // is recycled right after to free its memory; the box
                                            // must not depend on this bitmap afterwards.
                                            imageBox.addImage(savePath);
                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                bitmap.recycle();
                                            }
                                        }
                                    } else {
                                        // A failed compression can still hand back a bitmap; in
                                        // that case it is written to the cache under the original
                                        // file name and used instead, and only a null bitmap or a
                                        // failed cache write shows an error.
                                        if (bitmap == null) {
                                            ToastHelper.showShortToast(getString(2131887019));
                                        } else {
                                            String filePath = ShareImageUtils.saveCacheImage(SpanPicWordDetailImmersiveActivity.this, bitmap, imageName);
                                            if (filePath != null) {
                                                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                    cropIndex = 0;
                                                    ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, filePath, true, false);
                                                } else {
                                                    isSaved = false;
                                                    imageBox.addImage(filePath);
                                                    if (!bitmap.isRecycled()) {
                                                        bitmap.recycle();
                                                    }
                                                }
                                            } else {
                                                ToastHelper.showShortToast(getString(2131887019));
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            ToastHelper.showShortToast(getString(2131887153));
                        }
                    } else {
                        ToastHelper.showShortToast(getString(2131887153));
                    }
                }
            } else if (editMode == 5) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = imagePicker.getFiles();
                    if (files.length > 0) {
                        // Unlike the other modes, this one passes the whole file array, not just
                        // the first file, and it does not check whether the files exist.
                        insertPicFiles(files, 0);
                    } else {
                        ToastHelper.showShortToast(getString(2131887153));
                    }
                }
            } else if (editMode == 14) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = imagePicker.getFiles();
                    if (files.length > 0) {
                        File file = files[0];
                        if (file.exists()) {
                            BitmapUtils.compressPicture(file, new BitmapCallback() {

                                @Override
                                public void onResult(boolean success, Bitmap bitmap, String savePath, Throwable error) {
                                    NoteFileUtils.hideLoading();
                                    // Background crops use index 6, so the crop result is stored
                                    // as the background path and an EditBgChangeEvent is posted
                                    // instead of inserting an image. This callback ignores success
                                    // and may pass a null bitmap to the cropper.
                                    cropIndex = 6;
                                    ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, savePath, true, true);
                                }
                            });
                        } else {
                            ToastHelper.showShortToast(getString(2131887153));
                        }
                    } else {
                        ToastHelper.showShortToast(getString(2131887153));
                    }
                }
            } else if (editMode == 15) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = imagePicker.getFiles();
                    if (files.length > 0) {
                        File file = files[0];
                        if (file.exists()) {
                            // Index 5 makes the crop result go through insertImageFile, which
                            // checks again that the cropped file exists. No bitmap is decoded
                            // here; the cropper works from the path alone.
                            cropIndex = 5;
                            ImageCropper.startCropWithView(this, null, file.getAbsolutePath(), false, false);
                        } else {
                            ToastHelper.showShortToast(getString(2131887153));
                        }
                    } else {
                        ToastHelper.showShortToast(getString(2131887153));
                    }
                }
            } else if (editMode == 20 && imagePicker.handleResult(requestCode, resultCode, data)) {
                File[] files = imagePicker.getFiles();
                if (files.length > 0) {
                    File file = files[0];
                    if (file.exists()) {
                        audioSeekBar.setEnabled(true);
                        playIcon.setImageResource(2131231553);
                        try {
                            // The picked audio is copied into the app's own directory under a
                            // timestamp name, so audioPath keeps pointing to a file the app owns
                            // even if the source file is moved or deleted later.
                            String audioFile = com.zxy.tiny.core.m_2.g().getAbsolutePath() + File.separator + DateTimeUtils.getCurrentTimestampForFileName() + ".mp3";
                            FileInputStream inStream = new FileInputStream(file);
                            FileOutputStream fos = new FileOutputStream(audioFile);
                            try {
                                // A copy of zero bytes counts as a failure, so an empty source
                                // file is never attached as audio.
                                if (NoteFileUtils.copyStream(inStream, fos) > 0) {
                                    hasAudio = true;
                                    audioPath = audioFile;
                                    voiceDuration = AudioRecorder.getDuration(audioPath);
                                    // voiceDuration is treated as whole seconds and shown as
                                    // mm:ss; for example, 125 gives 02:05. A value of 60 minutes
                                    // or more shows minutes above 59 instead of rolling over into
                                    // hours.
                                    long minute = voiceDuration / 60;
                                    long second = voiceDuration % 60;
                                    currentTimeText.setText(String.format("%02d:%02d", minute, second));
                                    // This toggles the recording controls and the playback
                                    // controls, so the panel switches from a recording state to a
                                    // playback state.
                                    findViewById(2131296801).setVisibility(View.GONE);
                                    findViewById(2131296746).setVisibility(View.GONE);
                                    findViewById(2131296792).setVisibility(View.VISIBLE);
                                    findViewById(2131296768).setVisibility(View.VISIBLE);
                                    findViewById(2131296812).setVisibility(View.VISIBLE);
                                } else {
                                    ToastHelper.showShortToast("录音插入失败～");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // Both streams are closed in finally, so they are released even
                                // when the copy throws.
                                IOUtils.closeQuietly(inStream);
                                IOUtils.closeQuietly(fos);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Every picker branch above runs before this switch and does not check resultCode, so a
        // picker result can be handled there and the request code still falls through here; only a
        // cancel or error result stops the switch.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 153:
                    showRenameDialog();
                    break;
                case 52:
                    String picPath = PreferenceUtils.getString("sp_key_of_camera_pic_path");
                    // The camera writes to a path saved in preferences before the camera starts,
                    // because the result intent does not carry that path.
                    if (picPath != null) {
                        File file = new File(picPath);
                        if (file.exists()) {
                            // cameraMode 4 crops the photo at full size and then inserts it
                            // through index 5; modes 0 and 1 compress it first, then insert it
                            // into the text or add it to the image box.
                            if (cameraMode == 4) {
                                cropIndex = 5;
                                ImageCropper.startCropWithView(this, null, file.getAbsolutePath(), false, false);
                            } else {
                                String imageName = NoteFileUtils.getFileName(file);
                                BitmapUtils.compressPicture(file, new BitmapCallback() {

                                    @Override
                                    public void onResult(boolean success, Bitmap bitmap, String savePath, Throwable error) {
                                        NoteFileUtils.hideLoading();
                                        if (cameraMode == 0) {
                                            if (success) {
                                                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                    cropIndex = 1;
                                                    ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, savePath, true, false);
                                                } else if (bitmap != null) {
                                                    isSaved = false;
                                                    editText.insertBitmapImage(savePath, bitmap);
                                                }
                                            } else {
                                                if (bitmap != null) {
                                                    String filePath = ShareImageUtils.saveCacheImage(SpanPicWordDetailImmersiveActivity.this, bitmap, imageName);
                                                    if (filePath != null) {
                                                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                            cropIndex = 1;
                                                            ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, filePath, true, false);
                                                        } else {
                                                            isSaved = false;
                                                            editText.insertBitmapImage(filePath, bitmap);
                                                        }
                                                    } else {
                                                        ToastHelper.showShortToast(getString(2131887019));
                                                    }
                                                } else {
                                                    ToastHelper.showShortToast(getString(2131887019));
                                                }
                                            }
                                        } else if (cameraMode == 1) {
                                            if (success) {
                                                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                    cropIndex = 1;
                                                    ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, savePath, true, false);
                                                } else {
                                                    isSaved = false;
                                                    imageBox.addImage(savePath);
                                                    if (bitmap != null && !bitmap.isRecycled()) {
                                                        bitmap.recycle();
                                                    }
                                                }
                                            } else {
                                                if (bitmap != null) {
                                                    String filePath = ShareImageUtils.saveCacheImage(SpanPicWordDetailImmersiveActivity.this, bitmap, imageName);
                                                    if (filePath != null) {
                                                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                            cropIndex = 1;
                                                            ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, filePath, true, false);
                                                        } else {
                                                            isSaved = false;
                                                            imageBox.addImage(filePath);
                                                            if (!bitmap.isRecycled()) {
                                                                bitmap.recycle();
                                                            }
                                                        }
                                                    } else {
                                                        ToastHelper.showShortToast(getString(2131887019));
                                                    }
                                                } else {
                                                    ToastHelper.showShortToast(getString(2131887019));
                                                }
                                            }
                                        }
                                        // The temporary camera file is deleted after every
                                        // compression outcome. Any path that still needs the image
                                        // uses savePath or the cache copy, not this file. Delete
                                        // errors are only logged.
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
                    break;
                case 85:
                    if (data != null) {
                        String path = data.getStringExtra("key_image_path");
                        if (!TextUtils.isEmpty(path)) {
                            isSaved = false;
                            // imgStart and imgEnd come from the most recent crop or edit event, so
                            // they must still mark the image span in the text when this result
                            // arrives.
                            editText.replaceImage(imgStart, imgEnd, path);
                        }
                    }
                    break;
                case 120:
                    // Unlike case 85, these table and mind-map cases read extras without a null
                    // check on data, so they need the called screen to return an intent whenever
                    // the result is OK.
                    String filePath = data.getStringExtra("filePath");
                    // An id of 0 is stored when the tableId extra is missing.
                    editTableId = data.getLongExtra("tableId", 0);
                    if (filePath != null) {
                        Uri uri = null;
                        try {
                            // A failed Uri build leaves the Uri null, but the insert still runs
                            // using the file path.
                            uri = Uri.fromFile(new File(filePath));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        isSaved = false;
                        editText.insertTableImage(filePath, uri, editTableId);
                    }
                    break;
                case 119:
                    String imagePath = data.getStringExtra("filePath");
                    if (imagePath != null) {
                        Uri imageUri = null;
                        try {
                            imageUri = Uri.fromFile(new File(imagePath));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        isSaved = false;
                        editText.insertImage(imagePath, imageUri);
                    }
                    break;
                case 128:
                    String fp2 = data.getStringExtra("filePath");
                    // Mind-map results reuse the "tableId" extra key for their id.
                    editMindMapId = data.getLongExtra("tableId", 0);
                    if (fp2 != null) {
                        Uri u = null;
                        try {
                            u = Uri.fromFile(new File(fp2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        isSaved = false;
                        editText.insertMindMapImage(fp2, u, editMindMapId);
                    }
                    break;
                case 121:
                    String filePath2 = data.getStringExtra("filePath");
                    editTableId = data.getLongExtra("tableId", 0);
                    if (filePath2 != null) {
                        isSaved = false;
                        editText.replaceTableImage(imgStart, imgEnd, filePath2, editTableId);
                    }
                    break;
                case 129:
                    String fp3 = data.getStringExtra("filePath");
                    editMindMapId = data.getLongExtra("tableId", 0);
                    if (fp3 != null) {
                        isSaved = false;
                        editText.replaceMindMapImage(imgStart, imgEnd, fp3, editMindMapId);
                    }
                    break;
                case 96:
                    Throwable ucropError = UCrop.getError(data);
                    if (ucropError != null) {
                        ToastHelper.showShortToast(ucropError.getMessage());
                    }
                    break;
                // Both croppers send their results through the same cropIndex dispatch, so any
                // change to the index meanings has to be made in both this case and the CropImage
                // case.
                case UCrop.REQUEST_CROP:
                    final Uri resultUri = UCrop.getOutput(data);
                    String path2 = NoteFileUtils.getPathFromUri(resultUri);
                    if (path2 != null) {
                        // cropIndex tells which feature started the crop
                        if (cropIndex == 0) {
                            if (editMode == 0) {
                                isSaved = false;
                                imageBox.addImage(path2);
                            } else if (editMode == 5) {
                                isSaved = false;
                                editText.insertImage(path2, resultUri);
                            }
                        } else if (cropIndex == 1) {
                            // A camera crop with cameraMode 4 falls under index 5, not 1, so no
                            // branch here handles it.
                            if (cameraMode == 1) {
                                isSaved = false;
                                imageBox.addImage(path2);
                            } else if (cameraMode == 0) {
                                isSaved = false;
                                editText.insertImage(path2, resultUri);
                            }
                        } else if (cropIndex == 2) {
                            isSaved = false;
                            editText.replaceImage(imgStart, imgEnd, path2);
                        } else if (cropIndex == 3) {
                            isSaved = false;
                            editText.replaceTableImage(imgStart, imgEnd, path2, editTableId);
                        } else if (cropIndex == 4) {
                            isSaved = false;
                            editText.replaceMindMapImage(imgStart, imgEnd, path2, editMindMapId);
                        } else if (cropIndex == 5) {
                            File file = new File(path2);
                            if (file.exists()) {
                                insertImageFile(file, true);
                            } else {
                                ToastHelper.showShortToast(getString(2131887153));
                            }
                        } else if (cropIndex == 6) {
                            bgChanged = true;
                            bgFilePath = path2;
                            EventBus.getDefault().post(new EditBgChangeEvent());
                            ToastHelper.showShortToast(getString(2131887155));
                        }
                    }
                    break;
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImageView.CropResult cropResult = CropImage.getActivityResult(data);
                    if (cropResult != null) {
                        final Uri resultUrlVide = cropResult.getUri();
                        String pathVide = NoteFileUtils.getPathFromUri(resultUrlVide);
                        if (pathVide != null) {
                            if (cropIndex == 0) {
                                if (editMode == 0) {
                                    isSaved = false;
                                    imageBox.addImage(pathVide);
                                } else if (editMode == 5) {
                                    isSaved = false;
                                    editText.insertImage(pathVide, resultUrlVide);
                                }
                            } else if (cropIndex == 1) {
                                if (cameraMode == 1) {
                                    isSaved = false;
                                    imageBox.addImage(pathVide);
                                } else if (cameraMode == 0) {
                                    isSaved = false;
                                    editText.insertImage(pathVide, resultUrlVide);
                                }
                            } else if (cropIndex == 2) {
                                isSaved = false;
                                editText.replaceImage(imgStart, imgEnd, pathVide);
                            } else if (cropIndex == 3) {
                                isSaved = false;
                                editText.replaceTableImage(imgStart, imgEnd, pathVide, editTableId);
                            } else if (cropIndex == 4) {
                                isSaved = false;
                                editText.replaceMindMapImage(imgStart, imgEnd, pathVide, editMindMapId);
                            } else if (cropIndex == 5) {
                                File file = new File(pathVide);
                                if (file.exists()) {
                                    insertImageFile(file, true);
                                } else {
                                    ToastHelper.showShortToast(getString(2131887153));
                                }
                            } else if (cropIndex == 6) {
                                bgChanged = true;
                                bgFilePath = pathVide;
                                EventBus.getDefault().post(new EditBgChangeEvent());
                                ToastHelper.showShortToast(getString(2131887155));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE
                && requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // On a crop error the result is read without a null check on it, so data must carry a
            // crop result.
            Throwable cropError = CropImage.getActivityResult(data).getError();
            if (cropError != null) {
                ToastHelper.showShortToast(cropError.getMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the audio player one layer at a time: first it collapses an expanded player,
        // then it dismisses a shown one, and only after that does it leave the screen.
        if (audioPlayer != null) {
            if (audioPlayer.isShowing() && audioPlayer.isExpanded()) {
                audioPlayer.collapse();
                return;
            }
            if (audioPlayer.isShowing()) {
                audioPlayer.dismiss();
                return;
            }
        }
        // Recording stops before the toolbar check, so any recording ends on the first back press
        // that reaches this point, even if the press only restores the toolbar.
        stopRecording();
        if (isToolbarVisible()) {
            resetSearchAndShowToolbar();
            return;
        }
        // A clipboard failure is logged so that it cannot stop the empty-note cleanup and the
        // finishing step.
        try {
            copyClipboardOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        autoDeleteEmptyNote();
        finishWithResult();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCropTableImageEvent(CropTableImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            // The index, the table id and the span bounds are all stored before the cropper
            // starts, because the crop result needs all of them to replace the right image.
            cropIndex = 3;
            editTableId = event.getTableId();
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();
            ImageCropper.startCropWithView(this, null, imgPath, true, false);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCropMindMapImageEvent(CropMindMapImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            cropIndex = 4;
            editMindMapId = event.getTableId();
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();
            ImageCropper.startCropWithView(this, null, imgPath, true, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCropImageEvent(CropImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            cropIndex = 2;
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();
            ImageCropper.startCropWithView(this, null, imgPath, true, false);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCountCharEvent(CountCharEvent event) {
        if (editText != null) {
            updateSelectionCharCount(editText);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onColorCodeEvent(ColorCodeEvent event) {
        showColorPickerDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChooseGapLineEvent(ChooseGapLineEvent event) {
        showLineColorDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChooseBgColorEvent(ChooseBgColorEvent event) {
        applySpanColor(event.isBg, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onColorChangeEvent(ColorChangeEvent event) {
        applyColorTheme(false, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the image area is always hidden. In portrait, read mode and edit mode with
        // the hide-tool setting off both follow the no-picture setting; with that setting on, edit
        // mode shows the area only when the box holds images and also clears focus from the
        // editor.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(2131298377).setVisibility(View.GONE);
        } else {
            if (isReadMode) {
                findViewById(2131298377).setVisibility(PreferenceUtils.getBoolean("sp_key_of_is_no_pic_mode", false) ? View.GONE : View.VISIBLE);
            } else {
                if (PreferenceUtils.getBoolean("sp_key_of_is_read_mode_hide_tool", true)) {
                    findViewById(2131298377).setVisibility(imageBox.getCount() == 0 ? View.GONE : View.VISIBLE);
                    if (editText != null) {
                        editText.clearFocus();
                    }
                } else {
                    findViewById(2131298377).setVisibility(PreferenceUtils.getBoolean("sp_key_of_is_no_pic_mode", false) ? View.GONE : View.VISIBLE);
                }
            }
        }
    }
}
