package com.alipay.http.net;

/**
 * A request that may carry a callback and may be canceled before its response arrives.
 */
public abstract class BaseRequest implements RequestInfo {
    
    private BaseResponseHandler callback;
    
    private volatile boolean    canceled;
    
    public final BaseResponseHandler getCallback() {
        return this.callback;
    }
    
    public final void setCallback(BaseResponseHandler callback) {
        this.callback = callback;
    }
    
    public final void cancel() {
        this.canceled = true;
    }
    
    public final boolean isCanceled() {
        return this.canceled;
    }
    
    public final void onCancel() {
        if (this.callback != null) {
            this.callback.onCancel(this);
        }
    }
}
