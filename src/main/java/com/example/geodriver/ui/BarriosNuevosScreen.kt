/*
 * Shows the stored records of neighbourhoods that had no permalink, lets the user delete them all
 * after a confirmation, and exports them to a text file shared through the system chooser.
 * BarriosNuevosScreen collects the DAO's obtenerTodos stream as state, so the title count, the
 * dialog text, the header and the list all recompose from the same list. The only other shared
 * state is the dialog flag. Clearing and exporting run in the screen's coroutine scope. The export
 * takes its own snapshot of the stream, writes it to Downloads, wraps the file in a FileProvider
 * URI and posts the chooser and any toast to the main looper.
 */
package com.example.geodriver.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.geodriver.data.BarrioDesconocidoEntity
import com.example.geodriver.data.GeoDriverDatabase
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.GeoPantallaBase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarriosNuevosScreen(navController: NavController) {
 
    val context = LocalContext.current
    // remember keeps one database reference across recompositions, so getInstance runs only when
    // the screen first enters composition.
    val database = remember { GeoDriverDatabase.getInstance(context) }
    // Coroutines launched here are cancelled when the screen leaves composition, so a pending
    // clear or export stops if the user navigates away first. The registros stream below starts
    // from an empty list, so the empty state shows until the first emission arrives.
    val scope = rememberCoroutineScope()
 
    // ── Stream reactivo ───────────────────────────────────────────────────────
    val registros by database.barrioDesconocidoDao()
        .obtenerTodos()
        .collectAsState(initial = emptyList())
 
    val Rojo  = Color(0xFFE53935)
    val Verde = Color(0xFF4CAF50)
 
    // Only the Limpiar button sets this to true. Dismissing, cancelling and confirming all reset
    // it to false, and that removes the dialog on the next recomposition.
    var mostrarConfirmLimpiar by remember { mutableStateOf(false) }
 
    // ── Dialog de confirmación de limpiar ─────────────────────────────────────
    if (mostrarConfirmLimpiar) {
        // The message reads registros.size at composition time, so with 3 records it says "Se
        // eliminarán los 3 registros". Confirming launches limpiarTodo and closes the dialog
        // without waiting for it. The list empties only when obtenerTodos emits again.
        AlertDialog(
            onDismissRequest = { mostrarConfirmLimpiar = false },
            title = {
                Text(
                    "Limpiar todo",
                    color = GeoDesignSystem.Colors.textoPrincipal,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    "Se eliminarán los ${registros.size} registros. Esta acción no se puede deshacer.",
                    color = GeoDesignSystem.Colors.textoMuteado,
                    fontSize = 13.sp
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch { database.barrioDesconocidoDao().limpiarTodo() }
                        mostrarConfirmLimpiar = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Rojo)
                ) {
                    Text("Limpiar", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { mostrarConfirmLimpiar = false }) {
                    Text("Cancelar", color = GeoDesignSystem.Colors.textoMuteado, fontSize = 13.sp)
                }
            },
            containerColor = GeoDesignSystem.Colors.superficieTarjeta
        )
    }
 
    // The transparent Scaffold and top bar let whatever lies beneath the Scaffold show through
    // instead of painting their own background.
    GeoPantallaBase {
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            "Barrios nuevos (${registros.size})",
                            color = GeoDesignSystem.Colors.textoPrincipal,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = { navController.popBackStack() }) {
                            Text("←", color = GeoDesignSystem.Colors.textoPrincipal, fontSize = 20.sp)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent
                    )
                )
            },
            bottomBar = { BottomNavBar(navController, "barrios_nuevos") },
            // Content for the padded slot: a header and one row per unknown neighbourhood record,
            // or an empty-state item when there are none.
            content = { paddingValues ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // widthIn caps the column before fillMaxWidth, and the padding is applied
                    // inside that width. On an 800dp-wide screen the column is 480dp wide, centred
                    // by the Box, with 448dp for content. On a 360dp phone it takes the full
                    // 360dp, leaving 328dp for content.
                    LazyColumn(
                        modifier = Modifier
                            .widthIn(max = 480.dp)
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The header with the export and clear buttons and the counter exists only
                        // while there are records. An empty list shows just the empty-state item.
                        if (registros.isNotEmpty()) item {
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Botón exportar
                                Button(
                                    onClick = {
                                        scope.launch {
                                            // The export reads the database again instead of using
                                            // registros, so the file reflects the stored rows at
                                            // the moment of the click.
                                            exportarBarriosDesconocidosDesdeScreen(context, database)
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Verde
                                    )
                                ) {
                                    Text(
                                        "Exportar a txt",
                                        color = Color.White,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }

                                // Botón limpiar
                                Button(
                                    onClick = { mostrarConfirmLimpiar = true },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Rojo
                                    )
                                ) {
                                    Text(
                                        "🗑 Limpiar",
                                        color = Color.White,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }

                                // Contador de registros
                                Text(
                                    "${registros.size} barrios sin permalink",
                                    color = GeoDesignSystem.Colors.textoMuteado,
                                    fontSize = 11.sp,
                                    modifier = Modifier.padding(bottom = 4.dp)
                                )
                            }
                        }
                        // ── Estado vacío ──────────────────────────────────────────
                        // The empty-state item and the record rows are mutually exclusive.
                        if (registros.isEmpty()) item {
                            // Inside a lazy list item the height is unbounded, so this Box mainly
                            // spans the column's width and centres the illustration and text
                            // horizontally.
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Text("📍", fontSize = 40.sp)
                                    Text(
                                        "Borrado de rutas",
                                        color = GeoDesignSystem.Colors.textoPrincipal,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        "Los borrados se ven",
                                        color = GeoDesignSystem.Colors.textoMuteado,
                                        fontSize = 12.sp
                                    )
                                    Text(
                                        "aquí... ¿será tu pasajero o tu error?",
                                        color = GeoDesignSystem.Colors.textoMuteado,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        } else {
                            // ── Lista ─────────────────────────────────────────────
                            // Keys keep each row tied to its record when the list changes; ids
                            // must be unique, because LazyColumn rejects duplicate keys.
                            items(registros, key = { it.id }) { registro ->
                                FilaBarrioDesconocido(registro = registro)
                            }
                        }
                    }
                }
            }
        )
    }
}
 
// ── Fila individual ───────────────────────────────────────────────────────────
@Composable
private fun FilaBarrioDesconocido(registro: BarrioDesconocidoEntity) {
    // Orange is used only for the destination text, to set it apart from the muted timestamp.
    val Naranja = Color(0xFFFFB300)
 
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                GeoDesignSystem.Colors.superficieTarjeta,
                shape = RoundedCornerShape(14.dp)
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Fila destino + hora
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the destination all the width the timestamp does not need. A long
            // destination wraps instead of pushing the date and time off the card.
            Text(
                text = registro.destinoExtraido,
                color = Naranja,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Date and time are joined with one space exactly as stored; no parsing or
            // reformatting happens here.
            Text(
                text = "${registro.fecha} ${registro.hora}",
                color = GeoDesignSystem.Colors.textoMuteado,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }
 
        // Mensaje completo, hasta tres líneas
        Text(
            text = registro.mensajeCompleto,
            color = GeoDesignSystem.Colors.textoPrincipal,
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
            maxLines = 3
        )
    }
}
 
// ── Exportar ──────────────────────────────────────────────────────────────────
private suspend fun exportarBarriosDesconocidosDesdeScreen(
    context: Context,
    db: GeoDriverDatabase
) {
    // Every step from reading to launching the chooser sits in one try, so the first exception
    // skips the remaining steps and goes to the catch.
    try {
        // first() takes the list the stream currently emits and then stops collecting, giving a
        // one-off snapshot rather than a live subscription.
        val registros = db.barrioDesconocidoDao().obtenerTodos().first()
 
        // The button only appears when records exist, but the table can be cleared between the tap
        // and this read. The toast is posted to the main looper so it shows on the UI thread
        // whichever thread this coroutine runs on.
        if (registros.isEmpty()) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, "No hay barrios nuevos registrados", Toast.LENGTH_SHORT).show()
            }
            return
        }
 
        // The text has five header lines (title, export time, total, a 60-character "=" rule and a
        // blank line), then four lines per record ending with a 60-character "-" rule. Two records
        // give 5 + 8 = 13 lines.
        val sb = StringBuilder()
        sb.appendLine("GEODRIVER — BARRIOS NO RECONOCIDOS")
        // The export time uses the device's default locale for formatting.
        sb.appendLine("Exportado: ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())}")
        sb.appendLine("Total: ${registros.size} registros")
        sb.appendLine("=".repeat(60))
        sb.appendLine()
 
        registros.forEach { r ->
            sb.appendLine("FECHA: ${r.fecha} ${r.hora}")
            sb.appendLine("DESTINO EXTRAÍDO: ${r.destinoExtraido}")
            sb.appendLine("MENSAJE COMPLETO: ${r.mensajeCompleto}")
            sb.appendLine("-".repeat(60))
        }
 
        // The file name has minute precision (year, month, day, underscore, hour, minute). Two
        // exports within the same minute target the same file, and the later write replaces the
        // earlier one.
        val fechaArchivo = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(Date())
        val archivo = java.io.File(
            android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS
            ),
            "geodriver_barrios_${fechaArchivo}.txt"
        )
        // writeText encodes as UTF-8 by default and replaces any existing contents of the file.
        archivo.writeText(sb.toString())
 
        // The authority must match a FileProvider declared by the app whose configured paths cover
        // the Downloads folder. Otherwise getUriForFile throws and the catch shows the failure
        // toast.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context, "${context.packageName}.provider", archivo
        )
        // ACTION_SEND with a text/plain type and the file in EXTRA_STREAM offers the file itself
        // to the receiving app, not its contents as text.
        val sendIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(android.content.Intent.EXTRA_STREAM, uri)
            // This flag grants the receiving app read access to the content URI; without it, the
            // target could not open the shared file.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
 
        // The chooser is started on the main looper. FLAG_ACTIVITY_NEW_TASK is added because the
        // context comes from the composition and is not guaranteed to be an Activity, and starting
        // an activity from a non-Activity context requires that flag.
        Handler(Looper.getMainLooper()).post {
            context.startActivity(
                android.content.Intent.createChooser(sendIntent, "Exportar barrios").apply {
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        }
 
    } catch (e: Exception) {
        // Every failure here, including file write, URI and chooser errors, is logged and told
        // to the user.
        android.util.Log.e("BARRIO_EXPORT", "Error exportando: ${e.message}")
        // A long toast is used for the failure message. Only e.message is logged, so an exception
        // without a message logs the text "null".
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, "No se pudo exportar los barrios", Toast.LENGTH_LONG).show()
        }
    }
}
