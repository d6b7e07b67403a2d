package com.alipay.http.net;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;

import org.apache.http.message.BasicHeader;

import com.google.gson.Gson;

/**
 * Turns each call on a service interface into a POST to the context's url: header
 * "Operation-Type" is the method name, the body the JSON array of its arguments; the response body
 * becomes the return value (String, byte[], the HttpResult itself, or JSON read as the return
 * type).
 */
final class ServiceProxy implements InvocationHandler {
    
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    
    private static final Gson    GSON  = new Gson();
    
    private final RequestContext context;
    
    ServiceProxy(RequestContext context) {
        this.context = context;
    }
    
    final <T> T create(Class<T> spec) {
        return spec.cast(Proxy.newProxyInstance(spec.getClassLoader(), new Class<?>[] { spec }, this));
    }
    
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        HttpRequest request = new HttpRequest(this.context.getUrl());
        request.setRetryEnabled(this.context.isRetryable());
        request.setContentType("application/json;charset=utf-8");
        request.addHeader(new BasicHeader("Operation-Type", method.getName()));
        request.setBody(GSON.toJson(args == null ? new Object[0] : args).getBytes(UTF_8));
        
        final BaseResponse response;
        try {
            response = this.context.getClient().execute(request).get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
        Type type = method.getGenericReturnType();
        if (type == void.class) {
            return null;
        } else if (type == byte[].class) {
            return response.getData();
        } else if (type instanceof Class && ((Class<?>) type).isInstance(response)) {
            return response;
        }
        String text = new String(response.getData(), UTF_8);
        return type == String.class ? text : GSON.fromJson(text, type);
    }
}
