package com.alipay.http.net;

/**
 * @ClassName: RequestContext
 * @Description:  一个request的上下文 与 provider此发送request 给server
 */
public interface RequestContext {
    
    String getUrl();
    
    HttpClient getClient();
    
    RequestSpec getRequest();
    
    /**
     * Reports the retry flag of the request this context carries.
     */
    boolean isRetryable();
}
