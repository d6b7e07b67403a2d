package com.ixnetro.lot.component.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A tip with a title, a message and its buttons, shown as an AlertDialog: the left button, then
 * the right one. A wrapper rather than a Dialog, so that every setter, setCancelable too, returns
 * the TipDialog for chaining.
 */
public class TipDialog {

    private final Context context;
    /** Only the right button shows. */
    private final boolean singleButton;
    private boolean cancelable = true;
    private String title;
    private String message;
    private String leftButton;
    private String rightButton;
    private MessageDialogCallback callback;
    private AlertDialog dialog;

    public TipDialog(Context context, boolean singleButton) {
        this.context = context;
        this.singleButton = singleButton;
    }

    public TipDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public TipDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public TipDialog setCallback(MessageDialogCallback callback) {
        this.callback = callback;
        return this;
    }

    public TipDialog setLeftButton(String text) {
        this.leftButton = text;
        return this;
    }

    public TipDialog setRightButton(String text) {
        this.rightButton = text;
        return this;
    }

    public TipDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(rightButton, (d, which) -> {
                    if (callback != null) {
                        callback.onRetry();
                        callback.onConfirm();
                        callback.onPositive();
                    }
                });
        if (!singleButton) {
            builder.setNegativeButton(leftButton, (d, which) -> {
                if (callback != null) {
                    callback.onExit();
                    callback.onCancel();
                    callback.onNegative();
                }
            });
        }
        dialog = builder.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** The right button's text, under the name the tips' callers give it. */
    public TipDialog setConfirmText(String text) {
        return setRightButton(text);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /** Lets go of the callback: the buttons call nothing more. */
    public void release() {
        callback = null;
    }

    public void close() {
        dismiss();
        release();
    }

    /**
     * The left button calls onExit, onCancel and onNegative, the right one onRetry, onConfirm and
     * onPositive: each caller overrides the pair it names.
     */
    public interface MessageDialogCallback {
        default void onExit() {
        }

        default void onCancel() {
        }

        default void onNegative() {
        }

        default void onRetry() {
        }

        default void onConfirm() {
        }

        default void onPositive() {
        }
    }
}
