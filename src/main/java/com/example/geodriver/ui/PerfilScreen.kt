/*
 * Builds the driver's profile screen in Jetpack Compose and exports the unrecognised neighbourhood
 * records to a shared text file. PerfilScreen collects the name, phone, plate and colour from
 * AuthViewModel as state and derives initials from the name. It then hands two composable lambdas
 * to GeoDosColumnas: one holds the account card and the summary, the other holds the settings
 * actions. Settings rows navigate by route name, and the tariff row and the administration block
 * appear only when TokenManager.esSuperAdmin is true. Logout clears the session before it resets
 * navigation to the welcome route, and the export reads the table once off the main thread, then
 * shows its toast or chooser on the main thread.
 */
package com.example.geodriver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.geodriver.api.TokenManager
import com.example.geodriver.data.ContadorDiario
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.GeoDosColumnas
import com.example.geodriver.ui.theme.margenLateralGeo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// The profile screen: gathers the driver's fields, builds the initials, and lays
// out the scaffold with the bottom bar and the two profile columns.
@Composable
fun PerfilScreen(authViewModel: AuthViewModel, navController: NavController) {
    val context = LocalContext.current
    val margenLateral = margenLateralGeo()

    // Each field is collected from the view model as Compose state, so a new emission recomposes
    // the screen and rebuilds both column lambdas with the new values.
    val nombre   by authViewModel.nombreDriver.collectAsState()
    val telefono by authViewModel.telefonoDriver.collectAsState()
    val placa    by authViewModel.placaDriver.collectAsState()
    // The initials below come from the name: "Juan Carlos Pérez" splits into three words, keeps
    // two and gives "JC", while an empty name splits into one empty piece with no first character
    // and falls back to "NA".
    val color    by authViewModel.colorDriver.collectAsState()

    // Up to two initials from the first words of the name, "NA" when none
    val iniciales = nombre.split(" ").take(2)
        .mapNotNull { it.firstOrNull()?.uppercaseChar() }
        .joinToString("").ifEmpty { "NA" }
    // Read on every recomposition of this screen; the flag decides whether the actions column
    // includes the administration block with the export entry.
    val esSuperAdmin = TokenManager.esSuperAdmin(context)

    // Only the bottom inset from the Scaffold is applied, so the content clears BottomNavBar; the
    // top inset is handled by the status-bar spacer inside the scrolling column instead.
    Scaffold(
        containerColor = GeoDesignSystem.Colors.fondoPantalla,
        bottomBar = {
            BottomNavBar(navController, "perfil")
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = padding.calculateBottomPadding())
                .verticalScroll(rememberScrollState())
                .padding(horizontal = margenLateral),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A Spacer with statusBarsPadding takes the height of the status bar inset, pushing
            // the title below it because the Scaffold's top padding is not used here.
            Spacer(Modifier.statusBarsPadding())
            Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))

            Text(
                text  = "Mi perfil",
                style = GeoDesignSystem.Typography.tituloPantalla
            )

            Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))

            // Both columns arrive as ready-made composable lambdas from the two helpers below,
            // built with the current state values on this recomposition.
            GeoDosColumnas(
                izquierda = perfilDatosContent(
                    iniciales = iniciales,
                    nombre = nombre, telefono = telefono,
                    placa = placa, color = color
                ),
                derecha = perfilAccionesContent(
                    navController = navController,
                    esSuperAdmin = esSuperAdmin,
                    context = context,
                    authViewModel = authViewModel
                )
            )
                                    // Trailing space inside the scroll, so the last item can
                                    // scroll clear of the bottom edge.
                                    Spacer(Modifier.height(GeoDesignSystem.Spacing.extraLargo))
        }
    }
}

/**
 * A plain function, not a composable: it runs while PerfilScreen composes and returns the lambda
 * that draws the identity card and, below it, the summary block.
 */
private fun perfilDatosContent(
    iniciales: String,
    nombre:    String,
    telefono:  String,
    placa:     String,
    color:     String
): @Composable () -> Unit = {
    // The values are captured when PerfilScreen builds this lambda, and it is rebuilt on every
    // recomposition, so the card follows any change in these fields.
    TarjetaIdentidad(iniciales, nombre, telefono, placa, color)
    Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))
    BloqueResumen()
}

/**
 * Returns the right-hand column: settings first, then the administration block only for super
 * admins, then the logout button last.
 */
private fun perfilAccionesContent(
    navController: NavController,
    esSuperAdmin:  Boolean,
    context:       android.content.Context,
    authViewModel: AuthViewModel
): @Composable () -> Unit = {
    BloqueAjustes(navController)
    if (esSuperAdmin) {
        // The spacer sits inside the condition, so non-admins get no extra gap where the
        // administration block would be.
        Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))
        // The export lambda captures the screen's context; the work itself runs in a background
        // coroutine started by exportarBarriosDesconocidos.
        BloqueAdministracion(navController, onExportar = { exportarBarriosDesconocidos(context) })
    }
    Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))
    BotonCerrarSesion(onClick = {
        authViewModel.cerrarSesion()
        navController.navigate("welcome") { popUpTo(0) { inclusive = true } }
    })
}

// Identity card with the driver's account details.
@Composable
private fun TarjetaIdentidad(
    iniciales: String,
    nombre: String,
    telefono: String,
    placa: String,
    colorVehiculo: String
) {
    // The section title sits outside the card column, so it is not clipped or shadowed with the
    // panel.
    Column {
        TituloSeccionPerfil("Mi cuenta")

        // Modifier order matters: the shadow is drawn first with clip = false so it spreads
        // outside the panel, then clip makes the background follow the panel shape, and the border
        // is drawn on top with the same shape.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(elevation = 10.dp, shape = GeoDesignSystem.Shapes.panel, clip = false)
                .clip(GeoDesignSystem.Shapes.panel)
                .background(color = GeoDesignSystem.Colors.superficieTarjeta)
                .border(
                    width = GeoDesignSystem.Size.bordeFino,
                    color = GeoDesignSystem.Colors.bordeDivisor,
                    shape = GeoDesignSystem.Shapes.panel
                )
        ) {
            // Header band tinted from the primary colour at 10% alpha at the top down to
            // transparent, with the avatar and name laid over it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                GeoDesignSystem.Colors.primario.copy(alpha = 0.10f),
                                Color.Transparent
                            )
                        )
                    )
                    .padding(GeoDesignSystem.Spacing.estandar),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar is drawn with its verified badge overlapping the bottom-right corner;
                // see AvatarConSello.
                AvatarConSello(iniciales = iniciales)

                Spacer(Modifier.width(GeoDesignSystem.Spacing.estandar))

                // weight(1f) gives this column all width left after the avatar and spacer, and
                // maxLines = 1 keeps a long name from pushing the badge rows down.
                Column(modifier = Modifier.weight(1f)) {
                    // An empty name shows "Conductor" here, while the avatar shows the "NA"
                    // initials.
                    Text(
                        text = nombre.ifEmpty { "Conductor" },
                        maxLines = 1,
                        style = GeoDesignSystem.Typography.tituloDestacado
                    )
                    Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))
                    SelloVerificado()
                    Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))
                    // Rating row: a star tinted with the plate colour, the fixed text "4.9", then
                    // the service count read from ContadorDiario.serviciosTomados when this
                    // composes.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Star,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = GeoDesignSystem.Colors.placa
                        )
                        Spacer(Modifier.width(GeoDesignSystem.Spacing.extraChico))
                        Text(
                            text = "4.9",
                            color = GeoDesignSystem.Colors.textoPrincipal,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
                        Text(
                            "·  ${ContadorDiario.serviciosTomados} carreras hoy",
                            maxLines = 1,
                            style = GeoDesignSystem.Typography.etiqueta
                        )
                    }
                }
            }

            // No top padding here because the divider directly continues the header band above it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = GeoDesignSystem.Spacing.estandar,
                        end = GeoDesignSystem.Spacing.estandar,
                        bottom = GeoDesignSystem.Spacing.estandar
                    )
            ) {
                Divisor()
                Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty plate is shown as a dash; PlacaTaxi upper-cases whatever it
                    // receives.
                    PlacaTaxi(placa.ifEmpty { "—" })
                    Spacer(Modifier.width(GeoDesignSystem.Spacing.estandar))
                    Column(modifier = Modifier.weight(1f)) {
                        // The colour column takes the width left beside the plate badge; an empty
                        // colour reads "No registrado".
                        EtiquetaCampo("Color del vehículo")
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = colorVehiculo.ifEmpty { "No registrado" },
                            maxLines = 1,
                            style = GeoDesignSystem.Typography.subtitulo
                        )
                    }
                }

                Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))
                Divisor()
                Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))

                // Both data cells get weight(1f), so they split the width left after the spacer
                // equally; the city is fixed text and only the phone comes from the account.
                Row(verticalAlignment = Alignment.Top) {
                    DatoCompacto(
                        Icons.Default.Phone, "Teléfono",
                        telefono.ifEmpty { "No registrado" },
                        Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(GeoDesignSystem.Spacing.medio))
                    DatoCompacto(
                        Icons.Default.LocationOn, "Ciudad", "Armenia, Quindío",
                        Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

@Composable
private fun AvatarConSello(iniciales: String) {
    // BottomEnd alignment places the second child, the badge, over the avatar's bottom-right
    // corner; it is drawn after the avatar, so it sits on top.
    Box(contentAlignment = Alignment.BottomEnd) {
        // Avatar principal con anillo degradado de marca.
        Box(
            modifier = Modifier
                .size(66.dp)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(GeoDesignSystem.Colors.primario, GeoDesignSystem.Colors.marcaProfunda),
                    ),
                )
                .padding(2.5.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The outer circle's 2.5dp padding leaves a 2.5dp ring of the gradient around this
            // inner circle: 66dp outer gives a 61dp inner disc.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(GeoDesignSystem.Colors.superficieAlta),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = iniciales,
                    color = GeoDesignSystem.Colors.textoPrincipal,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Sello verificado (badge con borde del color del fondo para "cortar").
        Box(
            modifier = Modifier
                .size(21.dp)
                .clip(CircleShape)
                .background(GeoDesignSystem.Colors.superficieTarjeta)
                .padding(1.5.dp)
                .clip(CircleShape)
                .background(GeoDesignSystem.Colors.primario),
            contentAlignment = Alignment.Center,
        ) {
            // The badge is 21dp; its 1.5dp padding leaves an 18dp primary circle inside a ring of
            // card colour, and the 12dp check sits centred in it.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Verificado",
                modifier = Modifier.size(12.dp),
                tint = GeoDesignSystem.Colors.textoSobreColor,
            )
        }
    }
}

@Composable
private fun SelloVerificado() {
    // Clip before background so the pill shape bounds the fill; the padding then sits inside the
    // pill around the icon and label.
    Row(
        modifier = Modifier
            .clip(GeoDesignSystem.Shapes.pildora)
            .background(GeoDesignSystem.Colors.primarioFondo)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Verified,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = GeoDesignSystem.Colors.primario,
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = "CONDUCTOR VERIFICADO",
            color = GeoDesignSystem.Colors.primarioTexto,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp,
        )
    }
}

// ── Bloque de ajustes ────────────────────────────────────────────────────────

@Composable
private fun BloqueAjustes(navController: NavController) {
    // The context is needed only to read the role flag from TokenManager.
    val context = LocalContext.current
    // remember without keys reads the flag once when this block enters composition; a later change
    // is not seen until the block leaves and re-enters composition.
    val esDueno = remember { TokenManager.esSuperAdmin(context) }

    // Positional arguments to Column are modifier, vertical arrangement and horizontal alignment,
    // in that order.
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        TituloSeccionPerfil("Ajustes")
        Grupo {
            // Las tarifas solo las ve el dueño.
            if (esDueno) {
                FilaAjuste(
                    titulo = "Tarifas del taxímetro",
                    subtitulo = "Banderazo, km y recargos",
                    icono = Icons.Default.Speed,
                    onClick = { navController.navigate("ajustes_taximetro") }
                )
                // The indented divider only separates the tariff row from the radar row, so it is
                // drawn only when the tariff row is.
                Divisor(true)
            }
            FilaAjuste(
                titulo = "Ajustes del radar",
                subtitulo = "Radio y filtro de servicios",
                icono = Icons.Default.TrackChanges,
                onClick = { navController.navigate("ajustes_radar") }
            )
        }
    }
}

// ── Bloque de administración ──────────────────────────────────────────────────

@Composable
private fun BloqueAdministracion(navController: NavController, onExportar: () -> Unit) {
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        // Passing true colours the section's accent bar with the info colour instead of the
        // primary colour.
        TituloSeccionPerfil("Administración", true)
        Grupo {
            FilaAjuste(
                titulo = "Ver barrios nuevos",
                subtitulo = "Mensajes no reconocidos",
                icono = Icons.Default.List,
                onClick = { navController.navigate("barrios_nuevos") }
            )
            // The indented divider starts 68dp in, so the line does not run under the start of the
            // rows.
            Divisor(true)
            FilaAjuste(
                titulo = "Exportar barrios nuevos",
                subtitulo = "Descargar no reconocidos",
                icono = Icons.Default.Download,
                onClick = onExportar
            )
        }
    }
}

// Tappable settings row with an icon, a title, a subtitle and a chevron.
@Composable
private fun FilaAjuste(
    titulo: String,
    subtitulo: String,
    icono: ImageVector,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the whole row, padding included, is the touch target, and
    // heightIn keeps it at least 60dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clickable(onClick = onClick)
            .padding(
                horizontal = GeoDesignSystem.Spacing.estandar,
                vertical = GeoDesignSystem.Spacing.medio
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 40dp rounded tile on the info background holds the 19dp icon.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(GeoDesignSystem.Colors.infoFondo),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icono,
                contentDescription = null,
                tint = GeoDesignSystem.Colors.info,
                modifier = Modifier.size(19.dp)
            )
        }

        Spacer(Modifier.width(GeoDesignSystem.Spacing.medio))

        // weight(1f) lets the texts take the space between the icon tile and the chevron, which
        // keeps the chevron at the end of the row.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = titulo,
                maxLines = 1,
                style = GeoDesignSystem.Typography.subtitulo
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = subtitulo,
                maxLines = 1,
                style = GeoDesignSystem.Typography.etiqueta
            )
        }

        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            tint = GeoDesignSystem.Colors.textoMuteado,
            modifier = Modifier.size(20.dp)
        )
    }
}

// Outlined logout button.
@Composable
private fun BotonCerrarSesion(onClick: () -> Unit) {
    // Clip precedes the border and clickable, so the press ripple stays inside the button shape;
    // clickable precedes padding, so the full width responds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = GeoDesignSystem.Size.botonAlto)
            .clip(GeoDesignSystem.Shapes.boton)
            .border(
                width = 1.5.dp,
                color = GeoDesignSystem.Colors.alertaPeligro.copy(alpha = 0.55f),
                shape = GeoDesignSystem.Shapes.boton
            )
            .clickable(onClick = onClick)
            .padding(horizontal = GeoDesignSystem.Spacing.estandar),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon, border and label all use the danger colour, with the border at 55% alpha.
        Icon(
            imageVector = Icons.Default.Logout,
            contentDescription = null,
            tint = GeoDesignSystem.Colors.alertaPeligro,
            modifier = Modifier.size(GeoDesignSystem.Size.icono)
        )
        Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
        Text(
            text = "Cerrar sesión",
            style = GeoDesignSystem.Typography.botonAccion,
            color = GeoDesignSystem.Colors.alertaPeligro
        )
    }
}

@Composable
private fun TituloSeccionPerfil(texto: String, destacado: Boolean = false) {
    // The destacado flag only switches the accent bar colour from primary to info; the text colour
    // stays the same.
    val color = if (destacado) GeoDesignSystem.Colors.info else GeoDesignSystem.Colors.primario
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = GeoDesignSystem.Spacing.chico),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A small 3dp by 13dp rounded bar drawn before the title text.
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
    // Unlike the identity card, shadow here keeps its default clip argument, and the panel is then
    // clipped, filled and bordered with the same shape so the rows inside are bounded by it.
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
    // Padding is applied before height and background, so with conSangria the coloured line starts
    // after the 68dp indent rather than under it.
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
    // A new scope on the IO dispatcher, not tied to any screen, so the export keeps running after
    // the user leaves the profile.
    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
        try {
            // Database and file work stay on this IO coroutine; only the toast and the chooser are
            // posted to the main thread.
            val db = com.example.geodriver.data.GeoDriverDatabase.getInstance(context)
            // first() takes the current emission of the DAO's Flow and stops collecting, giving a
            // one-shot snapshot of all records.
            val registros = db.barrioDesconocidoDao().obtenerTodos().first()
            // With no records the user gets a toast and no file is written; the toast is posted
            // through a main-looper Handler because it must be shown from the main thread.
            if (registros.isEmpty()) {
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    android.widget.Toast.makeText(context, "No hay barrios nuevos registrados", android.widget.Toast.LENGTH_SHORT).show()
                }
                return@launch
            }
            // Header lines hold the title, the export timestamp, the record count and a
            // 60-character rule, then each record prints its date and time, extracted destination
            // and full message, followed by a 60-dash separator.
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
            // The file name carries the date down to the minute, so two exports within the same
            // minute target the same file name and writeText replaces the earlier content.
            val fecha = java.text.SimpleDateFormat("yyyyMMdd_HHmm", java.util.Locale.getDefault()).format(java.util.Date())
            val nombreArchivo = "geodriver_barrios_$fecha.txt"
            val dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
            val archivo = java.io.File(dir, nombreArchivo)
            // writeText writes the whole content at once in UTF-8, creating the file or
            // overwriting an existing one.
            archivo.writeText(contenido)
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared by the app; a mismatch or a path outside its configured paths throws and
            // lands in the catch below.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context, context.packageName + ".provider", archivo
            )
            // The file travels as a content URI in EXTRA_STREAM, and the read-grant flag lets the
            // app the user picks open it.
            val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(android.content.Intent.EXTRA_STREAM, uri)
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser starts with FLAG_ACTIVITY_NEW_TASK because the context passed in may not
            // be an Activity, and starting an activity from such a context needs a new task.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                context.startActivity(android.content.Intent.createChooser(intent, "Exportar barrios").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            android.util.Log.d("BARRIO_EXPORT", "✅ Exportado: $nombreArchivo")
        } catch (e: Exception) {
            // Any failure, from the database to the share intent, is only logged; the user gets no
            // toast in this path.
            android.util.Log.e("BARRIO_EXPORT", "Error exportando: ${e.message}")
        }
    }
}

// Taxi plate badge: country caption above the plate number.
@Composable
private fun PlacaTaxi(placa: String) {
    // The same 7dp rounded shape is used for clip and border so the fill and outline line up.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(GeoDesignSystem.Colors.placa)
            .border(
                1.5.dp,
                GeoDesignSystem.Colors.sobrePlaca.copy(alpha = 0.45f),
                RoundedCornerShape(7.dp)
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "COLOMBIA",
            color = GeoDesignSystem.Colors.sobrePlaca.copy(alpha = 0.75f),
            fontSize = 7.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.6.sp,
            modifier = Modifier.padding(top = 3.dp)
        )
        // The plate is drawn upper-cased in a monospace font so its characters keep even widths.
        Text(
            text = placa.uppercase(),
            color = GeoDesignSystem.Colors.sobrePlaca,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 1.dp, bottom = 7.dp)
        )
    }
}

@Composable
private fun DatoCompacto(
    icono: ImageVector,
    etiqueta: String,
    valor: String,
    modifier: Modifier = Modifier
) {
    // The caller's modifier goes on the outer column, so the weight set in TarjetaIdentidad sizes
    // the whole cell.
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icono, null, Modifier.size(14.dp), tint = GeoDesignSystem.Colors.info)
            Spacer(Modifier.width(5.dp))
            EtiquetaCampo(etiqueta)
        }
        Spacer(Modifier.height(3.dp))
        // The value is limited to one line, so a long phone number does not grow the row.
        Text(valor, maxLines = 1, style = GeoDesignSystem.Typography.cuerpo)
    }
}

@Composable
private fun EtiquetaCampo(texto: String) {
    // Shared caption style: upper-cased, muted, 10sp bold with wide letter spacing, one line.
    Text(
        texto.uppercase(),
        color = GeoDesignSystem.Colors.textoMuteado,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.9.sp,
        maxLines = 1
    )
}

// Summary block of the profile: a section title above a row of three metric cards.
@Composable
private fun BloqueResumen() {
    Column {
        TituloSeccionPerfil("Resumen del mes")
        // spacedBy puts the same gap between the three cards, and each card's weight(1f) splits
        // the rest of the width equally.
        Row(
            horizontalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio),
            verticalAlignment = Alignment.Top,
        ) {
            // Shows the same ContadorDiario.serviciosTomados value that the identity card lists in
            // its rating row.
            Metrica(
                valor = "${ContadorDiario.serviciosTomados}",
                etiqueta = "Carreras",
                colorValor = GeoDesignSystem.Colors.textoPrincipal,
                modifier = Modifier.weight(1f),
            )
            // "%.0f" rounds the distance to a whole number using the default locale: 12.6 km shows
            // as "13".
            Metrica(
                valor = "%.0f".format(ContadorDiario.distanciaTotalKm),
                etiqueta = "Km",
                colorValor = GeoDesignSystem.Colors.textoPrincipal,
                modifier = Modifier.weight(1f),
            )
            // The rating card shows the fixed text "4.9" in the plate colour, matching the star
            // row on the identity card.
            Metrica(
                valor = "4.9",
                etiqueta = "Rating",
                colorValor = GeoDesignSystem.Colors.placa,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// Metric card: a value above a muted, upper-cased caption.
@Composable
private fun Metrica(
    valor: String,
    etiqueta: String,
    colorValor: Color,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so the Row's weight sizes the card before it is clipped,
    // filled and bordered; the padding is only vertical, and the centred alignment handles the
    // sides.
    Column(
        modifier = modifier
            .clip(GeoDesignSystem.Shapes.tarjeta)
            .background(GeoDesignSystem.Colors.superficieTarjeta)
            .border(
                width = GeoDesignSystem.Size.bordeFino,
                color = GeoDesignSystem.Colors.bordeDivisor,
                shape = GeoDesignSystem.Shapes.tarjeta,
            )
            .padding(
                vertical = GeoDesignSystem.Spacing.estandar,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 26sp monospace value on a single line keeps the three cards' numbers aligned at the
        // same height.
        Text(
            text = valor,
            color = colorValor,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = etiqueta.uppercase(),
            color = GeoDesignSystem.Colors.textoMuteado,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.9.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
