package app.sylerix.movil.ui

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp
import app.sylerix.movil.data.FichaLocal
import app.sylerix.movil.data.MiembroLocal

/**
 * Writing value goes through the snapshot system, so composables that read this state are
 * scheduled to recompose; the whole FichaLocal is swapped, not edited in place.
 */
private fun setFicha(s: MutableState<FichaLocal>, v: FichaLocal) { s.value = v }

/**
 * Only assigning a new list notifies Compose; changing elements inside the list already held would
 * not be observed, so callers pass a whole replacement.
 */
private fun setMiembros(s: MutableState<List<MiembroLocal>>, v: List<MiembroLocal>) { s.value = v }

private fun setCampo9(s: MutableState<String>, v: String) { s.value = v }

private fun setCampo15(s: MutableState<String>, v: String) { s.value = v }

private fun setCampo18(s: MutableState<String>, v: String) { s.value = v }

private fun leerCampo49(s: MutableState<String>): String = s.value

private fun leerCampo52(s: MutableState<String>): String = s.value

private fun leerCampo55(s: MutableState<String>): String = s.value

private fun leerCampo58(s: MutableState<String>): String = s.value

private fun leerCampo61(s: MutableState<String>): String = s.value

private fun leerCampo64(s: MutableState<String>): String = s.value

private fun leerCampo67(s: MutableState<String>): String = s.value

/**
 * Reading value inside a composable records a dependency, so that composable recomposes when the
 * flag is written.
 */
private fun leerFlag70(s: MutableState<Boolean>): Boolean = s.value

private fun escribirFlag71(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun leerFlag77(s: MutableState<Boolean>): Boolean = s.value

private fun escribirFlag78(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun leerFlag80(s: MutableState<Boolean>): Boolean = s.value

private fun escribirFlag81(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun setCampo50(s: MutableState<String>, v: String) { s.value = v }

private fun setCampo53(s: MutableState<String>, v: String) { s.value = v }

private fun setCampo56(s: MutableState<String>, v: String) { s.value = v }

private fun setCampo59(s: MutableState<String>, v: String) { s.value = v }

private fun setCampo62(s: MutableState<String>, v: String) { s.value = v }

private fun setCampo65(s: MutableState<String>, v: String) { s.value = v }

private fun setCampo68(s: MutableState<String>, v: String) { s.value = v }

/** Botón de guardado a todo el ancho. */
@Composable
private fun BotonGuardar(onClick: () -> Unit) {
    // Width follows the parent while height stays fixed at 48dp.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
    ) {}
}
