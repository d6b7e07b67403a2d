/*
 * Declares one abstract step: making an object of the given type for a RequestSpec.
 */
package com.alipay.http.net;

public abstract class ServiceFactory {
    
    public abstract <T> T create(Class<T> spec, RequestSpec request);
}
