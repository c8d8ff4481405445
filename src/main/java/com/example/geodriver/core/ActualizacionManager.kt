package com.example.geodriver.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Revisa si hay una versión nueva de la app, baja el APK y lo instala.
 *
 * Se usa "install sideload": descargamos el APK y Android abre el instalador.
 * La primera vez Android pide que el usuario autorice instalar desde esta app.
 */
object ActualizacionManager {

    private const val TAG = "ACTUALIZACION"
    private val URL_VERSION get() = System.getProperty("geodriver.update.url")?.plus("version.json") ?: "https://app.descargas.example/version.json"
    private val URL_APK get() = System.getProperty("geodriver.update.url")?.plus("app.apk") ?: "https://app.descargas.example/app.apk"

    // version que el user dijo "ahora no" / silenciada 12h.
    private const val PREFS = "actualizacion"
    private const val CLAVE_VERSION_DESCARTADA = "version_descartada"
    private const val CLAVE_MOMENTO_DESCARTE = "momento_descarte"
    /** Horas que el user quiere CALLADO despues de que decide "Ahora no". */
    private const val HORAS_DE_SILENCIO = 12L

    /**
     * Si hay versión nueva, acá queda la info.
     * null = no hay nada que actualizar.
     */
    val disponible = mutableStateOf<VersionDisponible?>(null)

    /** true mientras la versión disponible esta silenciada. */
    val descartada = mutableStateOf(false)

    /** Estado de la descarga. */
    val estado = mutableStateOf(EstadoDescarga.INACTIVA)
    val progreso = mutableStateOf(0)   // 0..100
    val error = mutableStateOf<String?>(null)

    /** Versión (versionCode) que tiene el teléfono ahora. */
    private fun versionInstalada(context: Context): Int {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION") info.versionCode
            }
        } catch (e: Exception) {
            Log.w(TAG, "No pude leer la version instalada: ${e.message}")
            0
        }
    }

    /** Mira version.json en el hosting y actualiza `disponible`. */
    suspend fun revisar(context: Context) {
        withContext(Dispatchers.IO) {
            try {
                val actual = versionInstalada(context)
                // Zero means the installed version could not be read. Skipping here keeps any
                // server version from looking newer than an unknown one.
                if (actual == 0) return@withContext

                val conn = URL(URL_VERSION).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 6_000
                conn.readTimeout = 6_000
                conn.useCaches = false
                // A non-2xx reply makes inputStream throw. The catch below then leaves disponible
                // and descartada as they were.
                val texto = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()

                val json = JSONObject(texto)
                // A missing or non-numeric versionCode becomes 0. That is never greater than a
                // readable installed version, so it counts as no update.
                val versionNueva = json.optInt("versionCode", 0)
                if (versionNueva > actual) {
                    Log.d(TAG, "Hay version nueva: $versionNueva (tengo $actual)")
                    // Only the exact version that was discarded stays quiet. A newer one shows
                    // again even inside the 12h window.
                    descartada.value = estaSilenciada(context, versionNueva)
                    // A blank or missing "url" falls back to URL_APK.
                    disponible.value = VersionDisponible(
                        versionCode = versionNueva,
                        versionName = json.optString("versionName", versionNueva.toString()),
                        obligatoria = json.optBoolean("obligatoria", false),
                        notas = json.optString("notas", ""),
                        url = json.optString("url", "").ifBlank { URL_APK }
                    )
                } else {
                    disponible.value = null
                    descartada.value = false
                }
            } catch (e: Exception) {
                Log.d(TAG, "No se pudo revisar la version: ${e.message}")
            }
        }
    }

    /**
     * Silencia la versión disponible por 12h.
     */
    fun descartar(context: Context) {
        val version = disponible.value?.versionCode
        if (version != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(CLAVE_VERSION_DESCARTADA, version)
                .putLong(CLAVE_MOMENTO_DESCARTE, System.currentTimeMillis())
                .apply()
        }
        // This is set even when no version was stored, so the silence then lasts only until the
        // next revisar.
        descartada.value = true
    }

    /** ¿Ya se descartó esta versión y TODAVÍA está en el silencio de 12h? */
    private fun estaSilenciada(context: Context, version: Int): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // -1 is the default for "nothing discarded yet". A real versionCode is never below 1, so
        // it cannot match.
        if (prefs.getInt(CLAVE_VERSION_DESCARTADA, -1) != version) return false  // es otra, mostrar
        val momento = prefs.getLong(CLAVE_MOMENTO_DESCARTE, 0L)
        val transcurrido = System.currentTimeMillis() - momento
        // The window is 12 * 60 * 60 * 1000 = 43,200,000 ms. A negative elapsed time (clock set
        // back) or a missing timestamp (0) falls outside it, so the prompt shows again.
        return transcurrido in 0 until HORAS_DE_SILENCIO * 60 * 60 * 1000
    }

    /** ¿Tiene permiso para instalar apps desde esta app? */
    fun puedeInstalar(context: Context): Boolean {
        // Before Android O the install permission is not per app, so this just returns true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else true
    }

    /** Lleva al user a la pantalla donde autoriza instalar desde esta app. */
    fun pedirPermisoInstalar(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo abrir el permiso de instalacion: ${e.message}")
            // If the settings screen cannot open, the APK link is offered in the browser instead.
            abrirDescarga(context)
        }
    }

    /** Descarga el APK al caché y lanza el instalador. */
    suspend fun descargarEInstalar(context: Context) {
        withContext(Dispatchers.IO) {
            val url = disponible.value?.url ?: URL_APK
            estado.value = EstadoDescarga.DESCARGANDO
            progreso.value = 0
            error.value = null
            try {
                val carpeta = File(context.cacheDir, "actualizacion").apply { mkdirs() }
                // limpiar APKs viejos
                carpeta.listFiles()?.forEach { it.delete() }
                val archivo = File(carpeta, "tramo.apk")

                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.useCaches = false
                conn.connect()

                if (conn.responseCode !in 200..299) {
                    conn.disconnect()
                    throw Exception("El servidor respondio ${conn.responseCode}")
                }

                // contentLength is -1 when the server sends no length. Progress then stays at 0
                // and the completeness check below is skipped.
                val total = conn.contentLength.toLong()
                var leido = 0L
                conn.inputStream.use { entrada ->
                    archivo.outputStream().use { salida ->
                        val buffer = ByteArray(65_536)
                        var bytes: Int
                        // read returns -1 at end of stream, which ends the loop.
                        while (entrada.read(buffer).also { bytes = it } > 0) {
                            salida.write(buffer, 0, bytes)
                            leido += bytes
                            // The product is done in Long before dividing. For example, 3,276,800
                            // of 6,553,600 bytes gives 50.
                            if (total > 0) progreso.value = ((leido * 100) / total).toInt()
                        }
                        salida.flush()
                    }
                }
                conn.disconnect()

                // Verificar que se bajo COMPLETO antes de pedir instalar.
                if (total > 0 && leido != total) {
                    throw Exception("La descarga quedo incompleta ($leido de $total bytes)")
                }
                // Comprobar que el archivo es un APK real (un zip que trae
                // AndroidManifest.xml) y no, por ejemplo, una pagina de error.
                if (!esApkCompleto(archivo)) {
                    throw Exception("El archivo descargado esta da\u00f1ado")
                }
                // Comprobar que el APK es de esta misma app y viene firmado
                // con el mismo certificado que la version instalada.
                if (!esDeEstaApp(context, archivo)) {
                    throw Exception("El archivo descargado no corresponde a esta app")
                }

                // Size, zip and signature checks all pass before the installer opens. estado goes
                // back to INACTIVA because the system installer takes over from here.
                progreso.value = 100
                estado.value = EstadoDescarga.INACTIVA
                withContext(Dispatchers.Main) { instalar(context, archivo) }
            } catch (e: Exception) {
                Log.w(TAG, "Fallo la descarga: ${e.message}")
                error.value = e.message ?: "No se pudo descargar"
                estado.value = EstadoDescarga.ERROR
            }
        }
    }

    /**
     * Un APK real es un ZIP que trae AndroidManifest.xml. Una pagina de error
     * no, asi se detecta antes de abrir el instalador.
     */
    private fun esApkCompleto(archivo: File): Boolean {
        return try {
            ZipFile(archivo).use { zip ->
                zip.getEntry("AndroidManifest.xml") != null
            }
        } catch (e: Exception) {
            // No se pudo abrir como zip.
            false
        }
    }

    /**
     * El APK tiene que ser del mismo paquete y estar firmado con el mismo
     * certificado que la app instalada.
     */
    @Suppress("DEPRECATION")
    private fun esDeEstaApp(context: Context, archivo: File): Boolean {
        return try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val nuevo = pm.getPackageArchiveInfo(
                    archivo.path, PackageManager.GET_SIGNING_CERTIFICATES
                ) ?: return false
                // An APK for another package is rejected before any certificate is compared.
                if (nuevo.packageName != context.packageName) return false
                val info = nuevo.signingInfo ?: return false
                // This asks whether the installed package holds the given raw X.509 certificate.
                val coincide = { firma: android.content.pm.Signature ->
                    pm.hasSigningCertificate(
                        context.packageName, firma.toByteArray(), PackageManager.CERT_INPUT_RAW_X509
                    )
                }
                // With several signers, every signer of the new APK must also sign the installed
                // app.
                if (info.hasMultipleSigners()) {
                    val firmas = info.apkContentsSigners ?: return false
                    firmas.isNotEmpty() && firmas.all(coincide)
                } else {
                    // With one signer, any certificate in its rotation history may match. An APK
                    // signed with a rotated key still passes.
                    val firmas = info.signingCertificateHistory ?: return false
                    firmas.any(coincide)
                }
            } else {
                val nuevo = pm.getPackageArchiveInfo(
                    archivo.path, PackageManager.GET_SIGNATURES
                ) ?: return false
                if (nuevo.packageName != context.packageName) return false
                // Sets are compared, so signer order does not matter, but the sets must be
                // identical.
                val firmasNuevas = nuevo.signatures?.toSet() ?: return false
                val firmasActuales = pm.getPackageInfo(
                    context.packageName, PackageManager.GET_SIGNATURES
                ).signatures?.toSet() ?: return false
                firmasNuevas.isNotEmpty() && firmasNuevas == firmasActuales
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo verificar la firma del APK: ${e.message}")
            false
        }
    }

    private fun instalar(context: Context, archivo: File) {
        try {
            // The authority must be packageName + ".provider", and that provider must expose
            // cacheDir/actualizacion. Otherwise this throws and the catch below reports an error.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.provider", archivo
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Without this grant the installer cannot read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The context may not be an Activity, so a new task is required.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo abrir el instalador: ${e.message}")
            error.value = "No se pudo abrir el instalador"
            estado.value = EstadoDescarga.ERROR
        }
    }

    /** Plan B: abre el link del APK en el navegador. */
    fun abrirDescarga(context: Context) {
        val url = disponible.value?.url ?: URL_APK
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo abrir la descarga: ${e.message}")
        }
    }
}
