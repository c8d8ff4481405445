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
}
