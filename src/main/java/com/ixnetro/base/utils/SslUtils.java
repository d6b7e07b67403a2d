/*
 * Builds a new TLS socket factory on every call. If there is no TLS provider or init fails, the
 * error is rethrown unchecked.
 */
package com.ixnetro.base.utils;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS for the config request, trusting the platform's trusted certificates.
 */
public final class SslUtils {

    private SslUtils() {
    }

    public static SSLSocketFactory createSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments select the default key managers, so no client certificate is sent,
            // and the default random source.
            context.init(null, null, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
