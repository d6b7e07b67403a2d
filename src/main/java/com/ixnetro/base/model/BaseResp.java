package com.ixnetro.base.model;

/**
 * The envelope of every API answer: code 0 is success, data the payload, system_time the server's
 * time in milliseconds.
 */
public class BaseResp<T> {
    public Integer code;
    public String msg;
    public T data;
    public long system_time;
}
