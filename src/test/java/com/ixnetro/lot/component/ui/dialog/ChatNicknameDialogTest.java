/*
 * Submits four nicknames through ChatNicknameDialog on ChatOnlineAccountsActivity and checks the
 * toast each one gives. submit opens a new dialog each time, waits for its view, types, clears old
 * toasts, taps OK, waits for a new toast, and leaves no dialog under the tag before it returns.
 * After the success, the session's account, its speaking role and a server refresh are checked for
 * the new name.
 */
package com.ixnetro.lot.component.ui.dialog;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.ChatOnlineAccountsActivity;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.util.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testing.App;
import testing.Await;
import testing.RoomEvents;

@RunWith(RobolectricTestRunner.class)
public class ChatNicknameDialogTest {

    private ChatOnlineAccountsActivity host;

    @Before
    public void config() throws Exception {
        App.config();
    }

    private void submit(String nickname) {
        FragmentManager fm = host.getSupportFragmentManager();
        ChatNicknameDialog.newInstance(host).setOutCancel(false).show(fm);
        Await.until(() -> fm.findFragmentByTag("ChatNicknameDialog") != null && fm.findFragmentByTag("ChatNicknameDialog").getView() != null);
        View view = fm.findFragmentByTag("ChatNicknameDialog").getView();
        ((EditText) view.findViewById(R.id.et_chat_nick)).setText(nickname);
        // Cleared so the wait below sees only this submit's toast, not one left from before.
        ShadowToast.reset();
        view.findViewById(R.id.btn_chat_nick_ok).performClick();
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The dialog can close on its own; when it stays open, as after a refused name, it is
        // dismissed here so the next submit finds no old fragment under the tag.
        if (fm.findFragmentByTag("ChatNicknameDialog") != null) {
            ((ChatNicknameDialog) fm.findFragmentByTag("ChatNicknameDialog")).dismiss();
        }
        Await.until(() -> fm.findFragmentByTag("ChatNicknameDialog") == null);
    }

    /**
     * The nickname is checked (no space), must be free, and once taken shows in the session's
     * account and speaking identity and stays on the server; without an identity nothing is sent.
     */
    @Test
    public void setsAFreeNicknameOnTheSessionAndTheServer() {
        App.register("pass123");
        RoomEvents.connect();
        host = App.start(ChatOnlineAccountsActivity.class, null).get();
        submit("a b");
        assertEquals("请输入正确的昵称", ShadowToast.getTextOfLatestToast());
        submit("彩友小明");
        assertEquals("该昵称已被使用", ShadowToast.getTextOfLatestToast());
        // App.freshName cut to its seven characters after the first and given a prefix, so each
        // run tries a name that is not yet taken.
        String nickname = "昵" + App.freshName().substring(1, 8);
        submit(nickname);
        assertEquals("昵称修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(nickname, UserSession.getInstance().chatAccount.nickname);
        assertEquals(nickname, UserSession.getInstance().currentRole.getNickname());
        // Refresh reloads the account from the server; the wait covers the reload, and the name
        // must have been kept on the server.
        ChatRoomManager.getInstance().refresh();
        Await.until(() -> UserSession.getInstance().chatAccount != null);
        assertEquals(nickname, UserSession.getInstance().chatAccount.nickname);
        // Clearing the session removes the identity, so the last submit must be refused.
        UserSession.getInstance().clear();
        submit(nickname);
        assertEquals("信息丢失，不可以修改昵称", ShadowToast.getTextOfLatestToast());
    }
}
