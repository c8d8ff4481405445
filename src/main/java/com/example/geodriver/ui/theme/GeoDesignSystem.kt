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
        val Primario: Color get() = if (TemaApp.modoDia) Color(0xFF1F2328) else Color(0xFFECEEF1)
        /** Variante fuerte del primario. */
        val PrimarioOscuro: Color get() = if (TemaApp.modoDia) Color(0xFF111315) else Color(0xFFC9CDD3)
        /** Variante clara del primario. */
        val PrimarioClaro: Color get() = if (TemaApp.modoDia) Color(0xFF3A424D) else Color(0xFFFFFFFF)
        /** Color primario para texto. */
        val PrimarioTexto: Color get() = if (TemaApp.modoDia) Color(0xFF1F2328) else Color(0xFFECEEF1)
        /** Fondo tintado del color primario; de noche es el primario con transparencia. */
        val PrimarioFondo: Color get() =
            if (TemaApp.modoDia) Color(0xFFECEEF0) else Color(0x1FECEEF1)

        /** --- Superficies (claras de día, oscuras de noche) --- */
        val FondoPantalla: Color get() =
            if (TemaApp.modoDia) Color(0xFFF2F3F5) else Color(0xFF0E1013)
        /** Tarjetas / paneles. */
        val SuperficieTarjeta: Color get() =
            if (TemaApp.modoDia) Color(0xFFFFFFFF) else Color(0xFF1A1E24)
        /** Superficies resaltadas. */
        val SuperficieAlta: Color get() =
            if (TemaApp.modoDia) Color(0xFFE8EAED) else Color(0xFF222730)
        /** Bordes sutiles divisores. */
        val BordeDivisor: Color get() =
            if (TemaApp.modoDia) Color(0xFFDFE2E6) else Color(0xFF262B33)

        /** Acento NEUTRO. */
        val Neutro: Color get() = if (TemaApp.modoDia) Color(0xFFECEEF0) else Color(0xFF1A1E24)
        /** Estado INACTIVO / apagado. */
        val Inactivo: Color get() = if (TemaApp.modoDia) Color(0xFFAFB6BF) else Color(0xFF3A424D)

        /** --- Texto --- */
        val TextoPrincipal: Color get() =
            if (TemaApp.modoDia) Color(0xFF111315) else Color(0xFFECEEF1)
        val TextoSecundario: Color get() =
            if (TemaApp.modoDia) Color(0xFF5A6069) else Color(0xFF9AA1AA)
        /**
         * Identical in both modes; the toggle does not change it.
         */
        val TextoMuteado: Color get() =
            if (TemaApp.modoDia) Color(0xFF7B828B) else Color(0xFF7B828B)
        /** Contenido SOBRE superficies de color. */
        val TextoSobreColor: Color get() =
            if (TemaApp.modoDia) Color(0xFFFFFFFF) else Color(0xFF0E1013)

        /** --- Estados semánticos --- */
        val Éxito: Color get() = if (TemaApp.modoDia) Color(0xFF1E7A52) else Color(0xFF3FBF86)
        /**
         * Night tints use alpha 0x24 (36/255, about 14% opacity) over the base color so the dark
         * surface shows through. Day tints are opaque.
         */
        val ÉxitoClaro: Color get() = if (TemaApp.modoDia) Color(0xFFE4F2EA) else Color(0x243FBF86)
        /**
         * Unaccented aliases delegate to the accented names, so both spellings always return the
         * same color.
         */
        val Exito: Color get() = Éxito
        val ExitoClaro: Color get() = ÉxitoClaro
        /** Relleno sólido de éxito (igual en ambos modos). */
        val ÉxitoRelleno: Color = Color(0xFF2E9E6B)

        /** Alerta / peligro. */
        val AlertaPeligro: Color get() = if (TemaApp.modoDia) Color(0xFFB3261E) else Color(0xFFFF7A85)
        val AlertaClaro: Color get() = if (TemaApp.modoDia) Color(0xFFFBE9E7) else Color(0x24FF7A85) // fondos suaves de alerta
        val AlertaRelleno: Color = Color(0xFFC5372C)

        val Ambar: Color get() = if (TemaApp.modoDia) Color(0xFF9A6B00) else Color(0xFFE8B04B)
        val AmbarClaro: Color get() = if (TemaApp.modoDia) Color(0xFFFBF1DE) else Color(0x24E8B04B)
        /**
         * Matches the night value of Ambar, so on dark surfaces the fill and the accent look the
         * same.
         */
        val AmbarRelleno: Color = Color(0xFFE8B04B)

        /** Informativo. */
        val Info: Color get() = if (TemaApp.modoDia) Color(0xFF30506E) else Color(0xFF8FB0D4)
        val InfoFondo: Color get() = if (TemaApp.modoDia) Color(0xFFE7ECF2) else Color(0x248FB0D4)

        /** --- Placa (constante en ambos modos) --- */
        val Placa: Color = Color(0xFFF5C518)
        /**
         * Dark ink for content on the constant yellow Placa, so it never changes with the mode.
         */
        val SobrePlaca: Color = Color(0xFF14100A)

        /** --- Premium dorado --- */
        val PremiumDorado: Color get() = if (TemaApp.modoDia) Color(0xFF8A6D28) else Color(0xFFE8C878)
        /**
         * The night tint is built from PremiumDoradoBrillo (D9B45B), not from the night
         * PremiumDorado.
         */
        val PremiumDoradoClaro: Color get() = if (TemaApp.modoDia) Color(0xFFFAF3E2) else Color(0x24D9B45B)
        /** Relleno dorado sólido. */
        val PremiumDoradoBrillo: Color = Color(0xFFD9B45B)

        /** --- Mapa --- */
        val MapaFondo: Color get() = if (TemaApp.modoDia) Color(0xFFE8EAED) else Color(0xFF1A1E24)
        /**
         * Same values as BordeDivisor in each mode.
         */
        val MapaBorde: Color get() = if (TemaApp.modoDia) Color(0xFFDFE2E6) else Color(0xFF262B33)
        /** Velo sobre el mapa. */
        val MapaVelo: Color = Color(0xCC0E1013)

        // Constantes en ambos modos.
        val MarcaProfunda: Color = Color(0xFF111315)
        /**
         * Navigation stays dark in both modes. TextoSobreOscuro keeps its content white on it.
         */
        val NavFondo: Color = Color(0xFF111315)
        val TextoSobreOscuro: Color = Color(0xFFFFFFFF)
    }

    object Shapes {
        /**
         * These radii repeat the literals in the shapes below but are not referenced by them.
         * Changing one does not change the other.
         */
        val RedondeoChico = 8.dp
        val RedondeoMedio = 12.dp
        val RedondeoTarjeta = 16.dp
        val RedondeoPanel = 20.dp
        val Chip = RoundedCornerShape(8.dp)
        val Boton = RoundedCornerShape(12.dp)
        val Tarjeta = RoundedCornerShape(16.dp)
        val Panel = RoundedCornerShape(20.dp)
        /**
         * The argument is a percentage, and 50% of the shorter side rounds both ends fully into a
         * pill at any height.
         */
        val Pildora = RoundedCornerShape(50)
    }

    object Spacing {
        val ExtraChico = 4.dp
        val Chico = 8.dp
        val Medio = 12.dp
        val Estandar = 16.dp
        val Largo = 24.dp
        val ExtraLargo = 32.dp
        /** Tamaño táctil mínimo. */
        val MinTouchTarget = 48.dp
        /** Ancho máximo del contenido. */
        val ContenidoMaxAncho = 620.dp
    }

    object Size {
        val BotonAlto = 52.dp
        /**
         * Compact and circular buttons stay at MinTouchTarget (48dp), never below it.
         */
        val BotonAltoCompacto = 48.dp
        val BotonCircular = 48.dp
        val IconoCaja = 30.dp
        val Icono = 18.dp
        val IconoGrande = 24.dp
        val BordeFino = 1.dp
        val BordeGrueso = 2.dp
        /** Mini mapa en teléfonos. */
        val MiniMapaCelular = 175.dp
        /** Mini mapa en tablets. */
        val MiniMapaTablet = 250.dp
    }

    /**
     * Every TextStyle here is a getter that builds a new instance each time, so it picks up the
     * palette of the current mode. Caching one in a val would freeze its color in whichever mode
     * was active when it was read.
     */
    object Typography {
        /** Fuente por defecto del sistema. */
        private val anonimoPrivado: FontFamily = FontFamily.Default
        /** Fuente de estilo display digital. */
        val Digital = FontFamily(Font(R.font.digital7))
        val TituloPantalla: TextStyle get() = TextStyle(color = Colors.TextoPrincipal, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = anonimoPrivado)
        val TituloDestacado: TextStyle get() = TextStyle(color = Colors.TextoPrincipal, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = anonimoPrivado)
        val Subtitulo: TextStyle get() = TextStyle(color = Colors.TextoPrincipal, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = anonimoPrivado)

        val Destino: TextStyle get() = TextStyle(color = Colors.TextoPrincipal, fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = anonimoPrivado)
        val Cuerpo: TextStyle get() = TextStyle(color = Colors.TextoPrincipal, fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = anonimoPrivado)
        val DetalleValor: TextStyle get() = TextStyle(color = Colors.TextoSecundario, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = anonimoPrivado)

        val ValorGrande: TextStyle get() = TextStyle(color = Colors.TextoPrincipal, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = anonimoPrivado)

        /** Taxímetro en fuente monoespaciada. */
        val Taximetro: TextStyle get() = TextStyle(color = Colors.TextoPrincipal, fontSize = 44.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)

        /** Etiquetas y marcadores secundarios. */
        val Etiqueta: TextStyle get() = TextStyle(color = Colors.TextoSecundario, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = anonimoPrivado)
        /** Micro-textos de apoyo (hints). */
        val Micro: TextStyle get() = TextStyle(color = Colors.TextoMuteado, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = anonimoPrivado, letterSpacing = 0.4.sp)
        /** Texto de botones de acción; sin color propio. */
        val BotonAccion: TextStyle get() = TextStyle(color = Color.Unspecified, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = anonimoPrivado)
    }
}
