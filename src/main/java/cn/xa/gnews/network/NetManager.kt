/*
 * Holds the one Retrofit instance that every API interface is created from. init must run before
 * createServer, because reading the lateinit retrofit field before it is set throws. Each request
 * built by that client passes through an interceptor that adds an Authorization header. The header
 * is read from Constants when the request is sent, so a changed token applies without rebuilding
 * the client.
 */
package cn.xa.gnews.network

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import cn.xa.gnews.app.Constants
import cn.xa.gnews.utils.loge

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory

import retrofit2.converter.gson.GsonConverterFactory

object NetManager {
    val BASE_URL : String = "https://api2.games.example/"
    /**
     * Set only by init; each createServer call builds its service proxy from this instance.
     */
    private lateinit var retrofit : Retrofit

    public fun init() {
        retrofit = prepareRetrofit()
    }

    public fun <T> createServer(server : Class<T>) : T {
        return retrofit.create(server)
    }

    fun prepareRetrofit() : Retrofit {
        val builder = OkHttpClient.Builder()
        // Connect, write and read each time out after 10 seconds, and a timeout reaches callers as
        // an error of the Call or Observable.
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.writeTimeout(10, TimeUnit.SECONDS)
        builder.readTimeout(10, TimeUnit.SECONDS)
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val builder = request.newBuilder()
                loge("Constants.tokenType=" + Constants.tokenType)
                // The header value is tokenType and token joined by one space. Because Constants
                // is read inside intercept, each request carries whatever values are current at
                // that moment.
                builder.addHeader("Authorization", "${Constants.tokenType} ${Constants.token}")
                val newRequest = builder.build()
                return chain.proceed(newRequest)
            }
        })

        // Gson converts response bodies into the entity types. The RxJava adapter lets interfaces
        // return Observable, while methods returning Call use Retrofit's built-in handling.
        return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
    }
}
