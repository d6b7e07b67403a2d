/*
 * Executes an HttpRequest for HttpManager. call() builds a GET or POST with the request's headers
 * and sends it through one lazily built pooled client. It reads the whole body into memory and
 * records connect time, read time and byte count on the manager. A set callback on a live request
 * gets onSuccess before the result is returned.
 */
package com.alipay.http.net;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Runs one HttpRequest: a GET, or a POST of its body; every status comes back as an HttpResult,
 * and a connection error as a RequestFailure, after one retry when the request allows it.
 */
final class RequestCallable implements Callable<BaseResponse> {
    
    /** Shared by all requests, so pooled connections are kept alive and reused. */
    private static DefaultHttpClient sharedClient;
    
    final HttpManager manager;
    final HttpRequest request;
    
    RequestCallable(HttpManager manager, HttpRequest request) {
        this.manager = manager;
        this.request = request;
    }
    
    final BaseRequest getRequest() {
        return this.request;
    }
    
    /**
     * Synchronized so concurrent first calls build only one client, and later calls reuse it.
     */
    private static synchronized DefaultHttpClient client() {
        if (sharedClient == null) {
            HttpConfig config = new HttpConfig();
            PoolingClientConnectionManager connections = new PoolingClientConnectionManager();
            connections.setMaxTotal(HttpConfig.MAX_CONNECTIONS);
            // The per-route limit equals the total, so all 11 connections may go to one host.
            connections.setDefaultMaxPerRoute(HttpConfig.MAX_CONNECTIONS);
            sharedClient = new DefaultHttpClient(connections);
            HttpConnectionParams.setConnectionTimeout(sharedClient.getParams(), HttpConfig.CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(sharedClient.getParams(), HttpConfig.SOCKET_TIMEOUT);
            sharedClient.setKeepAliveStrategy(new FixedKeepAliveStrategy(config));
            sharedClient.setRedirectHandler(new LimitedRedirectHandler(config));
        }
        return sharedClient;
    }
    
    @Override
    public final BaseResponse call() throws RequestFailure {
        final String url = this.request.getUrl();
        // With retry enabled, one IOException leads to a second attempt; otherwise the first
        // failure is final.
        final int attempts = this.request.isRetryEnabled() ? 2 : 1;
        for (int attempt = 1;; attempt++) {
            final long start = System.currentTimeMillis();
            try {
                HttpResponse response = client().execute(newUriRequest(url));
                final long connected = System.currentTimeMillis();
                // A response with no entity yields an empty array, so the byte count and content
                // length become 0.
                byte[] data = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
                final long end = System.currentTimeMillis();
                this.manager.addConnectTime(connected - start);
                this.manager.addSocketTime(end - connected);
                this.manager.addBytes(data.length);
                
                HttpResult result = new HttpResult(this.request, response.getStatusLine().getStatusCode(), url, data);
                result.setContentLength(data.length);
                result.setMessage(response.getStatusLine().getReasonPhrase());
                result.setElapsedTime(end - start);
                // Checked just before delivery, so a request canceled during the body download
                // gets no onSuccess but is still returned.
                if (this.request.getCallback() != null && !this.request.isCanceled()) {
                    this.request.getCallback().onSuccess(this.request, result);
                }
                return result;
            } catch (IOException e) {
                // Code 0 marks a failure with no HTTP status. With retry on, a failed attempt 1
                // loops and a failed attempt 2 throws. A canceled request throws on its first
                // failure.
                if (attempt >= attempts || this.request.isCanceled()) {
                    throw new RequestFailure(this.request, 0, e.toString(), e);
                }
            }
        }
    }
    
    private HttpUriRequest newUriRequest(String url) {
        final HttpUriRequest uriRequest;
        // A null body selects GET, while any body, even an empty one, is POSTed with the request's
        // content type.
        if (this.request.getBody() == null) {
            uriRequest = new HttpGet(url);
        } else {
            HttpPost post = new HttpPost(url);
            ByteArrayEntity entity = new ByteArrayEntity(this.request.getBody());
            entity.setContentType(this.request.getContentType());
            post.setEntity(entity);
            uriRequest = post;
        }
        for (Header header : this.request.getHeaders()) {
            uriRequest.addHeader(header);
        }
        // setHeader replaces any User-Agent from the request's headers with the manager's.
        uriRequest.setHeader("User-Agent", this.manager.getUserAgent().toString());
        return uriRequest;
    }
}
