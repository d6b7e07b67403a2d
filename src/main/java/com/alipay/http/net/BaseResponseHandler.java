package com.alipay.http.net;

/**
 * Receives the outcome of a request that has a callback.
 */
public interface BaseResponseHandler {
    
    void onSuccess(BaseRequest request, BaseResponse response);
    
    void onFailure(BaseRequest request, RequestFailure failure);
    
    void onCancel(BaseRequest request);
}
