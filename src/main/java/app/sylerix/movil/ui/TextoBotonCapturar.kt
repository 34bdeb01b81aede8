package app.sylerix.movil.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
   * Etiqueta del bot\u00f3n de captura de ubicaci\u00f3n: cambia mientras la
   * captura est\u00e1 en curso.
   */
internal class TextoBotonCapturar(private val capturando: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // This reads capturando.value, so the label recomposes when the capture starts or ends.
        Text(
            if (capturando.value) "Capturando\u2026"
            else "\ud83d\udccd Capturar ubicaci\u00f3n aqu\u00ed"
        )
    }
}
