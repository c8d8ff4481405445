/*
 * Renders the taximeter fare settings screen. Seven text drafts are seeded from the view model's
 * state flows and edited locally. They are validated on every recomposition, previewed in a
 * sample-ride card, and sent to guardarTarifas only when all are valid and at least one differs
 * from its remote value. AjustesTaximetroScreen owns all of this state and derives the parsed
 * numbers, per-field errors and save flags from it; the child composables only read values or
 * write back through the MutableState they receive. CampoTarifa filters keystrokes before they
 * reach a draft, errorTarifa produces the message it shows, and SimuladorCarrera prices the sample
 * ride from the same parsed numbers.
 */
package com.example.geodriver.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.geodriver.core.TaximetroEngine
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.GeoMensaje
import com.example.geodriver.ui.theme.TipoMensaje

// Configuración de tarifas del taxímetro.
//
// Los valores salen de los flujos del ViewModel (banderazoFlow, minimoFlow,
// porKmFlow, porMinutoFlow, recargoFpFlow, recargoDomFlow, recargoNoctFlow) y se
// guardan con guardarTarifas(...).

// Escenario fijo del simulador de carrera.
private const val KM_EJEMPLO = 3.0
/**
 * The sample ride uses these distance and time figures, but the heading text and the "3 km" and
 * "10 min" labels in SimuladorCarrera spell the same numbers out literally, so changing a constant
 * also means changing those strings.
 */
private const val MIN_EJEMPLO = 10.0

/**
 * Holds every piece of screen state: remote values, editable string drafts, parsed numbers,
 * per-field errors and the success flag. Children get these as plain values or MutableState and
 * never call the view model; the only write back is guardarTarifas from the bottom button.
 */
@Composable
fun AjustesTaximetroScreen(authViewModel: AuthViewModel, navController: NavController) {
    // Los valores remotos del ViewModel son la fuente de verdad.
    val banderazoRemoto by authViewModel.banderazoFlow.collectAsState()
    val minimoRemoto by authViewModel.minimoFlow.collectAsState()
    val porKmRemoto by authViewModel.porKmFlow.collectAsState()
    val porMinutoRemoto by authViewModel.porMinutoFlow.collectAsState()
    val recargoFpRemoto by authViewModel.recargoFpFlow.collectAsState()
    val recargoDomRemoto by authViewModel.recargoDomFlow.collectAsState()
    val recargoNoctRemoto by authViewModel.recargoNoctFlow.collectAsState()

    // Borrador local: el operador ajusta el texto sin tocar el ViewModel hasta guardar.
    // remember(remoto): si el valor remoto cambia, el borrador vuelve a arrancar de ahí.
    val banderazo = remember(banderazoRemoto) { mutableStateOf(banderazoRemoto) }
    // This is plain remember rather than rememberSaveable, so an unsaved draft lasts only as long
    // as this composition does.
    val minimo = remember(minimoRemoto) { mutableStateOf(minimoRemoto) }
    val porKm = remember(porKmRemoto) { mutableStateOf(porKmRemoto) }
    val porMinuto = remember(porMinutoRemoto) { mutableStateOf(porMinutoRemoto) }
    val recargoFp = remember(recargoFpRemoto) { mutableStateOf(recargoFpRemoto) }
    val recargoDom = remember(recargoDomRemoto) { mutableStateOf(recargoDomRemoto) }
    val recargoNoct = remember(recargoNoctRemoto) { mutableStateOf(recargoNoctRemoto) }
    // Not keyed on any remote value, so a draft reset does not clear it. The save click sets it to
    // true and the LaunchedEffect in the bottom bar sets it back to false three seconds later.
    val guardadoExitoso = remember { mutableStateOf(false) }

    // ── Validación por campo ────────────────────────────────────────────────────
    val nBanderazo = banderazo.value.toDoubleOrNull()
    // These are reparsed from the drafts on every recomposition. An empty field, or text that is
    // not a number, yields null, which errorTarifa turns into the "write a number" message.
    val nMinimo = minimo.value.toDoubleOrNull()
    val nPorKm = porKm.value.toDoubleOrNull()
    val nPorMinuto = porMinuto.value.toDoubleOrNull()
    val nFp = recargoFp.value.toDoubleOrNull()
    val nDom = recargoDom.value.toDoubleOrNull()
    val nNoct = recargoNoct.value.toDoubleOrNull()

    // Banderazo, per-km, per-minute and the minimum must be above zero. The three surcharges may
    // be zero, so writing 0 turns a surcharge off without failing validation.
    val errBanderazo = errorTarifa(nBanderazo, mayorQueCero = true)
    val errPorKm = errorTarifa(nPorKm, mayorQueCero = true)
    val errPorMinuto = errorTarifa(nPorMinuto, mayorQueCero = true)
    val errFp = errorTarifa(nFp, mayorQueCero = false)
    val errDom = errorTarifa(nDom, mayorQueCero = false)
    val errNoct = errorTarifa(nNoct, mayorQueCero = false)
    // The minimum's own range check runs first; the comparison with the banderazo runs only when
    // that check passes and both numbers parsed. Example: banderazo 50 and mínimo 40 gives the
    // below-banderazo error, while a blank banderazo skips the comparison and leaves only the
    // banderazo's own error.
    val errMinimo = errorTarifa(nMinimo, mayorQueCero = true)
        ?: if (nMinimo != null && nBanderazo != null && nMinimo < nBanderazo) {
            "El mínimo no puede ser menor que el banderazo"
        } else null

    val todoValido = listOf(
        errBanderazo, errMinimo, errPorKm, errPorMinuto,
        errFp, errDom, errNoct
    ).all { it == null }

    // Compares the raw strings, not the numbers. With a remote "50", typing "50.0" counts as a
    // change and enables saving even though the fare is the same. The flag only clears when the
    // drafts and the remote strings match again.
    val hayCambios = banderazo.value != banderazoRemoto ||
        minimo.value != minimoRemoto ||
        porKm.value != porKmRemoto ||
        porMinuto.value != porMinutoRemoto ||
        recargoFp.value != recargoFpRemoto ||
        recargoDom.value != recargoDomRemoto ||
        recargoNoct.value != recargoNoctRemoto

    val puedeGuardar = todoValido && hayCambios
    val fondoPantalla = GeoDesignSystem.Colors.fondoPantalla

    Scaffold(
        // El botón "Guardar" va en bottomBar para quedar anclado abajo; el contenido
        // recibe del Scaffold solo el padding que queda entre las dos barras.
        topBar = {
            // Barra superior: botón volver a la izquierda + título.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(
                        horizontal = GeoDesignSystem.Spacing.chico,
                        vertical = 6.dp
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The clip runs before clickable so the press ripple stays inside the circle. A
                // tap pops this screen off the navigation back stack.
                Box(
                    modifier = Modifier
                        .size(GeoDesignSystem.Spacing.minTouchTarget)
                        .clip(CircleShape)
                        .clickable { navController.popBackStack() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Volver",
                        modifier = Modifier.size(22.dp),
                        tint = GeoDesignSystem.Colors.textoPrincipal
                    )
                }
                Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
                Text("Tarifas del taxímetro", style = GeoDesignSystem.Typography.tituloDestacado)
            }
        },
        bottomBar = {
            // Pie de acción fijo. navigationBarsPadding() lleva el botón por encima de la
            // barra de gestos/navegación.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(fondoPantalla)
                    .navigationBarsPadding()
                    .padding(GeoDesignSystem.Spacing.estandar)
            ) {
                // Mensaje de éxito tras guardar; se borra solo al rato.
                GeoMensaje(if (guardadoExitoso.value) "Tarifas guardadas" else "", TipoMensaje.EXITO)
                // The timer lives inside this branch, so it is part of composition only while the
                // flag is true. Setting the flag to false removes the effect along with the
                // spacer.
                if (guardadoExitoso.value) {
                    // The key is always true inside this branch, so a second save within the three
                    // seconds does not restart the timer. The message disappears three seconds
                    // after the first save.
                    LaunchedEffect(guardadoExitoso.value) {
                        kotlinx.coroutines.delay(3000L)
                        guardadoExitoso.value = false
                    }
                    Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))
                }
                // Si hay cambios pero algo no cierra, se avisa antes de guardar.
                if (hayCambios && !todoValido) {
                    // Shown only after an edit that fails validation; invalid values that came
                    // from the view model and were never touched do not trigger it.
                    GeoMensaje(
                        "Revisá los campos marcados antes de guardar.",
                        TipoMensaje.ADVERTENCIA
                    )
                    Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))
                }

                // El botón se activa SOLO con todo válido y con algo que guardar. Así
                // un mínimo menor al banderazo no puede pegarse al taxímetro por error.
                // Desactivado queda superficieAlta + texto muteado.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(GeoDesignSystem.Size.botonAlto)
                        .clip(GeoDesignSystem.Shapes.boton)
                        .background(
                            if (puedeGuardar) GeoDesignSystem.Colors.primario
                            else GeoDesignSystem.Colors.superficieAlta
                        )
                        .clickable(enabled = puedeGuardar) {
                            authViewModel.guardarTarifas(
                                nBanderazo!!, nMinimo!!, nPorKm!!, nPorMinuto!!,
                                nFp!!, nDom!!, nNoct!!
                            )
                            // The flag is set right after the call returns, without waiting for
                            // any result from the view model.
                            guardadoExitoso.value = true
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Uses the same puedeGuardar test as the background so the icon and the label
                    // always match the button's enabled look.
                    val textoColor = if (puedeGuardar) {
                        GeoDesignSystem.Colors.textoSobreColor
                    } else {
                        GeoDesignSystem.Colors.textoMuteado
                    }
                    Icon(
                        Icons.Default.Save, null,
                        modifier = Modifier.size(19.dp),
                        tint = textoColor
                    )
                    Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
                    Text(
                        when {
                            // Order matters here. With no edits the label reads as saved even if
                            // the stored values would fail validation; the "needs correcting" text
                            // appears only once something differs.
                            !hayCambios -> "Todo guardado"
                            !todoValido -> "Hay datos por corregir"
                            else -> "Guardar tarifas"
                        },
                        color = textoColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        containerColor = fondoPantalla
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = GeoDesignSystem.Spacing.estandar),
            verticalArrangement = Arrangement.spacedBy(GeoDesignSystem.Spacing.largo)
        ) {
            Spacer(Modifier.height(GeoDesignSystem.Spacing.extraChico))

            // Simulador primero: CUÁNTO le cobras de verdad a un cliente. Se
            // recalcula con los números que están ESCRITOS aunque todavía no se
            // hayan guardado, así el operador ve el efecto antes de comprometerse.
            SimuladorCarrera(nBanderazo, nMinimo, nPorKm, nPorMinuto)

            // Bloque draws the header and the card. The lambda runs inside the card's Column,
            // which is why the content functions are ColumnScope extensions.
            Bloque("Tarifa base", Icons.Default.AttachMoney) {
                // Each field gets its draft MutableState and its error. Typing writes straight
                // into screen state, and that triggers the parsing and validation above on the
                // next recomposition.
                TarifasBasicasContenido(errBanderazo, banderazo, errMinimo, minimo, errPorKm, porKm, errPorMinuto, porMinuto)
            }

            Bloque("Recargos", Icons.Default.AddCircle) {
                RecargosContenido(errFp, recargoFp, errDom, recargoDom, errNoct, recargoNoct)
            }

            GeoMensaje(
                "Los cambios de tarifa aplican desde la próxima carrera. La que esté " +
                    "corriendo termina con la tarifa con la que arrancó.",
                TipoMensaje.INFO
            )
            Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))
        }
    }
}

// ── Simulador de carrera ────────────────────────────────────────────────────────
// Tarjeta con el precio de una carrera de ejemplo calculado con las tarifas
// escritas: banderazo + km + minutos. Si el total queda por debajo del mínimo, se
// cobra el mínimo y se avisa con el monto que habría dado. El número anima cuando
// cambia.
@Composable
private fun SimuladorCarrera(banderazo: Double?, minimo: Double?, porKm: Double?, porMinuto: Double?) {
    // The sample price counts as real only when all four base values parsed; surcharges are never
    // part of it.
    val completo = banderazo != null && minimo != null && porKm != null && porMinuto != null
    // Se calcula siempre, con 0 en los campos vacíos.
    val valorKm = (porKm ?: 0.0) * KM_EJEMPLO
    // Example: porMinuto 5 gives 10 × 5 = 50.
    val valorMinutos = MIN_EJEMPLO * (porMinuto ?: 0.0)
    // With banderazo 50 the raw total is 50 + 60 + 50 = 160.
    val crudo = (banderazo ?: 0.0) + valorKm + valorMinutos
    // Requiring completo means a missing mínimo never triggers this. With mínimo 200 the raw 160
    // falls short and the minimum applies; with mínimo 150 it does not.
    val aplicaMinimo = completo && crudo < (minimo ?: 0.0)
    // minimo!! has a value because aplicaMinimo implies completo. The big number animates toward
    // this price over 400 ms as a Float, so during an edit it passes through in-between values
    // while the breakdown lines jump straight to the new ones.
    val precio = if (aplicaMinimo) minimo!! else crudo
    // 0f mientras la tarifa base está incompleta.
    val animado = animateFloatAsState(
        targetValue = if (completo) precio.toFloat() else 0f,
        animationSpec = tween(400),
        label = "totalEjemplo"
    ).value

    // The clip runs before the background so the dark fill follows the panel shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GeoDesignSystem.Shapes.panel)
            .background(GeoDesignSystem.Colors.navFondo)
            .padding(GeoDesignSystem.Spacing.estandar)
    ) {
        // Rótulo pequeño + escenario fijo: el operador entiende QUÉ está viendo y
        // puede comparar el precio entre ajustes sin que el escenario cambie solo.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Calculate, null,
                modifier = Modifier.size(15.dp),
                tint = GeoDesignSystem.Colors.éxitoRelleno
            )
            Spacer(Modifier.width(6.dp))
            // This literal repeats KM_EJEMPLO and MIN_EJEMPLO and does not read them.
            Text(
                "SI HACÉS UNA CARRERA DE 3 KM EN 10 MINUTOS",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.9.sp
            )
        }
        Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))

        // While the base fare is incomplete, a prompt replaces the number, the breakdown and the
        // minimum warning, so the animated 0 is never shown as a price.
        if (!completo) {
            Text(
                "Completá la tarifa base para ver el cálculo.",
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 13.sp
            )
        } else {
            // Monto grande con la fuente digital.
            Text(
                TaximetroEngine.formatearValor(animado.toDouble()),
                color = GeoDesignSystem.Colors.éxitoRelleno,
                fontSize = 46.sp,
                fontFamily = GeoDesignSystem.Typography.digital,
                letterSpacing = 2.sp,
                maxLines = 1
            )
            Spacer(Modifier.height(GeoDesignSystem.Spacing.medio))

            // banderazo!! has a value in this branch because completo is true.
            LineaCalculo("Banderazo", banderazo!!)
            // The breakdown always shows the raw parts, so when the minimum applies they add up to
            // crudo, not to the large number above.
            LineaCalculo("3 km", valorKm)
            LineaCalculo("10 min", valorMinutos)

            // Appears only together with the full price, never while the base fare is incomplete.
            if (aplicaMinimo) {
                Spacer(Modifier.height(GeoDesignSystem.Spacing.chico))
                // Aviso: el crudo quedaba debajo del mínimo y se cobra el mínimo.
                Row(
                    modifier = Modifier
                        .clip(GeoDesignSystem.Shapes.chip)
                        .background(GeoDesignSystem.Colors.ambarRelleno.copy(alpha = 0.18f))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.Warning, null,
                        modifier = Modifier.size(13.dp),
                        tint = GeoDesignSystem.Colors.ambarRelleno
                    )
                    Spacer(Modifier.width(5.dp))
                    // Shows the raw total so the operator sees how far it fell below the minimum,
                    // for example 160 against a mínimo of 200.
                    Text(
                        "Daría ${TaximetroEngine.formatearValor(crudo)}, así que se cobra el mínimo",
                        color = GeoDesignSystem.Colors.ambarRelleno,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * Draws one breakdown row, with the label on the left and the amount on the right. The amount is
 * formatted through TaximetroEngine.formatearValor, the same formatter the large total uses, and
 * set in a monospace font.
 */
@Composable
private fun LineaCalculo(etiqueta: String, valor: Double) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(etiqueta, color = Color.White.copy(alpha = 0.5f), fontSize = 12.5.sp)
        Text(
            TaximetroEngine.formatearValor(valor),
            color = Color.White.copy(alpha = 0.78f),
            fontSize = 12.5.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Checks run in order and the first failing message is returned, or null when the value is
 * acceptable. Null and negative values fail for every field, zero fails only when mayorQueCero is
 * set, and anything above one million fails for every field. Examples: 0 passes with mayorQueCero
 * false and fails with true; 1000000 passes and 1000000.5 is too high.
 */
private fun errorTarifa(valor: Double?, mayorQueCero: Boolean): String? = when {
    valor == null -> "Escribí un número"
    valor < 0.0 -> "No puede ser negativo"
    // Negatives were caught above, so zero is the only value left for this test.
    mayorQueCero && valor <= 0.0 -> "Tiene que ser mayor que cero"
    // The input filter allows up to nine digits, so a value such as 999999999 can be typed; it is
    // stopped here.
    valor > 1e6 -> "Ese valor es demasiado alto"
    else -> null
}

// ── Bloques ─────────────────────────────────────────────────────────────────────
@Composable
private fun Bloque(titulo: String, icono: ImageVector, contenido: @Composable ColumnScope.() -> Unit) {
    // A header row with a tinted icon tile and an upper-cased title sits above a bordered card.
    // The clip runs before the background and the border, so both follow the panel shape.
    Column {
        Row(
            Modifier.padding(bottom = GeoDesignSystem.Spacing.chico),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(GeoDesignSystem.Colors.primarioFondo),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    icono, null,
                    modifier = Modifier.size(16.dp),
                    tint = GeoDesignSystem.Colors.primario
                )
            }
            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
            Text(
                titulo.uppercase(),
                color = GeoDesignSystem.Colors.textoMuteado,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(GeoDesignSystem.Shapes.panel)
                .background(GeoDesignSystem.Colors.superficieTarjeta)
                .border(GeoDesignSystem.Size.bordeFino, GeoDesignSystem.Colors.bordeDivisor, GeoDesignSystem.Shapes.panel)
        ) {
            // Runs with the card Column as receiver, so the fields and divisors stack vertically
            // inside the border.
            contenido()
        }
    }
}

/**
 * A hairline between fields. It is inset on the left by the same standard spacing the fields use,
 * so it lines up with the field text rather than the card edge.
 */
@Composable
private fun Divisor() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = GeoDesignSystem.Spacing.estandar)
            .height(GeoDesignSystem.Size.bordeFino)
            .background(GeoDesignSystem.Colors.bordeDivisor)
    )
}

// Campo de tarifa. La validación se muestra AL INSTANTE mientras se escribe.
@Composable
private fun CampoTarifa(
    etiqueta: String,
    detalle: String,
    valor: String,
    unidad: String,
    error: String?,
    onCambio: (String) -> Unit
) {
    val hayError = error != null
    Column(
        Modifier
            .fillMaxWidth()
            .padding(
                horizontal = GeoDesignSystem.Spacing.estandar,
                vertical = GeoDesignSystem.Spacing.medio
            )
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label and detail take the remaining width through weight; the text field to the
            // right keeps a fixed 128dp.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    etiqueta,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = GeoDesignSystem.Colors.textoPrincipal,
                    maxLines = 1
                )
                Text(
                    detalle,
                    fontSize = 11.5.sp,
                    color = GeoDesignSystem.Colors.textoMuteado,
                    maxLines = 1
                )
            }
            Spacer(Modifier.width(GeoDesignSystem.Spacing.chico))
            // Shows the string passed in, so the display follows whatever the caller's state holds
            // after onCambio; if onCambio is not called, the text does not change.
            OutlinedTextField(
                value = valor,
                // Solo dígitos y un punto decimal, hasta 9 caracteres.
                onValueChange = { nuevo ->
                    val limpio = nuevo.filter { it.isDigit() || it == '.' }
                    if (limpio.count { it == '.' } <= 1 &&
                        limpio.length <= 9
                    ) {
                        // When the cleaned text has a second dot or is longer than nine
                        // characters, onCambio is skipped and the field keeps its previous value.
                        // Any other character is dropped silently, so typing "1,5" yields "15".
                        // Because only digits and dots pass, no minus sign or exponent reaches the
                        // parser.
                        onCambio(limpio)
                    }
                },
                modifier = Modifier.width(128.dp),
                textStyle = TextStyle(
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = GeoDesignSystem.Colors.textoPrincipal,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.End
                ),
                suffix = {
                    Text(unidad, fontSize = 11.sp, color = GeoDesignSystem.Colors.textoMuteado)
                },
                isError = hayError,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = GeoDesignSystem.Shapes.chip,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = GeoDesignSystem.Colors.primario,
                    unfocusedBorderColor = GeoDesignSystem.Colors.bordeDivisor,
                    errorBorderColor = GeoDesignSystem.Colors.alertaPeligro,
                    focusedContainerColor = GeoDesignSystem.Colors.superficieAlta,
                    unfocusedContainerColor = GeoDesignSystem.Colors.superficieAlta,
                    errorContainerColor = GeoDesignSystem.Colors.alertaClaro,
                    cursorColor = GeoDesignSystem.Colors.primario
                )
            )
        }
        // Error justo debajo del campo.
        if (error != null) {
            // This row appears only while the error is non-null, so it shows and hides as the user
            // types.
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.ErrorOutline, null,
                    modifier = Modifier.size(14.dp),
                    tint = GeoDesignSystem.Colors.alertaPeligro
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    error,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    color = GeoDesignSystem.Colors.alertaPeligro
                )
            }
        }
    }
}

/** Los cuatro campos de tarifa base: banderazo, mínimo, por km y por minuto. */
@Composable
internal fun ColumnScope.TarifasBasicasContenido(
    errBanderazo: String?,
    banderazo: MutableState<String>,
    errMinimo: String?,
    minimo: MutableState<String>,
    errPorKm: String?,
    porKm: MutableState<String>,
    errPorMinuto: String?,
    porMinuto: MutableState<String>
) {
    // Each lambda writes the filtered text into its draft; the screen then recomputes validation,
    // the save flags and the simulator from it.
    CampoTarifa(
        "Banderazo",
        "Lo que arranca marcando",
        banderazo.value,
        "$",
        errBanderazo,
        { banderazo.value = it }
    )

    // Divisors sit only between fields, so the card has none at its top or bottom edge.
    Divisor()

    // Tarifa mínima: el piso.
    CampoTarifa(
        "Costo mínimo",
        "Lo menos que se puede cobrar",
        minimo.value,
        "$",
        errMinimo,
        { minimo.value = it }
    )

    Divisor()

    CampoTarifa(
        "Por kilómetro",
        "Por cada km recorrido",
        porKm.value,
        "$/km",
        errPorKm,
        { porKm.value = it }
    )

    Divisor()

    CampoTarifa(
        "Por minuto",
        "Por cada minuto de carrera",
        porMinuto.value,
        "$/min",
        errPorMinuto,
        { porMinuto.value = it }
    )
}

/** Los recargos opcionales: fin de período, domicilio y nocturno. */
@Composable
internal fun ColumnScope.RecargosContenido(
    errFp: String?,
    recargoFp: MutableState<String>,
    errDom: String?,
    recargoDom: MutableState<String>,
    errNoct: String?,
    recargoNoct: MutableState<String>
) {
    // Surcharge fields accept zero because their errors come from errorTarifa with mayorQueCero
    // false.
    CampoTarifa(
        "Fin de período",
        "Fuera del horario normal",
        recargoFp.value,
        "$",
        errFp,
        { recargoFp.value = it }
    )

    Divisor()

    CampoTarifa(
        "Domicilio",
        "Cuando lo recogés en la puerta",
        recargoDom.value,
        "$",
        errDom,
        { recargoDom.value = it }
    )

    Divisor()

    CampoTarifa(
        "Nocturno",
        "Después de la hora de corte",
        recargoNoct.value,
        "$",
        errNoct,
        { recargoNoct.value = it }
    )
}
