package com.alipay.http.net;

/**
 * The address a created service sends its calls to, and whether they may be retried.
 */
public final class RequestSpec {
    
    private final String  url;
    
    private final boolean retryable;
    
    public RequestSpec(String url, boolean retryable) {
        this.url = url;
        this.retryable = retryable;
    }
    
    public final String getUrl() {
        return this.url;
    }
    
    public final boolean isRetryable() {
        return this.retryable;
    }
}
