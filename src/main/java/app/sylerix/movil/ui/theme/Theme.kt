package app.sylerix.movil.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Paleta y tema claro de SYLERIX.
 * Azul como color primario, teal como terciario y fondo de papel.
 */

// Azul — color de marca.
val AzulPrimario = Color(0xFF1C64F2)

// Teal salud — color terciario.
val TealSalud = Color(0xFF0D9488)

// Marino — texto principal.
val Marino = Color(0xFF16345E)

// Ámbar.
val Ambar = Color(0xFFF59E0B)

// Fondo, borde y tinta secundaria.
val Papel = Color(0xFFEEF2FB) // fondo de hoja
val Borde = Color(0xFFD5DDEF)
/**
 * Also serves as the secondary role, with white content drawn on it.
 */
val TintaSuave = Color(0xFF5B7186)

/**
 * Roles not set here, such as primaryContainer or surfaceVariant, keep the Material 3 light
 * defaults rather than this palette.
 */
private val EsquemaClaro = lightColorScheme(
    primary = AzulPrimario,
    onPrimary = Color.White,
    secondary = TintaSuave,
    onSecondary = Color.White,
    tertiary = TealSalud,
    onTertiary = Color.White,
    background = Papel,
    onBackground = Marino,
    surface = Color.White,
    onSurface = Marino,
    error = Color(0xFFB3261E),
    onError = Color.White,
    outline = Borde,
)

/**
 * Always applies the light scheme, whatever the system dark mode setting.
 */
@Composable
fun SylerixTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = EsquemaClaro,
        content = content,
    )
}
