/*
 * Checks TipDialog's two buttons in a bare Activity. The left button shows as the alert's negative
 * button and calls onExit; the right one is the positive button and calls onConfirm. The same
 * TipDialog is shown twice so that each button is pressed on its own showing. A TipDialog built
 * with true shows no visible negative button.
 */
package com.ixnetro.lot.component.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TipDialogTest {

    @Test
    public void eachButtonCallsTheCallbacksOfItsSide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        TipDialog tip = new TipDialog(activity, false).setTitle("提示").setMessage("?")
                .setCallback(new TipDialog.MessageDialogCallback() {
                    @Override
                    public void onExit() {
                        calls.add("exit");
                    }

                    @Override
                    public void onConfirm() {
                        calls.add("confirm");
                    }
                })
                .setLeftButton("退出").setCancelable(false).setRightButton("重试");
        tip.show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tip.show();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work, so callbacks posted by the clicks have run before the
        // list is compared.
        ShadowLooper.idleMainLooper();
        // The order proves exit came from the first showing and confirm from the second.
        assertEquals(List.of("exit", "confirm"), calls);

        new TipDialog(activity, true).setRightButton("确定").show();
        // assertNotEquals accepts the button being either GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
