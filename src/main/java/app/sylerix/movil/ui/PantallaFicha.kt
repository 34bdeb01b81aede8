package app.sylerix.movil.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.sylerix.movil.Estado
import app.sylerix.movil.data.FichaLocal
import app.sylerix.movil.data.MiembroLocal
import app.sylerix.movil.dominio.Catalogos
import app.sylerix.movil.dominio.Reglas
import app.sylerix.movil.sync.SyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Relee la ficha y sus miembros de la BD local: lo guardado aquí
 * (aún sin sincronizar) muestra cualquier cambio pendiente sin esperar a la red. */
private fun recargar(scope: CoroutineScope, estado: Estado, uuid: String,
                     ficha: MutableState<FichaLocal?>, miembros: MutableState<List<MiembroLocal>>) {
    scope.launch {
        ficha.value = estado.db?.fichas()?.porUuid(uuid)
        miembros.value = estado.db?.miembros()?.deFicha(uuid).orEmpty()
    }
}

/** Aplica los cambios editados: los manda a la API y después recalcula la vivienda
 *  con las reglas, conservando lo confirmado antes. Si la API no los confirma, la
 *  ficha queda pendiente y se programa la sincronización. */
private fun guardarCambios(scope: CoroutineScope, uuid: String, estado: Estado, catalogos: Catalogos,
                           ctx: Context, aviso: MutableState<String?>, editando: MutableState<String?>,
                           ficha: MutableState<FichaLocal?>, miembros: MutableState<List<MiembroLocal>>,
                           cambios: Map<String, String>, alTerminar: () -> Unit) {
    // With no changes there is no API call and nothing is written locally, but the caller is still
    // told the edit finished.
    if (cambios.isEmpty()) return alTerminar()
    scope.launch {
        val payload = org.json.JSONObject().put("uuid", uuid)
        cambios.forEach { (k, v) -> payload.put(k, v) }
        val (r, _) = withContext(Dispatchers.IO) { estado.api.enviarCambios(payload) }
        // Recalcula vivienda fusionando lo confirmado con lo editado.
        val db = estado.db
        // If there is no local database or no stored record, nothing is written here, yet the
        // notice and sync scheduling below still run.
        val f = db?.fichas()?.porUuid(uuid)
        if (f != null && db != null) {
            val v = Reglas.mapaDeJson(f.vivJson).toMutableMap()
            // Only "viv_" keys go into the housing map; the other keys go to their own columns
            // below.
            cambios.forEach { (k, vv) -> if (k.startsWith("viv_")) v[k] = vv }
            val (score, cualif) = Reglas.puntuacionVivienda(catalogos, v)
            // The local write happens even when the API rejects the changes; pendiente keeps the
            // record for the sync worker.
            db.fichas().guardar(listOf(f.copy(
                barrio = cambios["barrio"] ?: f.barrio,
                calle = cambios["calle"] ?: f.calle,
                casaNo = cambios["casa_no"] ?: f.casaNo,
                referencia = cambios["referencia"] ?: f.referencia,
                telefono = cambios["telefono"] ?: f.telefono,
                apodo = cambios["apodo"] ?: f.apodo,
                vivJson = org.json.JSONObject(v.toMap()).toString(),
                vivPuntuacion = score, vivCualificacion = cualif,
                pendiente = !r.ok)))
        }
        aviso.value = when {
            r.ok -> "✓ Corregido en la UNAP" +
                    (r.json?.optString("viv_cualificacion")?.takeIf { it.isNotEmpty() }
                        ?.let { " · vivienda $it" }.orEmpty())
            // A 503 or a negative code is reported as saved locally; any other failure shows the
            // API's error.
            r.codigo == 503 || r.codigo < 0 -> "Guardado aquí; llegará al sincronizar"
            else -> r.error
        }
        if (!r.ok) SyncWorker.programar(ctx)
        editando.value = ""
        // Reloads after the local write so the screen shows the merged, recalculated values.
        recargar(scope, estado, uuid, ficha, miembros)
        alTerminar()
    }
}
