/*
 * Suspends while passing the context to ActualizacionManager.revisar.
 */
package com.example.geodriver.ui

import android.content.Context
import com.example.geodriver.core.ActualizacionManager

suspend fun checkForUpdates(context: Context) { ActualizacionManager.revisar(context) }
