/*
 * Result of one HTTP call: status code, final url and body bytes come through the constructor, and
 * length, message and elapsed time can be set afterward.
 */
package com.alipay.http.net;

public final class HttpResult extends BaseResponse {
    
    private int         statusCode;
    private String      url;
    private long        contentLength;
    private String      message;
    private long        elapsedTime;
    private RequestInfo request;
    
    /**
     * data is the inherited body field. contentLength and elapsedTime stay 0 and message stays
     * null until their setters run.
     */
    public HttpResult(RequestInfo request, int statusCode, String url, byte[] data) {
        this.request = request;
        this.statusCode = statusCode;
        this.url = url;
        this.data = data;
    }
    
    public final int getStatusCode() {
        return this.statusCode;
    }
    
    public final RequestInfo getRequest() {
        return this.request;
    }
    
    public final void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }
    
    public final void setMessage(String message) {
        this.message = message;
    }
    
    public final void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }
    
}
