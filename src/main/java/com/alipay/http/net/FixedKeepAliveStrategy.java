/*
 * Keep-alive policy for the Apache HTTP client that ignores the response and context and keeps
 * every reusable connection alive for one fixed time.
 */
package com.alipay.http.net;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * 
 * 固定keealive
 */
final class FixedKeepAliveStrategy implements ConnectionKeepAliveStrategy {
    final HttpConfig config;
    
    FixedKeepAliveStrategy(HttpConfig config) {
        this.config = config;
    }
    
    @Override
    public final long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        // 60000 ms times 3 is 180000 ms, three minutes.
        return 60000 * 3;
    }
}
