/*
 * Shows typed messages to the user and turns errors into friendly Spanish text. GeoMensaje is a
 * compact banner that animates in and out with its text. GeoMensajeGrande is a centered card with
 * an optional action button. Both take their icon and colors from the same three private lookups,
 * so a given TipoMensaje looks the same in both. The two mensajeAmigable overloads map a Throwable
 * or a raw string to one of a fixed set of messages; the string overload sends technical-looking
 * input through the Throwable overload.
 */
package com.example.geodriver.ui.theme

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GeoMensaje(texto: String, tipo: TipoMensaje = TipoMensaje.ERROR, modifier: Modifier = Modifier, onCerrar: (() -> Unit)? = null) {
    // The banner shows only while texto has non-whitespace content, so callers hide it by passing
    // an empty or blank string rather than removing the call.
    AnimatedVisibility(visible = texto.isNotBlank(), enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
        val fg = colorDe(tipo); val bg = fondoDe(tipo)
        // The border reuses the foreground color at 35% alpha and the same shape as the clip, so
        // the outline follows the rounded corners.
        Row(modifier = modifier.fillMaxWidth().clip(GeoDesignSystem.Shapes.boton).background(bg).border(GeoDesignSystem.Size.bordeFino, fg.copy(alpha = 0.35f), GeoDesignSystem.Shapes.boton).padding(GeoDesignSystem.Spacing.medio), verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = iconoDe(tipo), contentDescription = null, modifier = Modifier.size(19.dp), tint = fg)
            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
            // With weight 1f the text takes all width left after the icon, which pushes the close
            // button to the right edge and lets long text wrap instead of overflowing.
            Text(texto, modifier = Modifier.weight(1f), color = fg, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
            // The close button exists only when onCerrar is given; its 28dp clickable area minus
            // 5dp padding on each side leaves an 18dp glyph.
            if (onCerrar != null) { Spacer(Modifier.width(GeoDesignSystem.Spacing.chico)); Icon(Icons.Default.Close, "Cerrar", modifier = Modifier.size(28.dp).clip(GeoDesignSystem.Shapes.chip).clickable { onCerrar() }.padding(5.dp), tint = fg.copy(alpha = 0.7f)) }
        }
    }
}

@Composable
fun GeoMensajeGrande(titulo: String, detalle: String, tipo: TipoMensaje = TipoMensaje.ERROR, textoAccion: String? = null, onAccion: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    val fg = colorDe(tipo)
    Column(modifier = modifier.fillMaxWidth().clip(GeoDesignSystem.Shapes.panel).background(GeoDesignSystem.Colors.superficieTarjeta).border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.bordeDivisor, GeoDesignSystem.Shapes.panel).padding(GeoDesignSystem.Spacing.largo), horizontalAlignment = Alignment.CenterHorizontally) {
        // The icon sits on a 54dp badge filled with the light background for the type, while the
        // card itself keeps the neutral surface color.
        Box(modifier = Modifier.size(54.dp).clip(GeoDesignSystem.Shapes.tarjeta).background(fondoDe(tipo)), contentAlignment = Alignment.Center) { Icon(iconoDe(tipo), null, Modifier.size(26.dp), fg) }
        Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))
        Text(titulo, style = GeoDesignSystem.Typography.subtitulo)
        Spacer(Modifier.height(GeoDesignSystem.Spacing.extraChico))
        Text(detalle, color = GeoDesignSystem.Colors.textoSecundario, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 19.sp)
        // The action button needs both textoAccion and onAccion; with only one of them nothing is
        // drawn. Its height is at least the minimum touch target.
        if (textoAccion != null && onAccion != null) { Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar)); Row(modifier = Modifier.heightIn(min = GeoDesignSystem.Spacing.minTouchTarget).clip(GeoDesignSystem.Shapes.boton).background(GeoDesignSystem.Colors.primario).clickable { onAccion() }.padding(horizontal = GeoDesignSystem.Spacing.largo), verticalAlignment = Alignment.CenterVertically) { Text(textoAccion, color = GeoDesignSystem.Colors.textoSobreColor, style = GeoDesignSystem.Typography.botonAccion) } }
    }
}

/**
 * A null Throwable returns the generic text without logging. Otherwise it logs a warning with the
 * stack trace, then classifies by the simple class name and the lowercased message.
 */
fun mensajeAmigable(e: Throwable?): String = e?.let { Log.w("GEO_ERROR", "${it.javaClass.simpleName}: ${it.message}", it); val nombre = it.javaClass.simpleName; val msg = it.message.orEmpty().lowercase()
    // Branches are tried in order and the first match wins, so network and TLS checks come before
    // the HTTP status checks. Status codes are plain substring matches. For example, "HTTP 404 Not
    // Found" becomes "http 404 not found" and hits the 404 branch. A SocketTimeoutException hits
    // the timeout branch through its class name.
    when { nombre.contains("UnknownHost") || msg.contains("unable to resolve host") || msg.contains("no address associated") -> "No hay internet. Revisá los datos o el wifi y volvé a intentar."; nombre.contains("ConnectException") || nombre.contains("SocketTimeout") || nombre.contains("Timeout") || msg.contains("failed to connect") || msg.contains("timeout") -> "El servidor no está respondiendo. Intentá de nuevo en un momento."; nombre.contains("SocketException") || msg.contains("connection reset") || msg.contains("software caused connection abort") -> "Se cortó la conexión. Volvé a intentar."; nombre.contains("SSL") || nombre.contains("CertPath") -> "No se pudo establecer una conexión segura. Revisá la fecha y hora del teléfono."; msg.contains("401") || msg.contains("unauthorized") -> "Tu sesión venció. Volvé a iniciar sesión."; msg.contains("403") || msg.contains("forbidden") -> "No tenés permiso para hacer esto."; msg.contains("404") -> "No encontramos lo que buscabas."; msg.contains("409") || msg.contains("conflict") -> "Esos datos ya están registrados."; msg.contains("500") || msg.contains("502") || msg.contains("503") || msg.contains("504") -> "El servidor tuvo un problema. Ya lo estamos viendo; intentá en unos minutos."; nombre.contains("Json") || nombre.contains("Serialization") || nombre.contains("Malformed") -> "El servidor devolvió una respuesta que no pudimos leer."; else -> "Algo no salió bien. Volvé a intentar." } } ?: "Algo no salió bien. Volvé a intentar."

// Raw messages that look technical (stack traces, URLs, IPs, ports, too long) are replaced by a friendly text.
fun mensajeAmigable(mensajeCrudo: String?): String = if (mensajeCrudo.isNullOrBlank()) "Algo no salió bien. Volvé a intentar." else { val crudo = mensajeCrudo.lowercase(); if ("exception" in crudo || "failed to" in crudo || "java." in crudo || "okhttp" in crudo || "retrofit" in crudo || "http " in crudo || "://" in crudo || Regex("""\d{1,3}(\.\d{1,3}){3}""").containsMatchIn(crudo) || Regex(""":\d{2,5}\b""").containsMatchIn(crudo) || mensajeCrudo.length > 160) mensajeAmigable(RuntimeException(mensajeCrudo)) else mensajeCrudo }

/**
 * Covers every TipoMensaje value with no else branch, so adding a new type makes this and the two
 * color lookups fail to compile until they handle it.
 */
private fun iconoDe(tipo: TipoMensaje): ImageVector = when (tipo) { TipoMensaje.ERROR -> Icons.Default.ErrorOutline; TipoMensaje.ADVERTENCIA -> Icons.Default.WarningAmber; TipoMensaje.EXITO -> Icons.Default.CheckCircle; TipoMensaje.INFO -> Icons.Default.Info }

/**
 * Gives the foreground color used for the icon, text and border tint. fondoDe gives the light
 * background paired with it.
 */
private val colorDe: (TipoMensaje) -> Color = { tipo -> when (tipo) { TipoMensaje.ERROR -> GeoDesignSystem.Colors.alertaPeligro; TipoMensaje.ADVERTENCIA -> GeoDesignSystem.Colors.ambar; TipoMensaje.EXITO -> GeoDesignSystem.Colors.exito; TipoMensaje.INFO -> GeoDesignSystem.Colors.info } }

private val fondoDe: (TipoMensaje) -> Color = { tipo -> when (tipo) { TipoMensaje.ERROR -> GeoDesignSystem.Colors.alertaClaro; TipoMensaje.ADVERTENCIA -> GeoDesignSystem.Colors.ambarClaro; TipoMensaje.EXITO -> GeoDesignSystem.Colors.exitoClaro; TipoMensaje.INFO -> GeoDesignSystem.Colors.infoFondo } }
