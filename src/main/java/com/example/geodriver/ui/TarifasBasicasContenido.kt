package com.example.geodriver.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Los cuatro campos de tarifa base: banderazo, mínimo, por km y por minuto. */
@Composable
internal fun ColumnScope.TarifasBasicasContenido(
    errBanderazo: String,
    banderazo: MutableState<String>,
    errMinimo: String,
    minimo: MutableState<String>,
    errPorKm: String,
    porKm: MutableState<String>,
    errPorMinuto: String,
    porMinuto: MutableState<String>
) {
    // Each field stores its raw text unparsed; the caller parses it and supplies the error text
    // shown under each field.
    CampoTarifa(
        "Banderazo",
        "Lo que arranca marcando",
        banderazo.value,
        "$",
        errBanderazo,
        { banderazo.value = it }
    )

    // Dividers go only between fields, so there is none after the last one.
    Divisor()

    // Tarifa mínima: el piso.
    CampoTarifa(
        "Costo mínimo",
        "Lo menos que se puede cobrar",
        minimo.value,
        "$",
        errMinimo,
        { minimo.value = it }
    )

    Divisor()

    CampoTarifa(
        "Por kilómetro",
        "Por cada km recorrido",
        porKm.value,
        "$/km",
        errPorKm,
        { porKm.value = it }
    )

    Divisor()

    CampoTarifa(
        "Por minuto",
        "Por cada minuto de carrera",
        porMinuto.value,
        "$/min",
        errPorMinuto,
        { porMinuto.value = it }
    )
}
