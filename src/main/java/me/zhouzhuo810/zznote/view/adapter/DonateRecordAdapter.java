/*
 * Lists donation records as cards showing donor nickname, time, amount and message. A placeholder
 * string stands in for a missing nickname or message, and card and text colors switch on the
 * inherited nightMode flag.
 */
package me.zhouzhuo810.zznote.view.adapter;

import android.content.Context;
import android.text.TextUtils;

import androidx.cardview.widget.CardView;

import java.text.DecimalFormat;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.DonateRecordEntity;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;

public class DonateRecordAdapter extends RvBaseAdapter<DonateRecordEntity.DataEntity> {

    public DonateRecordAdapter(Context context, List<DonateRecordEntity.DataEntity> datas) {
        super(context, datas);
    }

    @Override
    protected int getLayoutId(int position) {
        return R.layout.rv_item_donate_record;
    }

    @Override
    protected void bindItem(ZzViewHolder holder, DonateRecordEntity.DataEntity dataEntity, int position) {
        // The time is formatted from epoch millis. The amount always shows two decimals and at
        // least one integer digit after a "¥ " prefix, so 5 gives "¥ 5.00" and 0.5 gives "¥ 0.50".
        // An empty or null nickname or note falls back to a localized default.
        holder.setText(2131298241, TextUtils.isEmpty(dataEntity.getNickName()) ? ResourceUtils.getString(R.string.no_nick_name) : dataEntity.getNickName())
                .setText(R.id.tv_time, DateTimeUtils.formatDateTime(dataEntity.getCreateTimeMills()))
                .setText(R.id.tv_price, "¥ " + new DecimalFormat("#0.00").format(dataEntity.getMoney()))
                .setText(R.id.tv_message, TextUtils.isEmpty(dataEntity.getNote()) ? ResourceUtils.getString(R.string.love_note) : dataEntity.getNote());

        CardView cardView = holder.getView(R.id.card_view);
        // Each branch sets the nickname color, message color and card background together, so a
        // recycled card is fully restyled for the current mode.
        if (nightMode) {
            holder.setTextColorRes(2131298241, R.color.colorYellowNight)
                    .setTextColorRes(R.id.tv_message, R.color.colorRedNight);
            cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorCardBgNight));
        } else {
            holder.setTextColorRes(2131298241, R.color.colorYellow)
                    .setTextColorRes(R.id.tv_message, R.color.colorRed);
            cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorCardBg));
        }
    }

}
