/*
 * Redirect handler for the Apache client that also follows 301 and 302 responses the default
 * handler declines, limited by a per-instance call count.
 */
package com.alipay.http.net;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * @ClassName: LimitedRedirectHandler
 * @Description: 一个略微变更的redirect（302 301）拦截器
 */
final class LimitedRedirectHandler extends DefaultRedirectHandler {
    final HttpConfig config;
    /**
     * Counts every call on this handler and is never reset, so the limit covers all requests that
     * share the handler.
     */
    int redirectCount;
    
    LimitedRedirectHandler(HttpConfig config) {
        this.config = config;
    }
    
    @Override
    public final boolean isRedirectRequested(HttpResponse response, HttpContext context) {
        ++redirectCount;
        boolean shouldRedirect = super.isRedirectRequested(response, context);
        
        // The fallback applies only while fewer than 5 calls have been made; on the fifth call
        // redirectCount is 5 and only the default answer stands.
        if (!shouldRedirect && redirectCount < 5) {
            final int statCode = response.getStatusLine().getStatusCode();
            shouldRedirect = statCode == 302 || statCode == 301;
        }
        
        return shouldRedirect;
    }
}
