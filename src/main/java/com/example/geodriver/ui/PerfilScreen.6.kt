package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
private fun TituloSeccion(texto: String, destacado: Boolean = false) {
    // The flag changes only the bar colour; the text keeps the secondary colour.
    val color = if (destacado) GeoDesignSystem.Colors.info else GeoDesignSystem.Colors.primario
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = GeoDesignSystem.Spacing.chico),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(13.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(color)
        )
        Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
        Text(
            text          = texto.uppercase(),
            color         = GeoDesignSystem.Colors.textoSecundario,
            fontSize      = 11.sp,
            fontWeight    = FontWeight.Bold,
            letterSpacing = 1.3.sp
        )
    }
}

@Composable
private fun Grupo(content: @Composable ColumnScope.() -> Unit) {
    // Shadow comes before clip so it is drawn outside the rounded outline. Clip comes before
    // background so the fill follows the panel shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation    = 6.dp,
                shape        = GeoDesignSystem.Shapes.panel
            )
            .clip(GeoDesignSystem.Shapes.panel)
            .background(GeoDesignSystem.Colors.superficieTarjeta)
            .border(
                GeoDesignSystem.Size.bordeFino,
                GeoDesignSystem.Colors.bordeDivisor,
                GeoDesignSystem.Shapes.panel
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) { content() }
}

@Composable
private fun Divisor(conSangria: Boolean = false) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (conSangria) 68.dp else 0.dp)
            .height(GeoDesignSystem.Size.bordeFino)
            .background(GeoDesignSystem.Colors.bordeDivisor)
    )
}

/** Writes the unrecognised neighbourhoods to a text file in Downloads and opens a share chooser for it. */
fun exportarBarriosDesconocidos(context: android.content.Context) {
    // The database read and the file write block, so the work runs on Dispatchers.IO; nothing here
    // ever cancels this scope.
    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
        try {
            val db = com.example.geodriver.data.GeoDriverDatabase.getInstance(context)
            // first() takes a single snapshot of the flow instead of collecting later changes.
            val registros = db.barrioDesconocidoDao().obtenerTodos().first()
            if (registros.isEmpty()) {
                // The coroutine is on an IO thread, so the Toast is posted to the main looper.
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    android.widget.Toast.makeText(context, "No hay barrios nuevos registrados", android.widget.Toast.LENGTH_SHORT).show()
                }
                return@launch
            }
            val contenido = buildString {
                appendLine("GEODRIVER — BARRIOS NO RECONOCIDOS")
                appendLine("Exportado: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date())}")
                appendLine("Total: ${registros.size} registros")
                appendLine("=".repeat(60))
                appendLine()
                registros.forEach { r ->
                    appendLine("FECHA: ${r.fecha} ${r.hora}")
                    appendLine("DESTINO EXTRAÍDO: ${r.destinoExtraido}")
                    appendLine("MENSAJE COMPLETO: ${r.mensajeCompleto}")
                    appendLine("-".repeat(60))
                }
            }
            // The name has minute resolution, so two exports within the same minute get the same
            // name and writeText replaces the earlier contents.
            val fecha = java.text.SimpleDateFormat("yyyyMMdd_HHmm", java.util.Locale.getDefault()).format(java.util.Date())
            val nombreArchivo = "geodriver_barrios_$fecha.txt"
            val dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
            val archivo = java.io.File(dir, nombreArchivo)
            archivo.writeText(contenido)
            // The authority has to match a FileProvider declared as packageName + ".provider". A
            // file outside its configured paths throws here and ends in the catch below.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context, context.packageName + ".provider", archivo
            )
            val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(android.content.Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI without storage permission.
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // NEW_TASK is needed because context may not be an Activity.
                context.startActivity(android.content.Intent.createChooser(intent, "Exportar barrios").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            android.util.Log.d("BARRIO_EXPORT", "✅ Exportado: $nombreArchivo")
        } catch (e: Exception) {
            // Any failure is only logged, and the user gets no message.
            android.util.Log.e("BARRIO_EXPORT", "Error exportando: ${e.message}")
        }
    }
}
