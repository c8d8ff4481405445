package com.example.geodriver.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Versión SÍNCRONA de la API de Conductores.
 *
 * Usa Retrofit con Call<T> (modo síncrono) en vez de suspend, para poder
 * hacer el login desde código que no puede usar corrutinas.
 */
interface ConductoresApiSync {

    /**
     * Same path as ConductoresApi.login; execute() blocks the calling thread until the response
     * arrives.
     */
    @POST("api/conductores/login")
    fun loginSync(@Body request: LoginRequest): Call<LoginResponse>
}
