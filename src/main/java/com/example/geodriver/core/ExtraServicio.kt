package com.example.geodriver.core

// Resultado de detección: qué extra/novedad detectó
data class ExtraServicio(val tipo: TipoExtra, val texto: String)
