package com.alipay.http.net;

import java.util.concurrent.Future;

/**
 * Sends a request and hands back its pending response.
 */
public interface HttpClient {
    
    Future<BaseResponse> execute(BaseRequest request);
}
