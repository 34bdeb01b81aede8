package app.sylerix.movil.ui

import android.content.Context
import app.sylerix.movil.Estado
import app.sylerix.movil.data.FichaLocal
import app.sylerix.movil.data.MiembroLocal
import app.sylerix.movil.dominio.Catalogos
import app.sylerix.movil.dominio.Reglas
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private fun guardarMiembro(
    scope: kotlinx.coroutines.CoroutineScope,
    estado: Estado,
    ctx: Context,
    cat: Catalogos,
    fichaUuid: String,
    fichaState: androidx.compose.runtime.MutableState<FichaLocal?>,
    miembrosState: androidx.compose.runtime.MutableState<List<MiembroLocal>>,
    editandoUuid: androidx.compose.runtime.MutableState<String?>,
    aviso: androidx.compose.runtime.MutableState<String?>,
    memUuid: String,
    cambios: Map<String, Any>
) {
    // With nothing changed, the editor is just closed and no request is sent.
    if (cambios.isEmpty()) { editandoUuid.value = ""; return }
    scope.launch {
        val db = estado.db
        val local = db?.miembros()?.porUuid(memUuid)
        // Acumula los cambios en cola SIN QUITAR los ya guardados aquí pero aún no
        // llegados al servidor (p. ej. se corrigió la cédula y ahora el nombre): así
        // nunca se pierde uno anterior.
        val existentes = runCatching { JSONObject(local?.cambiosPendientes ?: "{}") }.getOrElse { JSONObject() }
        // Lists become JSONArray so they serialize as JSON arrays. A key already in the queue is
        // overwritten by the newer value.
        cambios.forEach { (k, v) -> existentes.put(k, if (v is List<*>) org.json.JSONArray(v) else v) }
        val merged = existentes.toString()              // lo que quede EN COLA si no llega
        // datos is a separate copy of merged, so the added "uuid" never enters the stored queue.
        // Example: queued {"cedula":"X"} plus new {"name":"Y"} sends both fields with the uuid.
        val datos = JSONObject(merged).put("uuid", memUuid)  // llegue o no, se intenta TODO
        val (r, _) = withContext(Dispatchers.IO) { enviarCambios(estado, datos) }
        // Refleja localmente al momento (se conserva si quedó pendiente).
        if (local != null) {
            fun lista(k: String) = cambios[k] as? List<String>
            val pathology = lista("pathologies"); val riesgos = lista("riesgos")
            // Grupo devuelto por el servidor; si no vino, se calcula aquí sin esperar.
            val grupoLocal = r.json?.optString("grupo")?.takeIf { it.isNotEmpty() } ?: Reglas.grupoDispensarial(
                cat,
                (riesgos ?: Reglas.listaDeJson(local.riesgosJson)),
                (pathology ?: Reglas.listaDeJson(local.patologiasJson)),
                cambios["embarazada"]?.let { it == 1 } ?: local.embarazada,
            )
            // The local row is only updated if it already exists. "embarazada" is true only when
            // the change equals 1, and absent keys keep their stored values.
            db?.miembros()?.guardar(listOf(local.copy(
                name = (cambios["name"] as? String) ?: local.name,
                nameNorm = (cambios["name"] as? String)?.let { Reglas.normaliza(it) } ?: local.nameNorm,
                cedula = (cambios["cedula"] as? String) ?: local.cedula,
                birthDate = (cambios["birth_date"] as? String) ?: local.birthDate,
                sexo = (cambios["sexo"] as? String) ?: local.sexo,
                parentesco = (cambios["parentesco"] as? String) ?: local.parentesco,
                estadoCivil = (cambios["estado_civil"] as? String) ?: local.estadoCivil,
                escolaridad = (cambios["escolaridad"] as? String) ?: local.escolaridad,
                embarazada = cambios["embarazada"]?.let { it == 1 } ?: local.embarazada,
                patologiasJson = if (pathology != null) JSONArray(pathology).toString() else local.patologiasJson,
                riesgosJson = if (riesgos != null) JSONArray(riesgos).toString() else local.riesgosJson,
                grupo = grupoLocal,
                pendiente = !r.ok,
                // Ok → la cola queda en blanco. Si no llegó → se queda
                // con los cambios propios y SyncWorker los empuja después.
                cambiosPendientes = if (r.ok) "{}" else merged,
            )))
        }
        aviso.value = when {
            r.ok -> {
                // Si el servidor devolvió el grupo, se muestra en el aviso.
                val grupo = r.json?.optString("grupo")?.takeIf { it.isNotEmpty() }
                val tail = if (grupo != null) " · grupo $grupo" else ""
                "✓ ${local?.name ?: "Integrante"} corregido en la UNAP$tail"
            }
            // Only a 503 or a negative code counts as "saved here, sent later". Any other failure
            // shows the server's error, although the row is still marked pending and synced.
            r.codigo == 503 || r.codigo < 0 -> "Guardado aquí; llegará al sincronizar"
            else -> r.error
        }
        // Si no llegó, queda agendada la sincronización para enviarlo.
        if (!r.ok) app.sylerix.movil.sync.SyncWorker.programar(ctx)
        editandoUuid.value = ""
        // The reload runs after the local write, so the screen shows the updated member and its
        // pending state.
        recargar(scope, estado, fichaUuid, fichaState, miembrosState)
    }
}

/** Captura la ubicación GPS del teléfono y la envía (o la deja en cola si no hay conexión). */
private fun capturarUbicacion(
    scope: kotlinx.coroutines.CoroutineScope,
    ctx: Context,
    estado: Estado,
    fichaUuid: String,
    fichaState: androidx.compose.runtime.MutableState<FichaLocal?>,
    miembrosState: androidx.compose.runtime.MutableState<List<MiembroLocal>>,
    capturando: androidx.compose.runtime.MutableState<Boolean>,
    avisoUbicacion: androidx.compose.runtime.MutableState<String?>,
) {
    // Ignores taps while a capture is running, so two GPS searches never overlap.
    if (capturando.value) return
    capturando.value = true; avisoUbicacion.value = "Buscando señal GPS…"
    scope.launch {
        val p = withContext(Dispatchers.IO) { buscarPunto(ctx) }
        if (p == null) {
            avisoUbicacion.value = "Sin señal GPS. Intenta a cielo abierto."
            // The flag must be cleared before returning, or no further capture could start.
            capturando.value = false; return@launch
        }
        val (r, _) = withContext(Dispatchers.IO) { enviarUbicacion(estado, fichaUuid, p) }
        // Only 503 or a negative code marks the location as queued. Other failures are stored
        // locally but not queued, and no sync is scheduled for them.
        val encolado = !r.ok && (r.codigo == 503 || r.codigo < 0)
        // El propio registro siempre se refleja aquí; la cola aparte (si sin conexión).
        estado.db?.fichas()?.ponerUbicacion(fichaUuid, p.lat, p.lng, encolado)
        avisoUbicacion.value = when {
            r.ok -> {
                // A missing "dentro_sector" defaults to true, so the outside-sector warning
                // appears only when the server explicitly sends false.
                val fuera = r.json != null && !r.json.optBoolean("dentro_sector", true)
                "📍 Ubicación guardada en la UNAP (±${p.precision.toInt()} m)" +
                    (if (fuera) " · ⚠️ quedó FUERA del sector" else "")
            }
            encolado -> "📍 Guardada en el teléfono; llegará a la UNAP al sincronizar"
            else -> r.error
        }
        if (encolado) app.sylerix.movil.sync.SyncWorker.programar(ctx)
        capturando.value = false
        recargar(scope, estado, fichaUuid, fichaState, miembrosState)
    }
}
