/*
 * Base of a response. Subclasses fill data, and getData returns that same array.
 */
package com.alipay.http.net;

public abstract class BaseResponse {
    
    protected byte[] data;
    
    public final byte[] getData() {
        return this.data;
    }
}
