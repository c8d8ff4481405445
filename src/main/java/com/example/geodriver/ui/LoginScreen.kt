/*
 * Renders a login form that checks for blank input locally and then sends phone and password to
 * `authViewModel.loginConBackend`. The callback's optional error string picks one of three
 * outcomes: the success callback, a blocked-account dialog, or an inline error message. Local
 * remembered state links the pieces. `cargando` locks the form while a request is pending,
 * `errorMensaje` controls the error styling and clears on any edit, and a non-null `motivoBloqueo`
 * shows `DialogoCuentaBloqueada`. That dialog classifies the message by substring. Three support
 * entry points open a prefilled WhatsApp chat through `abrirWhatsAppAdmin`.
 */
package com.example.geodriver.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.geodriver.ui.theme.GeoDesignSystem
import com.example.geodriver.ui.theme.GeoPantallaBase

/**
 * Digits inserted directly into the wa.me path by `abrirWhatsAppAdmin`. The forgot-password link,
 * the support button and the blocked-account dialog all share this one recipient.
 */
private const val WHATSAPP_ADMIN = "573000000000"

/**
 * Pantalla de inicio de sesión.
 *
 * Estructura: marca arriba, formulario (celular/contraseña), botón principal,
 * enlaces secundarios (registrarse, olvidé mi contraseña, contactar al
 * administrador por WhatsApp), y modal contextual cuando la cuenta está
 * bloqueada (pendiente/suspendida/vencida).
 */
@Composable
fun LoginScreen(
    authViewModel: AuthViewModel,
    onLoginSuccess: () -> Unit,
    onNavigateToRegistro: () -> Unit
) {
    // Read here during composition because `LocalContext.current` cannot be read inside the click
    // lambdas, which run outside composition; they capture this value instead.
    val context = LocalContext.current
    // Raw text exactly as typed, spaces included. It is passed to the backend without any
    // normalisation. Like the other `remember` values, it survives recomposition but not a
    // configuration change.
    var telefono by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Affects only how the password is drawn; the stored `password` text never changes when this
    // toggles.
    var passwordVisible by remember { mutableStateOf(false) }
    // An empty string means no error. Any non-empty value turns on `isError` for both fields and
    // shows the red message row above the button.
    var errorMensaje by remember { mutableStateOf("") }
    // True from submit until the backend callback runs. It disables both fields and the main
    // button, so a second request cannot start while one is pending.
    var cargando by remember { mutableStateOf(false) }
    // null → login normal | String → mensaje de bloqueo (modal)
    var motivoBloqueo by remember { mutableStateOf<String?>(null) }

    GeoPantallaBase {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .widthIn(max = 480.dp)
                .padding(horizontal = GeoDesignSystem.Spacing.chico),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.extraLargo))

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start
            ) {
                // `wrapContentWidth(Alignment.Start)` keeps the 34.dp lockup at its natural width,
                // pinned to the left edge of the full-width column.
                LockupTramo(size = 34.dp, modifier = Modifier.wrapContentWidth(Alignment.Start))
                Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.largo))
                Text(
                    text = "Bienvenido de nuevo",
                    color = GeoDesignSystem.Colors.textoPrincipal,
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Inicia sesión para conectarte al radar",
                    color = GeoDesignSystem.Colors.textoSecundario,
                    fontSize = 14.sp
                )
            }

            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.extraLargo))

            EtiquetaCampo(texto = "Número de celular")
            // Typing here clears `errorMensaje`, so the red state disappears as soon as the user
            // edits. `KeyboardType.Phone` only chooses the on-screen keypad and does not filter
            // input, so pasted letters are kept.
            OutlinedTextField(
                value = telefono,
                onValueChange = { telefono = it; errorMensaje = "" },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 58.dp),
                enabled = !cargando,
                textStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace),
                placeholder = {
                    Text("300 123 45 67", fontSize = 16.sp, color = GeoDesignSystem.Colors.textoMuteado)
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Phone,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = GeoDesignSystem.Colors.textoMuteado
                    )
                },
                isError = errorMensaje.isNotEmpty(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                shape = GeoDesignSystem.Shapes.boton,
                colors = coloresCampoLogin()
            )

            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.estandar))

            EtiquetaCampo(texto = "Contraseña")
            // The trailing button flips `passwordVisible`. This switches `visualTransformation`
            // between `PasswordVisualTransformation` (masked) and `None` (plain text).
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; errorMensaje = "" },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 58.dp),
                enabled = !cargando,
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = GeoDesignSystem.Colors.textoMuteado
                    )
                },
                trailingIcon = {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        // The icon shows the action, not the current state: `VisibilityOff`
                        // appears while the password is visible.
                        Icon(
                            imageVector = if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = null,
                            tint = GeoDesignSystem.Colors.textoMuteado
                        )
                    }
                },
                isError = errorMensaje.isNotEmpty(),
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = GeoDesignSystem.Shapes.boton,
                colors = coloresCampoLogin()
            )

            // Opens the admin chat with a password-recovery message. It has no `enabled` check, so
            // it stays clickable while `cargando` is true. Padding is placed after `clickable`, so
            // the touch area includes it.
            Text(
                text = "¿Olvidaste tu contraseña?",
                modifier = Modifier
                    .align(Alignment.End)
                    .clip(GeoDesignSystem.Shapes.chip)
                    .clickable { abrirWhatsAppAdmin(context, "Hola, olvidé mi contraseña de Tramo y necesito recuperarla.") }
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                color = GeoDesignSystem.Colors.primario,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )

            // Error inline (si procede)
            if (errorMensaje.isNotEmpty()) {
                // Drawn only when `errorMensaje` is non-empty. It holds either a local validation
                // message or the backend's non-blocking error text.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(GeoDesignSystem.Shapes.chip)
                        .background(GeoDesignSystem.Colors.alertaClaro)
                        .padding(horizontal = GeoDesignSystem.Spacing.medio, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.ErrorOutline,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = GeoDesignSystem.Colors.alertaPeligro
                    )
                    Spacer(modifier = Modifier.width(GeoDesignSystem.Spacing.chico))
                    Text(
                        text = errorMensaje,
                        color = GeoDesignSystem.Colors.alertaPeligro,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.medio))
            } else {
                Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.chico))
            }

            // Botón principal de inicio de sesión
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(GeoDesignSystem.Size.botonAlto)
                    .clip(GeoDesignSystem.Shapes.boton)
                    .background(
                        if (cargando) GeoDesignSystem.Colors.primario.copy(alpha = 0.55f)
                        else GeoDesignSystem.Colors.primario
                    )
                    .clickable(enabled = !cargando) {
                    // Checks run in order and stop at the first failure. With both fields blank,
                    // only the phone message is shown. `isBlank` also rejects input made only of
                    // spaces, such as "   ".
                    if (telefono.isBlank()) {
                        errorMensaje = "Ingresa tu número de celular"
                    } else if (password.isBlank()) {
                        errorMensaje = "Ingresa tu contraseña"
                    } else {
                        // The old message is cleared before the request, so a stale error is not
                        // shown beside the spinner.
                        errorMensaje = ""
                        cargando = true
                        // The callback receives null on success or an error string. `cargando` is
                        // reset before branching, so every outcome unlocks the form again.
                        authViewModel.loginConBackend(telefono, password) { error ->
                            cargando = false
                            when {
                                error == null -> onLoginSuccess()
                                // Blocked accounts are marked by a prefix. For example,
                                // "BLOQUEO::Cuenta suspendida" becomes `motivoBloqueo = "Cuenta
                                // suspendida"`, which opens the dialog with its suspended style. A
                                // bare "BLOQUEO::" gives an empty reason; the dialog still opens,
                                // with the generic style and an empty body. This branch leaves
                                // `errorMensaje` empty, so the fields show no error.
                                error.startsWith("BLOQUEO::") -> {
                                    motivoBloqueo = error.removePrefix("BLOQUEO::")
                                }
                                else -> errorMensaje = error
                            }
                        }
                    }
                },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While a request is pending, the label is replaced by a spinner and the
                // background drops to 55% alpha of `primario`.
                if (cargando) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = GeoDesignSystem.Colors.textoSobreColor,
                        strokeWidth = 2.5.dp
                    )
                } else {
                    Text(
                        text = "Iniciar sesión",
                        color = GeoDesignSystem.Colors.textoSobreColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.largo))

            // Encabezado del bloque de soporte
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both dividers have weight 1f, so they split the width left over by the text
                // equally and keep it centred.
                HorizontalDivider(modifier = Modifier.weight(1f), color = GeoDesignSystem.Colors.bordeDivisor)
                Text(
                    text = "¿problemas para entrar?",
                    modifier = Modifier.padding(horizontal = GeoDesignSystem.Spacing.medio),
                    color = GeoDesignSystem.Colors.textoMuteado,
                    fontSize = 12.sp
                )
                HorizontalDivider(modifier = Modifier.weight(1f), color = GeoDesignSystem.Colors.bordeDivisor)
            }

            // The support button below uses `BotonSocial` and sends a general "problems signing
            // in" message to the same admin number.
            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.estandar))

            // Botón único: contactar al administrador por WhatsApp
            BotonSocial(
                icono = Icons.AutoMirrored.Filled.Chat,
                texto = "Escribir al administrador"
            ) { abrirWhatsAppAdmin(context, "Hola, tengo problemas para entrar a Tramo.") }

            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.extraLargo))

            // Registro
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("¿No tienes cuenta?", color = GeoDesignSystem.Colors.textoSecundario, fontSize = 14.sp)
                Spacer(modifier = Modifier.width(6.dp))
                // Calls `onNavigateToRegistro` directly. Like the forgot-password link, it is not
                // disabled while `cargando` is true.
                Text(
                    text = "Regístrate",
                    modifier = Modifier
                        .clip(GeoDesignSystem.Shapes.chip)
                        .clickable(onClick = onNavigateToRegistro)
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    color = GeoDesignSystem.Colors.primario,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.largo))
        }
    }

    // Modal de bloqueo
    motivoBloqueo?.let { motivo ->
        DialogoCuentaBloqueada(motivo = motivo) { motivoBloqueo = null }
    }
}

/**
 * Chooses the dialog's icon, accent colour, title and badge from the reason text, then shows the
 * reason itself with a WhatsApp contact button and a dismiss link.
 */
@Composable
private fun DialogoCuentaBloqueada(motivo: String, onCerrar: () -> Unit) {
    val context = LocalContext.current
    // Matching uses the lowercased copy, so "Cuenta SUSPENDIDA" still matches "suspend". The body
    // text below uses the original `motivo`.
    val m = motivo.lowercase()
    // These four vals are declared without values and assigned in every `when` branch. Kotlin's
    // definite-assignment check fails to compile if a new branch leaves any of them unset.
    val icono: ImageVector
    val color: Color
    val titulo: String
    val etiqueta: String
    // The first match wins. A reason containing both "pendiente" and "vencida" gets the pending
    // style. The stems "suspend" and "venci" cover forms such as "suspendida", "suspendido",
    // "vencida" and "vencimiento".
    when {
        m.contains("pendiente") -> { icono = Icons.Default.Schedule; color = GeoDesignSystem.Colors.ambar; titulo = "Cuenta pendiente"; etiqueta = "Esperando aprobación" }
        m.contains("suspend") -> { icono = Icons.Default.Lock; color = GeoDesignSystem.Colors.alertaPeligro; titulo = "Cuenta suspendida"; etiqueta = "Acceso bloqueado" }
        m.contains("venci") -> { icono = Icons.Default.EventBusy; color = GeoDesignSystem.Colors.alertaPeligro; titulo = "Acceso vencido"; etiqueta = "Licencia expirada" }
        else -> { icono = Icons.Default.Info; color = GeoDesignSystem.Colors.info; titulo = "Acceso no disponible"; etiqueta = "Sin acceso" }
    }

    // `onDismissRequest` is `onCerrar`, so a back press or outside tap clears `motivoBloqueo`
    // exactly like the "Entendido" link does.
    Dialog(onDismissRequest = onCerrar) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(GeoDesignSystem.Shapes.panel)
                .background(GeoDesignSystem.Colors.superficieTarjeta)
                .border(
                    width = GeoDesignSystem.Size.bordeFino,
                    color = color.copy(alpha = 0.35f),
                    shape = GeoDesignSystem.Shapes.panel
                )
        ) {
            // Banda de estado con degradado sutil
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(colors = listOf(color.copy(alpha = 0.16f), GeoDesignSystem.Colors.superficieTarjeta)))
                    .padding(start = GeoDesignSystem.Spacing.largo, top = GeoDesignSystem.Spacing.extraLargo, end = GeoDesignSystem.Spacing.largo, bottom = GeoDesignSystem.Spacing.largo),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Two concentric circles (76.dp at 12% alpha, 52.dp at 20% alpha of the state
                // colour) frame the 28.dp icon.
                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .clip(CircleShape)
                        .background(color.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(color.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(icono, contentDescription = null, modifier = Modifier.size(28.dp), tint = color)
                    }
                }

                Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.estandar))
                Text(
                    text = titulo,
                    style = GeoDesignSystem.Typography.tituloDestacado
                )
                Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.chico))

                Box(
                    modifier = Modifier
                        .clip(GeoDesignSystem.Shapes.pildora)
                        .background(color.copy(alpha = 0.16f))
                        .padding(horizontal = GeoDesignSystem.Spacing.medio, vertical = 4.dp)
                ) {
                    Text(
                        text = etiqueta,
                        color = color,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp
                    )
                }
            }

            // Cuerpo
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(GeoDesignSystem.Spacing.largo),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The backend's reason is shown unchanged and centred under the title and badge
                // chosen above.
                Text(
                    text = motivo,
                    color = GeoDesignSystem.Colors.textoSecundario,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp
                )
                Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.largo))

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(GeoDesignSystem.Size.botonAlto)
                        .clip(GeoDesignSystem.Shapes.boton)
                        .background(GeoDesignSystem.Colors.primario)
                        .clickable {
                            // Opens WhatsApp with an activation message but does not call
                            // `onCerrar`. `motivoBloqueo` stays set, so the dialog is still open
                            // when the user returns.
                            abrirWhatsAppAdmin(context, "Hola, quiero activar mi cuenta de Tramo.")
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.Chat,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = GeoDesignSystem.Colors.textoSobreColor
                    )
                    Spacer(modifier = Modifier.width(GeoDesignSystem.Spacing.chico))
                    Text(
                        text = "Contactar por WhatsApp",
                        color = GeoDesignSystem.Colors.textoSobreColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.height(GeoDesignSystem.Spacing.chico))
                // The only in-dialog dismiss control; it calls the same `onCerrar` used for
                // outside taps and back presses.
                Text(
                    text = "Entendido",
                    modifier = Modifier
                        .clip(GeoDesignSystem.Shapes.chip)
                        .clickable { onCerrar() }
                        .padding(horizontal = GeoDesignSystem.Spacing.estandar, vertical = 12.dp),
                    color = GeoDesignSystem.Colors.textoSecundario,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Builds a wa.me link to `WHATSAPP_ADMIN` with the message as the `text` query parameter, then
 * asks the system to open it.
 */
private fun abrirWhatsAppAdmin(context: Context, mensaje: String) {
    // `Uri.encode` percent-encodes the message so spaces, punctuation and accented letters survive
    // in the query. For example, "Hola, tengo" becomes "Hola%2C%20tengo".
    val texto = Uri.encode(mensaje)
    val url = "https://wa.me/$WHATSAPP_ADMIN?text=$texto"
    try {
        // `FLAG_ACTIVITY_NEW_TASK` lets the launch work even if the context is not an Activity.
        // Any exception, such as `ActivityNotFoundException` when nothing handles the URL, is
        // swallowed and the user sees no feedback.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) { /* sin app ni navegador */ }
}

/**
 * Small field caption shown above each text field. The text is uppercased for display, so "Número
 * de celular" appears as "NÚMERO DE CELULAR".
 */
@Composable
private fun EtiquetaCampo(texto: String) {
    Text(
        text = texto.uppercase(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp),
        color = GeoDesignSystem.Colors.textoMuteado,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.1.sp
    )
}

/**
 * Outlined secondary button at the compact height. The whole row, icon and text together, is one
 * click target that calls `onClick`.
 */
@Composable
private fun BotonSocial(icono: ImageVector, texto: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(GeoDesignSystem.Size.botonAltoCompacto)
            .clip(GeoDesignSystem.Shapes.boton)
            .background(GeoDesignSystem.Colors.superficieTarjeta)
            .border(
                width = GeoDesignSystem.Size.bordeFino,
                color = GeoDesignSystem.Colors.bordeDivisor,
                shape = GeoDesignSystem.Shapes.boton
            )
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icono,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = GeoDesignSystem.Colors.textoSecundario
        )
        Spacer(modifier = Modifier.width(GeoDesignSystem.Spacing.chico))
        Text(
            text = texto,
            color = GeoDesignSystem.Colors.textoPrincipal,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Colour set shared by both login fields. `disabledContainerColor` applies while `cargando`
 * disables them, and `errorBorderColor` applies when `isError` is true. Colours not listed fall
 * back to the Material defaults.
 */
@Composable
private fun coloresCampoLogin(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = GeoDesignSystem.Colors.textoPrincipal,
    unfocusedTextColor = GeoDesignSystem.Colors.textoPrincipal,
    focusedContainerColor = GeoDesignSystem.Colors.superficieTarjeta,
    unfocusedContainerColor = GeoDesignSystem.Colors.superficieTarjeta,
    disabledContainerColor = GeoDesignSystem.Colors.superficieAlta,
    cursorColor = GeoDesignSystem.Colors.primario,
    focusedBorderColor = GeoDesignSystem.Colors.primario,
    unfocusedBorderColor = GeoDesignSystem.Colors.bordeDivisor,
    errorBorderColor = GeoDesignSystem.Colors.alertaPeligro
)
