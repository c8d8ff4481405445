/*
 * Reusable Compose building blocks for the app's screens: section headers, cards and grouped
 * lists, list rows, chips and badges, metric tiles, buttons, an empty state and width-dependent
 * layout helpers. Every color, spacing, size, shape and text style comes from GeoDesignSystem
 * through the import aliases, so changing a token there restyles every component here. The three
 * public buttons differ only in the color pair they pass to the private GeoBotonBase. A 600 dp
 * screen-width breakpoint appears separately in GeoDosColumnas, esPantallaAnchaGeo and
 * margenLateralGeo. Most modifier chains follow one order: shadow, then clip, then background and
 * click handling, then padding.
 */
package com.example.geodriver.ui.theme

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem.Colors as GeoColors
import com.example.geodriver.ui.theme.GeoDesignSystem.Shapes as GeoShapes
import com.example.geodriver.ui.theme.GeoDesignSystem.Size as GeoSize
import com.example.geodriver.ui.theme.GeoDesignSystem.Spacing as GeoSpacing
import com.example.geodriver.ui.theme.GeoDesignSystem.Typography as GeoTypography

/*
 * GeoComponentes.kt — Librería de componentes reutilizables de GeoDriver.
 *
 * Los valores de color, espaciado, tamaño, forma y tipografía se toman de GeoDesignSystem.
 */

// ─── Estructura de Pantalla ───

@Composable
fun GeoEncabezadoSeccion(
    texto: String,
    modifier: Modifier = Modifier,
    contenido: (@Composable () -> Unit)? = null,
) {
    // SpaceBetween pushes the optional trailing content to the right edge. The row has start
    // padding but no end padding, so trailing content sits flush with the row's end.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = GeoSpacing.extraChico,
                top = GeoSpacing.chico,
                bottom = GeoSpacing.chico,
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is uppercased at draw time, so callers may pass text in any case.
        Text(
            text = texto.uppercase(),
            color = GeoColors.textoMuteado,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
        )

        // When no trailing content is given, the row holds only the label at its start.
        contenido?.invoke()
    }
}

/**
 * The modifier chain order matters here. The shadow uses clip = false so it is drawn outside the
 * card shape. The clip that follows confines the border, the background and the click ripple to
 * the rounded shape. The click handler comes before padding, so the whole card, padding included,
 * is the touch target. Padding comes last so it only insets the content.
 */
@Composable
fun GeoTarjeta(
    modifier: Modifier = Modifier,
    color: Color = GeoColors.superficieTarjeta,
    elevation: Dp = 4.dp,
    borderBrush: Brush? = null,
    padding: Dp = GeoSpacing.estandar,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = elevation,
                shape = GeoShapes.tarjeta,
                clip = false
            )
            .clip(GeoShapes.tarjeta)
            .let { base ->
                if (borderBrush != null) {
                    // The border uses the same shape as the clip, so its outline follows the
                    // card's rounded corners. When borderBrush is null, the modifier chain passes
                    // through unchanged.
                    base.border(GeoSize.bordeGrueso, borderBrush, GeoShapes.tarjeta)
                } else base
            }
            .background(color)
            .then(
                if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
            )
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Children stack from the top-left with no spacing between them; any gaps have to come
        // from the content itself.
        content()
    }
}

// ─── Borde estándar premium ───

fun getBordePremium(): Brush {
    // Builds a new left-to-right gradient on every call. It is a plain function rather than a
    // composable, and its result fits GeoTarjeta's borderBrush parameter.
    return Brush.horizontalGradient(
        colors = listOf(
            Color(0xFFB8860B), // DarkGoldenRod
            Color(0xFFFFC107)
        )
    )
}

// ─── Estructura de Lista ───

@Composable
fun GeoFilaLista(
    titulo: String,
    modifier: Modifier = Modifier,
    subtitulo: String? = null,
    icono: ImageVector? = null,
    colorIcono: Color = GeoColors.primario,
    colorFondoIcono: Color = GeoColors.primarioFondo,
    mostrarFlecha: Boolean = true,
    accion: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // Rows are at least 56 dp tall. The click handler is attached only when onClick is given, and
    // it sits before padding so the padded area also responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(
                if (onClick != null) {
                    Modifier.clickable(onClick = onClick)
                } else Modifier
            )
            .padding(
                horizontal = GeoSpacing.estandar,
                vertical = GeoSpacing.medio
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon sits in a 38 dp tile clipped to the chip shape. The spacer is added only
        // together with the icon, so without one the text starts right at the row padding.
        if (icono != null) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(GeoShapes.chip)
                    .background(colorFondoIcono),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = icono,
                    contentDescription = null,
                    tint = colorIcono,
                    modifier = Modifier.size(GeoSize.icono)
                )
            }
            Spacer(Modifier.width(GeoSpacing.medio))
        }

        // weight(1f) gives the text column all the width the icon and trailing element don't take,
        // which keeps the action or chevron pinned to the end. Each line is capped at one line of
        // text.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = titulo,
                style = GeoTypography.subtitulo,
                maxLines = 1
            )
            // The 2 dp gap is added only when there is a subtitle, so a title-only row has no
            // stray space below it.
            if (subtitulo != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = subtitulo,
                    style = GeoTypography.etiqueta,
                    maxLines = 1
                )
            }
        }

        if (accion != null) {
            accion()
        }

        // The action and the chevron are mutually exclusive. With an action present, the chevron
        // is hidden even when mostrarFlecha is true. With no action and mostrarFlecha false, the
        // row has no trailing element at all.
        if (mostrarFlecha && accion == null) {
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                tint = GeoColors.textoMuteado,
                modifier = Modifier.size(GeoSize.iconoGrande)
            )
        }
    }
}

@Composable
fun GeoDivisor(modifier: Modifier = Modifier) {
    // The start padding comes before height and background, so the colored line begins after the
    // inset. The line stays indented from the left while reaching the right edge.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = GeoSpacing.estandar)
            .height(GeoSize.bordeFino)
            .background(GeoColors.bordeDivisor)
    )
}

@Composable
fun GeoGrupo(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Uses the same shadow, clip and surface as GeoTarjeta but adds no padding, border or click
    // handling. Rows and dividers placed inside therefore reach the card edges.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 4.dp,
                shape = GeoShapes.tarjeta,
                clip = false
            )
            .clip(GeoShapes.tarjeta)
            .background(GeoColors.superficieTarjeta),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

// ─── Estructura de Acciones / Badges ───

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GeoChipRecargo(
    titulo: String,
    valor: String,
    activo: Boolean,
    modifier: Modifier = Modifier,
    icono: ImageVector? = null,
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
) {
    // All three colors depend only on activo. In the active state the background, border and text
    // use the amber tokens.
    val bg = if (activo) GeoColors.ambarClaro else GeoColors.superficieAlta
    val border = if (activo) GeoColors.ambar else GeoColors.bordeDivisor
    val textColor = if (activo) GeoColors.ambar else GeoColors.textoPrincipal

    // Both handlers default to empty lambdas, so the chip always responds to clicks and long
    // presses with a ripple, even when the caller supplies neither. The border is thicker when the
    // chip is active. The minimum height keeps it at the touch-target size.
    Column(
        modifier = modifier
            .heightIn(min = GeoSpacing.minTouchTarget)
            .clip(GeoShapes.boton)
            .background(bg)
            .border(
                width = if (activo) GeoSize.bordeGrueso else GeoSize.bordeFino,
                color = border,
                shape = GeoShapes.boton
            )
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick
            )
            .padding(horizontal = GeoSpacing.medio, vertical = GeoSpacing.chico),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The optional icon takes the same tint as the title, so it follows the active state too.
        if (icono != null) {
            Icon(
                imageVector = icono,
                contentDescription = null,
                tint = textColor,
                modifier = Modifier.size(GeoSize.icono)
            )
            Spacer(Modifier.height(GeoSpacing.extraChico))
        }
        Text(
            text = titulo,
            color = textColor,
            fontSize = 14.sp,
            fontWeight = if (activo) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(2.dp))
        // The value uses a monospaced font, so digits keep the same width when chips are placed
        // side by side.
        Text(
            text = valor,
            color = if (activo) GeoColors.ambar else GeoColors.textoSecundario,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}

@Composable
fun GeoBadge(
    texto: String,
    modifier: Modifier = Modifier,
    colorTexto: Color = GeoColors.primarioTexto,
    colorFondo: Color = GeoColors.primarioFondo,
) {
    // The badge sizes itself to its text, adding a small fixed padding on each side inside the
    // chip shape.
    Box(
        modifier = modifier
            .clip(GeoShapes.chip)
            .background(colorFondo)
            .padding(horizontal = GeoSpacing.chico, vertical = 3.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = texto,
            color = colorTexto,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.3.sp
        )
    }
}

@Composable
fun GeoBadgePremium(
    texto: String = "⭐ PREMIUM",
    modifier: Modifier = Modifier,
) {
    // Only the text and modifier can change. The gold text and background colors are fixed.
    GeoBadge(
        texto = texto,
        colorTexto = GeoColors.premiumDorado,
        colorFondo = GeoColors.premiumDoradoClaro,
        modifier = modifier
    )
}

@Composable
fun GeoFranjaPremium(
    texto: String = "TARIFA FIJA · FUERA DE CIUDAD",
    modifier: Modifier = Modifier
) {
    // The strip fills the available width, and its star and label are aligned at the start.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(GeoShapes.chip)
            .background(GeoColors.premiumDoradoClaro)
            .padding(horizontal = GeoSpacing.medio, vertical = GeoSpacing.chico),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The star is an ordinary text glyph with no color set, so it takes the default text
        // color.
        Text(
            text = "⭐",
            fontSize = 14.sp
        )
        Spacer(Modifier.width(GeoSpacing.chico))
        Text(
            text = texto,
            color = GeoColors.premiumDorado,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp
        )
    }
}

// ─── Tarjetas Financieras ───

@Composable
fun GeoMetrica(
    valor: String,
    etiqueta: String,
    modifier: Modifier = Modifier,
    icono: ImageVector? = null,
    colorValor: Color = GeoColors.textoPrincipal,
    esMono: Boolean = true,
) {
    // The tile does not fill the width itself. Its width comes from the caller's modifier, for
    // example a weight inside GeoTrioMetricas.
    Column(
        modifier = modifier
            .shadow(
                elevation = 4.dp,
                shape = GeoShapes.tarjeta,
                clip = false
            )
            .clip(GeoShapes.tarjeta)
            .background(GeoColors.superficieTarjeta)
            .padding(
                horizontal = GeoSpacing.medio,
                vertical = GeoSpacing.estandar
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        if (icono != null) {
            Icon(
                imageVector = icono,
                contentDescription = null,
                tint = GeoColors.textoMuteado,
                modifier = Modifier.size(GeoSize.icono)
            )
            Spacer(Modifier.height(GeoSpacing.extraChico))
        }
        // esMono switches the value between the monospaced and default fonts. The value is limited
        // to one line, so long values are cut off rather than wrapped.
        Text(
            text = valor,
            color = colorValor,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = if (esMono) FontFamily.Monospace else FontFamily.Default,
            maxLines = 1
        )
        Spacer(Modifier.height(2.dp))
        // The label is uppercased and limited to one line, like the value above it.
        Text(
            text = etiqueta.uppercase(),
            color = GeoColors.textoMuteado,
            fontSize = 12.sp,
            maxLines = 1
        )
    }
}

@Composable
fun GeoTrioMetricas(
    modifier: Modifier = Modifier,
    contenido: @Composable RowScope.() -> Unit
) {
    // spacedBy puts a fixed gap between children. No weights are applied here, so each child must
    // set its own share of the width through RowScope, such as Modifier.weight(1f).
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(GeoSpacing.chico),
        verticalAlignment = Alignment.Top
    ) {
        contenido()
    }
}

@Composable
fun GeoDinero(
    texto: String,
    modifier: Modifier = Modifier,
    tamano: TextUnit = 21.sp,
    color: Color = GeoColors.exito
) {
    // Monospaced, bold and single-line. The default color is the success token, which callers can
    // override.
    Text(
        text = texto,
        color = color,
        fontSize = tamano,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        modifier = modifier,
        maxLines = 1
    )
}

// ─── Botones ───

@Composable
fun GeoBotonPrimario(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icono: ImageVector? = null,
    habilitado: Boolean = true,
) {
    // Each public button only chooses a background and content color pair and passes the rest
    // through unchanged to GeoBotonBase.
    GeoBotonBase(
        texto = texto,
        onClick = onClick,
        modifier = modifier,
        icono = icono,
        habilitado = habilitado,
        colorFondo = GeoColors.primario,
        colorContenido = GeoColors.textoSobreColor
    )
}

@Composable
fun GeoBotonPeligro(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icono: ImageVector? = null,
    habilitado: Boolean = true,
) {
    GeoBotonBase(
        texto = texto,
        onClick = onClick,
        modifier = modifier,
        icono = icono,
        habilitado = habilitado,
        colorFondo = GeoColors.alertaClaro,
        colorContenido = GeoColors.alertaPeligro
    )
}

@Composable
fun GeoBotonExito(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icono: ImageVector? = null,
    habilitado: Boolean = true,
) {
    GeoBotonBase(
        texto = texto,
        onClick = onClick,
        modifier = modifier,
        icono = icono,
        habilitado = habilitado,
        colorFondo = GeoColors.exito,
        colorContenido = GeoColors.textoSobreColor
    )
}

/**
 * When habilitado is false, the background switches to neutro, the icon and text switch to
 * inactivo, and the click handler is disabled, so onClick is never called. The minimum height
 * comes from botonAlto, and the content is centered both ways.
 */
@Composable
private fun GeoBotonBase(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier,
    icono: ImageVector?,
    habilitado: Boolean,
    colorFondo: Color,
    colorContenido: Color
) {
    Row(
        modifier = modifier
            .heightIn(min = GeoSize.botonAlto)
            .clip(GeoShapes.boton)
            .background(if (habilitado) colorFondo else GeoColors.neutro)
            .clickable(enabled = habilitado, onClick = onClick)
            .padding(horizontal = GeoSpacing.estandar),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icono != null) {
            Icon(
                imageVector = icono,
                contentDescription = null,
                tint = if (habilitado) colorContenido else GeoColors.inactivo,
                modifier = Modifier.size(GeoSize.icono)
            )
            // The gap is added only with an icon, so a text-only button stays centered without
            // extra space.
            Spacer(Modifier.width(GeoSpacing.chico))
        }
        Text(
            text = texto,
            color = if (habilitado) colorContenido else GeoColors.inactivo,
            style = GeoTypography.botonAccion,
            maxLines = 1
        )
    }
}

@Composable
fun GeoBotonCircular(
    icono: ImageVector,
    descripcion: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The circle clip comes before the gradient and the click handler, so both the fill and the
    // ripple stay round. Unlike the other icons in this file, this one gets a content description
    // from the caller.
    Box(
        modifier = modifier
            .size(GeoSize.botonCircular)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    colors = listOf(GeoColors.primarioClaro, GeoColors.primarioOscuro)
                )
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icono,
            contentDescription = descripcion,
            tint = GeoColors.textoSobreColor,
            modifier = Modifier.size(GeoSize.icono)
        )
    }
}

// ─── Layouts ───

@Composable
fun GeoDosColumnas(
    modifier: Modifier = Modifier,
    pesoIzquierda: Float = 1f,
    pesoDerecha: Float = 1f,
    espacio: Dp = GeoSpacing.estandar,
    izquierda: @Composable () -> Unit,
    derecha: @Composable () -> Unit
) {
    // Reading LocalConfiguration here makes the layout recompose when the screen width changes,
    // for example on rotation.
    val configuration = LocalConfiguration.current
    // The 600 dp check is written again in esPantallaAnchaGeo and margenLateralGeo. Changing it
    // here does not change those.
    val esDoble = configuration.screenWidthDp >= 600 // Pantalla ancha: columnas lado a lado

    if (esDoble) {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(espacio),
            verticalAlignment = Alignment.Top
        ) {
            // Each column's width follows its weight. For example, 2f on the left and 1f on the
            // right gives the left column two thirds of the width left after the gap.
            Column(modifier = Modifier.weight(pesoIzquierda)) {
                izquierda()
            }
            Column(modifier = Modifier.weight(pesoDerecha)) {
                derecha()
            }
        }
    } else {
        // On narrow screens the left content is placed above the right. The same espacio value
        // becomes the vertical gap, and the weights are ignored.
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top
        ) {
            izquierda()
            Spacer(Modifier.height(espacio))
            derecha()
        }
    }
}

// ─── Estados Vacíos ───

@Composable
fun GeoEstadoVacio(
    titulo: String,
    subtitulo: String,
    icono: ImageVector,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(GeoShapes.tarjeta)
            .background(GeoColors.superficieTarjeta.copy(alpha = 0.55f))
            .padding(horizontal = GeoSpacing.estandar, vertical = GeoSpacing.extraLargo),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The icon sits in a 52 dp circle with the primary background tint.
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(GeoColors.primarioFondo),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icono,
                contentDescription = null,
                tint = GeoColors.primario,
                modifier = Modifier.size(GeoSize.iconoGrande)
            )
        }

        Spacer(Modifier.height(GeoSpacing.medio))

        Text(
            text = titulo,
            style = GeoTypography.subtitulo
        )

        Spacer(Modifier.height(GeoSpacing.extraChico))

        // Only the subtitle is center-aligned, so long subtitles wrap into centered lines.
        Text(
            text = subtitulo,
            style = GeoTypography.etiqueta,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun esPantallaAnchaGeo(): Boolean {
    // Gives true from 600 dp of screen width upward and recomposes on configuration changes.
    return LocalConfiguration.current.screenWidthDp >= 600
}

@Composable
fun margenLateralGeo(): Dp {
    val config = LocalConfiguration.current
    val ancho = config.screenWidthDp
    return if (ancho >= 600) {
        // This centers a content area about 620 dp wide, using integer division. For example, a
        // width of 900 gives (900 - 620) / 2 = 140 dp. A width of 650 gives 15, which is raised to
        // 16. A width of 600 gives -10, which is also raised to 16.
        val margen = (ancho - 620) / 2
        margen.coerceAtLeast(16).dp
    } else {
        // Below 600 dp the margin is always 16 dp.
        16.dp
    }
}

@Composable
fun altoMiniMapaGeo(): Dp {
    // Uses the same breakpoint as esPantallaAnchaGeo and picks between the two mini-map height
    // tokens.
    return if (esPantallaAnchaGeo()) GeoSize.miniMapaTablet else GeoSize.miniMapaCelular
}
