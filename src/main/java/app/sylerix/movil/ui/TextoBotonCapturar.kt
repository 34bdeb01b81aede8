package app.sylerix.movil.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
   * Etiqueta del botón de captura de ubicación: cambia mientras la
   * captura está en curso.
   */
internal class TextoBotonCapturar(private val capturando: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // This reads capturando.value, so the label recomposes when the capture starts or ends.
        Text(
            if (capturando.value) "Capturando…"
            else "📍 Capturar ubicación aquí"
        )
    }
}
