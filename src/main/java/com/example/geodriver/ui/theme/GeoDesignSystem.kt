package com.example.geodriver.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.geodriver.R

/**
 * DESIGN SYSTEM de GeoDriver.
 *
 * Los colores dependen del modo de [TemaApp] (día/noche): una PALETA COMPLETA por modo
 * que el toggle cambia entera. Algunos colores son constantes en ambos modos.
 */
object GeoDesignSystem {

    /**
     * Colors declared with get() re-read TemaApp.modoDia on every access, so the day/night toggle
     * applies from the next read. Colors declared with "=" are fixed once when the object
     * initializes and never follow the toggle.
     */
    object Colors {
        /** Color principal. */
        val primario: Color get() = if (TemaApp.modoDia) Color(0xFF1F2328) else Color(0xFFECEEF1)
        /** Variante fuerte del primario. */
        val primarioOscuro: Color get() = if (TemaApp.modoDia) Color(0xFF111315) else Color(0xFFC9CDD3)
        /** Variante clara del primario. */
        val primarioClaro: Color get() = if (TemaApp.modoDia) Color(0xFF3A424D) else Color(0xFFFFFFFF)
        /** Color primario para texto. */
        val primarioTexto: Color get() = if (TemaApp.modoDia) Color(0xFF1F2328) else Color(0xFFECEEF1)
        /** Fondo tintado del color primario; de noche es el primario con transparencia. */
        val primarioFondo: Color get() =
            if (TemaApp.modoDia) Color(0xFFECEEF0) else Color(0x1FECEEF1)

        /** --- Superficies (claras de día, oscuras de noche) --- */
        val fondoPantalla: Color get() =
            if (TemaApp.modoDia) Color(0xFFF2F3F5) else Color(0xFF0E1013)
        /** Tarjetas / paneles. */
        val superficieTarjeta: Color get() =
            if (TemaApp.modoDia) Color(0xFFFFFFFF) else Color(0xFF1A1E24)
        /** Superficies resaltadas. */
        val superficieAlta: Color get() =
            if (TemaApp.modoDia) Color(0xFFE8EAED) else Color(0xFF222730)
        /** Bordes sutiles divisores. */
        val bordeDivisor: Color get() =
            if (TemaApp.modoDia) Color(0xFFDFE2E6) else Color(0xFF262B33)

        /** Acento NEUTRO. */
        val neutro: Color get() = if (TemaApp.modoDia) Color(0xFFECEEF0) else Color(0xFF1A1E24)
        /** Estado INACTIVO / apagado. */
        val inactivo: Color get() = if (TemaApp.modoDia) Color(0xFFAFB6BF) else Color(0xFF3A424D)

        /** --- Texto --- */
        val textoPrincipal: Color get() =
            if (TemaApp.modoDia) Color(0xFF111315) else Color(0xFFECEEF1)
        val textoSecundario: Color get() =
            if (TemaApp.modoDia) Color(0xFF5A6069) else Color(0xFF9AA1AA)
        /**
         * Identical in both modes; the toggle does not change it.
         */
        val textoMuteado: Color get() =
            if (TemaApp.modoDia) Color(0xFF7B828B) else Color(0xFF7B828B)
        /** Contenido SOBRE superficies de color. */
        val textoSobreColor: Color get() =
            if (TemaApp.modoDia) Color(0xFFFFFFFF) else Color(0xFF0E1013)

        /** --- Estados semánticos --- */
        val éxito: Color get() = if (TemaApp.modoDia) Color(0xFF1E7A52) else Color(0xFF3FBF86)
        /**
         * Night tints use alpha 0x24 (36/255, about 14% opacity) over the base color so the dark
         * surface shows through. Day tints are opaque.
         */
        val éxitoClaro: Color get() = if (TemaApp.modoDia) Color(0xFFE4F2EA) else Color(0x243FBF86)
        /**
         * Unaccented aliases delegate to the accented names, so both spellings always return the
         * same color.
         */
        val exito: Color get() = éxito
        val exitoClaro: Color get() = éxitoClaro
        /** Relleno sólido de éxito (igual en ambos modos). */
        val éxitoRelleno: Color = Color(0xFF2E9E6B)

        /** Alerta / peligro. */
        val alertaPeligro: Color get() = if (TemaApp.modoDia) Color(0xFFB3261E) else Color(0xFFFF7A85)
        val alertaClaro: Color get() = if (TemaApp.modoDia) Color(0xFFFBE9E7) else Color(0x24FF7A85) // fondos suaves de alerta
        val alertaRelleno: Color = Color(0xFFC5372C)

        val ambar: Color get() = if (TemaApp.modoDia) Color(0xFF9A6B00) else Color(0xFFE8B04B)
        val ambarClaro: Color get() = if (TemaApp.modoDia) Color(0xFFFBF1DE) else Color(0x24E8B04B)
        /**
         * Matches the night value of ambar, so on dark surfaces the fill and the accent look the
         * same.
         */
        val ambarRelleno: Color = Color(0xFFE8B04B)

        /** Informativo. */
        val info: Color get() = if (TemaApp.modoDia) Color(0xFF30506E) else Color(0xFF8FB0D4)
        val infoFondo: Color get() = if (TemaApp.modoDia) Color(0xFFE7ECF2) else Color(0x248FB0D4)

        /** --- placa (constante en ambos modos) --- */
        val placa: Color = Color(0xFFF5C518)
        /**
         * Dark ink for content on the constant yellow placa, so it never changes with the mode.
         */
        val sobrePlaca: Color = Color(0xFF14100A)

        /** --- Premium dorado --- */
        val premiumDorado: Color get() = if (TemaApp.modoDia) Color(0xFF8A6D28) else Color(0xFFE8C878)
        /**
         * The night tint is built from premiumDoradoBrillo (D9B45B), not from the night
         * premiumDorado.
         */
        val premiumDoradoClaro: Color get() = if (TemaApp.modoDia) Color(0xFFFAF3E2) else Color(0x24D9B45B)
        /** Relleno dorado sólido. */
        val premiumDoradoBrillo: Color = Color(0xFFD9B45B)

        /** --- Mapa --- */
        val mapaFondo: Color get() = if (TemaApp.modoDia) Color(0xFFE8EAED) else Color(0xFF1A1E24)
        /**
         * Same values as bordeDivisor in each mode.
         */
        val mapaBorde: Color get() = if (TemaApp.modoDia) Color(0xFFDFE2E6) else Color(0xFF262B33)
        /** Velo sobre el mapa. */
        val mapaVelo: Color = Color(0xCC0E1013)

        // Constantes en ambos modos.
        val marcaProfunda: Color = Color(0xFF111315)
        /**
         * Navigation stays dark in both modes. textoSobreOscuro keeps its content white on it.
         */
        val navFondo: Color = Color(0xFF111315)
        val textoSobreOscuro: Color = Color(0xFFFFFFFF)

        // Names the screens use for the colours above.
        val textoPrimario: Color get() = textoPrincipal
        val textoTerciario: Color get() = textoMuteado
        val textoInactivo: Color get() = textoMuteado
        val textoSobreAcento: Color get() = textoSobreColor
        val superficie: Color get() = superficieTarjeta
        val fondoSecundario: Color get() = superficieAlta
        val contorno: Color get() = bordeDivisor
        val borde: Color get() = bordeDivisor
        val primarioBrillante: Color get() = primarioClaro
        val advertencia: Color get() = ambar
        val disponibleColor: Color get() = éxito
        val pausaColor: Color get() = ambar
        val navegacionFondo: Color get() = superficieTarjeta
        val navegacionPildora: Color get() = primarioFondo
    }

    object Shapes {
        /**
         * These radii repeat the literals in the shapes below but are not referenced by them.
         * Changing one does not change the other.
         */
        val redondeoChico = 8.dp
        val redondeoMedio = 12.dp
        val redondeoTarjeta = 16.dp
        val redondeoPanel = 20.dp
        val chip = RoundedCornerShape(8.dp)
        val boton = RoundedCornerShape(12.dp)
        val tarjeta = RoundedCornerShape(16.dp)
        val panel = RoundedCornerShape(20.dp)
        /**
         * The argument is a percentage, and 50% of the shorter side rounds both ends fully into a
         * pill at any height.
         */
        val pildora = RoundedCornerShape(50)
    }

    object Spacing {
        val extraChico = 4.dp
        val chico = 8.dp
        val medio = 12.dp
        val estandar = 16.dp
        val largo = 24.dp
        val extraLargo = 32.dp
        /** Tamaño táctil mínimo. */
        val minTouchTarget = 48.dp
        /** Ancho máximo del contenido. */
        val contenidoMaxAncho = 620.dp
        val xs = extraChico
        val corto = chico
        val tiny = extraChico
        val micro = 2.dp
    }

    object Iconos {
        val avatar = Size.botonCircular
        val navegacion = Size.iconoGrande
    }

    object Size {
        val botonAlto = 52.dp
        /**
         * Compact and circular buttons stay at minTouchTarget (48dp), never below it.
         */
        val botonAltoCompacto = 48.dp
        val botonCircular = 48.dp
        val iconoCaja = 30.dp
        val icono = 18.dp
        val iconoGrande = 24.dp
        val bordeFino = 1.dp
        val bordeGrueso = 2.dp
        /** Mini mapa en teléfonos. */
        val miniMapaCelular = 175.dp
        /** Mini mapa en tablets. */
        val miniMapaTablet = 250.dp
    }

    /**
     * Every TextStyle here is a getter that builds a new instance each time, so it picks up the
     * palette of the current mode. Caching one in a val would freeze its color in whichever mode
     * was active when it was read.
     */
    object Typography {
        /** Fuente por defecto del sistema. */
        private val fuentePorDefecto: FontFamily = FontFamily.Default
        /** Fuente de estilo display digital. */
        val digital = FontFamily(Font(R.font.digital7))
        val tituloPantalla: TextStyle get() = TextStyle(color = Colors.textoPrincipal, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = fuentePorDefecto)
        val tituloDestacado: TextStyle get() = TextStyle(color = Colors.textoPrincipal, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = fuentePorDefecto)
        val subtitulo: TextStyle get() = TextStyle(color = Colors.textoPrincipal, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = fuentePorDefecto)

        val destino: TextStyle get() = TextStyle(color = Colors.textoPrincipal, fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = fuentePorDefecto)
        val cuerpo: TextStyle get() = TextStyle(color = Colors.textoPrincipal, fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = fuentePorDefecto)
        val detalleValor: TextStyle get() = TextStyle(color = Colors.textoSecundario, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = fuentePorDefecto)

        val valorGrande: TextStyle get() = TextStyle(color = Colors.textoPrincipal, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = fuentePorDefecto)

        /** Taxímetro en fuente monoespaciada. */
        val taximetro: TextStyle get() = TextStyle(color = Colors.textoPrincipal, fontSize = 44.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)

        /** Etiquetas y marcadores secundarios. */
        val etiqueta: TextStyle get() = TextStyle(color = Colors.textoSecundario, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = fuentePorDefecto)
        /** micro-textos de apoyo (hints). */
        val micro: TextStyle get() = TextStyle(color = Colors.textoMuteado, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = fuentePorDefecto, letterSpacing = 0.4.sp)
        /** Texto de botones de acción; sin color propio. */
        val botonAccion: TextStyle get() = TextStyle(color = Color.Unspecified, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = fuentePorDefecto)
        val titulo: TextStyle get() = tituloDestacado
        val cifraGrande: TextStyle get() = valorGrande

        object tamano {
            val promedio = 16.sp
            val chico = 14.sp
            val tiny = 12.sp
            val muyChico = 11.sp
        }
    }
}
