package com.ixnetro.chat.ui.fragment;

import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.list.DialogueListFragment;

/**
 * Keeps DialogueListFragment's behaviour with the fragment_message layout.
 */
public class MessageFragment extends DialogueListFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message;
    }

}
