package com.alipay.http.net;

/**
 * Settings of the connections that HttpManager's requests share.
 */
final class HttpConfig {
    
    static final int CONNECT_TIMEOUT = 20 * 1000;
    
    static final int SOCKET_TIMEOUT = 30 * 1000;
    
    static final int MAX_CONNECTIONS = 11;
}
