/*
 * Draws the public entry screen shown before login as one full-height column: a branded upper area
 * that takes the height left over, and a bottom panel with three feature tiles plus sign-up,
 * optional Google and login actions. WelcomeScreen holds no state and navigates nowhere itself; it
 * only hands its three callbacks down to PanelAcciones, which wires them to BotonLleno,
 * BotonContorno and a clickable text. Every composable reads colors, spacing, shapes and sizes
 * from GeoDesignSystem, so changing those tokens restyles the whole screen.
 */
package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.geodriver.ui.theme.GeoDesignSystem

// ============================================================
// WELCOME SCREEN — Punto de entrada de la app
// Vista pública antes del login: lienzo de marca arriba,
// capacidades y accesos (registro, Google, login) abajo.
// ============================================================

@Composable
fun WelcomeScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToRegistro: () -> Unit,
    onGoogleClick: (() -> Unit)? = null
) {
    val colors = GeoDesignSystem.Colors

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.navFondo)
    ) {
        // weight(1f) makes the brand canvas take only the height the panel leaves free, so the
        // panel keeps its natural height at the bottom and the canvas grows or shrinks with the
        // screen.
        LienzoMarca(modifier = Modifier.weight(1f))
        // Callbacks are passed by position, and the first two share the type () -> Unit, so this
        // order must match PanelAcciones' parameters or the login and sign-up actions get swapped
        // silently.
        PanelAcciones(onNavigateToLogin, onNavigateToRegistro, onGoogleClick)
    }
}

// ─── Lienzo de marca ────────────────────────────────────────────────────────

@Composable
private fun LienzoMarca(
    modifier: Modifier = Modifier
) {
    val colors = GeoDesignSystem.Colors

    // The gradient ends in navFondo, the same color as the outer column, so the canvas blends into
    // the area showing behind the panel's rounded top corners. background comes before
    // statusBarsPadding, so the gradient still paints under the status bar while the content is
    // inset below it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(colors.marcaProfunda, colors.navFondo)
                )
            )
            .statusBarsPadding()
            .padding(horizontal = GeoDesignSystem.Spacing.largo),
        contentAlignment = Alignment.Center
    ) {
        // Caps the brand content at 420dp so it stays a centered block on wide screens instead of
        // stretching.
        Column(
            modifier = Modifier.widthIn(max = 420.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Halo radial detrás de la marca
            Box(contentAlignment = Alignment.Center) {
                // Drawn before MarcaTramo in the same centered Box, so it sits underneath it. With
                // no radius given, the radial gradient fades from 20% éxitoRelleno at the center
                // to transparent at 120dp, half the circle's 240dp width.
                Box(
                    modifier = Modifier
                        .size(240.dp)
                        .background(
                            Brush.radialGradient(
                                listOf(
                                    colors.éxitoRelleno.copy(alpha = 0.2f),
                                    Color.Transparent
                                )
                            ),
                            CircleShape
                        )
                )
                MarcaTramo(120.dp)
            }

            Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))

            LockupTramo(28.dp, Modifier, colors.textoSobreOscuro)

            Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))

            // Color.White is fixed rather than taken from colors, so it does not follow theme
            // changes. The "\n" forces the break between the two sentences at any width.
            Text(
                text = "Los servicios llegan solos.\nVos manejás.",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 31.sp
            )
            Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))
            // Same white at 0.55 alpha, so the subtitle reads as lower emphasis than the headline.
            Text(
                text = "La ventaja táctica en tus manos",
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

// ─── Panel inferior: capacidades + CTAs ─────────────────────────────────────

@Composable
private fun PanelAcciones(
    onNavigateToLogin: () -> Unit,
    onNavigateToRegistro: () -> Unit,
    onGoogleClick: (() -> Unit)?
) {
    val colors = GeoDesignSystem.Colors

    // clip comes before background, so the fondoPantalla fill gets 28dp top corners and square
    // bottom corners, since the two-argument RoundedCornerShape leaves bottomEnd and bottomStart
    // at zero. navigationBarsPadding comes after background, so the fill reaches under the
    // navigation bar while the buttons stay above it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp, 28.dp))
            .background(colors.fondoPantalla)
            .navigationBarsPadding()
            .padding(
                start = GeoDesignSystem.Spacing.largo,
                top = GeoDesignSystem.Spacing.largo,
                end = GeoDesignSystem.Spacing.largo,
                bottom = GeoDesignSystem.Spacing.estandar
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // SpaceEvenly leaves equal gaps around the three tiles. Top alignment keeps their icons
        // level even when the detail lines wrap to different heights.
        Row(
            modifier = Modifier.fillMaxWidth().widthIn(max = 420.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            Capacidad(Icons.Default.TrackChanges, "Radar", "filtra por distancia")
            Capacidad(Icons.Default.Speed, "Taxímetro", "tarifa de Armenia")
            Capacidad(Icons.Default.AttachMoney, "Ganancias", "día, semana y mes")
        }

        Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))

        // BotonLleno and BotonContorno use fillMaxWidth, so this 420dp cap is what bounds their
        // width on wide screens.
        Column(modifier = Modifier.widthIn(max = 420.dp)) {
            BotonLleno("Crear cuenta", onNavigateToRegistro)
            // The Google button and its spacer appear only when a callback is supplied.
            // WelcomeScreen defaults it to null, so callers that omit it get just sign-up and
            // login.
            if (onGoogleClick != null) {
                Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))
                BotonContorno("Continuar con Google", Icons.Default.AccountCircle, onGoogleClick)
            }

            Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "¿Ya tenés cuenta?",
                    color = colors.textoSecundario,
                    fontSize = 14.sp
                )
                Spacer(Modifier.width(6.dp))
                // Modifier order matters here. clip bounds the ripple to the chip shape, and
                // padding placed after clickable lies inside the tap area. That makes the target
                // the 14sp text plus 24dp vertically and 16dp horizontally.
                Text(
                    "Iniciá sesión",
                    modifier = Modifier
                        .clip(GeoDesignSystem.Shapes.chip)
                        .clickable(onClick = onNavigateToLogin)
                        .padding(horizontal = 8.dp, vertical = 12.dp),
                    color = colors.primario,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * One feature tile: a 44dp rounded square tinted primarioFondo holding a 21dp primario icon, then
 * a title and a detail line, all within 112dp. The icon has no contentDescription, so
 * accessibility services read only the two texts.
 */
@Composable
private fun Capacidad(icono: ImageVector, titulo: String, detalle: String) {
    val colors = GeoDesignSystem.Colors

    Column(
        modifier = Modifier.widthIn(max = 112.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(colors.primarioFondo),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icono,
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = colors.primario
            )
        }
        Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))
        // maxLines = 1 cuts off a long title rather than wrapping it. The detail text below has no
        // limit and wraps centered within the 112dp cap.
        Text(
            text = titulo,
            color = colors.textoPrincipal,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Text(
            text = detalle,
            color = colors.textoMuteado,
            fontSize = 10.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp
        )
    }
}

/**
 * Filled call-to-action button. clip comes before background and clickable, so both the primario
 * fill and the ripple follow Shapes.boton. The whole botonAlto-high row is the tap target.
 */
@Composable
private fun BotonLleno(texto: String, onClick: () -> Unit) {
    val colors = GeoDesignSystem.Colors

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(GeoDesignSystem.Size.botonAlto)
            .clip(GeoDesignSystem.Shapes.boton)
            .background(colors.primario)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = texto,
            color = colors.textoSobreColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Outlined variant used for the Google action. The border takes the same Shapes.boton as the clip,
 * so the bordeDivisor outline follows the rounded corners exactly. The icon, a chico gap and the
 * text are centered together as one group.
 */
@Composable
private fun BotonContorno(texto: String, icono: ImageVector, onClick: () -> Unit) {
    val colors = GeoDesignSystem.Colors

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(GeoDesignSystem.Size.botonAlto)
            .clip(GeoDesignSystem.Shapes.boton)
            .background(colors.superficieTarjeta)
            .border(
                GeoDesignSystem.Size.bordeFino,
                colors.bordeDivisor,
                GeoDesignSystem.Shapes.boton
            )
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icono,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = colors.textoSecundario
        )
        Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
        Text(
            text = texto,
            color = colors.textoPrincipal,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
