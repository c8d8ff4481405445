package com.example.geodriver.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier

import com.example.geodriver.ui.theme.GeoDesignSystem

private class PerfilIdentidadContent(
    private val iniciales: String,
    private val nombre:    androidx.compose.runtime.State<String>,
    private val telefono:  androidx.compose.runtime.State<String>,
    private val placa:     androidx.compose.runtime.State<String>,
    private val color:     androidx.compose.runtime.State<String>
) : @androidx.compose.runtime.Composable () -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // Each State is read inside invoke, so the card recomposes when any of these fields
        // changes. iniciales is a plain string and does not.
        TarjetaIdentidad(iniciales, nombre.value, telefono.value, placa.value, color.value)
        Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))
        BloqueResumen()
    }
}
