/*
 * Binds each DiscountModel to an item_news row. convert hands the holder to bindItem, which loads
 * the avatar and cover images with Glide, fills in the date, title and description, and registers
 * the root view for item child clicks.
 */
package com.ixnetro.chat.adapter;

import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.base.widget.CircleImageView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.DiscountModel;
import com.ixnetro.lot.view.RoundAppCompatImageView;

import java.util.List;

public class NewsAdapter extends BaseQuickAdapter<DiscountModel, BaseViewHolder> {

    @Override
    protected void convert(BaseViewHolder helper, DiscountModel item) {
        bindItem(helper, item);
    }

    public NewsAdapter(@Nullable List<DiscountModel> data) {
        super(R.layout.item_news, data);
    }

    protected void bindItem(BaseViewHolder holder, DiscountModel article) {
        // Any exception during binding is printed and swallowed, so a failing item leaves its row
        // partly filled rather than stopping the list.
        try {
            // The placeholder image is also the error image, so a missing or failed icon URL shows
            // the default avatar.
            Glide.with(mContext).load(article.icon).apply(new RequestOptions()
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar))
                    .into((CircleImageView) holder.getView(R.id.civ_avatar));

            Glide.with(mContext).load(article.cover_url).apply(new RequestOptions()
                    .placeholder(R.drawable.chat_red_bg)
                    .error(R.drawable.chat_red_bg))
                    .into((RoundAppCompatImageView) holder.getView(R.id.riv_picture));

            holder.setText(R.id.tv_publish, article.publish_date);
            holder.setText(R.id.tv_newstitle, article.title);
            holder.setText(R.id.tv_newsdescription, article.description);
            holder.addOnClickListener(R.id.root_news);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
