/*
 * Suspends while ActualizacionManager downloads and installs the update for the given context.
 */
package com.example.geodriver.ui

import android.content.Context
import com.example.geodriver.core.ActualizacionManager

private suspend fun descargarActualizacion(context: Context) {
    ActualizacionManager.descargarEInstalar(context)
}
