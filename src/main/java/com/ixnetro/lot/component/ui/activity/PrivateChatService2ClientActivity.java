package com.ixnetro.lot.component.ui.activity;

/** A customer-service account's chat with a client (the partner): the private chat, titled as such. */
public class PrivateChatService2ClientActivity extends PrivateChatActivity {

    @Override
    protected String title() {
        return "客户 " + partner.getNickname();
    }
}
