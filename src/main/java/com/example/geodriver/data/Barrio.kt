/*
 * Immutable value holding a name, comuna, zona, latitude and longitude, optional aliases and two
 * flags that default to false.
 */
package com.example.geodriver.data

data class Barrio(
    val nombre       : String,
    val comuna       : String,
    val zona         : String,
    val latitud      : Double,
    val longitud     : Double,
    val aliases      : List<String> = emptyList(),
    val esPremium    : Boolean      = false,
    val isOutsideCity: Boolean      = false
)
