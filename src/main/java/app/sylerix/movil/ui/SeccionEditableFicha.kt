/*
 * Shows a family record's address section, either read-only or as editable fields with a save
 * button, depending on editable. In edit mode each field keeps its own local state, seeded from f.
 * Saving compares those values against f and passes only the changed ones to guardarCambios, keyed
 * by names such as casa_no, together with the shared state holders.
 */
package app.sylerix.movil.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import app.sylerix.movil.Estado
import app.sylerix.movil.data.FichaLocal
import app.sylerix.movil.data.MiembroLocal
import app.sylerix.movil.dominio.Catalogos
import kotlinx.coroutines.CoroutineScope

/** Sección editable del perfil de familia: vista o campos + Guardar. */
@Composable
internal fun ColumnScope.SeccionEditableFicha(
    f: FichaLocal, scope: CoroutineScope, uuid: String, estado: Estado, cat: Catalogos,
    ctx: Context, aviso: MutableState<String>, editando: MutableState<String>,
    ficha: MutableState<FichaLocal?>, miembros: MutableState<List<MiembroLocal>>, editable: Boolean,
) {
    if (!editable) {
        // Builds the address line. calle "Main" with casaNo "12" gives "Main #12". An empty casaNo
        // leaves "Main ", which is trimmed to "Main". With both empty the result is "Sin
        // dirección".
        val dir = (f.calle + " " + (if (f.casaNo.isNotEmpty()) "#${f.casaNo}" else "")).trim()
            .ifEmpty { "Sin dirección" }
        Text(dir, fontWeight = FontWeight.Bold)
        Text(f.barrio, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
        // The reference, phone and nickname lines appear only when non-empty, while the
        // neighborhood line is always shown.
        if (f.referencia.isNotEmpty())
            Text(f.referencia, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
        if (f.telefono.isNotEmpty())
            Text("📞 ${f.telefono}", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
        if (f.apodo.isNotEmpty())
            Text(f.apodo, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
    } else {
        // Each field is seeded from f on first composition and kept across recompositions, so
        // typed text survives redraws.
        val calle = remember { mutableStateOf(f.calle) }
        val casaNo = remember { mutableStateOf(f.casaNo) }
        val telefono = remember { mutableStateOf(f.telefono) }
        val referencia = remember { mutableStateOf(f.referencia) }
        val apodo = remember { mutableStateOf(f.apodo) }
        Campo("Calle", calle.value) { calle.value = it }
        Campo("Casa No.", casaNo.value) { casaNo.value = it }
        Campo("Teléfono", telefono.value, KeyboardType.Phone) { telefono.value = it }
        Campo("Referencia", referencia.value) { referencia.value = it }
        Campo("Apodo de la familia", apodo.value) { apodo.value = it }
        EspacioV(10)
        // The lambda captures the State objects, so it reads the field values at tap time. It is
        // rebuilt only when one of these keys changes.
        val guardar = remember(f, scope, uuid, estado, cat, ctx) {
            {
                // Solo se envían los campos que cambiaron respecto a la ficha
                val cambios = buildMap {
                    // For example, if only the phone was edited, cambios is {telefono=new value}.
                    // With no edits the map is empty and is still passed on.
                    if (calle.value != f.calle) put("calle", calle.value)
                    if (casaNo.value != f.casaNo) put("casa_no", casaNo.value)
                    if (telefono.value != f.telefono) put("telefono", telefono.value)
                    if (referencia.value != f.referencia) put("referencia", referencia.value)
                    if (apodo.value != f.apodo) put("apodo", apodo.value)
                }
                guardarCambios(scope, uuid, estado, cat, ctx, aviso, editando, ficha, miembros, cambios) {}
            }
        }
        BotonGuardar(guardar)
    }
}
