package com.example.geodriver.ui

import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.GeoPantallaBase
import java.util.Calendar

/** Cantidad de pasos del formulario de registro. */
private const val TOTAL_PASOS = 3

// ---------------------------------------------------------------------------
// Pantalla principal
// ---------------------------------------------------------------------------

@Composable
fun RegistroConductorScreen(
    authViewModel: AuthViewModel,
    onLoginSuccess: () -> Unit,
    onNavigateBack: () -> Unit,
) {
    // Zero-based: 0 is the step the comments call "Paso 1", and TOTAL_PASOS - 1 is the last one.
    var paso by remember { mutableIntStateOf(0) }

    // Paso 1: datos personales (Nombres y apellidos se recogen por separado,
    // pero al backend viaja un único "nombreCompleto")
    var nombres   by remember { mutableStateOf("") }
    var apellidos by remember { mutableStateOf("") }
    var telefono  by remember { mutableStateOf("") }
    var email     by remember { mutableStateOf("") }
    // Paso 2: vehículo — la marca se elige de una lista (con opción "Otra" para
    // escribirla a mano); marca, línea y año se juntan en el modelo al enviar.
    var placa      by remember { mutableStateOf("") }
    var color      by remember { mutableStateOf("") }
    // Holds "" or one entry of marcasVehiculo. The literal "Otra" is compared here, in
    // PasoVehiculo and in validarPaso, so it must match the list entry exactly.
    var marca      by remember { mutableStateOf("") }
    var marcaOtra  by remember { mutableStateOf("") }
    var linea      by remember { mutableStateOf("") }
    var anio       by remember { mutableStateOf("") }
    // Paso 3: credenciales
    var password  by remember { mutableStateOf("") }

    // One message shared by all steps. An empty string means no message is shown.
    var error     by remember { mutableStateOf("") }
    var cargando  by remember { mutableStateOf(false) }

    // Nombre completo que viaja al backend, armado de los dos campos separados.
    val nombreCompleto = listOf(nombres.trim(), apellidos.trim())
        .filter { it.isNotBlank() }.joinToString(" ")
    // Modelo que viaja al backend, armado de marca + línea + año. Si el usuario eligió
    // "Otra" marca, se usa el nombre que escribió abajo en vez de la etiqueta del chip.
    val modeloVehiculoCompleto = listOf(
        if (marca == "Otra") marcaOtra.trim() else marca,
        linea.trim(),
        anio,
    ).filter { it.isNotBlank() }.joinToString(" ")

    // Años disponibles para el dropdown: del año que viene hasta 1995, de más nuevo a
    // más viejo. Se calcula una sola vez (remember sin claves), no en cada
    // recomposición.
    val anios = remember {
        // With current year Y the list runs from Y + 1 down to 1995, so it has Y - 1993 entries.
        // Because remember has no keys, the list stays fixed for as long as the screen lives.
        val actual = Calendar.getInstance().get(Calendar.YEAR)
        ((actual + 1) downTo 1995).map { it.toString() }
    }

    val intentarCrearCuenta: () -> Unit = {
        // Antes de crear la cuenta se revisan de nuevo los tres pasos (no solo el
        // actual): si el usuario llegó hasta aquí editando un dato de un paso anterior,
        // no se debe crear nada si ese dato ahora está mal.
        val primerError = (0 until TOTAL_PASOS).firstNotNullOfOrNull { p ->
            validarPaso(
                nombres, apellidos, telefono, email, placa,
                marca, marcaOtra, linea, anio, color, password, p,
            )?.let { p to it }
        }
        if (primerError != null) {
            // The form jumps back to the earliest step that fails, so the message shown always
            // belongs to fields that are visible on screen.
            paso = primerError.first
            error = primerError.second
        } else {
            error = ""
            // Setting cargando before the call disables every field, both back actions and the
            // main button until the callback runs, so a second tap cannot send a second
            // registration while one is in flight.
            cargando = true
            // The backend receives only the joined values. For example, nombres " Ana María " and
            // apellidos "Ruiz" give "Ana María Ruiz", and marca "Otra", marcaOtra " BYD ", linea
            // "Dolphin", anio "2018" give "BYD Dolphin 2018". The email may be empty.
            authViewModel.registrarConBackend(
                nombreCompleto    = nombreCompleto,
                telefono          = telefono,
                email             = email,
                placaVehiculo     = placa,
                colorVehiculo     = color,
                modeloVehiculo    = modeloVehiculoCompleto,
                contrasena        = password,
            ) { err ->
                cargando = false
                // cargando is reset on both outcomes so a failed attempt can be retried; a
                // non-null err is shown as the normal error message on the current step, which is
                // always the last one here.
                if (err == null) onLoginSuccess() else error = err
            }
        }
    }

    GeoPantallaBase {
        // On wide screens the content is capped at 520dp wide.
        Column(modifier = Modifier.fillMaxSize().widthIn(max = 520.dp)) {
            CabeceraRegistro(
                paso = paso,
                // Atrás en el paso 1 cancela todo. Al retroceder se limpia el error
                // de validación del paso que se deja.
                onAtras = {
                    error = ""
                    if (paso == 0) onNavigateBack() else paso -= 1
                },
                enabled = !cargando,
            )

            // weight(1f) lets only this middle part scroll, so the footer with the main button
            // stays at the bottom.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = GeoDesignSystem.Spacing.chico),
            ) {
                Spacer(Modifier.height(GeoDesignSystem.Spacing.estandar))
                TituloPaso(
                    titulo = when (paso) {
                        0    -> "¿Quién sos?"
                        1    -> "Tu vehículo"
                        else -> "Tu contraseña"
                    },
                    subtitulo = when (paso) {
                        0    -> "Tus datos de contacto. Así te identifican los clientes."
                        1    -> "Los datos del carro con el que vas a trabajar."
                        else -> "Con esto entrás a la app desde cualquier teléfono."
                    },
                )
                Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))

                when (paso) {
                    0 -> PasoDatosPersonales(
                        nombres, { nombres = it; error = "" },
                        apellidos, { apellidos = it; error = "" },
                        telefono, { telefono = it; error = "" },
                        email, { email = it; error = "" },
                        enabled = !cargando,
                    )
                    1 -> PasoVehiculo(
                        placa, { placa = it; error = "" },
                        marca, { marca = it; error = "" },
                        marcaOtra, { marcaOtra = it; error = "" },
                        linea, { linea = it; error = "" },
                        anio, { anio = it; error = "" },
                        anioOpciones = anios,
                        color, { color = it; error = "" },
                        enabled = !cargando,
                    )
                    else -> PasoSeguridad(
                        password, { password = it; error = "" },
                        // Resumen de los datos cargados antes de crear la cuenta.
                        nombreResumen = nombreCompleto,
                        placaResumen = placa,
                        modeloResumen = modeloVehiculoCompleto,
                        colorResumen = color,
                        enabled = !cargando,
                    )
                }

                // Every field change also sets error to "", so the message disappears on the first
                // edit after it appears.
                AnimatedVisibility(visible = error.isNotEmpty()) { MensajeError(error) }
                Spacer(Modifier.height(GeoDesignSystem.Spacing.extraLargo))
            }

            // Footer sticky con el botón principal
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = GeoDesignSystem.Spacing.chico, vertical = GeoDesignSystem.Spacing.estandar),
            ) {
                // True only on the last step, which changes the button label and hides the arrow.
                val esUltimo = paso == TOTAL_PASOS - 1
                // The button checks only the current step. Earlier steps advance one at a time,
                // and the last step hands off to intentarCrearCuenta, which checks all steps again
                // before sending.
                val accionPrincipal: () -> Unit = {
                    val errorValidacion = validarPaso(
                        nombres, apellidos, telefono, email, placa,
                        marca, marcaOtra, linea, anio, color, password, paso,
                    )
                    when {
                        errorValidacion != null -> error = errorValidacion
                        // Holds for steps 0 and 1. On the last step the else branch sends the
                        // form.
                        paso < TOTAL_PASOS - 1 -> {
                            error = ""
                            paso += 1
                        }
                        else -> intentarCrearCuenta()
                    }
                }

                // The whole Row acts as the button. It stops taking clicks while cargando is true
                // and is drawn at 0.55 alpha to show that.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(GeoDesignSystem.Size.botonAlto)
                        .clip(GeoDesignSystem.Shapes.boton)
                        .background(
                            if (cargando) GeoDesignSystem.Colors.primario.copy(alpha = 0.55f)
                            else GeoDesignSystem.Colors.primario
                        )
                        .clickable(enabled = !cargando, onClick = accionPrincipal),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // While loading, the spinner replaces the label and arrow but keeps the button
                    // height.
                    if (cargando) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = GeoDesignSystem.Colors.textoSobreColor,
                            strokeWidth = 2.5.dp,
                        )
                    } else {
                        Text(
                            text = if (esUltimo) "Crear mi cuenta" else "Continuar",
                            color = GeoDesignSystem.Colors.textoSobreColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        if (!esUltimo) {
                            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
                            Icon(
                                Icons.Default.ArrowForward, null,
                                Modifier.size(19.dp),
                                tint = GeoDesignSystem.Colors.textoSobreColor,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))
                Text(
                    text = if (paso == 0) "Cancelar y volver" else "Atrás",
                    color = GeoDesignSystem.Colors.textoSecundario,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(GeoDesignSystem.Shapes.chip)
                        .clickable(enabled = !cargando) {
                            // This must do the same as onAtras in CabeceraRegistro. On the first
                            // step it leaves the screen, otherwise it goes back one step, and in
                            // both cases it drops the current message.
                            error = ""
                            if (paso == 0) onNavigateBack() else paso -= 1
                        }
                        .padding(vertical = 12.dp),
                )
            }
        }
    }
}

/** Título y subtítulo grande de cada paso. */
@Composable
private fun TituloPaso(titulo: String, subtitulo: String) {
    Column {
        Text(titulo,    color = GeoDesignSystem.Colors.textoPrimario,
             fontSize      = 24.sp,
             fontWeight    = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(subtitulo, color = GeoDesignSystem.Colors.textoSecundario,
             fontSize      = 14.sp)
    }
}

/**
 * Paso 1 — Datos personales. Nombres y apellidos se piden por separado y se juntan
 * en un solo nombre completo al enviar.
 */
@Composable
private fun PasoDatosPersonales(
    nombres: String,   onNombresChange: (String) -> Unit,
    apellidos: String, onApellidosChange: (String) -> Unit,
    telefono: String,  onTelefonoChange: (String) -> Unit,
    email: String,     onEmailChange: (String) -> Unit,
    enabled: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.estandar)) {
        CampoTextoDatosBase(
            value = nombres, onValueChange = onNombresChange,
            label = "Nombres", placeholder = "Ej: Alex",
            enabled = enabled, capitalizacion = KeyboardCapitalization.Words, imeAccion = ImeAction.Next,
        )
        CampoTextoDatosBase(
            value = apellidos, onValueChange = onApellidosChange,
            label = "Apellidos", placeholder = "Ej: Mosquera",
            enabled = enabled, capitalizacion = KeyboardCapitalization.Words, imeAccion = ImeAction.Next,
        )
        // Only digits, spaces and '+' are kept, so "+57 (310) 555" becomes "+57 310 555".
        CampoTextoDatosBase(
            value = telefono, onValueChange = { onTelefonoChange(it.filter { c -> c.isDigit() || c == ' ' || c == '+' }) },
            label = "Teléfono celular", placeholder = "Ej: 310 555 0123",
            enabled = enabled, keyboardType = KeyboardType.Phone, imeAccion = ImeAction.Next,
        )
        // Trimming on every change means leading and trailing spaces can never be entered. An
        // empty value is allowed because the email is optional.
        CampoTextoDatosBase(
            value = email, onValueChange = { onEmailChange(it.trim()) },
            label = "Correo electrónico (opcional)", placeholder = "Ej: nombre@correo.com",
            enabled = enabled, keyboardType = KeyboardType.Email, imeAccion = ImeAction.Done,
        )
    }
}

// ---------------------------------------------------------------------------
// Paso 2 — Vehículo
// ---------------------------------------------------------------------------

/** Colores de carro más comunes, con su valor RGB (ARGB) y si necesitan borde
 *  para distinguirse sobre un fondo claro. El nombre es el que viaja al backend. */
private data class ColorVehiculoOpcion(
    val nombre: String,
    val muestra: Color,
    val borde: Boolean = false,
    /** Color claro: el punto de color se pinta de negro encima en vez de blanco,
     *  para no desaparecer sobre un fondo que también es claro. */
    val claro: Boolean = false,
)

/**
 * nombre is the value stored in color and sent to the backend. Light swatches use claro so the
 * check mark over them is drawn in black.
 */
private val coloresVehiculo = listOf(
    ColorVehiculoOpcion("Blanco",   Color(0xFFFFFFFF), borde = true, claro = true),
    ColorVehiculoOpcion("Negro",    Color(0xFF1A1A1A)),
    ColorVehiculoOpcion("Gris",     Color(0xFF9E9E9E)),
    ColorVehiculoOpcion("Plata",    Color(0xFFC7CCD1), claro = true),
    ColorVehiculoOpcion("Rojo",     Color(0xFFD32F2F)),
    ColorVehiculoOpcion("Azul",     Color(0xFF1565C0)),
    ColorVehiculoOpcion("Verde",    Color(0xFF2E7D32)),
    ColorVehiculoOpcion("Amarillo", Color(0xFFF9A825), claro = true),
    ColorVehiculoOpcion("Beige",    Color(0xFFD8C6A5), claro = true),
    ColorVehiculoOpcion("Vinotinto",Color(0xFF6D1B2B)),
)

/** Marcas de vehículo para elegir. "Otra" deja escribir el nombre a mano. */
private val marcasVehiculo = listOf(
    "Chevrolet", "Renault", "Kia", "Hyundai", "Nissan", "Toyota",
    "Mazda", "Ford", "Suzuki", "Mitsubishi", "Volkswagen", "Otra",
)

@Composable
private fun PasoVehiculo(
    placa: String,      onPlacaChange: (String) -> Unit,
    marca: String,      onMarcaChange: (String) -> Unit,
    marcaOtra: String,  onMarcaOtraChange: (String) -> Unit,
    linea: String,      onLineaChange: (String) -> Unit,
    anio: String,       onAnioChange: (String) -> Unit,
    anioOpciones: List<String>,
    color: String,      onColorChange: (String) -> Unit,
    enabled: Boolean,
) {
    /**
     * The color menu has its own flag, separate from dropdownAbierto.
     */
    var mostrarColores by remember { mutableStateOf(false) }
    // Estos dos dropdowns (marca y año) nunca están abiertos a la vez: el mismo estado
    // sirve para saber cuál de los dos se está mostrando.
    var dropdownAbierto  by remember { mutableStateOf<String?>(null) } // "marca" | "anio" | null

    Column(verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.estandar)) {
        // Letters are uppercased and anything that is not a letter or digit is dropped while
        // typing, so "abc 123" is stored as "ABC123" even though the placeholder shows a space.
        CampoTextoDatosBase(
            value = placa, onValueChange = { onPlacaChange(it.uppercase().filter { c -> c.isLetterOrDigit() }) },
            label = "Placa del vehículo", placeholder = "Ej: ABC 123",
            enabled = enabled, capitalizacion = KeyboardCapitalization.Characters, imeAccion = ImeAction.Next,
        )

        // --- Marca: dropdown con las más comunes, más "Otra" para escribirla a mano.
        Box {
            // This field never takes typed input: onValueChange ignores everything and the value
            // only changes from the menu below. The tap goes to the clickable modifier, and
            // colorEnabled keeps the text in the normal color while the form is enabled.
            CampoTextoDatosBase(
                value = marca, onValueChange = {},
                label = "Marca del vehículo", placeholder = "Elige la marca",
                enabled  = false,
                readOnly = true,
                colorEnabled = if (enabled) GeoDesignSystem.Colors.textoPrimario else GeoDesignSystem.Colors.textoSecundario,
                trailing = {
                    Icon(Icons.Default.ArrowDropDown, null, tint = GeoDesignSystem.Colors.textoSecundario)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = enabled) { dropdownAbierto = "marca" },
            )
            DropdownMenu(
                expanded = dropdownAbierto == "marca",
                onDismissRequest = { dropdownAbierto = null },
                containerColor = GeoDesignSystem.Colors.superficie,
            ) {
                marcasVehiculo.forEach { opcion ->
                    val seleccionada = opcion == marca
                    // Picking any brand other than "Otra" clears marcaOtra, so an old typed name
                    // does not come back if "Otra" is chosen again later.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = opcion,
                                color = if (seleccionada) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.textoPrimario,
                                fontWeight = if (seleccionada) FontWeight.Bold else FontWeight.Normal,
                            )
                        },
                        onClick = {
                            onMarcaChange(opcion)
                            if (opcion != "Otra") onMarcaOtraChange("") // limpiar "otra" si cambiaron de opción
                            dropdownAbierto = null
                        },
                    )
                }
            }
        }

        // This field exists only while "Otra" is chosen, and validarPaso requires marcaOtra only
        // in that case.
        if (marca == "Otra") {
            CampoTextoDatosBase(
                value = marcaOtra, onValueChange = onMarcaOtraChange,
                label = "Escribe la marca", placeholder = "Ej: BYD, Chery, Maruti...",
                enabled = enabled, capitalizacion = KeyboardCapitalization.Words, imeAccion = ImeAction.Next,
            )
        }

        CampoTextoDatosBase(
            value = linea, onValueChange = onLineaChange,
            label = "Línea o modelo del vehículo", placeholder = "Ej: Logan, Spark, Sedan...",
            enabled = enabled, capitalizacion = KeyboardCapitalization.Words, imeAccion = ImeAction.Next,
        )

        // --- Año del modelo: lista desplegable con los años disponibles.
        Box {
            CampoTextoDatosBase(
                value = anio, onValueChange = {},
                label = "Año del modelo", placeholder = "Elige el año",
                enabled  = false,
                readOnly = true,
                colorEnabled = if (enabled) GeoDesignSystem.Colors.textoPrimario else GeoDesignSystem.Colors.textoSecundario,
                trailing = {
                    Icon(Icons.Default.ArrowDropDown, null, tint = GeoDesignSystem.Colors.textoSecundario)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = enabled) { dropdownAbierto = "anio" },
            )
            // The height cap keeps the long year list inside a fixed-height menu that scrolls
            // instead of covering the screen.
            DropdownMenu(
                expanded = dropdownAbierto == "anio",
                onDismissRequest = { dropdownAbierto = null },
                containerColor = GeoDesignSystem.Colors.superficie,
                modifier = Modifier.heightIn(max = 280.dp),
            ) {
                anioOpciones.forEach { opcion ->
                    val seleccionado = opcion == anio
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = opcion,
                                color = if (seleccionado) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.textoPrimario,
                                fontWeight = if (seleccionado) FontWeight.Bold else FontWeight.Normal,
                            )
                        },
                        onClick = {
                            onAnioChange(opcion)
                            dropdownAbierto = null
                        },
                    )
                }
            }
        }

        // --- Color: dropdown con muestra visual del color.
        Box {
            CampoTextoDatosBase(
                value = color, onValueChange = {},
                label = "Color del vehículo", placeholder = "Elige el color",
                enabled  = false,
                readOnly = true,
                colorEnabled = if (enabled) GeoDesignSystem.Colors.textoPrimario else GeoDesignSystem.Colors.textoSecundario,
                trailing = {
                    Icon(Icons.Default.ArrowDropDown, null, tint = GeoDesignSystem.Colors.textoSecundario)
                },
                modifier = Modifier.fillMaxWidth().clickable(enabled = enabled) { mostrarColores = true },
            )
            DropdownMenu(
                expanded = mostrarColores,
                onDismissRequest = { mostrarColores = false },
                containerColor = GeoDesignSystem.Colors.superficie,
            ) {
                coloresVehiculo.forEach { opcion ->
                    val seleccionado = opcion.nombre == color
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(18.dp)
                                        .clip(CircleShape)
                                        .background(opcion.muestra)
                                        .then(if (opcion.borde) Modifier.border(
                                            width = 1.5.dp,
                                            color = GeoDesignSystem.Colors.contorno,
                                            shape = CircleShape,
                                        ) else Modifier),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The check is drawn only on the chosen color. It is black on
                                    // light swatches and white on the others.
                                    if (seleccionado) {
                                        Icon(
                                            Icons.Default.Check, null,
                                            modifier = Modifier.size(11.dp),
                                            tint = if (opcion.claro) Color.Black else Color.White,
                                        )
                                    }
                                }
                                Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
                                Text(
                                    text = opcion.nombre,
                                    color = if (seleccionado) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.textoPrimario,
                                    fontWeight = if (seleccionado) FontWeight.Bold else FontWeight.Normal,
                                )
                            }
                        },
                        onClick = {
                            onColorChange(opcion.nombre)
                            mostrarColores = false
                        },
                    )
                }
            }
        }

        FilaInfo(Icons.Default.Info, "También podés agregarlo después desde tu perfil.")
    }
}

/**
 * Valida UN solo paso (no el formulario completo), para que el botón Continuar y el
 * chequeo previo al enviar al backend compartan la misma lógica. Devuelve el mensaje
 * de error del primer problema encontrado, o null si el paso está completo.
 */
private fun validarPaso(
    nombres: String, apellidos: String, telefono: String, email: String, placa: String,
    marca: String, marcaOtra: String, linea: String, anio: String, color: String,
    password: String, paso: Int,
): String? = when (paso) {
    // The order of the checks decides which message appears when several fields are empty.
    0 -> when {
        nombres.isBlank() -> "Escribí el nombre"
        apellidos.isBlank() -> "Escribí el apellido"
        telefono.isBlank()   -> "Escribí en el campo el teléfono"
        else -> null // el correo electrónico es opcional
    }
    1 -> when {
        placa.isBlank() -> "Escribí la placa del vehículo"
        marca.isBlank() -> "Elegí la marca del vehículo"
        marca == "Otra" && marcaOtra.isBlank() -> "Escribí el nombre de la marca que manejás"
        linea.isBlank() -> "Escribí la línea o modelo del vehículo"
        anio.isBlank() -> "Elegí el año del modelo"
        color.isBlank() -> "Elegí el color del vehículo"
        else -> null
    }
    // validarPaso returns null for any paso outside 0..2, so such a value never blocks.
    2 -> when {
        password.isBlank()   -> "Escribí una contraseña"
        // Length counts characters as typed, with no trim. Whitespace-only input is caught by
        // isBlank first, so "12345" fails here while "ab cd1" passes.
        password.length < 6  -> "Escribí al menos 6 caracteres"
        else -> null
    }
    else -> null
}
