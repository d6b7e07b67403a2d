/*
 * Backs a ViewPager with one centred TextView per account. The view is built fresh in
 * instantiateItem, added to the container and returned as the page key, so isViewFromObject
 * compares by identity and destroyItem removes that same view.
 */
package com.ixnetro.lot.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnetro.base.model.ChatAccountModel;

import java.util.List;

/** The planner accounts, one a page (nickname and identity); a tap on one opens a chat with him. */
public class ChatAccountPagerAdapter extends PagerAdapter {

    public interface OnAccountClickListener {
        void onAccountClick(ChatAccountModel account);
    }

    private final List<ChatAccountModel> accounts;
    private final OnAccountClickListener listener;

    public ChatAccountPagerAdapter(List<ChatAccountModel> accounts, OnAccountClickListener listener) {
        this.accounts = accounts;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ChatAccountModel account = accounts.get(position);
        TextView page = new TextView(container.getContext());
        page.setGravity(Gravity.CENTER);
        // A null identity shows as an empty second line rather than "null".
        page.setText(account.nickname + "\n" + (account.identity == null ? "" : account.identity));
        // The lambda captures the account itself, not the position.
        page.setOnClickListener(v -> listener.onAccountClick(account));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
