/*
 * Checks that BarrioMatcher.detectBarrio picks a barrio name out of free request text, whatever
 * the letter case.
 */
package com.example.geodriver.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BarrioMatcherTest {
    @Test fun findsTheBarrioNamedInARequest() {
        assertEquals("La Castellana", BarrioMatcher.detectBarrio("Servicio para la castellana por favor")?.nombre)
    }

    /** The stage named in a request picks that stage's barrio, in numerals or words. */
    @Test fun laEtapaDelMensajeEligeElBarrio() {
        // The Roman numeral "ii" and the word "segunda" must both resolve to the barrio whose name
        // ends in 2.
        assertEquals("Yulima Etapa 2", BarrioMatcher.detectBarrio("servicio para yulima etapa ii")?.nombre)
        assertEquals("Parques de Bolivar 2", BarrioMatcher.detectBarrio("servicio para parques de bolivar segunda")?.nombre)
    }
}
