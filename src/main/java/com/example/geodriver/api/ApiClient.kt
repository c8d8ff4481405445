/*
 * Builds the HTTP clients and Retrofit services that the app uses to reach its backend. The main
 * client adds the ngrok header and, while a token is set, a Bearer header, and it hands 401
 * responses to TokenAuthenticator. The plain client adds only the ngrok header. inicializar stores
 * the application context on TokenAuthenticator.
 */
package com.example.geodriver.api

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * The getter reads the system property on every access. Both URLs use the same property and
     * default, and Retrofit needs a base URL ending in "/".
     */
    private val URL_CARRERAS    get() = System.getProperty("geodriver.backend.url") ?: "https://api.backend.example/"
    private val URL_CONDUCTORES get() = System.getProperty("geodriver.backend.url") ?: "https://api.backend.example/"

    // ─── Token en memoria ─────────────────────────────────────────────────────
    @Volatile
    var token: String? = null   // null = sin sesión → no se envía el header Authorization

    fun inicializar(context: Context) {
        TokenAuthenticator.appContext = context.applicationContext
    }

    // ─── Interceptor: header ngrok + Bearer token ─────────────────────────────
    private val authInterceptor = Interceptor { chain ->
        val builder = chain.request().newBuilder()
            .header("ngrok-skip-browser-warning", "true")
        // The token is read on each request, so a new token applies to the next call without
        // rebuilding the client.
        token?.let { builder.header("Authorization", "Bearer $it") }
        chain.proceed(builder.build())
    }

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Level NONE logs nothing, and both clients share this interceptor.
        level = HttpLoggingInterceptor.Level.NONE
    }

    /**
     * Interceptors run in the order they are added, so the logger sees the headers that
     * authInterceptor set.
     */
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .authenticator(TokenAuthenticator)   // se invoca ante respuestas 401
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // ─── APIs ─────────────────────────────────────────────────────────────────
    // Cliente SIN authenticator ni token
    private val httpClientPlano: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("ngrok-skip-browser-warning", "true")
                    .build()
            )
        })
        .addInterceptor(loggingInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Lazy, so the base URL is read only once, on first access. Later changes to the property
     * don't reach this service.
     */
    val conductores: ConductoresApi by lazy {
        Retrofit.Builder()
            .baseUrl(URL_CONDUCTORES)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ConductoresApi::class.java)
    }

    val carreras: CarrerasApi by lazy {
        Retrofit.Builder()
            .baseUrl(URL_CARRERAS)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CarrerasApi::class.java)
    }

    // API sin authenticator
    val conductoresSync: ConductoresApiSync by lazy {
        // Uses httpClientPlano, so calls carry no Bearer header and a 401 reaches the caller
        // instead of TokenAuthenticator.
        Retrofit.Builder()
            .baseUrl(URL_CONDUCTORES)
            .client(httpClientPlano)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ConductoresApiSync::class.java)
    }
}
