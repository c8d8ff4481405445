/*
 * Declares the Retrofit calls the app makes to its backend: reading and saving the official fare,
 * moving a ride through accept, start, finish and cancel by its numeric id, listing the user's
 * rides and today's stats, handling pending requests, reporting demand and uploading a locally
 * stored ride. Calls returning a body type throw on an error status, while those returning
 * Response<Unit> leave the status check to the caller.
 */
package com.example.geodriver.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface CarrerasApi {

    // --- ADMIN: TARIFA OFICIAL ---
    @GET("api/tarifa")
    suspend fun tarifaOficial(): TarifaOficialDto

    /**
     * Uses PUT under the admin path and returns the fare as the server stored it.
     */
    @PUT("api/admin/tarifa")
    suspend fun guardarTarifaOficial(@Body body: TarifaOficialRequest): TarifaOficialDto

    // --- CARRERAS ---
    @POST("api/carreras/recibir")
    suspend fun recibirCarrera(@Body request: RecibirCarreraRequest): CarreraDTO

    /**
     * The {id} segment is filled from carreraId.
     */
    @PUT("api/carreras/{id}/aceptar")
    suspend fun aceptarCarrera(@Path("id") carreraId: Long): CarreraDTO

    @PUT("api/carreras/{id}/iniciar")
    suspend fun iniciarCarrera(@Path("id") carreraId: Long): CarreraDTO

    /**
     * Finishing is the only state change that also sends a body.
     */
    @PUT("api/carreras/{id}/finalizar")
    suspend fun finalizarCarrera(
        @Path("id") carreraId: Long,
        @Body request: FinalizarCarreraRequest
    ): CarreraDTO

    @PUT("api/carreras/{id}/cancelar")
    suspend fun cancelarCarrera(@Path("id") carreraId: Long): CarreraDTO

    @GET("api/carreras/{id}")
    suspend fun obtenerCarrera(@Path("id") carreraId: Long): CarreraDTO

    /**
     * Returns the whole history at once; descargarHistorial clears the user's synced rows and
     * reinserts from this list.
     */
    @GET("api/carreras/mis-carreras")
    suspend fun misCarreras(): List<CarreraDTO>

    @GET("api/carreras/estadisticas/hoy")
    suspend fun estadisticasHoy(): EstadisticasDiaDTO

    // --- SOLICITUDES ---

    /** Lista las solicitudes pendientes. */
    @GET("api/solicitudes/pendientes")
    suspend fun solicitudesPendientes(): List<SolicitudDTO>

    /** Tomar una solicitud pendiente. */
    @POST("api/solicitudes/{id}/tomar")
    suspend fun tomarSolicitud(
        @Path("id") id: Long,
        @Body body: TomarSolicitudRequest
    ): TomarSolicitudResponse

    /** Soltar una solicitud tomada. */
    @POST("api/solicitudes/{id}/soltar")
    suspend fun soltarSolicitud(
        @Path("id") id: Long,
        @Body body: SoltarSolicitudRequest
    ): Response<Unit>

    // --- DEMANDA ---

    /** Registra un evento de demanda. */
    @POST("api/demanda/reportar")
    suspend fun reportarDemanda(@Body request: ReporteDemandaRequest): Response<Unit>

    // --- SINCRONIZACION ---

    /** Sube una carrera local pendiente de sincronizar. */
    @POST("api/carreras/sincronizar")
    suspend fun sincronizarCarrera(@Body request: SincronizarCarreraRequest): CarreraDTO
}
