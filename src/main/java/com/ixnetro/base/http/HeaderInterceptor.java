package com.ixnetro.base.http;

import java.io.IOException;

import com.ixnetro.base.provider.UserProvider;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the headers every request of the app carries: the answers are read as JSON, and the
 * passport session (UserProvider's session id) goes as the cookie "sessionId".
 */
public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder request = chain.request().newBuilder().header("Accept", "application/json");
        String sessionId = UserProvider.getInstance().getSessionId();
        if (!sessionId.isEmpty()) {
            request.header("Cookie", "sessionId=" + sessionId);
        }
        return chain.proceed(request.build());
    }
}
