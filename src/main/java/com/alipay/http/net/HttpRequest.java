/*
 * Mutable description of one HTTP call: url, content type, body bytes, header list, raw string
 * params and a retry flag, filled by setters before the request is executed. equals and hashCode
 * let two requests with the same url, id param and body count as one. The content type starts as
 * form-urlencoded.
 */
package com.alipay.http.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.http.Header;

/**
 * http request
 */
public final class HttpRequest extends BaseRequest {
    private String                  url;
    private String                  contentType;
    private byte[]                  body;
    private ArrayList<Header>       headers;
    /**
     * May be null only if set so elsewhere; addParam and getParam both guard against null.
     */
    private Map<String, String>     params; // raw params
    /**
     * Defaults to false, so retries must be turned on explicitly.
     */
    private boolean                 retryEnabled;
    
    public HttpRequest(String url) {
        this.url = url;
        this.headers = new ArrayList<Header>();
        this.params = new HashMap<String, String>();
        this.contentType = "application/x-www-form-urlencoded";
    }
    
    /**
     * Equality looks only at body contents, url and the "id" param (which hashCode uses); headers,
     * other params and content type are ignored.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        }
        HttpRequest other = (HttpRequest) obj;
        if (this.body == null) {
            if (other.body != null) {
                return false;
            }
        } else if (!Arrays.equals(this.body, other.body)) {
            return false;
        }
        if (this.url == null) {
            if (other.url != null) {
                return false;
            }
        } else if (!this.url.equals(other.url)) {
            return false;
        }
        // Objects.equals makes two requests with no "id" param equal on this check.
        if (!Objects.equals(this.getParam("id"), other.getParam("id"))) {
            return false;
        }
        return true;
    }
    
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Without an id the hash is 31 + url hash; with one it is (31 + id hash) * 31 + url hash.
        // The body is left out, which stays consistent because equal requests always share url and
        // id.
        if (this.params != null && this.params.containsKey("id")) {
            result = prime * result + this.params.get("id").hashCode();
        }
        result = prime * result + (this.url == null ? 0 : this.url.hashCode());
        return result;
    }
    
    @Override
    public final String toString() {
        return String.format("Url : %s," + "HttpHeader: %s", this.url, this.headers);
    }
    
    public final String getUrl() {
        return this.url;
    }
    
    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }
    
    public final void addParam(String paramName, String paramValue) {
        if (this.params == null) {
            this.params = new HashMap<String, String>();
        }
        
        // A repeated name replaces the earlier value.
        this.params.put(paramName, paramValue);
    }
    
    public final void addHeader(Header header) {
        // Unlike params, headers may repeat.
        this.headers.add(header);
    }
    
    public final void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }
    
    public final void setBody(byte[] body) {
        this.body = body;
    }
    
    public final String getParam(String paramName) {
        return this.params == null ? null : params.get(paramName);
    }
    
    public final byte[] getBody() {
        return this.body;
    }
    
    public final String getContentType() {
        return this.contentType;
    }
    
    /**
     * Returns the live list, so callers can change the request's headers through it.
     */
    public final ArrayList<Header> getHeaders() {
        return this.headers;
    }
    
    public final boolean isRetryEnabled() {
        return this.retryEnabled;
    }
}
