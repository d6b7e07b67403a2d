package com.alipay.http.net;

/**
 * The User-Agent header value sent with every request.
 */
public final class UserAgent {
    
    private final String value;
    
    private UserAgent(String value) {
        this.value = value;
    }
    
    public static UserAgent of(String value) {
        return new UserAgent(value);
    }
    
    @Override
    public String toString() {
        return this.value;
    }
}
