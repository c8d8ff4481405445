package com.example.geodriver.core

/**
 * Datos de una versión nueva del app.
 *
 * @param versionCode número de build del nuevo APK (para comparar con instalado).
 * @param versionName nombre legible ("1.2.0").
 * @param obligatoria si es true, hay que actualizar.
 * @param notas qué cambió.
 * @param url URL de descarga.
 */
data class VersionDisponible(
    val versionCode: Int,
    val versionName: String,
    val obligatoria: Boolean,
    val notas: String,
    val url: String
)
