package com.alipay.http.net;

import android.util.Log;

/**
 * A request that could not be answered: a connection or protocol error, or an HTTP status of 400
 * and above (code is 0 for connection errors).
 */
public final class RequestFailure extends Exception {
    
    private final BaseRequest request;
    
    private final int         code;
    
    RequestFailure(BaseRequest request, int code, String message, Throwable cause) {
        super(message, cause);
        this.request = request;
        this.code = code;
    }
    
    public final BaseRequest getRequest() {
        return this.request;
    }
    
    public final int getCode() {
        return this.code;
    }
    
    final void recordFailure() {
        Log.w("HttpManager", "request failed: " + this.request + ", code " + this.code + ", " + getMessage());
    }
    
    final void notifyListener() {
        final BaseResponseHandler handler = this.request.getCallback();
        if (handler != null) {
            handler.onFailure(this.request, this);
        }
    }
}
