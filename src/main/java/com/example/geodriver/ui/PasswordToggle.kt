/*
 * An icon button that flips a password-visibility flag held in a MutableState the caller passes
 * in. The button and its caller share that state.
 */
package com.example.geodriver.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.geodriver.ui.theme.GeoDesignSystem

@Composable
internal fun PasswordToggle(passwordVisible: MutableState<Boolean>) {
    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
        // The icon and its description follow the current flag. While the password is visible, it
        // shows Visibility and the description offers to hide it.
        Icon(
            imageVector = if (passwordVisible.value) Icons.Default.Visibility
                          else Icons.Default.VisibilityOff,
            contentDescription = if (passwordVisible.value) "Ocultar contraseña" else "Ver contraseña",
            tint = GeoDesignSystem.Colors.textoSecundario
        )
    }
}
