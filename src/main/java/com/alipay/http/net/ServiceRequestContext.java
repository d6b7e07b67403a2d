/*
 * RequestContext for one proxy: url, request and retry flag come from the stored spec, and the
 * client is always the process-wide HttpManager.
 */
package com.alipay.http.net;

final class ServiceRequestContext implements RequestContext {
    
    final ServiceCreator    factory;
    
    final RequestSpec       request;
    
    ServiceRequestContext(ServiceCreator factory, RequestSpec request) {
        this.factory = factory;
        this.request = request;
    }
    
    @Override
    public final String getUrl() {
        return this.request.getUrl();
    }
    
    @Override
    public final HttpClient getClient() {
        // Passes the application context so the singleton never holds the creator's own context.
        return HttpManager.getInstance(this.factory.context.getApplicationContext());
    }
    
    @Override
    public final RequestSpec getRequest() {
        return this.request;
    }
    
    @Override
    public final boolean isRetryable() {
        return this.request.isRetryable();
    }
    
}
