package com.example.geodriver.core

/** Fases del servicio: en camino → a bordo */
enum class FaseServicio { EN_CAMINO, A_BORDO }
