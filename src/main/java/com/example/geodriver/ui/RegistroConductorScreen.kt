/*
 * Builds a three-step driver sign-up form in Compose: personal data, then vehicle, then a password
 * with a summary of what was entered. RegistroConductorScreen owns every field value, the step
 * index and the error and loading flags. The step composables only receive values and change
 * callbacks, and keep nothing but local menu or visibility flags. The footer button checks the
 * current step with validarPaso and moves forward. On the last step it checks all three steps
 * again, then joins the name and vehicle pieces and calls authViewModel.registrarConBackend, with
 * cargando locking the form until the callback returns. The file also declares internal field,
 * label, chip, plate-preview, year-selector and color-swatch widgets.
 */
package com.example.geodriver.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.GeoMensaje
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
    // Index of the visible step, from 0 to TOTAL_PASOS - 1. It picks the title, the step body, the
    // progress bar fill and the footer labels. It is changed only by the footer button, the back
    // arrow, the back link and a failed final check. Like every field below it is held with
    // remember, so it lasts only while this composable stays in the composition.
    var paso by remember { mutableIntStateOf(0) }

    // Paso 1: datos personales (Nombres y apellidos se recogen por separado,
    // pero al backend viaja un único "nombreCompleto")
    var nombres   by remember { mutableStateOf("") }
    // Kept apart from nombres only until submit, when nombreCompleto joins the two.
    var apellidos by remember { mutableStateOf("") }
    // Stored already filtered to digits, spaces and '+', because PasoDatosPersonales cleans each
    // edit before passing it up.
    var telefono  by remember { mutableStateOf("") }
    // Optional. Every edit reaches this value trimmed, and step 0 never rejects it when blank.
    var email     by remember { mutableStateOf("") }
    // Paso 2: vehículo — la marca se elige de una lista (con opción "Otra" para
    // escribirla a mano); marca, línea y año se juntan en el modelo al enviar.
    var placa      by remember { mutableStateOf("") }
    // Holds one of the names in coloresVehiculo, or "" until the user picks one from the menu.
    var color      by remember { mutableStateOf("") }
    // Either "" or one entry of marcasVehiculo. "Otra" makes marcaOtra the brand that is sent
    // instead.
    var marca      by remember { mutableStateOf("") }
    // Only read when marca is "Otra". Picking any other brand from the menu resets it to "".
    var marcaOtra  by remember { mutableStateOf("") }
    // Free text. Trimmed only when it is joined into modeloVehiculoCompleto.
    var linea      by remember { mutableStateOf("") }
    // A string taken from anios, or "" while no year has been picked.
    var anio       by remember { mutableStateOf("") }
    // Paso 3: credenciales
    var password  by remember { mutableStateOf("") }

    // Empty means no message. Every field change, step change and back action writes "" here, so a
    // message lasts only until the user does something.
    var error     by remember { mutableStateOf("") }
    // True from the moment the backend call starts until its callback runs. While set, the fields,
    // both back controls and the main button are disabled, and the button shows a spinner.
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
        // With Calendar reporting year N, the list runs from N+1 down to 1995, so it has N−1993
        // entries, newest first.
        val actual = Calendar.getInstance().get(Calendar.YEAR)
        ((actual + 1) downTo 1995).map { it.toString() }
    }

    // Final submit, called only from the footer button on the last step. Each call reads the
    // current field values, since the variables are state-backed delegates. firstNotNullOfOrNull
    // stops at the first step that fails. Example: blank apellidos together with a blank placa
    // yields 0 to "Escribí el apellido", and step 1 is never checked.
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
            // Jumps back to the failing step so its message shows next to the field that caused
            // it, instead of on the password step.
            paso = primerError.first
            // Shown under that step's fields by the AnimatedVisibility below.
            error = primerError.second
        } else {
            // Clears any old message before the request, so nothing stale shows next to the
            // spinner.
            error = ""
            // Set before the call, so the button is disabled and cannot start a second request
            // while this one is pending.
            cargando = true
            // Sends the joined full name and vehicle model, not the separate pieces. The trailing
            // lambda is treated as done: a null err means success and any other value is the
            // message to show.
            authViewModel.registrarConBackend(
                nombre            = nombreCompleto,
                telefono          = telefono,
                email             = email,
                placa             = placa,
                color             = color,
                modelo            = modeloVehiculoCompleto,
                password          = password,
            ) { err ->
                cargando = false
                // On success control leaves through onLoginSuccess. On failure the user stays on
                // the password step with the message shown and the form unlocked again, because
                // cargando was reset just above.
                if (err == null) onLoginSuccess() else error = err
            }
        }
    }

    // Three regions stacked top to bottom: a fixed header, a scrolling body, and a footer that
    // stays pinned at the bottom.
    GeoPantallaBase {
        // On wide screens the content is capped at 520dp wide: the cap comes before the fill, which
        // would otherwise fix the width first.
        Column(modifier = Modifier.widthIn(max = 520.dp).fillMaxSize()) {
            // The back arrow does the same as the "Atrás" text link in the footer. Both are
            // disabled while cargando is true, so neither can leave or change step during a
            // request.
            CabeceraRegistro(
                paso = paso,
                // Atrás en el paso 1 cancela todo. Al retroceder se limpia el error
                // de validación del paso que se deja.
                onAtras = {
                    error = ""
                    if (paso == 0) onNavigateBack() else paso -= 1
                },
                habilitado = !cargando,
            )

            // weight(1f) gives this body all the height the header and footer leave free. The
            // footer therefore stays pinned while only this part scrolls. The weight comes before
            // verticalScroll, so the scroll happens inside the space the weight measured.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = GeoDesignSystem.Spacing.chico),
            ) {
                // Title and subtitle follow the same step index as the body below. Step 2 and any
                // higher index fall into the else branches.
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
                // Space between the step heading and its fields.
                Spacer(Modifier.height(GeoDesignSystem.Spacing.largo))

                // Only the current step's fields are composed. Values persist across steps because
                // they live in this screen, not in the step composables. Each change lambda stores
                // the new value and clears error, so typing into the field that caused a message
                // hides that message.
                when (paso) {
                    0 -> PasoDatosPersonales(
                        nombres, { nombres = it; error = "" },
                        apellidos, { apellidos = it; error = "" },
                        telefono, { telefono = it; error = "" },
                        email, { email = it; error = "" },
                        enabled = !cargando,
                    )
                    // The arguments come in pairs of value and change callback in parameter order.
                    // anioOpciones is named because it breaks that pairing; color and its callback
                    // follow it positionally.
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
                        nombreCompleto = nombreCompleto,
                        placa = placa,
                        vehiculo = modeloVehiculoCompleto,
                        color = color,
                        habilitado = !cargando,
                    )
                }

                // Slides the message in and out when error turns non-empty or empty. Messages come
                // from validarPaso or from the backend callback.
                AnimatedVisibility(visible = error.isNotEmpty()) { GeoMensaje(error) }
                // Space below the last field so it can scroll clear of the footer.
                Spacer(Modifier.height(GeoDesignSystem.Spacing.extraLargo))
            }

            // Footer sticky con el botón principal
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = GeoDesignSystem.Spacing.chico, vertical = GeoDesignSystem.Spacing.estandar),
            ) {
                // True on the password step, the only step where the button creates the account.
                val esUltimo = paso == TOTAL_PASOS - 1
                // Checks only the current step. It shows that step's message, moves forward one
                // step, or on the last step hands off to intentarCrearCuenta, which checks all
                // three steps again.
                val accionPrincipal: () -> Unit = {
                    val errorValidacion = validarPaso(
                        nombres, apellidos, telefono, email, placa,
                        marca, marcaOtra, linea, anio, color, password, paso,
                    )
                    when {
                        // On failure the step stays the same, and only the message changes.
                        errorValidacion != null -> error = errorValidacion
                        // Steps 0 and 1 advance. Clearing error first keeps a message from the old
                        // step off the new one.
                        paso < TOTAL_PASOS - 1 -> {
                            // Any message from the step just left is dropped.
                            error = ""
                            // Can go no higher than TOTAL_PASOS - 1, because the branch runs only
                            // while paso is below that bound.
                            paso += 1
                        }
                        else -> intentarCrearCuenta()
                    }
                }

                // This Row is the main button. clip comes before background, so the fill takes the
                // button shape. The fill is dimmed to 55% alpha while a request is in flight, and
                // clickable is disabled then too.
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
                    // During a request the spinner takes the place of the label and arrow. Its
                    // color matches the label color so the button keeps one contrast.
                    if (cargando) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = GeoDesignSystem.Colors.textoSobreColor,
                            strokeWidth = 2.5.dp,
                        )
                    } else {
                        // The label says "Crear mi cuenta" only on the last step, where the action
                        // submits, and "Continuar" elsewhere.
                        Text(
                            text = if (esUltimo) "Crear mi cuenta" else "Continuar",
                            color = GeoDesignSystem.Colors.textoSobreColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The forward arrow appears only while there is a next step.
                        if (!esUltimo) {
                            // Gap between the label and the arrow.
                            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
                            // The icon has no description because the label next to it already
                            // reads "Continuar".
                            Icon(
                                Icons.Default.ArrowForward, null,
                                Modifier.size(19.dp),
                                tint = GeoDesignSystem.Colors.textoSobreColor,
                            )
                        }
                    }
                }
                // Space between the main button and the back link.
                Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))
                // Text link that does the same as the header arrow. On step 0 it reads "Cancelar y
                // volver" and leaves the screen; later it goes back one step.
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
                            // Drops the message of the step being left, so it does not show on the
                            // step the user returns to.
                            error = ""
                            // On the first step this leaves through onNavigateBack; on any later
                            // step it moves back one step.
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
    // A 4dp gap separates the bold title from the smaller secondary subtitle.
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
    // Four stacked fields with an even gap. Each of the first three sets the keyboard action to
    // Next, and the last sets Done.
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
        // Each edit is filtered before it reaches state, so pasted text keeps only digits, spaces
        // and '+'. For example "+57 (310) 555-01" is stored as "+57 310 55501". Step validation
        // checks only that the result is not blank.
        CampoTextoDatosBase(
            value = telefono, onValueChange = { onTelefonoChange(it.filter { c -> c.isDigit() || c == ' ' || c == '+' }) },
            label = "Teléfono celular", placeholder = "Ej: 310 555 0123",
            enabled = enabled, keyboardType = KeyboardType.Phone, imeAccion = ImeAction.Next,
        )
        // Trimmed on every edit, so a typed leading or trailing space never reaches state. Spaces
        // inside the text are kept.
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
internal data class ColorVehiculoOpcion(
    val nombre: String,
    val muestra: Color,
    val borde: Boolean = false,
    /** Color claro: el punto de color se pinta de negro encima en vez de blanco,
     *  para no desaparecer sobre un fondo que también es claro. */
    val claro: Boolean = false,
)

/**
 * Ten options shown in this order by the color menu. Only "Blanco" sets borde, so it is the only
 * swatch given an outline ring. Blanco, Plata, Amarillo and Beige set claro, so their check mark
 * is drawn black instead of white.
 */
internal val coloresVehiculo = listOf(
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

/**
 * Vehicle step. Every vehicle value is hoisted to the screen. Only the open state of the menus
 * lives here, so it resets whenever the step is left and composed again.
 */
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
     * Separate flag for the color menu, independent of dropdownAbierto. Opening the color menu
     * therefore does not close a brand or year menu through state.
     */
    var mostrarColores by remember { mutableStateOf(false) }
    // Estos dos dropdowns (marca y año) nunca están abiertos a la vez: el mismo estado
    // sirve para saber cuál de los dos se está mostrando.
    var dropdownAbierto  by remember { mutableStateOf<String?>(null) } // "marca" | "anio" | null

    Column(verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.estandar)) {
        // The input is uppercased and then cut down to letters and digits. For example "abc-12 3"
        // is stored as "ABC123", and spaces never reach state.
        CampoTextoDatosBase(
            value = placa, onValueChange = { onPlacaChange(it.uppercase().filter { c -> c.isLetterOrDigit() }) },
            label = "Placa del vehículo", placeholder = "Ej: ABC 123",
            enabled = enabled, capitalizacion = KeyboardCapitalization.Characters, imeAccion = ImeAction.Next,
        )

        // --- Marca: dropdown con las más comunes, más "Otra" para escribirla a mano.
        Box {
            // This field never takes typed input: onValueChange ignores everything and the value
            // only changes from the menu below. The tap goes to the clickable modifier, and
            // colorTextoDeshabilitado keeps the text in the normal color while the form is enabled.
            CampoTextoDatosBase(
                value = marca, onValueChange = {},
                label = "Marca del vehículo", placeholder = "Elige la marca",
                enabled  = false,
                readOnly = true,
                colorTextoDeshabilitado = if (enabled) GeoDesignSystem.Colors.textoPrimario else GeoDesignSystem.Colors.textoSecundario,
                trailing = {
                    Icon(Icons.Default.ArrowDropDown, null, tint = GeoDesignSystem.Colors.textoSecundario)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = enabled) { dropdownAbierto = "marca" },
            )
            // Opens when the read-only field above sets dropdownAbierto to "marca", and closes on
            // an outside tap or after a pick.
            DropdownMenu(
                expanded = dropdownAbierto == "marca",
                onDismissRequest = { dropdownAbierto = null },
                containerColor = GeoDesignSystem.Colors.superficie,
            ) {
                // One item per brand, with the current one drawn bold in the primary color.
                marcasVehiculo.forEach { opcion ->
                    val seleccionada = opcion == marca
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

        // The extra text field appears only after "Otra" is chosen. Its value reaches
        // modeloVehiculoCompleto in place of the word "Otra".
        if (marca == "Otra") {
            CampoTextoDatosBase(
                value = marcaOtra, onValueChange = onMarcaOtraChange,
                label = "Escribe la marca", placeholder = "Ej: BYD, Chery, Maruti...",
                enabled = enabled, capitalizacion = KeyboardCapitalization.Words, imeAccion = ImeAction.Next,
            )
        }

        // Free text, joined after the brand when the model string is built.
        CampoTextoDatosBase(
            value = linea, onValueChange = onLineaChange,
            label = "Línea o modelo del vehículo", placeholder = "Ej: Logan, Spark, Sedan...",
            enabled = enabled, capitalizacion = KeyboardCapitalization.Words, imeAccion = ImeAction.Next,
        )

        // --- Año del modelo: lista desplegable con los años disponibles.
        Box {
            // Same read-only pattern as the brand field: disabled so typing never happens, with
            // the tap handled by clickable, which sets dropdownAbierto to "anio".
            CampoTextoDatosBase(
                value = anio, onValueChange = {},
                label = "Año del modelo", placeholder = "Elige el año",
                enabled  = false,
                readOnly = true,
                colorTextoDeshabilitado = if (enabled) GeoDesignSystem.Colors.textoPrimario else GeoDesignSystem.Colors.textoSecundario,
                trailing = {
                    Icon(Icons.Default.ArrowDropDown, null, tint = GeoDesignSystem.Colors.textoSecundario)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = enabled) { dropdownAbierto = "anio" },
            )
            // The year list holds several dozen entries. heightIn(max = 280.dp) caps the menu
            // height, so the entries scroll inside the menu instead of stretching it down the
            // screen.
            DropdownMenu(
                expanded = dropdownAbierto == "anio",
                onDismissRequest = { dropdownAbierto = null },
                containerColor = GeoDesignSystem.Colors.superficie,
                modifier = Modifier.heightIn(max = 280.dp),
            ) {
                // Items come from anioOpciones in the given order, newest first as built by the
                // screen.
                anioOpciones.forEach { opcion ->
                    val seleccionado = opcion == anio
                    // The item that equals the current anio is drawn bold and in the primary
                    // color. Picking one stores it and closes the menu.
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
            // Read-only like the brand and year fields, but opening it sets mostrarColores rather
            // than dropdownAbierto.
            CampoTextoDatosBase(
                value = color, onValueChange = {},
                label = "Color del vehículo", placeholder = "Elige el color",
                enabled  = false,
                readOnly = true,
                colorTextoDeshabilitado = if (enabled) GeoDesignSystem.Colors.textoPrimario else GeoDesignSystem.Colors.textoSecundario,
                trailing = {
                    Icon(Icons.Default.ArrowDropDown, null, tint = GeoDesignSystem.Colors.textoSecundario)
                },
                modifier = Modifier.fillMaxWidth().clickable(enabled = enabled) { mostrarColores = true },
            )
            // Lists coloresVehiculo in its declared order. Each item shows a swatch next to the
            // name.
            DropdownMenu(
                expanded = mostrarColores,
                onDismissRequest = { mostrarColores = false },
                containerColor = GeoDesignSystem.Colors.superficie,
            ) {
                // Selection is matched by name. A color string that is not in the list leaves
                // every item unselected.
                coloresVehiculo.forEach { opcion ->
                    val seleccionado = opcion.nombre == color
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // 18dp swatch. clip comes before background, so the fill is round.
                                // The outline is added through then() only for options with borde,
                                // so a white swatch stays visible on a light menu.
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
                                    // The check appears only on the selected swatch. Its tint
                                    // follows claro, not the swatch color itself.
                                    if (seleccionado) {
                                        Icon(
                                            Icons.Default.Check, null,
                                            modifier = Modifier.size(11.dp),
                                            tint = if (opcion.claro) Color.Black else Color.White,
                                        )
                                    }
                                }
                                // Gap between the swatch and the color name.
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

        // Help line shown at the end of the vehicle fields.
        FilaInfo(Icons.Default.Info, "También podés agregarlo después desde tu perfil.")
    }
}

/** Campo de una línea de los pasos de datos y vehículo, con la etiqueta dentro del borde. */
@Composable
private fun CampoTextoDatosBase(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalizacion: KeyboardCapitalization = KeyboardCapitalization.None,
    imeAccion: ImeAction = ImeAction.Default,
    // Color del texto cuando el campo está deshabilitado (los de lista lo usan para verse normales).
    colorTextoDeshabilitado: Color = GeoDesignSystem.Colors.textoSecundario,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The caller's modifier comes first and fillMaxWidth is added after it. The dropdown fields'
    // clickable therefore covers the full-width field. The read-only fields pass enabled = false
    // and depend on disabledTextColor to keep their text in the normal color.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        readOnly = readOnly,
        label = { Text(label) },
        placeholder = { Text(placeholder, color = GeoDesignSystem.Colors.textoInactivo) },
        trailingIcon = trailing,
        keyboardOptions = KeyboardOptions(capitalization = capitalizacion, keyboardType = keyboardType, imeAction = imeAccion),
        singleLine = true,
        shape = GeoDesignSystem.Shapes.boton,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = GeoDesignSystem.Colors.textoPrimario,
            unfocusedTextColor = GeoDesignSystem.Colors.textoPrimario,
            disabledTextColor = colorTextoDeshabilitado,
            focusedBorderColor = GeoDesignSystem.Colors.primario,
            unfocusedBorderColor = GeoDesignSystem.Colors.contorno,
            disabledBorderColor = GeoDesignSystem.Colors.contorno,
            disabledLabelColor = GeoDesignSystem.Colors.textoSecundario,
            cursorColor = GeoDesignSystem.Colors.primario,
        ),
    )
}

/** Fila de ayuda: ícono chico y texto secundario. */
@Composable
private fun FilaInfo(icono: ImageVector, texto: String) {
    // Icon and text are centered on the same line, with a small gap between them.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icono, null, Modifier.size(16.dp), tint = GeoDesignSystem.Colors.textoSecundario)
        Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
        Text(texto, color = GeoDesignSystem.Colors.textoSecundario, fontSize = 12.sp)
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
    // Checks run top to bottom, and the first failing one gives the message. Example: blank
    // nombres and blank telefono return "Escribí el nombre".
    0 -> when {
        nombres.isBlank() -> "Escribí el nombre"
        apellidos.isBlank() -> "Escribí el apellido"
        // The phone is only checked for being non-blank here. Its characters were already limited
        // while typing.
        telefono.isBlank()   -> "Escribí en el campo el teléfono"
        else -> null // el correo electrónico es opcional
    }
    // Checked in the same order the fields appear on screen, so the message always refers to the
    // topmost missing field.
    1 -> when {
        placa.isBlank() -> "Escribí la placa del vehículo"
        marca.isBlank() -> "Elegí la marca del vehículo"
        // Only when "Otra" is chosen. "Otra" with marcaOtra "  " fails here, while "Otra" with
        // "Zeta" passes on to the línea check.
        marca == "Otra" && marcaOtra.isBlank() -> "Escribí el nombre de la marca que manejás"
        linea.isBlank() -> "Escribí la línea o modelo del vehículo"
        anio.isBlank() -> "Elegí el año del modelo"
        // A color set to any non-blank value passes, so this only tells whether a pick was made.
        color.isBlank() -> "Elegí el color del vehículo"
        else -> null
    }
    // The blank check comes first, so six spaces get "Escribí una contraseña" and never reach the
    // length rule.
    2 -> when {
        password.isBlank()   -> "Escribí una contraseña"
        // Length counts characters as typed, with no trim. "abc12" (5) fails and "abc123" (6)
        // passes. PasoSeguridad uses the same threshold of 6 for its help text.
        password.length < 6  -> "Escribí al menos 6 caracteres"
        else -> null
    }
    else -> null
}

private fun readPaso(state: MutableIntState): Int = state.intValue
private fun readNombre(state: MutableState<String>): String = state.value
private fun readApellido(state: MutableState<String>): String = state.value
private fun readCelular(state: MutableState<String>): String = state.value
private fun readCorreo(state: MutableState<String>): String = state.value
private fun readPlaca(state: MutableState<String>): String = state.value
private fun readMarca(state: MutableState<String>): String = state.value
private fun readMarcaOtra(state: MutableState<String>): String = state.value
private fun readLinea(state: MutableState<String>): String = state.value
private fun readAnio(state: MutableState<String>): String = state.value
private fun readColor(state: MutableState<String>): String = state.value
private fun readContrasena(state: MutableState<String>): String = state.value
fun readTexto(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }



/**
 * Devuelve el mensaje de validación para el paso actual, o `null` si el paso
 * es válido.
 *
 * Del correo solo se comprueba que contenga `@` y `.`.
 */
private fun validarPaso(
    nombre: MutableState<String>,
    apellido: MutableState<String>,
    celular: MutableState<String>,
    correo: MutableState<String>,
    placa: MutableState<String>,
    marca: MutableState<String>,
    marcaOtra: MutableState<String>,
    linea: MutableState<String>,
    anio: MutableState<String>,
    color: MutableState<String>,
    contrasena: MutableState<String>,
    paso: Int,
): String? = when (paso) {
    1 -> when {
        readPlaca(placa).isBlank() -> "La placa es obligatoria"
        readMarca(marca).isBlank() -> "Elige la marca de tu vehículo"
        readMarca(marca) == "Otra" && readMarcaOtra(marcaOtra).isBlank() -> "Escribe el nombre de la marca"
        readLinea(linea).isBlank() -> "Indica la línea del vehículo"
        readAnio(anio).isBlank() -> "Elige el año del vehículo"
        readColor(color).isBlank() -> "Elige el color de tu vehículo"
        else -> null
    }
    0 -> when {
        readNombre(nombre).isBlank() -> "El nombre es obligatorio"
        readNombre(nombre).trim().length < 2 -> "El nombre debe tener al menos 2 caracteres"
        readApellido(apellido).isBlank() -> "El apellido es obligatorio"
        readApellido(apellido).trim().length < 2 -> "El apellido debe tener al menos 2 caracteres"
        readCelular(celular).length != 10 -> "El celular debe tener exactamente 10 dígitos"
        readCorreo(correo).isBlank() -> "El correo es obligatorio"
        !readCorreo(correo).contains("@") || !readCorreo(correo).contains(".") ->
            "Correo electrónico inválido"
        else -> null
    }
    else -> if (readContrasena(contrasena).length < 6) "La contraseña debe tener al menos 6 caracteres" else null
}

/** Cabecera con flecha para volver y la barra de progreso. */
@Composable
private fun CabeceraRegistro(paso: Int, onAtras: () -> Unit, habilitado: Boolean) {
    // Top row with the back arrow and the centered LockupTramo, then the progress bar below it.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = GeoDesignSystem.Spacing.chico),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Flecha de retorno.
            Box(
                modifier = Modifier
                    .size(GeoDesignSystem.Spacing.minTouchTarget)
                    .clip(CircleShape)
                    .clickable(enabled = habilitado, onClick = onAtras),
                contentAlignment = Alignment.Center,
            ) {
                // The icon carries the "Volver" description because the tap target around it has
                // no text.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Volver",
                    tint = GeoDesignSystem.Colors.textoPrincipal,
                    modifier = Modifier.size(22.dp),
                )
            }
            // Two equal-weight spacers split the free width evenly around LockupTramo. With the
            // touch-target-sized spacer on the right matching the arrow box on the left, it ends
            // up centered on the row.
            Spacer(Modifier.weight(1f))
            LockupTramo(24.dp)
            Spacer(Modifier.weight(1f))
            // Bloque que equilibra la flecha de la izquierda para dejar el lockup centrado.
            Spacer(Modifier.size(GeoDesignSystem.Spacing.minTouchTarget))
        }
        // Gap between the header row and the progress bar.
        Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))
        // Receives the same step index as the form, so the bar fills as steps advance or go back.
        BarraProgreso(paso)
    }
}

// Segmented progress bar: steps before the current one and the current one are filled.
@Composable
private fun BarraProgreso(pasoActual: Int) {

    // Three labels, as many as TOTAL_PASOS, and index i here is the same as paso.
    val pasos = listOf("Datos", "Vehículo", "Clave")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = GeoDesignSystem.Spacing.chico, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Example with pasoActual = 1: index 0 is completado, index 1 is activo, index 2 is
        // neither. The first two segments animate to full and the third stays empty.
        pasos.forEachIndexed { i, label ->
            val completado = i < pasoActual
            val activo = i == pasoActual
            // Each segment animates its fill fraction between 0 and 1 over 320 ms, so going back
            // one step drains the segment that was left.
            val progreso by animateFloatAsState(targetValue = if (completado || activo) 1f else 0f, animationSpec = tween(320),
                label = "progresoPaso")
            // Equal weights give the three segments the same width, with 6dp gaps from the Row's
            // spacing.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp))
                        .background(GeoDesignSystem.Colors.superficieAlta),
                    contentAlignment = Alignment.TopStart
                ) {
                    // fillMaxWidth(progreso) draws the filled portion as a fraction of the track
                    // width, from the start edge because of the TopStart alignment.
                    Box(
                        modifier = Modifier.fillMaxWidth(progreso).fillMaxHeight()
                            .clip(RoundedCornerShape(2.dp)).background(GeoDesignSystem.Colors.primario)
                    )
                }
                Spacer(modifier = Modifier.height(5.dp))
                // Only the active step's label takes primarioTexto. Completed and pending labels
                // share the muted color.
                Text(
                    text = label.uppercase(), color = if (activo) GeoDesignSystem.Colors.primarioTexto
                else GeoDesignSystem.Colors.textoMuteado, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 0.9.sp, maxLines = 1
                )
            }
        }
    }
}

/**
 * Password step and summary of the driver registration.
 */
@Composable
private fun PasoSeguridad(
    password: String,
    onPassword: (String) -> Unit,
    nombreCompleto: String,
    placa: String,
    vehiculo: String,
    color: String,
    habilitado: Boolean
) {
    // Starts hidden. The trailing button flips it, and esContrasena below is its inverse.
    var visible by remember { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.largo),
        horizontalAlignment = Alignment.Start
    ) {
        // tipoTeclado is Password, so CampoRegistro never turns on word capitalization, whether
        // the text is masked or shown.
        CampoRegistro(
            valor = password,
            onValueChange = onPassword,
            etiqueta = "Contraseña",
            icono = Icons.Default.Lock,
            textoPlaceholder = "Mínimo 6 caracteres",
            tipoTeclado = KeyboardType.Password,
            esContrasena = !visible,
            trailingIcon = {
                IconButton(onClick = { visible = !visible }) {
                    Icon(
                        imageVector = if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (visible) "Ocultar contraseña" else "Mostrar contraseña",
                        tint = GeoDesignSystem.Colors.textoTerciario
                    )
                }
            },
            textoAyuda = when {
                // An empty field shows no help line at all.
                password.isEmpty() -> null
                // Counts what is left up to 6. For example four characters typed gives "Faltan 2
                // caracteres".
                password.length < 6 -> "Faltan ${6 - password.length} caracteres"
                else -> "Contraseña válida"
            },
            esExito = password.length >= 6,
            habilitado = habilitado
        )

        // Summary card of the values that will be sent, built by the screen from the earlier
        // steps.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Heading above the card, drawn uppercase by EtiquetaGrupo.
            EtiquetaGrupo("Revisá tus datos")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(GeoDesignSystem.Shapes.tarjeta)
                    .background(GeoDesignSystem.Colors.superficieTarjeta)
                    .border(
                        GeoDesignSystem.Size.bordeFino,
                        GeoDesignSystem.Colors.bordeDivisor,
                        GeoDesignSystem.Shapes.tarjeta
                    )
                    .padding(GeoDesignSystem.Spacing.estandar),
                verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.medio),
                horizontalAlignment = Alignment.Start
            ) {
                // Blank values show an em dash, so every row keeps a visible value even when a
                // step was left empty.
                FilaConfirmacion("Conductor", nombreCompleto.ifBlank { "—" })
                FilaConfirmacion("Placa", placa.ifBlank { "—" }, mono = true)
                FilaConfirmacion("Vehículo", vehiculo.ifBlank { "—" })
                FilaConfirmacion("Color", color.ifBlank { "—" })
            }
        }
    }
}

@Composable
private fun FilaConfirmacion(etiqueta: String, valor: String, mono: Boolean = false) {
    // The label goes to the start and the value to the end. A long value is cut to one line with
    // an ellipsis.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(etiqueta, color = GeoDesignSystem.Colors.textoMuteado, fontSize = 13.sp)
        Spacer(Modifier.width(GeoDesignSystem.Spacing.medio))
        Text(valor, color = GeoDesignSystem.Colors.textoPrincipal, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default, textAlign = TextAlign.End, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun EtiquetaGrupo(texto: String) {
    // Draws the given text uppercase as a small muted bold label with wide letter spacing, and a
    // chico gap below it.
    Text(
        texto.uppercase(),
        modifier = Modifier.padding(bottom = GeoDesignSystem.Spacing.chico),
        color = GeoDesignSystem.Colors.textoMuteado,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.1.sp
    )
}

// Vehicle plate preview: a bordered box holding the country label and the plate text.
@Composable
internal fun VistaPreviaPlaca(placa: String) {
    // ── Clip de 8.dp y borde de 1.5.dp ──
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp)) // 8.dp de redondeo
            .background(GeoDesignSystem.Colors.placa)
            // 1.5.dp de grosor
            .border(
                width = 1.5.dp,
                color = GeoDesignSystem.Colors.sobrePlaca.copy(alpha = 0.45f),
                shape = RoundedCornerShape(8.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fixed country line across the top of the plate preview, smaller and at 75% alpha.
        Text(
            text          = "COLOMBIA",
            modifier      = Modifier.padding(top = 4.dp),
            color         = GeoDesignSystem.Colors.sobrePlaca.copy(alpha = 0.75f),
            fontSize      = 8.sp,
            fontWeight    = FontWeight.Bold,
            letterSpacing = 1.8.sp
        )
        // Shows placa exactly as given, in a large monospace face. The side padding also sets how
        // wide the preview is.
        Text(
            text          = placa,
            modifier      = Modifier.padding(start = 18.dp, top = 1.dp, end = 18.dp, bottom = 8.dp),
            color         = GeoDesignSystem.Colors.sobrePlaca,
            fontSize      = 26.sp,
            fontWeight    = FontWeight.Bold,
            fontFamily    = FontFamily.Monospace,
            letterSpacing = 2.sp
        )
    }
}

// Year selector: a bordered row that opens a dropdown menu of years.
@Composable
internal fun SelectorAnio(
    anio: String,
    anios: List<String>,
    onAnio: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Local open flag. It drives the menu, the border highlight and the arrow direction all at
    // once.
    var open by remember { mutableStateOf(false) }

    Column(modifier = modifier) {
        EtiquetaGrupo("Año")
        Box {
            // Acts as the field. While open, the border becomes 1.5dp in the primary color;
            // otherwise it is the thin divider border. The tap opens the menu only when enabled.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .clip(GeoDesignSystem.Shapes.boton)
                    .background(GeoDesignSystem.Colors.superficieTarjeta)
                    .border(
                        width = if (open) 1.5.dp else GeoDesignSystem.Size.bordeFino,
                        color = if (open) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.bordeDivisor,
                        shape = GeoDesignSystem.Shapes.boton,
                    )
                    .clickable(enabled = enabled) { open = true }
                    .padding(horizontal = GeoDesignSystem.Spacing.medio),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty anio shows "Elegir" in the muted color instead of a year.
                Text(
                    modifier = Modifier.weight(1f),
                    text = anio.ifEmpty { "Elegir" },
                    color = if (anio.isEmpty()) GeoDesignSystem.Colors.textoMuteado else GeoDesignSystem.Colors.textoPrincipal,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                )
                // The arrow points up while the menu is open and down while it is closed.
                Icon(
                    imageVector = if (open) Icons.Default.ArrowDropUp else Icons.Default.ArrowDropDown,
                    contentDescription = "Elegir año",
                    tint = GeoDesignSystem.Colors.textoSecundario,
                )
            }

            // Height is capped at 280dp so a long year list scrolls inside the menu.
            DropdownMenu(
                expanded = open,
                onDismissRequest = { open = false },
                modifier = Modifier
                    .background(GeoDesignSystem.Colors.superficieTarjeta)
                    .heightIn(max = 280.dp),
            ) {
                // Items keep the order of anios. The one equal to anio is drawn bold, and picking
                // any item reports it through onAnio and closes the menu.
                anios.forEach { opcion ->
                    DropdownMenuItem(
                        text = {
                            // The currently chosen year is highlighted
                            Text(
                                text = opcion,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = if (opcion == anio) FontWeight.Bold else FontWeight.Normal,
                            )
                        },
                        onClick = {
                            onAnio(opcion)
                            open = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * Labeled single-line field. The label is drawn above the box by EtiquetaGrupo, not inside the
 * border. It can mask the text, add leading and trailing icons, and show a help line colored by
 * esExito. Word capitalization turns on only for a plain Text keyboard with no masking.
 */
@Composable
internal fun CampoRegistro(
    etiqueta: String,
    valor: String,
    onValueChange: (String) -> Unit,
    textoPlaceholder: String,
    tipoTeclado: KeyboardType,
    modifier: Modifier = Modifier,
    icono: ImageVector? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    esContrasena: Boolean = false,
    monospace: Boolean = false,
    textoAyuda: String? = null,
    esExito: Boolean = false,
    habilitado: Boolean = true
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Etiqueta superior
        EtiquetaGrupo(etiqueta)

        // COMPONENTE FILA: Input Field Outlined
        OutlinedTextField(
            value = valor,
            onValueChange = onValueChange,
            enabled = habilitado,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp),
            textStyle = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default
            ),
            placeholder = {
                // Fuente monospace para placeholders cuando es código o datos técnicos
                Text(
                    text = textoPlaceholder,
                    style = TextStyle(
                        fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
                        fontSize = 14.sp
                    ),
                    color = GeoDesignSystem.Colors.textoInactivo
                )
            },
            leadingIcon = icono?.let {
                {
                    // The leading icon is composed only when icono is non-null; a null icono
                    // leaves leadingIcon null.
                    Icon(
                        imageVector = it,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = GeoDesignSystem.Colors.textoMuteado
                    )
                }
            },
            trailingIcon = trailingIcon,
            visualTransformation = if (esContrasena) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                capitalization = if (!esContrasena && tipoTeclado == KeyboardType.Text) KeyboardCapitalization.Words else KeyboardCapitalization.None,
                keyboardType = tipoTeclado
            ),
            singleLine = true,
            shape = GeoDesignSystem.Shapes.boton,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = GeoDesignSystem.Colors.textoPrincipal,
                unfocusedTextColor = GeoDesignSystem.Colors.textoPrincipal,
                focusedBorderColor = GeoDesignSystem.Colors.primario,
                unfocusedBorderColor = GeoDesignSystem.Colors.bordeDivisor,
                focusedContainerColor = GeoDesignSystem.Colors.superficieTarjeta,
                unfocusedContainerColor = GeoDesignSystem.Colors.superficieTarjeta,
                disabledContainerColor = GeoDesignSystem.Colors.superficieAlta,
                cursorColor = GeoDesignSystem.Colors.primario
            )
        )

        // MICROTEXTOS DE AYUDA Y FEEDBACK DE VALIDACIÓN
        if (textoAyuda != null) {
            // The help line is drawn only when textoAyuda is non-null. It takes the success color
            // when esExito is true and the muted color otherwise.
            Text(
                text = textoAyuda,
                color = if (esExito) GeoDesignSystem.Colors.exito else GeoDesignSystem.Colors.textoMuteado,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
        }
    }
}

/**
 * Chip seleccionable emulando radio buttons elegantes para el formulario
 */
@Composable
internal fun ChipSeleccionable(
    texto: String,
    seleccionado: Boolean,
    onClick: () -> Unit
) {
    // The pill is at least the minimum touch target tall. clip comes before background, border and
    // clickable, so the fill and the click ripple stay inside the pill shape. The selected state
    // fills and outlines it in the primary color.
    Box(
        modifier = Modifier
            .heightIn(min = GeoDesignSystem.Spacing.minTouchTarget)
            .clip(GeoDesignSystem.Shapes.pildora)
            .background(
                if (seleccionado) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.superficieTarjeta
            )
            .border(
                width = GeoDesignSystem.Size.bordeFino,
                color = if (seleccionado) GeoDesignSystem.Colors.primario else GeoDesignSystem.Colors.bordeDivisor,
                shape = GeoDesignSystem.Shapes.pildora
            )
            .clickable(onClick = onClick)
            .padding(horizontal = GeoDesignSystem.Spacing.estandar),
        contentAlignment = Alignment.Center
    ) {
        // The text is bold on the primary fill when selected, medium-weight secondary text
        // otherwise, and kept to one line.
        Text(
            text = texto,
            fontSize = 13.sp,
            fontWeight = if (seleccionado) FontWeight.Bold else FontWeight.Medium,
            color = if (seleccionado) GeoDesignSystem.Colors.textoSobreColor else GeoDesignSystem.Colors.textoSecundario,
            maxLines = 1
        )
    }
}

// Circular color swatch with its name below; a check mark marks the selected one.
@Composable
internal fun SelectorColorVehiculo(
    opcion: ColorVehiculoOpcion,
    seleccionado: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The whole column, swatch and name together, is the click target.
    Column(
        modifier = modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(opcion.muestra)
                .border(
                    width = when {
                        // Selection wins over borde: a selected swatch always gets the 3
                        // dp primary ring, an unselected one gets a 1 dp divider-colored ring only
                        // when borde is set, and none otherwise.
                        seleccionado -> 3.dp
                        opcion.borde -> 1.dp
                        else -> 0.dp
                    },
                    color = if (seleccionado) {
                        GeoDesignSystem.Colors.primario
                    } else {
                        GeoDesignSystem.Colors.bordeDivisor
                    },
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The check appears only on the selected swatch.
            if (seleccionado) {
                // The check's tint comes from claro, black when true and white otherwise,
                // not from the swatch color.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (opcion.claro) Color.Black else Color.White
                )
            }
        }

        // Gap between the swatch and its name.
        Spacer(Modifier.height(5.dp))

        // The name is bold in the main text color when selected, and muted otherwise.
        Text(
            text = opcion.nombre,
            color = if (seleccionado) {
                GeoDesignSystem.Colors.textoPrincipal
            } else {
                GeoDesignSystem.Colors.textoMuteado
            },
            fontSize = 10.sp,
            fontWeight = if (seleccionado) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}
