/*
 * Collects a feedback remark (nickname, text and an optional image) and uploads it as a multipart
 * request. It also links to settings, a help book, donation and a QQ group. initView wires the
 * clicks and starts two switch-state queries that show or hide the group and donate entries. It
 * also builds the theme holder, which switchDayNightMode needs. A picked image comes back through
 * onActivityResult, is compressed and stored in imagePath, which both the image menu and
 * submitRemark read. After a successful upload the nickname is saved to preferences, so the next
 * visit prefills it.
 */
package me.zhouzhuo810.zznote.view.act.other;

import theme.DisposableHolder;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import me.zhouzhuo810.zznote.R;
import com.zxy.tiny.Tiny;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.zxy.tiny.callback.FileCallback;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.api.entity.DicListEntity;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.donate.DonateActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseDicRvAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rxview.ViewClicks;

import cloudapi.AliyunCloudApi;

public class AddRemarkActivity extends BaseActivity {

    private EditText contentEdit;
    private TextView submitView;
    private ImageView imageView;
    /**
     * Absolute path of the chosen image, compressed if compression worked. Null means no image: an
     * image click then opens the picker directly, and the upload is sent without a file part.
     */
    private String imagePath;
    /**
     * Created lazily by pickImage and kept, so onActivityResult can hand it the picker's result.
     */
    private FilePickerHelper imagePicker;
    /**
     * Built in initView before switchDayNightMode is first called, because that method
     * dereferences it.
     */
    private DisposableHolder themeHelper;
    private TextView qqGroupView;
    private EditText nickNameEdit;

    @Override
    public void initView(Bundle savedInstanceState) {

        View ivBack = findViewById(R.id.iv_back);
        nickNameEdit = findViewById(R.id.et_nick_name);
        contentEdit = findViewById(R.id.et_content);

        DrawableUtils.setViewBackgroundColor(nickNameEdit, DrawableUtils.getThemeIconColor());
        DrawableUtils.setViewBackgroundColor(contentEdit, DrawableUtils.getThemeIconColor());

        submitView = findViewById(R.id.tv_submit);
        TextView tvSetting = findViewById(R.id.tv_set);
        tvSetting.setOnClickListener((v) -> {
            Intent intent = new Intent(this, SettingActivity.class);
            intent.putExtra("fromRemark", true);
            startActivity(intent);
        });
        imageView = findViewById(R.id.iv_add_img);
        DrawableUtils.setImageTint(imageView, DrawableUtils.getThemeIconColor());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an image, a click goes straight to the picker. Once one is set, a menu
                // appears where index 0 picks again, 1 previews and 2 removes the image.
                if (imagePath == null) {
                    pickImage();
                } else {
                    showListDialog(getString(2131886508), new String[]{getString(2131887810), getString(2131887913), getString(2131886433)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    pickImage();
                                    break;
                                case 1:
                                    previewImage();
                                    break;
                                case 2:
                                    // Removing restores the tint and the placeholder resource,
                                    // because showing a picture cleared the color filter. Nulling
                                    // imagePath makes the next submit send no file.
                                    DrawableUtils.setImageTint(imageView, DrawableUtils.getThemeIconColor());
                                    imageView.setImageResource(2131231140);
                                    imagePath = null;
                                    break;
                            }
                        }
                    });
                }
            }
        });

        findViewById(R.id.tv_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoteBook();
            }
        });

        qqGroupView = findViewById(R.id.tv_qq_group);
        qqGroupView.setOnClickListener((view) -> showQqGroupDialog());

        ivBack.setOnClickListener((v) -> {
            finish();
            overridePendingTransition(2130772076, 2130772076);
        });
        // ignore repeated submit clicks within 5 seconds
        ViewClicks.clicks(submitView)
                .throttleFirst(5, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(unit -> submitRemark());

        // A nickname saved by an earlier successful submit is filled in, and focus moves to the
        // content field so the user can start on the remark.
        String nickName = PreferenceUtils.getString("sp_key_of_nick_name");
        if (nickName != null) {
            this.nickNameEdit.setText(nickName);
            contentEdit.requestFocus();
        }

        findViewById(R.id.tv_donate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddRemarkActivity.this, DonateActivity.class);
                startActivity(intent);
            }
        });

        // Both requests are asynchronous. The group and donate entries keep their layout
        // visibility until each response arrives.
        loadQqGroupEnable();
        loadDonateVisibility();

        // Pairs view ids with theme attributes, so one setTheme call in switchDayNightMode
        // restyles all of them at once.
        themeHelper = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .backgroundColor(R.id.v_bottom, 2130970792)
                .backgroundColor(R.id.nsv_container, 2130970806)
                .textColor(2131298299, 2130970789)
                .textColor(2131298300, 2130970789)
                .textColor(2131298301, 2130970789)
                .textColor(R.id.et_nick_name, 2130970789)
                .textColor(R.id.et_content, 2130970789)
                .textColor(R.id.tv_submit, 2130970789)
                .textColor(R.id.tv_set, 2130970789)
                .textColor(R.id.tv_book, 2130970789)
                .textColor(R.id.tv_donate, 2130970789)
                .backgroundColor(R.id.tv_submit, 2130970791)
                .backgroundColor(R.id.tv_set, 2130970791)
                .backgroundColor(R.id.tv_book, 2130970791)
                .backgroundColor(R.id.tv_donate, 2130970791)
                .create();
        // A failure while applying the theme is only printed, so the screen still opens.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An incoming content extra prefills the remark. Without it the field stays empty, or
        // keeps whatever was set before.
        Intent intent = getIntent();
        String content = intent.getStringExtra("content");
        if (content != null) {
            contentEdit.setText(content);
        }
    }

    /**
     * Asks the server for the noteDonate switch. The request sends the device id, the open id
     * twice, the saved nickname, model, brand, SDK level and app version. Code 1 shows the donate
     * entry and any other code hides it. A null result or an error leaves it as it was; errors are
     * only printed.
     */
    private void loadDonateVisibility() {
        AliyunCloudApi.getApi()
                .getSwitchState("noteDonate",
                        PreferenceUtils.getString("sp_key_of_device_id"),
                        DeviceUtils.getOpenId(),
                        DeviceUtils.getOpenId(),
                        PreferenceUtils.getString("sp_key_of_nick_name"),
                        Build.MODEL,
                        Build.BRAND,
                        Build.VERSION.SDK_INT,
                        DeviceUtils.getVersionName()
                )
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe((result) -> {
                    if (result != null) {
                        findViewById(R.id.tv_donate).setVisibility(result.getCode() == 1 ? View.VISIBLE : View.GONE);
                    }
                }, Throwable::printStackTrace);

    }

    /**
     * Labels are built in list order, so the index a dialog reports maps straight back to the same
     * position in the list.
     */
    private String[] getDicNames(List<DicListEntity.DataEntity> list) {
        String[] arr = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            arr[i] = list.get(i).getDicName();
        }
        return arr;
    }

    /**
     * Fetches the noteBook entries, passing the current night-mode flag. A single entry opens its
     * note as a URL in the web screen, falling back to the built-in docs address when the note is
     * empty. Several entries show a chooser handled by DicNoteClickListener. A non-1 code, a null
     * entity or an empty list does nothing.
     */
    private void showNoteBook() {
        AliyunCloudApi
                .getApi()
                .getDicList("noteBook", isNightMode())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe((entity) -> {
                    if (entity != null && entity.getCode() == 1) {
                        List<DicListEntity.DataEntity> dicList = entity.getData();
                        if (!CollectionUtils.isEmpty(dicList)) {
                            if (dicList.size() == 1) {
                                String note = dicList.get(0).getDicNote();
                                if (TextUtils.isEmpty(note)) {
                                    startActivity(new Intent(this, OriginalWebActivity.class)
                                            .putExtra("url", "https://zznote-docs.example/AndCode/book/zznote/android/index.html")
                                    );
                                } else {
                                    startActivity(new Intent(this, OriginalWebActivity.class)
                                            .putExtra("url", note)
                                    );
                                }
                            } else {
                                String[] arr = getDicNames(dicList);
                                showListDialog(getString(2131886508), arr, new DicNoteClickListener(this, dicList));
                            }
                        }
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * A null key falls back to one held in a string resource. The toast only reports whether the
     * deep link could be started, not whether the user joined.
     */
    private void joinQqGroup(String qqGroupKey) {
        if (qqGroupKey == null) {
            qqGroupKey = getString(2131887727);
        }
        boolean state = openQqGroupChat(qqGroupKey);
        if (state) {
            ToastHelper.showShortToast(getString(2131888566));
        } else {
            ToastHelper.showShortToast(getString(2131887528));
        }
    }

    /**
     * Loads the group entries and shows them in a single-choice dialog. A code other than 1, or a
     * request error, skips the dialog and joins with the default key. A null entity does nothing.
     */
    private void showQqGroupDialog() {
        AliyunCloudApi
                .getApi()
                .getDicList("noteQQGroup", isNightMode())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<DicListEntity>() {
                    @Override
                    public void accept(DicListEntity entity) {
                        if (entity != null) {
                            if (entity.getCode() == 1) {
                                // Returns early while a view dialog is already showing, so
                                // repeated taps don't stack dialogs.
                                if (DialogUtils.isViewDialogShowing()) {
                                    return;
                                }
                                List<DicListEntity.DataEntity> dataList = entity.getData();
                                View layout = LayoutInflater.from(AddRemarkActivity.this).inflate(2131493257, null);
                                ResourceUtils.scaleView(layout);
                                boolean nightMode = isNightMode();
                                // The dialog background drawable is chosen by the current night
                                // mode.
                                layout.findViewById(R.id.nsv_container).setBackgroundResource(nightMode ? 2131230885 : 2131230884);
                                RecyclerView rvDic = layout.findViewById(R.id.rv_dic);
                                // Preselects the first entry, so Join works without a tap. With an
                                // empty or null list nothing is preselected.
                                if (dataList != null && dataList.size() > 0) {
                                    dataList.get(0).setChoose(true);
                                }
                                ChooseDicRvAdapter adapter = new ChooseDicRvAdapter(AddRemarkActivity.this, dataList);
                                adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        // Checks the position first. It then clears every entry's
                                        // flag and sets only the tapped one, so at most one entry
                                        // stays chosen.
                                        if (position >= 0 && position < adapter.getItemCount()) {
                                            if (adapter.getData() != null) {
                                                List<DicListEntity.DataEntity> list = adapter.getData();
                                                for (DicListEntity.DataEntity dic : list) {
                                                    dic.setChoose(false);
                                                }
                                                list.get(position).setChoose(true);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                                rvDic.setLayoutManager(new FixLinearLayoutManager(AddRemarkActivity.this));
                                rvDic.setAdapter(adapter);
                                View tvCancel = layout.findViewById(R.id.tv_cancel);
                                View tvJoin = layout.findViewById(R.id.tv_join);
                                tvJoin.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dialog is dismissed before joining. A chosen entry
                                        // with a null note joins with the default key from
                                        // joinQqGroup.
                                        DialogUtils.dismissViewDialog();
                                        DicListEntity.DataEntity chosenDic = adapter.getChosenDic();
                                        if (chosenDic != null) {
                                            String qqGroupKey = chosenDic.getDicNote();
                                            joinQqGroup(qqGroupKey);
                                        }
                                    }
                                });
                                tvCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogUtils.dismissViewDialog();
                                    }
                                });
                                // The dialog is shown only while the activity is visible, since
                                // the response can arrive after the user has left.
                                if (isActVisible()) {
                                    DialogUtils.showViewDialog(AddRemarkActivity.this, layout, true, new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialog) {

                                        }
                                    });
                                }
                            } else {
                                joinQqGroup(null);
                            }
                        }

                    }
                }, e -> joinQqGroup(null));
    }

    /**
     * Same request shape as loadDonateVisibility, for the noteQQGroupEnable switch. Code 1 shows
     * the group entry and other codes hide it. The null check on qqGroupView covers a response
     * that arrives when the view is not set.
     */
    private void loadQqGroupEnable() {
        AliyunCloudApi
                .getApi()
                .getSwitchState("noteQQGroupEnable",
                        PreferenceUtils.getString("sp_key_of_device_id"),
                        DeviceUtils.getOpenId(),
                        DeviceUtils.getOpenId(),
                        PreferenceUtils.getString("sp_key_of_nick_name"),
                        Build.MODEL,
                        Build.BRAND,
                        Build.VERSION.SDK_INT,
                        DeviceUtils.getVersionName()
                )
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe((result) -> {
                    if (result != null) {
                        if (qqGroupView != null) {
                            qqGroupView.setVisibility(result.getCode() == 1 ? View.VISIBLE : View.GONE);
                        }
                    }
                }, Throwable::printStackTrace);

    }

    private void previewImage() {
        MediaUtils.previewSingleImage(this, null, imagePath);
    }

    /**
     * Trimmed content must be non-empty; otherwise a toast is shown and nothing is sent. Text
     * fields go as text/plain parts keyed by name, and the image goes as an image/jpeg part named
     * imgFile. The progress dialog opened here is closed on every outcome of the request.
     */
    private void submitRemark() {

        String nickName = nickNameEdit.getText().toString().trim();
        String content = contentEdit.getText().toString().trim();
        String deviceId = PreferenceUtils.getString("sp_key_of_device_id");
        if (TextUtils.isEmpty(content)) {
            ToastHelper.showShortToast(getString(2131888481));
            return;
        }
        showDialog();

        String version = DeviceUtils.getVersionName();

        MultipartBody.Part imgBody = null;

        Map<String, RequestBody> parts = new HashMap<>();

        // If the picked file has been deleted since it was chosen, it is dropped without notice
        // and the remark is sent with a null image part.
        if (imagePath != null) {
            File imgFile = new File(imagePath);
            if (imgFile.exists()) {
                imgBody = MultipartBody.Part.createFormData("imgFile", imgFile.getName(), RequestBody.create(MediaType.parse("image/jpeg"), imgFile));
            }
        }
        parts.put("deviceId", RequestBody.create(MediaType.parse("text/plain"), deviceId));
        String openId = DeviceUtils.getOpenId();
        // The openId part is added only when an open id exists. Every other text part is always
        // present.
        if (openId != null) {
            parts.put("openId", RequestBody.create(MediaType.parse("text/plain"), openId));
        }
        parts.put("content", RequestBody.create(MediaType.parse("text/plain"), content));
        parts.put("nickName", RequestBody.create(MediaType.parse("text/plain"), nickName));
        // Appending an empty string turns each Build value, including the int SDK level, into the
        // text sent in the part.
        parts.put("deviceBrand", RequestBody.create(MediaType.parse("text/plain"), Build.BRAND + ""));
        parts.put("deviceModel", RequestBody.create(MediaType.parse("text/plain"), Build.MODEL + ""));
        parts.put("deviceName", RequestBody.create(MediaType.parse("text/plain"), Build.DEVICE + ""));
        parts.put("sdkVersion", RequestBody.create(MediaType.parse("text/plain"), Build.VERSION.SDK_INT + ""));
        parts.put("appVersion", RequestBody.create(MediaType.parse("text/plain"), version));

        AliyunCloudApi.getUploadApi()
                .addRemark(parts, imgBody)
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe((result) -> {
                    // On code 1 the nickname is saved and the screen closes. The server message is
                    // shown for any non-null result, so a refusal still tells the user why.
                    if (result != null) {
                        if (result.getCode() == 1) {
                            PreferenceUtils.putString("sp_key_of_nick_name", nickName);
                            finish();
                            overridePendingTransition(2130772076, 2130772076);
                        }
                        ToastHelper.showShortToast(result.getMsg());
                    }
                    closeDialog();
                }, (e) -> {
                    // On a request error a generic toast is shown and the screen stays open, with
                    // the input kept for another try.
                    ToastHelper.showShortToast(getString(2131887928));
                    closeDialog();
                });
    }

    /**
     * The picker is reused across calls. Picking starts only after the file-management permission
     * callback runs, and its result returns through onActivityResult.
     */
    public void pickImage() {
        if (imagePicker == null) {
            imagePicker = new FilePickerHelper(AddRemarkActivity.this);
        }
        requestManageFilePermission(() -> imagePicker.pickFile("image/*", getString(2131886497), false, true));
    }

    @Override
    public int getLayoutId() {
        return 2131492896;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    @Override
    protected void onSwipeBack() {

    }

    /**
     * Returns false when starting the deep link throws, for example when no installed app handles
     * the scheme. The key is appended after an already-encoded URL.
     */
    public boolean openQqGroupChat(String key) {
        Intent i = new Intent();
        // QQ deep link that opens the group join page for the given key
        i.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results the picker claims are processed, and only its first file is used.
        // Compression is asynchronous, and imagePath changes only inside the callback.
        if (imagePicker != null && imagePicker.handleResult(requestCode, resultCode, data)) {
            File[] file = imagePicker.getFiles();
            if (file.length > 0 && file[0].exists()) {
                Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
                options.size = 600f;
                File finalFile = file[0];
                Tiny.getInstance().source(file[0]).asFile().withOptions(options).compress(new FileCallback() {
                    @Override
                    public void callback(boolean isSuccess, String outfile, Throwable t) {
                        // fall back to the original file if compression failed
                        if (isSuccess) {
                            imagePath = outfile;
                        } else {
                            imagePath = finalFile.getAbsolutePath();
                        }
                        // Shows the picture and removes the theme tint, which would otherwise
                        // color the photo.
                        imageView.setImageURI(FileUtils.getFileUri(imagePath));
                        imageView.setColorFilter(null);
                    }
                });
            }
        }
    }

    /**
     * Back leaves with the same transition as the back icon.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Applies the base mode and the status bar first. It then applies the night or day style to
     * every view registered in themeHelper.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();

        transBar(this);

        if (isNightMode()) {
            themeHelper.setTheme(2131952037);
        } else {
            themeHelper.setTheme(2131951969);
        }
    }
}
