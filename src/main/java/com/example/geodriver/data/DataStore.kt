package com.example.geodriver.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Almacén de preferencias del conductor (perfil, tarifas, radar). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "driver_prefs")
