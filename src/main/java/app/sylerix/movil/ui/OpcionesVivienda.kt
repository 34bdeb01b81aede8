/*
 * Renders a chip per option of a housing item; tapping one stores its text under the item's field
 * key in the shared map, marking that chip selected.
 */
package app.sylerix.movil.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.sylerix.movil.dominio.Catalogos

/** Chips de un item de vivienda; se toca una para elegir. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.OpcionesVivienda(item: Catalogos.ItemVivienda, elegidas: SnapshotStateMap<String, String>) {
    item.opciones.forEach { (texto, _) ->
        val sel = elegidas[item.campo] == texto
        // The click lambda is kept across recompositions and rebuilt only when the item or the
        // text changes.
        val alElegir = remember(item, texto) { { elegidas[item.campo] = texto } }
        ChipOpcion(texto, sel, alElegir)
    }
}
