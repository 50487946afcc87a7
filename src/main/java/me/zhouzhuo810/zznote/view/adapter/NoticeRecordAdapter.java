/*
 * Renders notices in a list. Each row has four alternative value layouts chosen by notice type, up
 * to four attached images repeated into three image boxes, and buttons for acknowledge, reply or
 * download, support and oppose. onCreateViewHolder does the per-view setup once: link colours,
 * themed button backgrounds, image box sizing and image preview taps. bindItem then fills in
 * texts, enabled states and images for each position and applies night or day colours. Button taps
 * go to the NoticeActionListener given to setActionListener; with no listener set, taps do
 * nothing.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.NoticeRecordEntity;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.other.NoticeRecordActivity;

public class NoticeRecordAdapter extends RvBaseAdapter<NoticeRecordEntity.DataEntity> {

    /**
     * Stays null until setActionListener is called, and every click handler checks it before
     * forwarding.
     */
    private NoticeActionListener listener;

    /**
     * Callbacks for the row buttons. pos is the position captured when the row was bound, and id
     * is the notice id.
     */
    public interface NoticeActionListener {

        void acknowledge(int pos, String id);

        /**
         * Called from the reply button of a notice that is not a publish notice, with the entity's
         * device id as the argument.
         */
        void reply(String qq);

        /**
         * Used by both the acknowledge and reply buttons when the notice is a publish notice, with
         * the entity's APK URL.
         */
        void download(int pos, String apkUrl);

        void support(int pos, String id);

        void oppose(int pos, String id);
    }


    public NoticeRecordAdapter(Context context, List<NoticeRecordEntity.DataEntity> data) {
        super(context, data);
    }

    @Override
    protected void bindItem(final ZzViewHolder holder, final NoticeRecordEntity.DataEntity entity, final int position) {
        // Notice type 0, 1, 2 or 3 shows only the boolean, num, text or ref value view, and any
        // other type hides all four; for example, type 2 hides boolean, num and ref. Titles fall
        // back to a fixed label when the nickname is empty, and the num layout uses a different
        // fallback. Acknowledge is disabled once the "notice_" + id preference is true, unless the
        // notice is a publish one. Support and oppose read the same "support_or_oppose_" + id key,
        // so once it is true both are disabled. For example, a null support text with a count of 5
        // shows the default support label followed by "(5)".
        holder.setGone(R.id.tv_boolean_value, entity.getNoticeType() != 0)
                .setGone(R.id.tv_num_value, entity.getNoticeType() != 1)
                .setGone(R.id.tv_text_value, entity.getNoticeType() != 2)
                .setGone(R.id.tv_ref_value, entity.getNoticeType() != 3)
                .setText(R.id.tv_title_boolean, TextUtils.isEmpty(entity.getNickName()) ? "便签开发者" : entity.getNickName())
                .setText(R.id.tv_title_num, TextUtils.isEmpty(entity.getNickName()) ? "系统通知" : entity.getNickName())
                .setText(R.id.tv_title_text, TextUtils.isEmpty(entity.getNickName()) ? "便签开发者" : entity.getNickName())
                .setText(R.id.tv_title_ref, !TextUtils.isEmpty(entity.getNickName()) ? entity.getNickName() : "便签开发者")
                .setText(R.id.tv_time_boolean, DateTimeUtils.formatDateTime(entity.getCreateTimeMills()))
                .setText(R.id.tv_time_ref, DateTimeUtils.formatDateTime(entity.getCreateTimeMills()))
                .setText(R.id.tv_time_num, DateTimeUtils.formatDateTime(entity.getCreateTimeMills()))
                .setText(R.id.tv_time_text, DateTimeUtils.formatDateTime(entity.getCreateTimeMills()))
                .setEnabled(R.id.tv_ack, entity.isPublish() || !PreferenceUtils.getBoolean2("notice_" + entity.getId(), false))
                .setEnabled(R.id.tv_support, !PreferenceUtils.getBoolean2("support_or_oppose_" + entity.getId(), false))
                .setEnabled(R.id.tv_oppose, !PreferenceUtils.getBoolean2("support_or_oppose_" + entity.getId(), false))
                .setText(R.id.tv_reply, entity.isPublish() ? "下载新版" : "回复")
                .setText(R.id.tv_content_num, entity.getContent())
                .setText(R.id.tv_content, entity.getContent())
                .setText(R.id.tv_content_ref, entity.getContent())
                .setText(R.id.tv_content_text, entity.getContent())
                .setText(R.id.tv_ack, entity.isPublish() ? "下载新版" : "我知道了(" + entity.getiKnownCount() + ")")
                .setText(R.id.tv_support, (entity.getSupportText() == null ? "支持" : entity.getSupportText())
                        + "(" + entity.getSupportCount() + ")")
                .setText(R.id.tv_oppose, (entity.getOpposeText() == null ? "反对" : entity.getOpposeText())
                        + "(" + entity.getOpposeCount() + ")")
                .setOnClickListener(R.id.tv_ack, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // A publish notice turns acknowledge into a download, which matches
                            // the button text set above. Any other notice acknowledges using the
                            // position and id captured at bind time.
                            if (entity.isPublish()) {
                                listener.download(position, entity.getApkUrl());
                            } else {
                                listener.acknowledge(position, entity.getId());
                            }
                        }
                    }
                })
                .setOnClickListener(R.id.tv_reply, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // Reply likewise becomes a download for publish notices. For other
                            // notices the entity's device id is passed to reply.
                            if (entity.isPublish()) {
                                listener.download(position, entity.getApkUrl());
                            } else {
                                listener.reply(entity.getDeviceId());
                            }
                        }
                    }
                })
                .setOnClickListener(R.id.tv_support, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Support and oppose only forward the tap. Their enabled state changes
                        // only when the row is bound again and reads the preference then.
                        if (listener != null) {
                            listener.support(position, entity.getId());
                        }
                    }
                })
                .setOnClickListener(R.id.tv_oppose, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.oppose(position, entity.getId());
                        }
                    }
                });

        // Holders are recycled, so all three boxes are cleared first. Otherwise images from the
        // notice previously bound to this holder would stay.
        final ZzImageBox imageBoxTwo = (ZzImageBox) holder.getView(R.id.imgBoxTwo);
        final ZzImageBox imageBoxOne = (ZzImageBox) holder.getView(R.id.imgBoxOne);
        final ZzImageBox imageBoxThree = (ZzImageBox) holder.getView(R.id.imgBoxThree);
        imageBoxOne.clear();
        imageBoxTwo.clear();
        imageBoxThree.clear();

        // Each non-empty image name, in order one to four, is added to all three boxes as a URL
        // under the same fixed prefix, and hasImg records whether any was added. For example, with
        // only imgOne and imgThree set, each box holds two images in that order.
        boolean hasImg = false;
        if (!TextUtils.isEmpty(entity.getImgOne())) {
            imageBoxOne.addImage("https://files.example/AndCode/" + entity.getImgOne());
            imageBoxTwo.addImage("https://files.example/AndCode/" + entity.getImgOne());
            imageBoxThree.addImage("https://files.example/AndCode/" + entity.getImgOne());
            hasImg = true;
        }
        if (!TextUtils.isEmpty(entity.getImgTwo())) {
            imageBoxOne.addImage("https://files.example/AndCode/" + entity.getImgTwo());
            imageBoxTwo.addImage("https://files.example/AndCode/" + entity.getImgTwo());
            imageBoxThree.addImage("https://files.example/AndCode/" + entity.getImgTwo());
            hasImg = true;
        }
        if (!TextUtils.isEmpty(entity.getImgThree())) {
            imageBoxOne.addImage("https://files.example/AndCode/" + entity.getImgThree());
            imageBoxTwo.addImage("https://files.example/AndCode/" + entity.getImgThree());
            imageBoxThree.addImage("https://files.example/AndCode/" + entity.getImgThree());
            hasImg = true;
        }
        if (!TextUtils.isEmpty(entity.getImgFour())) {
            imageBoxOne.addImage("https://files.example/AndCode/" + entity.getImgFour());
            imageBoxTwo.addImage("https://files.example/AndCode/" + entity.getImgFour());
            imageBoxThree.addImage("https://files.example/AndCode/" + entity.getImgFour());
            hasImg = true;
        }

        // With no images, all three boxes are hidden so the row leaves no space for them.
        imageBoxOne.setVisibility(hasImg ? View.VISIBLE : View.GONE);
        imageBoxThree.setVisibility(hasImg ? View.VISIBLE : View.GONE);
        imageBoxTwo.setVisibility(hasImg ? View.VISIBLE : View.GONE);

        // Colours are applied again on every bind because a recycled holder may still carry the
        // other mode's colours. The card view is used without a null check, so the layout has to
        // contain cv_content.
        CardView cardView = (CardView) holder.getView(R.id.cv_content);
        if (nightMode) {
            holder.setTextColorRes(R.id.tv_title_boolean, R.color.black_secondary_text)
                    .setTextColorRes(R.id.tv_title_num, R.color.black_secondary_text)
                    .setTextColorRes(R.id.tv_title_ref, R.color.black_secondary_text)
                    .setTextColorRes(R.id.tv_title_text, R.color.black_secondary_text)
                    .setTextColorRes(R.id.tv_content_num, R.color.black_disabled_text)
                    .setTextColorRes(R.id.tv_content_ref, R.color.black_disabled_text)
                    .setTextColorRes(R.id.tv_content, R.color.black_disabled_text)
                    .setTextColorRes(R.id.tv_content_text, R.color.black_disabled_text);
            cardView.setCardBackgroundColor(context.getResources().getColor(R.color.black_item_bg));
        } else {
            holder.setTextColorRes(R.id.tv_title_boolean, R.color.white_secondary_text)
                    .setTextColorRes(R.id.tv_title_num, R.color.white_secondary_text)
                    .setTextColorRes(R.id.tv_title_ref, R.color.white_secondary_text)
                    .setTextColorRes(R.id.tv_title_text, R.color.white_secondary_text)
                    .setTextColorRes(R.id.tv_content_num, R.color.white_disabled_text)
                    .setTextColorRes(R.id.tv_content, R.color.white_disabled_text)
                    .setTextColorRes(R.id.tv_content_ref, R.color.white_disabled_text)
                    .setTextColorRes(R.id.tv_content_text, R.color.white_disabled_text);
            cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white_item_bg));
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Toggle the enabled state of the content text views off and on again
        holder.setEnabled(R.id.tv_content_num, false);
        holder.setEnabled(R.id.tv_content_num, true);
        holder.setEnabled(R.id.tv_content, false);
        holder.setEnabled(R.id.tv_content, true);
        holder.setEnabled(R.id.tv_content_text, false);
        holder.setEnabled(R.id.tv_content_text, true);
    }

    /**
     * Replaces the tap receiver, or clears it when passed null. Handlers read the field at click
     * time, so the change also applies to rows that are already bound.
     */
    public void setActionListener(NoticeActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_notice_record;
    }

    @Override
    public ZzViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The setup below runs once per created holder, not per bind. A change of theme colour
        // therefore reaches only holders created after it.
        ZzViewHolder zzViewHolder = super.onCreateViewHolder(parent, viewType);
        // The theme colour is used as the link colour of the num, plain and text content views and
        // as the tint of the four button backgrounds.
        final int linkColor = DrawableUtils.getThemeColor();
        TextView tv1 = (TextView) zzViewHolder.getView(R.id.tv_content_num);
        TextView tv2 = (TextView) zzViewHolder.getView(R.id.tv_content);
        TextView tv3 = (TextView) zzViewHolder.getView(R.id.tv_content_text);
        tv1.setLinkTextColor(linkColor);
        tv2.setLinkTextColor(linkColor);
        tv3.setLinkTextColor(linkColor);

        final TextView tvAck = (TextView) zzViewHolder.getView(R.id.tv_ack);
        TextView tvReply = (TextView) zzViewHolder.getView(R.id.tv_reply);
        TextView tvUp = (TextView) zzViewHolder.getView(R.id.tv_support);
        TextView tvOppose = (TextView) zzViewHolder.getView(R.id.tv_oppose);
        tvAck.setBackground(DrawableUtils.createEnabledStateDrawable(context, R.drawable.sel_bg_radius15_bright,
                R.drawable.sel_bg_radius15_dark, linkColor));
        tvReply.setBackground(DrawableUtils.createEnabledStateDrawable(context, R.drawable.sel_bg_radius15_bright,
                R.drawable.sel_bg_radius15_dark, linkColor));
        tvUp.setBackground(DrawableUtils.createEnabledStateDrawable(context, R.drawable.sel_bg_radius15_bright,
                R.drawable.sel_bg_radius15_dark, linkColor));
        tvOppose.setBackground(DrawableUtils.createEnabledStateDrawable(context, R.drawable.sel_bg_radius15_bright,
                R.drawable.sel_bg_radius15_dark, linkColor));
        // With a pure white theme colour, the four button labels are set to black. Any other
        // colour keeps the layout's text colour.
        if (DrawableUtils.getThemeColor() == Color.WHITE) {
            tvAck.setTextColor(ResourceUtils.getResourceInt(R.color.colorBlack));
            tvReply.setTextColor(ResourceUtils.getResourceInt(R.color.colorBlack));
            tvUp.setTextColor(ResourceUtils.getResourceInt(R.color.colorBlack));
            tvOppose.setTextColor(ResourceUtils.getResourceInt(R.color.colorBlack));
        }

        // The context is cast to NoticeRecordActivity here and in the preview handlers, so the
        // adapter must be created with that activity as its context.
        final ZzImageBox imageBoxOne = (ZzImageBox) zzViewHolder.getView(R.id.imgBoxOne);
        final ZzImageBox imageBoxTwo = (ZzImageBox) zzViewHolder.getView(R.id.imgBoxTwo);
        final ZzImageBox imageBoxThree = (ZzImageBox) zzViewHolder.getView(R.id.imgBoxThree);
        // A quarter of the screen width minus 32dp
        final int imgWidth = (MediaUtils.getRealScreenWidth((NoticeRecordActivity) context)
                - UiUtils.dpToPxInt(32)) / 4;
        // Each box's minimum height is one image width. For example, a 1080 px screen and 32 dp at
        // 3x density (96 px) give (1080 - 96) / 4 = 246 px.
        imageBoxOne.setMinimumHeight(imgWidth);
        // Tapping an image previews every image in this box, starting at the tapped index i. The
        // box's list is added into a new ArrayList, so a null list gives an empty preview list.
        imageBoxOne.setListener(new ZzImageBox.ImageBoxListener() {
            @Override
            public void onImageClick(int i, String s, ImageView imageView, Bundle bundle) {
                List<String> allImages = imageBoxOne.getAllImages();
                ArrayList<String> images = new ArrayList<>();
                if (allImages != null) {
                    images.addAll(allImages);
                }
                if (context != null) {
                    MediaUtils.previewImageAt((NoticeRecordActivity) context, imageView, images, i, true);
                }
            }

            // There is no add action, because images reach the boxes only from bindItem.
            @Override
            public void onAddClick() {

            }
        });
        imageBoxTwo.setMinimumHeight(imgWidth);
        // Same preview behaviour as the first box, reading this box's own images.
        imageBoxTwo.setListener(new ZzImageBox.ImageBoxListener() {
            @Override
            public void onImageClick(int i, String s, ImageView imageView, Bundle bundle) {
                List<String> allImages = imageBoxTwo.getAllImages();
                ArrayList<String> images = new ArrayList<>();
                if (allImages != null) {
                    images.addAll(allImages);
                }
                if (context != null) {
                    MediaUtils.previewImageAt((NoticeRecordActivity) context, imageView, images, i, true);
                }
            }

            @Override
            public void onAddClick() {

            }
        });
        imageBoxThree.setMinimumHeight(imgWidth);
        // Same preview behaviour again, for the third box's images.
        imageBoxThree.setListener(new ZzImageBox.ImageBoxListener() {
            @Override
            public void onImageClick(int i, String s, ImageView imageView, Bundle bundle) {
                List<String> allImages = imageBoxThree.getAllImages();
                ArrayList<String> images = new ArrayList<>();
                if (allImages != null) {
                    images.addAll(allImages);
                }
                if (context != null) {
                    MediaUtils.previewImageAt((NoticeRecordActivity) context, imageView, images, i, true);
                }
            }

            @Override
            public void onAddClick() {

            }
        });
        return zzViewHolder;
    }
}
