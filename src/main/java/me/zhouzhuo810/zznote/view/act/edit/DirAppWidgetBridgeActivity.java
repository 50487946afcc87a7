/*
 * Routes a launch to one of three note editor activities: getLayoutId forwards the incoming
 * intent, with its extras, to a Markdown or rich-text editor, then closes itself without animation
 * and returns 0, so the bridge never shows a layout of its own.
 */
package me.zhouzhuo810.zznote.view.act.edit;

import android.os.Bundle;

import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailPlusImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordDetailImmersiveActivity;

public class DirAppWidgetBridgeActivity extends BaseActivity{
    @Override
    protected void onSwipeBack() {

    }

    @Override
    public int getLayoutId() {
        transBar(this);
        // Only launches flagged fromDir can open a Markdown editor; any other launch goes to the
        // rich-text editor whatever its isMarkdown extra says.
        if (getIntent().getBooleanExtra("fromDir", false)) {//来自目录插件
            boolean isMarkdown = getIntent().getBooleanExtra("isMarkdown", false);
            if (isMarkdown) {

                // The preference defaults to true, so the newer Markdown editor is used unless the
                // setting was turned off.
                boolean isNewMarkdownEdit = PreferenceUtils.getBoolean2("sp_key_of_new_version_markdown", true);
                if (isNewMarkdownEdit) {//新版Markdown
                    // setClass retargets the original intent, so the editor receives the same
                    // extras the bridge was started with.
                    startActWithIntent(getIntent().setClass(this, MarkdownDetailPlusImmersiveActivity.class));
                } else {//老版Markdown
                    startActWithIntent(getIntent().setClass(this, MarkdownDetailImmersiveActivity.class));
                }
            } else {//图文
                startActWithIntent(getIntent().setClass(this, SpanPicWordDetailImmersiveActivity.class));
            }
        } else {
            startActWithIntent(getIntent().setClass(this, SpanPicWordDetailImmersiveActivity.class));
        }
        closeActWithOutAnim();
        return 0;
    }

    @Override
    public void initView(Bundle savedInstanceState) {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }
}
