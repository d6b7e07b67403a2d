/*
 * Process-wide HTTP client: the first getInstance call builds the single instance with its
 * context, a bounded thread pool and a cookie manager that accepts cookies. execute casts the
 * request to HttpRequest and wraps it in a RequestCallable and an HttpRequestTask. It runs the
 * task on the pool and returns that same task as the Future. The add methods are running totals
 * that other code reports into; this class only accumulates them.
 */
package com.alipay.http.net;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * 多个请求同时管理
 */
public final class HttpManager implements HttpClient {
    
    /**
     * Written only inside the synchronized initInstance; getInstance reads it without a lock.
     */
    private static HttpManager                   instance     = null;
    
    Context                                      context;
    
    private UserAgent                            userAgent;
    
    private ThreadPoolExecutor                   executor;
    
    private long                                 totalBytes;
    
    private int                                  requestCount;
    
    private long                                 totalSocketTime;
    
    private long                                 totalConnectTime;
    
    private final static ThreadFactory           threadFactory = new NamedThreadFactory();
    
    /**
     * After the first call the context argument is ignored and the existing instance is returned.
     */
    public final static HttpManager getInstance(Context context) {
        final HttpManager temp = instance;
        /**
         * 双重锁定
         */
        return temp != null ? temp : initInstance(context);
    }
    
    /**
     * Rechecks under the class lock so two racing first callers still create only one instance.
     */
    private final synchronized static HttpManager initInstance(Context context) {
        if (instance == null) {
            instance = new HttpManager(context);
        }
        
        return instance;
    }
    
    private HttpManager(Context context) {
        this.context = context;
        this.userAgent = UserAgent.of("android");
        
        // 10 core threads, at most 11, a queue of 20, and 3 s idle timeout. With 11 running and 20
        // queued, the next request runs on the calling thread through CallerRunsPolicy.
        this.executor = new ThreadPoolExecutor(10, 10 + 1, 3L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20),
                threadFactory, new ThreadPoolExecutor.CallerRunsPolicy());
        
        try {
            // Lets even core threads exit after 3 idle seconds; any exception from this call is
            // swallowed so construction still succeeds.
            this.executor.allowCoreThreadTimeOut(true);
        } catch (Exception e) {
        }
        
        // CookieSyncManager must exist before the cookie manager is used.
        CookieSyncManager.createInstance(this.context);
        final CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
    }
    
    public final UserAgent getUserAgent() {
        return this.userAgent;
    }
    
    @Override
    public final Future<BaseResponse> execute(BaseRequest request) {
        // Only HttpRequest is accepted; any other BaseRequest throws ClassCastException here.
        HttpRequest httpRequest = (HttpRequest) request;
        
        RequestCallable callable = new RequestCallable(this, httpRequest);
        // The callable goes in twice: once as the work to run, once so done() can reach the
        // request and its callback.
        HttpRequestTask requestTask = new HttpRequestTask(this, callable, callable);
        
        this.executor.execute(requestTask);
        return requestTask;
    }
    
    public final void addBytes(long bytes) {
        this.totalBytes += bytes;
    }
    
    /**
     * requestCount grows once per connect-time report, not once per execute call.
     */
    public final void addConnectTime(long time) {
        this.totalConnectTime += time;
        this.requestCount++;
    }
    
    public final void addSocketTime(long time) {
        this.totalSocketTime += time;
    }
}
