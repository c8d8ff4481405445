// Stand-in for the GeoDriver backend (api/ApiClient, https://api.backend.example/): every call that ConductoresApi,
// ConductoresApiSync and CarrerasApi make, on in-memory state; each answer is computed from the requests received.
// A test or a run adds pending requests, cancels rides as a client and blocks drivers through its public functions.
package com.example.geodriver.stubs

import com.example.geodriver.api.CarreraDTO
import com.example.geodriver.api.ConductorDTO
import com.example.geodriver.api.EstadisticasDiaDTO
import com.example.geodriver.api.FinalizarCarreraRequest
import com.example.geodriver.api.LoginRequest
import com.example.geodriver.api.LoginResponse
import com.example.geodriver.api.RecibirCarreraRequest
import com.example.geodriver.api.RegistroRequest
import com.example.geodriver.api.ReporteDemandaRequest
import com.example.geodriver.api.TarifaOficialDto
import com.example.geodriver.api.TarifaOficialRequest
import com.example.geodriver.api.TomarSolicitudRequest
import com.example.geodriver.api.TomarSolicitudResponse
import com.example.geodriver.api.UbicacionRequest
import com.example.geodriver.api.UbicacionResponse
import com.google.gson.Gson
import java.time.LocalDateTime
import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class BackendStandIn : Dispatcher() {

    private class Conductor(val id: Long, val datos: RegistroRequest, val rol: String) {
        var bloqueo: String? = null
        var ubicacion: UbicacionRequest? = null
    }

    /** A request as the app reads it (SolicitudDTO); the transient fields stay on the server. */
    private class Solicitud(
        val id: Long, val codigo: String, val destino: String, val textoOriginal: String, val ubicada: Boolean,
        val latDestino: Double?, val lngDestino: Double?, val esPremium: Boolean?,
        val tarifaNorte: Int?, val tarifaCentro: Int?, val tarifaSur: Int?, @Transient val clienteTelefono: String?
    ) {
        /** PENDIENTE, TOMADA or CANCELADA. */
        @Transient var estado = "PENDIENTE"
        @Transient var conductorId: Long? = null
        @Transient var carreraId: Long? = null
    }

    /** The body of api/carreras/sincronizar, as CarreraSyncManager sends it. */
    private class Sincronizada(val numeroOrden: String, val direccionRecogida: String, val tarifa: Double, val distanciaKm: Double,
        val duracionMinutos: Int, val metodoPago: String?, val latitud: Double?, val longitud: Double?,
        val fechaOriginal: String?, val horaOriginal: String?)

    private val gson = Gson()
    private var siguienteId = 1L
    private val conductores = mutableListOf<Conductor>()
    private val tokens = HashMap<String, Conductor>()
    private val carreras = LinkedHashMap<Long, CarreraDTO>()
    private val solicitudes = mutableListOf<Solicitud>()
    val demanda = mutableListOf<ReporteDemandaRequest>()
    @Volatile var tarifa = TarifaOficialDto(2000, 6000, 1500, 165, 4000, 4000, 500)

    // ─── For tests and runs ─────────────────────────────────────────────────
    @Synchronized fun registrarConductor(nombre: String, telefono: String, password: String, rol: String = "CONDUCTOR"): Long =
        Conductor(siguienteId++, RegistroRequest(nombre, telefono, "", password), rol).also { conductores.add(it) }.id

    @Synchronized fun bloquear(telefono: String, motivo: String) { conductores.first { it.datos.telefono == telefono }.bloqueo = motivo }

    @Synchronized fun agregarSolicitud(
        destino: String, latDestino: Double? = null, lngDestino: Double? = null, textoOriginal: String = destino,
        clienteTelefono: String? = null, esPremium: Boolean? = null,
        tarifaNorte: Int? = null, tarifaCentro: Int? = null, tarifaSur: Int? = null
    ): String {
        val id = siguienteId++
        solicitudes.add(Solicitud(id, "S$id", destino, textoOriginal, latDestino != null && lngDestino != null,
            latDestino, lngDestino, esPremium, tarifaNorte, tarifaCentro, tarifaSur, clienteTelefono))
        return "S$id"
    }

    /** The client cancels: the request leaves the pending list and its ride, if taken, becomes CANCELADA. */
    @Synchronized fun cancelarComoCliente(codigo: String) {
        val s = solicitudes.first { it.codigo == codigo }
        s.estado = "CANCELADA"
        s.carreraId?.let { cambiar(it, "CANCELADA") }
    }

    @Synchronized fun carrera(id: Long): CarreraDTO? = carreras[id]
    @Synchronized fun carrerasDe(telefono: String) = carreras.values.filter { c -> conductor(telefono)?.id == c.conductorId }
    @Synchronized fun ubicacionDe(telefono: String) = conductor(telefono)?.ubicacion

    private fun conductor(telefono: String) = conductores.firstOrNull { it.datos.telefono == telefono }

    // ─── HTTP ───────────────────────────────────────────────────────────────
    @Synchronized override fun dispatch(request: RecordedRequest): MockResponse {
        val segmentos = request.requestUrl!!.pathSegments
        val id = segmentos.firstNotNullOfOrNull { it.toLongOrNull() }
        val ruta = request.method + " " + segmentos.joinToString("/") { if (it.toLongOrNull() != null) "{id}" else it }
        val cuerpo = request.body.readUtf8()
        when (ruta) {
            "POST api/conductores/login" -> return login(gson.fromJson(cuerpo, LoginRequest::class.java))
            "POST api/conductores/registro" -> {
                val r = gson.fromJson(cuerpo, RegistroRequest::class.java)
                if (conductor(r.telefono) != null) return error(409, "Ya hay un conductor con ese telefono")
                return json(perfil(Conductor(siguienteId++, r, "CONDUCTOR").also { conductores.add(it) }))
            }
        }
        val yo = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")] ?: return error(401, "Token invalido")
        val ahora = LocalDateTime.now().withNano(0).toString()
        return when (ruta) {
            "GET api/conductores/perfil" -> json(perfil(yo))
            "PUT api/conductores/ubicacion" -> {
                yo.ubicacion = gson.fromJson(cuerpo, UbicacionRequest::class.java)
                json(UbicacionResponse("Ubicacion recibida", (yo.bloqueo == null).toString(), yo.bloqueo))
            }
            "GET api/tarifa" -> json(tarifa)
            "PUT api/admin/tarifa" -> {
                if (yo.rol != "SUPER_ADMIN") return error(403, "Solo el administrador cambia la tarifa")
                val t = gson.fromJson(cuerpo, TarifaOficialRequest::class.java)
                tarifa = TarifaOficialDto(t.banderazo, t.minimo, t.porKm, t.porMinuto, t.recargoFp,
                    t.recargoDomicilio, t.recargoNocturno, ahora, yo.datos.nombre)
                json(tarifa)
            }
            "POST api/carreras/recibir" -> {
                val r = gson.fromJson(cuerpo, RecibirCarreraRequest::class.java)
                json(nueva(CarreraDTO(siguienteId++, yo.id, r.numeroOrden, r.direccionRecogida, r.nombreUsuario, r.latRecogida,
                    r.lngRecogida, "PENDIENTE", null, null, null, null, ahora, null, null, null, null, r.fechaOriginal, r.horaOriginal)))
            }
            "PUT api/carreras/{id}/aceptar" -> propia(id, yo)?.let { json(cambiar(it.id, "ACEPTADA")) } ?: error(404, "No existe la carrera")
            "PUT api/carreras/{id}/iniciar" -> propia(id, yo)?.let { json(cambiar(it.id, "EN_CURSO")) } ?: error(404, "No existe la carrera")
            "PUT api/carreras/{id}/cancelar" -> propia(id, yo)?.let { json(cambiar(it.id, "CANCELADA")) } ?: error(404, "No existe la carrera")
            "PUT api/carreras/{id}/finalizar" -> propia(id, yo)?.let {
                val f = gson.fromJson(cuerpo, FinalizarCarreraRequest::class.java)
                cambiar(it.id, "FINALIZADA")
                json(nueva(carreras[it.id]!!.copy(tarifa = f.tarifa, distanciaKm = f.distanciaKm, duracionMinutos = f.duracionMinutos,
                    metodoPago = f.metodoPago, latRecogida = f.latRecogida ?: it.latRecogida, lngRecogida = f.lngRecogida ?: it.lngRecogida,
                    fechaOriginal = f.fechaOriginal ?: it.fechaOriginal, horaOriginal = f.horaOriginal ?: it.horaOriginal)))
            } ?: error(404, "No existe la carrera")
            "GET api/carreras/{id}" -> propia(id, yo)?.let { json(it) } ?: error(404, "No existe la carrera")
            "GET api/carreras/mis-carreras" -> json(carreras.values.filter { it.conductorId == yo.id })
            "GET api/carreras/estadisticas/hoy" -> {
                val hoy = carreras.values.filter { it.conductorId == yo.id && it.estado == "FINALIZADA" &&
                    it.finalizadaEn?.startsWith(ahora.substring(0, 10)) == true }
                json(EstadisticasDiaDTO(yo.id, hoy.size.toLong(), hoy.sumOf { it.tarifa ?: 0.0 },
                    hoy.sumOf { it.distanciaKm ?: 0.0 }, hoy.sumOf { (it.duracionMinutos ?: 0).toLong() }))
            }
            "POST api/carreras/sincronizar" -> {
                val s = gson.fromJson(cuerpo, Sincronizada::class.java)
                json(nueva(CarreraDTO(siguienteId++, yo.id, s.numeroOrden, s.direccionRecogida, null, s.latitud, s.longitud,
                    "FINALIZADA", s.tarifa, s.distanciaKm, s.duracionMinutos, s.metodoPago, ahora, null, null, ahora, null,
                    s.fechaOriginal, s.horaOriginal)))
            }
            "GET api/solicitudes/pendientes" -> json(solicitudes.filter { it.estado == "PENDIENTE" })
            "POST api/solicitudes/{id}/tomar" -> {
                val s = solicitudes.firstOrNull { it.id == id } ?: return error(404, "No existe la solicitud")
                // The first driver wins; any later take finds it no longer pending.
                if (s.estado != "PENDIENTE") return error(409, "La solicitud ya no esta disponible")
                val conductorId = gson.fromJson(cuerpo, TomarSolicitudRequest::class.java).conductorId
                val c = nueva(CarreraDTO(siguienteId++, conductorId, s.codigo, s.destino, null, s.latDestino,
                    s.lngDestino, "ACEPTADA", null, null, null, null, ahora, ahora, null, null, null))
                s.estado = "TOMADA"; s.conductorId = conductorId; s.carreraId = c.id
                json(TomarSolicitudResponse(s.codigo, c.id, s.clienteTelefono, s.destino))
            }
            "POST api/solicitudes/{id}/soltar" -> {
                val s = solicitudes.firstOrNull { it.id == id && it.estado == "TOMADA" &&
                    it.conductorId == gson.fromJson(cuerpo, TomarSolicitudRequest::class.java).conductorId }
                    ?: return error(409, "La solicitud no esta tomada por este conductor")
                carreras.remove(s.carreraId)
                s.estado = "PENDIENTE"; s.conductorId = null; s.carreraId = null
                MockResponse()
            }
            "POST api/demanda/reportar" -> { demanda.add(gson.fromJson(cuerpo, ReporteDemandaRequest::class.java)); MockResponse() }
            else -> error(404, "No existe $ruta")
        }
    }

    private fun login(r: LoginRequest): MockResponse {
        val c = conductor(r.telefono)
        if (c == null || c.datos.password != r.password) return error(401, "Telefono o contraseña incorrectos")
        c.bloqueo?.let { return json(mapOf("codigo" to "acceso_denegado", "error" to it), 403) }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val payload = gson.toJson(mapOf("sub" to c.datos.telefono, "id" to c.id, "rol" to c.rol, "iat" to System.currentTimeMillis() / 1000))
        val token = b64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            b64.encodeToString(payload.toByteArray()) + "." + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = c
        val p = perfil(c)
        return json(LoginResponse(token, "Bearer", c.id, p.nombre, p.telefono, p.nivel, p.puntos, p.carrerasCompletadas))
    }

    /** The app has no level rules, so every driver stays at one level; the totals come from the rides finished. */
    private fun perfil(c: Conductor): ConductorDTO {
        val hechas = carreras.values.filter { it.conductorId == c.id && it.estado == "FINALIZADA" }
        return ConductorDTO(c.id, c.datos.nombre, c.datos.telefono, c.datos.email, c.datos.placa, c.datos.colorVehiculo,
            c.datos.modeloVehiculo, hechas.size, hechas.size, "BASICO", c.bloqueo == null, c.ubicacion != null,
            hechas.sumOf { it.distanciaKm ?: 0.0 }, hechas.sumOf { it.tarifa ?: 0.0 }, 0, null, 0)
    }

    private fun propia(id: Long?, yo: Conductor) = carreras[id]?.takeIf { it.conductorId == yo.id }
    private fun nueva(c: CarreraDTO) = c.also { carreras[it.id] = it }
    private fun cambiar(id: Long, estado: String): CarreraDTO {
        val ahora = LocalDateTime.now().withNano(0).toString()
        val c = carreras[id]!!
        return nueva(when (estado) {
            "ACEPTADA" -> c.copy(estado = estado, aceptadaEn = ahora)
            "EN_CURSO" -> c.copy(estado = estado, iniciadaEn = ahora)
            "FINALIZADA" -> c.copy(estado = estado, finalizadaEn = ahora)
            else -> c.copy(estado = estado, canceladaEn = ahora)
        })
    }

    private fun json(cuerpo: Any, codigo: Int = 200) =
        MockResponse().setResponseCode(codigo).setHeader("Content-Type", "application/json").setBody(gson.toJson(cuerpo))
    private fun error(codigo: Int, mensaje: String) = json(mapOf("error" to mensaje), codigo)
}
