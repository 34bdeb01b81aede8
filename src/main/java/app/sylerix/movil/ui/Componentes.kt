/*
 * Shared Jetpack Compose building blocks for the app's screens: a header bar, a white card,
 * coloured labels, selectable chips, section titles, a rating banner, a read-only dropdown and
 * fixed spacers. Colours come from the theme values Marino, Borde, TintaSuave, TealSalud and
 * Ambar, plus literal colours in Sello and BarraCualificacion. Only Selector holds state of its
 * own, an open/closed flag; every other composable draws what it is given, and choices flow back
 * to callers through their callbacks.
 */
package app.sylerix.movil.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sylerix.movil.ui.theme.Ambar
import app.sylerix.movil.ui.theme.Borde
import app.sylerix.movil.ui.theme.Marino
import app.sylerix.movil.ui.theme.TealSalud
import app.sylerix.movil.ui.theme.TintaSuave

@Composable
fun Cabecera(
    titulo: String,
    subtitulo: String = "",
    derecha: (@Composable () -> Unit)? = null
) {
    Surface(color = Marino) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all leftover width, which pushes the optional
            // `derecha` slot to the right edge.
            Column(Modifier.weight(1f)) {
                Text(titulo, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The subtitle row is only emitted for non-empty text, so the default "" leaves a
                // single-line header.
                if (subtitulo.isNotEmpty()) {
                    Text(subtitulo, color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp)
                }
            }
            derecha?.invoke()
        }
    }
}

@Composable
fun Tarjeta(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contenido: @Composable ColumnScope.() -> Unit
) {
    var base = modifier.fillMaxWidth()
    // The clickable modifier is added only when onClick is non-null, so a card without a handler
    // does not react to taps.
    if (onClick != null) base = base.clickable { onClick() }
    Card(
        modifier = base,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(Modifier.padding(16.dp), content = contenido)
    }
}

@Composable
fun Sello(texto: String, tono: String = "teal") {
    // Matching is exact; anything other than "azul", "ambar" or "rojo" falls to the else pair,
    // which is also what the default "teal" gets.
    val (fondo, tinta) = when (tono) {
        "azul" -> Color(0xFFDCE7FD) to Color(0xFF1E429F)
        "ambar" -> Color(0xFFFCEEC9) to Color(0xFF92600A)
        "rojo" -> Color(0xFFFBDADA) to Color(0xFF9B1C1C)
        else -> Color(0xFFCCF1EA) to Color(0xFF046C5C)
    }
    // RoundedCornerShape(50) means 50 percent corners, so the label is drawn as a pill whatever
    // its width.
    Surface(shape = RoundedCornerShape(50), color = fondo) {
        Text(
            texto,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            color = tinta, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun ChipOpcion(texto: String, elegido: Boolean, onClick: () -> Unit) {
    val forma = RoundedCornerShape(50)
    val fondo = if (elegido) Marino else Color.White
    // When chosen, the border takes the same Marino as the fill and so disappears; unchosen chips
    // are white with a Borde outline and Marino text.
    val borde = BorderStroke(1.dp, if (elegido) Marino else Borde)
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = forma, color = fondo, border = borde
    ) {
        Text(
            texto,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            color = if (elegido) Color.White else Marino,
            fontSize = 14.sp,
            fontWeight = if (elegido) FontWeight.Bold else FontWeight.Normal
        )
    }
}

@Composable
fun TituloSeccion(texto: String) {
    // Kotlin's uppercase() is locale-independent, so the title looks the same on every device
    // language.
    Text(
        texto.uppercase(),
        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
        color = TintaSuave, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp
    )
}

@Composable
fun BarraCualificacion(puntos: Int?, cualificacion: String) {
    // The match is exact and case-sensitive. Any other string, including an empty one or "buena",
    // gets the neutral `TintaSuave` background.
    val fondo = when (cualificacion) {
        "Buena" -> TealSalud
        "Regular" -> Ambar
        "Mala" -> Color(0xFFD03030)
        else -> TintaSuave
    }
    Surface(color = fondo) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
            Arrangement.SpaceBetween,
            Alignment.Top
        ) {
            // An empty cualificacion shows "—"; for example "Regular" shows "Cualificación:
            // REGULAR".
            Text(
                "Cualificación: ${cualificacion.uppercase().ifEmpty { "—" }}",
                color = Color.White, fontWeight = FontWeight.Bold
            )
            // A null score prints as "0 pts", the same as a real zero.
            Text("${puntos ?: 0} pts", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/* Selector desplegable de solo lectura sobre una lista de opciones. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Selector(
    titulo: String,
    opciones: List<String>,
    valor: String,
    alElegir: (String) -> Unit
) {
    TituloSeccion(titulo)
    // The open flag is remembered at this call site, so it survives recomposition but resets when
    // the Selector leaves the composition.
    var abierto by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = abierto, onExpandedChange = { abierto = it }) {
        // The field is read-only and disabled and ignores edits; its text only changes when the
        // caller passes a new `valor`.
        OutlinedTextField(
            value = valor, onValueChange = {}, readOnly = true, enabled = false,
            placeholder = { Text("Seleccionar") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = abierto) },
            modifier = Modifier.fillMaxWidth().menuAnchor()
        )
        ExposedDropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // Each option reports its string through alElegir and then closes the menu; Selector
            // never stores the choice, so the caller must feed it back as `valor`. Duplicate
            // strings appear as separate items.
            opciones.forEach { op ->
                DropdownMenuItem(text = { Text(op) }, onClick = {
                    alElegir(op); abierto = false
                })
            }
        }
    }
}

/**
 * Sizes are plain Ints turned into dp, so EspacioV(8) adds an 8.dp gap.
 */
@Composable fun EspacioV(h: Int) = Spacer(Modifier.height(h.dp))
@Composable fun EspacioH(w: Int) = Spacer(Modifier.width(w.dp))
