/*
 * Requests randomly generated names from a cloud API, using the surname, given name, gender and
 * count chosen on screen. The returned names appear in a four-column grid, and tapping one copies
 * it to the clipboard. initView finds the views, sets the default radio choices and links the
 * count group with the option checkbox; the refresh button and initData both call
 * requestRandomNames. The request runs on the schedulers from AsyncUtils and is disposed when the
 * activity is destroyed, and a successful response replaces the whole adapter list.
 */
package me.zhouzhuo810.zznote.view.act.other;

import theme.DisposableHolder;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import me.zhouzhuo810.zznote.R;

import io.reactivex.rxjava3.functions.Consumer;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.api.entity.RandomNameEntity;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.RandomNameRvAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.theme.ColorImageView;
import me.zhouzhuo810.zznote.widget.theme.CustomFontCheckBox;
import me.zhouzhuo810.zznote.widget.theme.CustomFontEditText;
import me.zhouzhuo810.zznote.widget.theme.CustomFontTextView;

import cloudapi.AliyunCloudApi;

public class RandomNameActivity extends BaseActivity {

    private CustomFontCheckBox optionCheckBox;
    private RecyclerView resultList;
    private RadioGroup genderGroup;
    private RadioGroup countGroup;
    private RandomNameRvAdapter adapter;
    private ColorImageView backButton;
    private CustomFontEditText surnameEdit;
    private CustomFontEditText givenNameEdit;
    private CustomFontTextView refreshButton;

    @Override
    public void initView(Bundle savedInstanceState) {
        backButton = findViewById(R.id.iv_back);
        resultList = findViewById(2131297901);
        genderGroup = findViewById(2131297842);
        countGroup = findViewById(2131297839);
        surnameEdit = findViewById(2131296626);
        givenNameEdit = findViewById(2131296627);
        optionCheckBox = findViewById(2131296465);
        refreshButton = findViewById(2131298288);
        DrawableUtils.setViewBackgroundColor(surnameEdit, DrawableUtils.getThemeIconColor());
        DrawableUtils.setViewBackgroundColor(givenNameEdit, DrawableUtils.getThemeIconColor());

        // The adapter starts with no data and is filled by updateAll after each successful
        // request; a click reads the name at the tapped position from it.
        adapter = new RandomNameRvAdapter(this, null);
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                String name = adapter.getData().get(i);
                ClipboardUtils.copyToClipboard("名字", name);
                ToastHelper.showShortToast(name + " 已复制~");
            }
        });
        resultList.setLayoutManager(new FixGridLayoutManager(this, 4));
        resultList.setAdapter(adapter);

        backButton.setOnClickListener(view -> {
            finish();
            overridePendingTransition(2130772076, 2130772076);
        });

        // The defaults are set before the count listener is attached, so this first check does not
        // change the checkbox.
        genderGroup.check(2131297819);
        countGroup.check(2131297803);
        // Keeps the count consistent with the checkbox: the button that maps to count 4 checks the
        // box, the one mapping to 2 clears it, and the one mapping to 3 leaves it alone.
        countGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == 2131297805) {
                    optionCheckBox.setChecked(true);
                } else if (i == 2131297803) {
                    optionCheckBox.setChecked(false);
                }
            }
        });
        // The reverse link: checking the box while count 2 is selected moves to 3, and clearing it
        // while 4 is selected also moves to 3. Together the two listeners allow count 2 only with
        // the box off and 4 only with it on. They trigger each other at most once, because moving
        // to 3, or setting the box to match, causes no further change.
        optionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (countGroup.getCheckedRadioButtonId() == 2131297803) {
                        countGroup.check(2131297804);
                    }
                } else {
                    if (countGroup.getCheckedRadioButtonId() == 2131297805) {
                        countGroup.check(2131297804);
                    }
                }
            }
        });

        refreshButton.setOnClickListener(v -> requestRandomNames());

        skinHelper = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .textColor(2131298298, 2130970807)
                .textColor(2131298299, 2130970807)
                .textColor(2131298300, 2130970807)
                .textColor(2131298302, 2130970807)
                .textColor(2131296626, 2130970789)
                .textColor(2131296627, 2130970789)
                .backgroundColor(2131298009, 2130970792)
                .backgroundColor(2131297860, 2130970792)
                .backgroundColor(2131297594, 2130970806)
                .textColor(2131298288, 2130970789)
                .textColor(2131297803, 2130970789)
                .textColor(2131296465, 2130970789)
                .textColor(2131297804, 2130970789)
                .textColor(2131297805, 2130970789)
                .textColor(2131298217, 2130970789)
                .textColor(2131297819, 2130970789)
                .textColor(2131297813, 2130970789)
                .backgroundColor(2131298288, 2130970791)
                .create();
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestRandomNames() {
        // Blank or whitespace-only fields are sent as null rather than as empty strings, e.g. "  "
        // becomes null.
        String surname = surnameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(surname)) {
            surname = null;
        }
        String givenName = givenNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(givenName)) {
            givenName = null;
        }
        // Maps the three count buttons to 2, 3 and 4; if none is checked, the default of 2 stays.
        int num = 2;
        switch (countGroup.getCheckedRadioButtonId()) {
            case 2131297803:
                num = 2;
                break;
            case 2131297804:
                num = 3;
                break;
            case 2131297805:
                num = 4;
                break;
        }
        String deviceId = PreferenceUtils.getString("sp_key_of_device_id");
        // The first gender button sends 0; any other choice, including none (id -1), sends 1.
        int random = genderGroup.getCheckedRadioButtonId() == 2131297819 ? 0 : 1;
        // The device id from preferences, the model and the Android version are sent along with
        // the form values. AutoDispose ends the subscription at ON_DESTROY, so no callback reaches
        // a destroyed screen.
        AliyunCloudApi.getInstance()
                .getRandomNames(deviceId, DeviceUtils.getDeviceModel(), DeviceUtils.getAndroidVersion(), surname, givenName, random, num, optionCheckBox.isChecked())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<RandomNameEntity>() {
                    @Override
                    public void accept(RandomNameEntity textEntity) {
                        // Code 1 makes the returned names replace the grid contents; any other
                        // code shows the server message as a toast.
                        if (textEntity.getCode() == 1) {
                            RandomNameEntity.DataEntity data = textEntity.getData();
                            adapter.updateAll(data.getNames());
                        } else {
                            ToastHelper.showShortToast(textEntity.getMsg());
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Request errors are dropped here, and the grid stays as it was.
                    @Override
                    public void accept(Throwable throwable) {

                    }
                });
    }

    @Override
    protected void onSwipeBack() {

    }

    @Override
    public int getLayoutId() {
        return 2131492928;
    }

    @Override
    public void initData() {
        // Loads a first set of names using the default choices.
        requestRandomNames();
    }

    @Override
    public void initEvent() {

    }

    private DisposableHolder skinHelper;

    @Override
    public void switchDayNightMode() throws Exception {
        // Base switching runs first, then the status bar styling, then one of two fixed skin
        // themes.
        super.switchDayNightMode();
        transBar(this);
        if (isNightMode()) {
            skinHelper.setTheme(2131952037);
        } else {
            skinHelper.setTheme(2131951969);
        }
    }
}
