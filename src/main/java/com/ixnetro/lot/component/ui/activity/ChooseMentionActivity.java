/*
 * Lets the user pick mention targets from the room's online members. In single mode a tap adds the
 * role and answers at once. In multi mode taps toggle marks held in selected and atAll, and the
 * title bar's right view, supplied through TitleBarCallback only in that mode, calls answer. Every
 * tap re-renders the rows, and the check marks are drawn from the same set and flag. answer
 * returns only is_at_all when atAll is set, dropping any individual picks, and otherwise returns
 * every selected role in the order it was added.
 */
package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.UserSession;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses whom to mention among those online in the room (extra "room_id"), the user aside. With
 * "mention_type" 1 a tap on one answers him; with 2 (staff) the first row is everyone, taps mark
 * several ("selected_accounts" given are marked) and "确定" answers them. The answer (RESULT_OK)
 * is "is_at_all" true, or the roles in "selected_accounts".
 */
public class ChooseMentionActivity extends BaseActivity implements TitleBarView.TitleBarCallback {

    /**
     * A sentinel row that is told apart from real members by identity (==), so it never relies on
     * equals.
     */
    private static final Role EVERYONE = new Role();
    /**
     * LinkedHashSet keeps the order in which roles were added and ignores duplicates; contains and
     * remove match roles through Role's equals and hashCode, which is how roles passed in are
     * matched with freshly loaded ones.
     */
    private final Set<Role> selected = new LinkedHashSet<>();
    private boolean atAll;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_detail;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        boolean several = getIntent().getIntExtra("mention_type", 1) == 2;
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitleMainText("选择提醒的人");
        titleBar.setOnLeftTextClickListener(v -> finish());
        // Roles passed in start out marked and are answered even if they are not among the loaded
        // rows.
        ArrayList<Role> given = getIntent().getParcelableArrayListExtra("selected_accounts");
        if (given != null) {
            selected.addAll(given);
        }
        // An earlier choice of everyone starts with the everyone row marked.
        atAll = getIntent().getBooleanExtra("is_at_all", false);
        if (several) {
            titleBar.setTitleBarCallback(this);
        }
        ((TextView) findViewById(R.id.tv_detail_text)).setText(several ? "点选要提醒的人，然后点“确定”" : "点选要提醒的人");
        BaseQuickAdapter<Role, BaseViewHolder> adapter = new BaseQuickAdapter<Role, BaseViewHolder>(R.layout.item_multi_row, null) {
            @Override
            protected void convert(BaseViewHolder helper, Role item) {
                // The everyone row reads atAll; the other rows read the set. Marks are drawn only
                // in multi mode.
                boolean marked = item == EVERYONE ? atAll : selected.contains(item);
                helper.setText(R.id.tv_row_text, (several && marked ? "✓ " : "") + (item == EVERYONE ? "所有人" : item.getNickname()));
            }
        };
        adapter.setOnItemClickListener((a, view, position) -> {
            Role role = adapter.getItem(position);
            // In single mode the tapped role joins any roles passed in before the answer is sent.
            if (!several) {
                selected.add(role);
                answer();
            } else if (role == EVERYONE) {
                atAll = !atAll;
            } else if (!selected.remove(role)) {
                selected.add(role);
            }
            adapter.notifyDataSetChanged();
        });
        RecyclerView list = findViewById(R.id.rcv_detail_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        ApiClient.getInstance().getRoomMembers(getIntent().getStringExtra("room_id"), "online").compose(ApiSchedulers.applySchedulers())
                .compose(bindLifecycle()).subscribe(new ApiCallback<List<Role>>(this) {
            @Override
            protected void onSuccess(long systemTime, List<Role> members) {
                List<Role> rows = new ArrayList<>(members);
                // Drops the user's own account by openid; when chatAccount is null, no row is
                // dropped.
                rows.removeIf(r -> UserSession.getInstance().chatAccount != null && r.getOpenid().equals(UserSession.getInstance().chatAccount.openid));
                if (several) {
                    // In multi mode the everyone row goes first, above the members.
                    rows.add(0, EVERYONE);
                }
                adapter.setNewData(rows);
            }

            @Override
            protected void onError(int code, String msg) {
                ToastUtils.show(msg);
            }
        });
    }

    private void answer() {
        Intent data = new Intent();
        // Everyone wins over individual picks, and only one of the two extras is set.
        if (atAll) {
            data.putExtra("is_at_all", true);
        } else {
            data.putParcelableArrayListExtra("selected_accounts", new ArrayList<>(selected));
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public Object getRightView() {
        TextView ok = new TextView(this);
        ok.setText("确定");
        // 0xFFFFFFFF is opaque white in ARGB.
        ok.setTextColor(0xFFFFFFFF);
        ok.setGravity(android.view.Gravity.CENTER);
        return ok;
    }

    @Override
    public View.OnClickListener getRightClickListener() {
        return v -> answer();
    }
}
