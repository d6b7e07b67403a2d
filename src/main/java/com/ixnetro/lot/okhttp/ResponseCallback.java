package com.ixnetro.lot.okhttp;

import com.ixnetro.base.rx.ApiCallback;

/** The lot screens' name for the API answer reader: ApiCallback as it is. */
public abstract class ResponseCallback<T> extends ApiCallback<T> {
}
