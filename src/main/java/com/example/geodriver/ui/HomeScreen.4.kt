package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.core.ServicioEnCursoManager
import com.example.geodriver.core.ServicioPendiente
import com.example.geodriver.ui.theme.GeoDesignSystem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Tarjeta de un servicio pendiente: anillo del temporizador, encabezado, línea de resumen,
// alertas extra y fila de acciones.

@Composable
private fun TarjetaServicioContenido(
    pendiente: ServicioPendiente,
    minutosRestantes: Long,
    expiraEn: Long,
    onTomar: () -> Unit,
    onVerMapa: () -> Unit
) {
    // Estado del timer: cuenta regresiva por servicio.
    val ahora = System.currentTimeMillis()
    // remember keeps one formatter across recompositions. HH:mm is a 24-hour clock in the device
    // locale.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Ventana de 5 min; 45 s para pedidos directos (sin solicitud backend) que no vienen de GeoDriver
    val esPedidoDirecto = pendiente.solicitudId <= 0L && pendiente.appOrigen != "GEODRIVER"
    val timerSegundos = if (esPedidoDirecto) 45 else 5 * 60
    // minutosRestantes is used as a start instant in epoch milliseconds, not as a count of
    // minutes. If it lies 90 000 ms before ahora, 90 s have elapsed. ahora is read once per
    // composition, so the timer only moves when this composable recomposes.
    val segundosTranscurridos = ((ahora - minutosRestantes) / 1000).toInt()
    // Floored at 0 so progreso never goes negative once the window has passed.
    val segundosRestantes = (timerSegundos - segundosTranscurridos).coerceAtLeast(0)
    val expirado = segundosTranscurridos >= timerSegundos
    // The ring text counts up from the start, not down. 75 s elapsed shows "1:15" while the ring
    // shrinks.
    val timerTexto = String.format(Locale.getDefault(), "%d:%02d", segundosTranscurridos / 60, segundosTranscurridos % 60)
    // Mensaje original: colapsado 1 línea, toca para ver completo.
    var mensajeExpandido by remember { mutableStateOf(false) }
    // This is the share of the window still left, falling from 1 to 0. After 36 s of a 45 s window
    // it is 9 / 45 = 0.2, which is amber.
    val progreso = segundosRestantes.toFloat() / timerSegundos
    // Color del anillo según cuánto tiempo queda.
    val colorTimer = when {
        expirado        -> GeoDesignSystem.Colors.inactivo
        progreso > 0.35f -> GeoDesignSystem.Colors.primario
        progreso > 0.15f -> GeoDesignSystem.Colors.ambarRelleno
        else            -> GeoDesignSystem.Colors.alertaRelleno
    }
    val cardShape = GeoDesignSystem.Shapes.tarjeta
    // The shadow comes before the clip with clip = false so it draws outside the rounded shape.
    // The clip then bounds the background, and the border is drawn on top.
    val cardMod = Modifier
        .fillMaxWidth()
        .shadow(if (pendiente.esPremium) 10.dp else 4.dp, cardShape, clip = false)
        .clip(cardShape)
        .background(GeoDesignSystem.Colors.superficieTarjeta)
        .then(
            if (pendiente.esPremium)
                Modifier.border(1.5.dp, Brush.horizontalGradient(
                    listOf(GeoDesignSystem.Colors.placa, GeoDesignSystem.Colors.premiumDorado)
                ), cardShape)
            else
                Modifier.border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.bordeDivisor, cardShape)
        )

    Column(modifier = cardMod) {

        // ── Encabezado premium a lo largo de todo el ancho ────────────────
        if (pendiente.esPremium) {
            // This sits outside the padded Column so the premium strip runs edge to edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GeoDesignSystem.Colors.placa)
                    .padding(horizontal = 10.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Star, contentDescription = null,
                    modifier = Modifier.size(10.dp), tint = GeoDesignSystem.Colors.sobrePlaca)
                Spacer(Modifier.width(4.dp))
                Text("TARIFA FIJA", color = GeoDesignSystem.Colors.sobrePlaca,
                    fontSize = 8.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
            }
        }

        Column(modifier = Modifier.padding(GeoDesignSystem.Spacing.chico)) {

        // ── Anillo + cuerpo ──────────────────────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Anillo con el temporizador.
            AnilloTiempo(if (expirado) 0f else progreso, colorTimer,
                if (expirado) "—" else timerTexto)

            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))

            // ── Cuerpo compacto ──────────────────────────────────────────
            Column(modifier = Modifier.weight(1f)) {
                // Barrio grande + ficha alertas + # orden
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) makes the barrio the part that ellipsizes, so the badge and the
                    // order number keep their full width.
                    Text(
                        pendiente.barrio,
                        color = GeoDesignSystem.Colors.textoPrincipal,
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    if (pendiente.extras.isNotEmpty()) {
                        Spacer(Modifier.width(4.dp))
                        FichaAlerta(pendiente.extras.size)
                    }
                    if (pendiente.numeroOrden.isNotEmpty()) {
                        Spacer(Modifier.width(5.dp))
                        Text("#" + pendiente.numeroOrden,
                            color = GeoDesignSystem.Colors.info, fontSize = 10.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, maxLines = 1)
                    }
                }
                // lugar + hora + distancia + tiempo en una línea
                val resumen = buildString {
                    // Trimmed so a blank grupo adds no leading " · " separator.
                    val lugar = pendiente.grupo.trim()
                    if (lugar.isNotEmpty()) append("$lugar · ")
                    // The same start instant is shown as a clock time, such as "14:05".
                    append("${timeFormat.format(Date(minutosRestantes))}")
                    // The number follows the default locale, so 3.46 becomes "3.5 km" or "3,5 km".
                    append(" · %.1f km".format(pendiente.distancia))
                    // Tiempo estimado de recogida
                    append(" · ~%.0f min".format(pendiente.tiempoMinutos))
                }
                Text(resumen, color = GeoDesignSystem.Colors.textoMuteado, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Mensaje original: toca para ver el texto completo
                if (pendiente.mensajeOriginal.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    // clip comes before clickable so the touch ripple follows the chip shape.
                    // Tapping toggles between one line and the full text.
                    Text(pendiente.mensajeOriginal,
                        color = GeoDesignSystem.Colors.textoMuteado,
                        fontSize = 11.5.sp,
                        maxLines = if (mensajeExpandido) Int.MAX_VALUE else 1,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 15.sp,
                        modifier = Modifier.fillMaxWidth().clip(GeoDesignSystem.Shapes.chip)
                            .clickable { mensajeExpandido = !mensajeExpandido })
                }
            }
        }

        // Chips de alertas (solo al expandir el mensaje)
        if (pendiente.extras.isNotEmpty() && mensajeExpandido) {
            Spacer(Modifier.height(5.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // At most four chips are shown, while the badge next to the barrio still counts
                // every extra.
                pendiente.extras.take(4).forEach { extra ->
                    Text("${extra.tipo.emoji} ${extra.texto}",
                        color = GeoDesignSystem.Colors.alertaPeligro, fontSize = 10.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(GeoDesignSystem.Colors.alertaClaro)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        maxLines = 1)
                }
            }
        }

        Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))

        // ── Acciones de la tarjeta ───────────────────────────────────────────
        if (expirado) {
            // Servicio sin acción posible: marcado como expirado, sin botón "Tomar".
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(GeoDesignSystem.Shapes.boton).background(GeoDesignSystem.Colors.neutro)
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("Expiró", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = GeoDesignSystem.Colors.textoMuteado)
            }
        } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.chico),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Ver mapa: botón redondo
            BotonCircularMarca(Icons.Default.Public, "Ver mapa", onVerMapa, 40.dp)

            // Botón principal: ocupa el ancho restante
            val yaEnCurso = ServicioEnCursoManager.servicioEnCurso.value != null
            // Only a waiting service disables the button. A service in progress on its own still
            // lets the driver reserve another one.
            val yaHayEnCola = ServicioEnCursoManager.servicioEnEspera.value != null
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp)
                    .clip(GeoDesignSystem.Shapes.boton)
                    .background(
                        when {
                            yaHayEnCola -> GeoDesignSystem.Colors.neutro
                            else        -> GeoDesignSystem.Colors.primario
                        }
                    )
                    .clickable(enabled = !yaHayEnCola) { onTomar() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    when {
                        // The queue is checked before the in-progress state, so when both are set
                        // the label reads "Ya tienes uno apartado".
                        yaHayEnCola -> "Ya tienes uno apartado"
                        yaEnCurso   -> "Apartar para después"
                        else        -> "Tomar servicio"
                    },
                    color = when {
                        yaHayEnCola -> GeoDesignSystem.Colors.textoMuteado
                        else        -> GeoDesignSystem.Colors.textoSobreColor
                    },
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp
                )
            }
        }
        } // fin del bloque de acciones (solo si no expiró)

        } // fin del Column con padding
    }
}
