/*
 * Factory that builds a service proxy for an interface. It binds the given request spec to a
 * context that supplies the shared HttpManager.
 */
package com.alipay.http.net;

import android.content.Context;

public final class ServiceCreator extends ServiceFactory {
    Context context;
    
    public ServiceCreator(Context context) {
        this.context = context;
    }
    
    @Override
    public final <T> T create(Class<T> spec, RequestSpec request) {
        // Each call makes a fresh context and proxy; nothing is cached.
        ServiceProxy proxy = new ServiceProxy(new ServiceRequestContext(this, request));
        return proxy.create(spec);
    }
}
