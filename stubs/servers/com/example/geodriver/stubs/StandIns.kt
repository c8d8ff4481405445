// Starts the stand-ins for the hosts the app talks to (BackendStandIn, RouterStandIn, UpdateServerStandIn), each on its
// own local MockWebServer, and points the app at them through the system properties geodriver.backend.url,
// geodriver.osrm.url and geodriver.update.url (ApiClient, RoutingService and ActualizacionManager read them).
package com.example.geodriver.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer

object StandIns {
    val backend = BackendStandIn()
    val router = RouterStandIn()
    val actualizaciones = UpdateServerStandIn()
    private var iniciados = false

    /**
     * Idempotent. Call it before the app's first backend call: ApiClient builds its clients once, with the URL
     * set at that moment.
     */
    @Synchronized fun iniciar(): StandIns {
        if (!iniciados) {
            servir(backend, "geodriver.backend.url")
            servir(router, "geodriver.osrm.url")
            servir(actualizaciones, "geodriver.update.url")
            iniciados = true
        }
        return this
    }

    private fun servir(dispatcher: Dispatcher, propiedad: String) {
        val servidor = MockWebServer()
        servidor.dispatcher = dispatcher
        servidor.start()
        System.setProperty(propiedad, servidor.url("/").toString())
    }
}
