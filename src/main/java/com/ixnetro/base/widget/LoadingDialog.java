/*
 * Builds a loading dialog from the base_dialog_loading layout through a nested controller, which
 * creates the dialog, sets its window width and holds an optional message. Call setMessage before
 * show if the text should appear, because show copies the stored message and the cancel flags onto
 * the dialog and then returns it.
 */
package com.ixnetro.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixnetro.base.R;
import com.ixnetro.base.utils.ScreenUtils;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * 对Dialog的包装类
     * 使用Builder构造器模式, 设置参数并创建LoadingDialog
     */
    public static class LoadingController {

        /**
         * 控制器需要的参数对象
         */
        private Context context;
        private View view;
        private LoadingDialog dialog;

        private TextView messageView;

        private String message;

        /**
         * 构造方法(初始化)
         *
         * @param context
         */
        public LoadingController(Context context) {
            // Kept only until dismiss() clears it; nothing after the constructor reads it.
            this.context = context;
            dialog = new LoadingDialog(context);
            view = LayoutInflater.from(context).inflate(R.layout.base_dialog_loading, null, false);
            dialog.setContentView(view);
            // A transparent window background leaves only the inflated layout visible, without the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); //获取对话框当前的参数值
            // The width is the screen width minus a scaled dp_35 inset taken twice, once for each
            // side; the height wraps the content.
            lp.width = ScreenUtils.getScreenWidth(context) - ScreenUtils.scaleDimension(context, context.getResources().getDimension(R.dimen.dp_35)) * 2;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
            messageView = view.findViewById(R.id.tv_dg_message);
        }

        /**
         * 控制器需要的参数设置
         */
        public LoadingDialog show(boolean cancelable, boolean canceledOnTouchOutside) {
            //设置参数
            applyOptions(cancelable, canceledOnTouchOutside);
            return dialog;
        }

        private void applyOptions(boolean cancelable, boolean canceledOnTouchOutside) {
            // 设置加载框View的默认参数
            if (message != null) {
                messageView.setText(message);
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        }

        public void setMessage(String message){
            this.message=message;

        }
        
        public boolean isShowing() {
        	// Returns false instead of failing when no dialog exists.
        	return dialog!=null? dialog.isShowing(): false;
        }
        
        public void dismiss() {
        	// The dismiss call is skipped when the dialog is not on screen.
        	if(isShowing()) {
        		dialog.dismiss();
        	}
        	if(context!=null) {
        		context=null;
        	}
        }
        


    }
}
