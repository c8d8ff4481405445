package com.example.geodriver.core

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/** Lee y pide los cuatro permisos que necesita la app (pantalla de permisos). */
object PermisosManager {

    // Pantallas de autoarranque de los fabricantes que cierran apps en segundo plano.
    private val autoarranque = mapOf(
        "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        "vivo" to ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
    )

    fun tieneUbicacion(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    // POST_NOTIFICATIONS es permiso de ejecución solo desde API 33; antes se tiene siempre.
    fun tieneNotifPost(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun tieneOverlay(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun estaExentaBateria(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

    fun pedirExencionBateria(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        )
    }

    fun necesitaConfiguracionEspecial(): Boolean = Build.MANUFACTURER.lowercase() in autoarranque

    fun nombreFabricante(): String = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }

    /** Abre el autoarranque del fabricante; si no existe en este teléfono, los ajustes de la app. */
    fun abrirAjustesFabricante(context: Context) {
        val componente = autoarranque[Build.MANUFACTURER.lowercase()]
        try {
            context.startActivity(Intent().setComponent(componente).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
