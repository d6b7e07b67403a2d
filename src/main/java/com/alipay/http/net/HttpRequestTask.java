/*
 * FutureTask that runs a RequestCallable and, on finishing, sends the outcome to the request's
 * callback. done() is called by FutureTask after normal completion, failure or cancellation.
 * Without a callback it only runs the base done().
 */
package com.alipay.http.net;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

final class HttpRequestTask extends FutureTask<BaseResponse> {
    
    final HttpManager     manager;
    final RequestCallable requestCallable;
    
    HttpRequestTask(HttpManager manager, Callable<BaseResponse> callable, RequestCallable requestCallable) {
        super(callable);
        this.manager = manager;
        this.requestCallable = requestCallable;
    }
    
    @Override
    protected final void done() {
        // Comes from the RequestCallable passed to the constructor.
        final BaseRequest abstractRequest = this.requestCallable.getRequest();
        final BaseResponseHandler responseHandler = abstractRequest.getCallback();
        
        if (responseHandler == null) {
            super.done();
        } else {
            try {
                // The task is already finished here, so get() returns at once or rethrows the
                // outcome.
                this.get();
                // Either the future or the request's own flag counts as cancelled; both lead to
                // onCancel.
                if (isCancelled() || abstractRequest.isCanceled()) {
                    abstractRequest.onCancel();
                    if (!this.isCancelled() || !this.isDone()) {
                        cancel(false);
                    }
                }
            } catch (InterruptedException ex) {
            } catch (ExecutionException exe) {
                // Only RequestFailure causes are recorded and sent to the listener; other failures
                // are dropped here.
                if (exe.getCause() != null && exe.getCause() instanceof RequestFailure) {
                    RequestFailure failure = (RequestFailure) exe.getCause();
                    failure.recordFailure();
                    failure.notifyListener();
                }
            } catch (CancellationException cce) {
                // Thrown by get() when the future itself was cancelled before finishing.
                abstractRequest.onCancel();
            } catch (Throwable e) {
                throw new RuntimeException("An error occured while executing http request", e);
            }
        }
    }
}
