// Stand-in for the update server (core/ActualizacionManager, https://app.descargas.example/): serves version.json with
// the versionCode a run sets, and app.apk, a file to download (by default a zip holding an AndroidManifest.xml entry).
package com.example.geodriver.stubs

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class UpdateServerStandIn : Dispatcher() {
    @Volatile var versionCode = 1
    @Volatile var obligatoria = false
    @Volatile var notas = ""
    @Volatile var apk: ByteArray = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(ByteArray(16)) }
    }.toByteArray()

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
        "/version.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(
            mapOf("versionCode" to versionCode, "versionName" to "1.$versionCode", "obligatoria" to obligatoria, "notas" to notas)))
        "/app.apk" -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
        else -> MockResponse().setResponseCode(404)
    }
}
