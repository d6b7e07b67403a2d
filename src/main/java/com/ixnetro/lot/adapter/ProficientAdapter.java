/*
 * Binds each expert to a row with a rank, nickname, winnings and avatar, and draws the ranks on
 * from the three shown above the list.
 */
package com.ixnetro.lot.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.ProficientModel;

import java.util.List;
import java.util.Locale;

/** The experts after the top three (shown in the header): rank from 4, avatar, nickname, winnings. */
public class ProficientAdapter extends BaseQuickAdapter<ProficientModel, BaseViewHolder> {

    public ProficientAdapter(List<ProficientModel> data) {
        super(R.layout.item_proficient, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ProficientModel item) {
        // The rank is the item's list position plus 4, so index 0 shows 4 and index 2 shows 6;
        // indexOf scans mData on every bind.
        helper.setText(R.id.tv_proficient_rank, String.valueOf(mData.indexOf(item) + 4))
                .setText(R.id.tv_proficient_nickname, item.nickname)
                .setText(R.id.tv_proficient_bonus, String.format(Locale.CHINA, "￥ %.2f", item.winFee));
        // default_avatar shows while the image loads.
        Glide.with(mContext).load(item.headImg).apply(new RequestOptions().placeholder(R.drawable.default_avatar))
                .into((ImageView) helper.getView(R.id.imv_proficient_avatar));
    }
}
