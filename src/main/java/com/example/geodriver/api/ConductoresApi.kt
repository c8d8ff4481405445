/*
 * Declares the driver endpoints as Retrofit suspend functions, so each call must run inside a
 * coroutine and its path resolves against the Retrofit base URL.
 */
package com.example.geodriver.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * Endpoints de Conductores en el backend.
 */
interface ConductoresApi {

    /**
     * Because the body type is returned directly, a non-2xx reply surfaces as a thrown exception
     * rather than a value.
     */
    @POST("api/conductores/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("api/conductores/registro")
    suspend fun registrar(@Body request: RegistroRequest): ConductorDTO

    /**
     * Takes no parameters, so no driver is named in the call itself.
     */
    @GET("api/conductores/perfil")
    suspend fun miPerfil(): ConductorDTO

    /**
     * Wrapped in Response, so the caller must check the status code itself.
     */
    @PUT("api/conductores/ubicacion")
    suspend fun reportarUbicacion(@Body request: UbicacionRequest): Response<UbicacionResponse>
}
