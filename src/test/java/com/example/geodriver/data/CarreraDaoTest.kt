/*
 * Inserts three rides on one date: a taken 8000 ride and a released 0 ride for one owner, and a
 * taken 5000 ride for another. It then checks that the day, week and month queries filter by owner
 * and that only taken rides count as taken.
 */
package com.example.geodriver.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ride storage: a saved ride is counted by the day's, week's and month's queries of its owner only. */
@RunWith(RobolectricTestRunner::class)
class CarreraDaoTest {

    /**
     * Every ride shares the date 2031-01-15, so only the owner and tomado differ.
     */
    private fun carrera(dueno: String, precio: Long, tomado: Boolean) =
        CarreraEntity(barrio = "Centro", hora = "10:00", fecha = "2031-01-15", km = "2.0 km", tomado = tomado,
            valorCOP = precio, duenoTelefono = dueno)

    @Test fun laCarreraCuentaSoloParaSuDueno() = runBlocking {
        val dao = GeoDriverDatabase.getInstance(ApplicationProvider.getApplicationContext<Application>()).carreraDao()
        dao.insertar(carrera("3007770001", 8000, tomado = true))
        dao.insertar(carrera("3007770001", 0, tomado = false))   // a request let go: counted, not earned
        dao.insertar(carrera("3007770002", 5000, tomado = true))

        assertEquals(8000L, dao.gananciasDia("2031-01-15", "3007770001").first())
        assertEquals(2, dao.conteoDia("2031-01-15", "3007770001").first())
        // conteoDia counts both of the owner's rides, while conteoTomadasDia counts only the taken
        // one.
        assertEquals(1, dao.conteoTomadasDia("2031-01-15", "3007770001").first())
        // The week is given by its first and last dates, 2031-01-12 to 2031-01-18, which include
        // the 15th.
        assertEquals(8000L, dao.gananciasSemana("2031-01-12", "2031-01-18", "3007770001").first())
        // The month is passed as a prefix with a % wildcard.
        assertEquals(8000L, dao.gananciasMes("2031-01%", "3007770001").first())
        assertEquals(5000L, dao.gananciasDia("2031-01-15", "3007770002").first())
    }
}
