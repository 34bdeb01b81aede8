package app.sylerix.movil.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sylerix.movil.Estado
import app.sylerix.movil.data.FichaLocal
import app.sylerix.movil.data.MiembroLocal
import app.sylerix.movil.dominio.Catalogos
import app.sylerix.movil.dominio.Reglas
import kotlinx.coroutines.CoroutineScope

/**
 * Sección Vivienda de la ficha (modo ver y editar).
 *
 * Recibe por parámetro lo que esta sección usa: vivActual (datos
 * guardados), cat, scope, uuid, estado, ctx y el estado mutable
 * compartido aviso/editando/ficha/miembros (escritura: guardarCambios).
 */
internal class SeccionVivienda(
    private val vivActual: Map<String, String>,
    private val cat: Catalogos,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val estado: Estado,
    private val ctx: Context,
    private val aviso: MutableState<String>,
    private val editando: MutableState<String>,
    private val ficha: MutableState<FichaLocal?>,
    private val miembros: MutableState<List<MiembroLocal>>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun ColumnScope.invoke(editable: Boolean) {
            if (!editable) {
                // MODO VER vivienda: pares etiqueta: valor, solo lectura.
                if (vivActual.isEmpty()) {
                    Text(
                        "Sin datos de vivienda todavía.",
                        color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp
                    )
                } else {
                    // Orden del catálogo, no alfabético.
                    cat.vivienda.forEach { s ->
                        val v = vivActual[s.campo]
                        // Fields that are null or saved as an empty string are left out of the
                        // view.
                        if (!v.isNullOrEmpty()) {
                            Text(
                                "${s.titulo.substringBefore(" (")}: $v",
                                color = MaterialTheme.colorScheme.secondary,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            } else {
                // MODO EDITAR vivienda: copia editable de los datos guardados.
                val viviendaEdit = remember {
                    // No remember keys, so the copy is taken once when edit mode is entered. Later
                    // changes to vivActual during editing do not reload it.
                    mutableStateMapOf<String, String>().apply { putAll(vivActual) }
                }
                // "Quedaría:" (Reglas.puntuacionVivienda) se recompone con la
                // selección, porque viviendaEdit es mutableStateMapOf.
                val (pts, categoria) = Reglas.puntuacionVivienda(cat, viviendaEdit)

                cat.vivienda.forEach { s ->
                    TituloSeccion(s.titulo.substringBefore(" ("))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        OpcionesVivienda(s, viviendaEdit)
                    }
                }
                EspacioV(10)
                // Any categoria other than "Buena" or "Regular" is shown in red.
                Sello(
                    "Quedaría: $categoria · $pts pts",
                    if (categoria == "Buena") "teal" else if (categoria == "Regular") "ambar" else "rojo"
                )
                EspacioV(10)
                // viviendaEdit is not a key because it is the same remembered map. The lambda
                // reads its contents at click time.
                val guardarVivienda = remember(
                    scope, uuid, estado, cat, ctx, vivActual
                ) {
                    {
                        // Solo los campos que cambiaron (no
                        // la vivienda completa).
                        val cambios = mutableMapOf<String, String>()
                        // Only keys present in viviendaEdit are compared, so a field missing from
                        // the copy is never sent.
                        for ((campo, valor) in viviendaEdit) {
                            // A field absent from vivActual counts as changed, since null differs
                            // from any value.
                            if (vivActual[campo] != valor) {
                                cambios[campo] = valor
                            }
                        }
                        // If nothing changed, cambios is empty and is still passed on. The
                        // trailing lambda does nothing.
                        guardarCambios(
                            scope, uuid, estado, cat, ctx, aviso, editando, ficha, miembros,
                            cambios
                        ) {}
                    }
                }
                BotonGuardar(guardarVivienda)
            }
        }
}
