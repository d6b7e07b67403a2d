package com.alipay.http.net;

/**
 * What a response tells of the request it answers.
 */
public interface RequestInfo {
    
    String getUrl();
}
