/*
 * Lists fonts for selection, each row showing a numbered name, a check mark for the chosen font
 * and an optional preview image, with colors following the nightMode flag and context supplied by
 * RvBaseAdapter.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseFont;

public class ChooseNoteFontRvAdapter extends RvBaseAdapter<ChooseFont> {

    public ChooseNoteFontRvAdapter(Context context, List<ChooseFont> datas) {
        super(context, datas);
    }

    /**
     * Returns the first font whose chosen flag is set, or null when the list is null or no font is
     * chosen.
     */
    public ChooseFont getChoosedFont() {
        if (data != null) {
            for (ChooseFont font : data) {
                if (font.isChoosed()) {
                    return font;
                }
            }
        }
        return null;
    }

    @Override
    protected int getLayoutId(int position) {
        return R.layout.rv_item_choose_font;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, ChooseFont font, int position) {
        // The name gets the 1-based position as a prefix. Only fonts that are neither default nor
        // custom also get a suffix noting whether the font is local or online. For example,
        // position 2 with name "Kai", already downloaded, gives "3、Kai(" + local-exists string +
        // ")".
        holder.setText(R.id.tv_pk, "" + font.getId())
                .setText(R.id.tv_name, (position + 1) + "、" + font.getName() + (font.isDef() || font.isCustom() ? "" : ("(" + (font.isHasDownload() ? context.getString(R.string.local_exists_font) : context.getString(R.string.network_font)) + ")")))
                .setChecked(R.id.iv_choosed, font.isChoosed())
                .setTextColorRes(R.id.tv_name, nightMode ? R.color.colorWhite50 : R.color.colorBlack50)
                .setBackgroundRes(R.id.v_divider, nightMode ? R.color.colorWhite10 : R.color.colorBlack5);
        // The preview view is shown only when the font has an image name; otherwise it is hidden,
        // so a recycled row does not keep an earlier font's picture on screen.
        if (!TextUtils.isEmpty(font.getImgUrl())) {
            ImageView img = holder.getView(R.id.iv_pic);
            // A non-empty real image address is loaded as is; otherwise the relative imgUrl is
            // appended to a fixed base path with File.separator. dontAnimate turns off Glide's
            // load animation.
            Glide.with(context).load(TextUtils.isEmpty(font.getRealImgUrl()) ? "https://cdn.example/img" + File.separator + font.getImgUrl() : font.getRealImgUrl()).dontAnimate().into(img);
            holder.setGone(R.id.iv_pic, false);
        } else {
            holder.setGone(R.id.iv_pic, true);
        }
    }

}
