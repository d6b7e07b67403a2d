/*
 * Builds Retrofit services that share one OkHttp client with HeaderInterceptor, so every call
 * carries its headers; create targets the passport address and createPublish the publish address,
 * both read from ConfigManager at each call.
 */
package com.ixnetro.base.network;

import com.ixnetro.base.http.HeaderInterceptor;
import com.ixnetro.base.utils.ConfigManager;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services (RxJava 2, JSON) on the addresses of the splash config (ConfigManager):
 * create() on the passport address, createPublish() on the publish address.
 */
public final class ApiClient {

    private static final ApiClient INSTANCE = new ApiClient();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new HeaderInterceptor())
            .build();

    private ApiClient() {
    }

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    /**
     * The address is read anew on each call, so a service made earlier keeps the address it was
     * built with.
     */
    public <T> T create(Class<T> service) {
        return retrofit(ConfigManager.getInstance().getBaseUrl().getPassportUrl()).create(service);
    }

    public <T> T createPublish(Class<T> service) {
        return retrofit(ConfigManager.getInstance().getBaseUrl().getPublishUrl()).create(service);
    }

    /**
     * A new Retrofit is built per call; Retrofit requires the base url to end with "/".
     */
    private Retrofit retrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
