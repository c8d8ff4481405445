package com.example.geodriver.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Los recargos opcionales: fin de período, domicilio y nocturno. */
@Composable
internal fun ColumnScope.RecargosContenido(
    errFp: String,
    recargoFp: MutableState<String>,
    errDom: String,
    recargoDom: MutableState<String>,
    errNoct: String,
    recargoNoct: MutableState<String>
) {
    // Same pattern as the base fares: the text is stored as typed, and the caller validates it and
    // passes in the errors.
    CampoTarifa(
        "Fin de período",
        "Fuera del horario normal",
        recargoFp.value,
        "$",
        errFp,
        { recargoFp.value = it }
    )

    Divisor()

    CampoTarifa(
        "Domicilio",
        "Cuando lo recogés en la puerta",
        recargoDom.value,
        "$",
        errDom,
        { recargoDom.value = it }
    )

    Divisor()

    CampoTarifa(
        "Nocturno",
        "Después de la hora de corte",
        recargoNoct.value,
        "$",
        errNoct,
        { recargoNoct.value = it }
    )
}
