package com.ixnetro.chat.ui.fragment;

import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.list.MessageListFragment;

/**
 * Keeps MessageListFragment's behaviour with the fragment_message layout.
 */
public class MessageFragment extends MessageListFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message;
    }

}
