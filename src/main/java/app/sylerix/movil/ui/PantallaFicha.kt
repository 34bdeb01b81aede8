/*
 * Shows one family record with its household members, and holds the functions that edit it.
 * PantallaFicha creates the state holders and passes them to recargar, guardarCambios,
 * guardarMiembro and capturarUbicacion. Those functions run on the screen's coroutine scope, send
 * to the server on Dispatchers.IO, write the outcome into the local database and then call
 * recargar so the screen reads back what was stored. When a send is not confirmed, the user sees a
 * message and, depending on the result code, SyncWorker.programar schedules a later sync. The
 * single editando string decides which section or member form is open.
 */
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
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import app.sylerix.movil.gps.Ubicacion

/** Relee la ficha y sus miembros de la BD local: lo guardado aquí
 * (aún sin sincronizar) muestra cualquier cambio pendiente sin esperar a la red. */
internal fun recargar(scope: CoroutineScope, estado: Estado, uuid: String,
                     ficha: MutableState<FichaLocal?>, miembros: MutableState<List<MiembroLocal>>) {
    scope.launch {
        // Both reads run in one coroutine, so the record is set before the member list. With no
        // database, the ficha becomes null and the list empty, and PantallaFicha then renders only
        // its header.
        ficha.value = estado.db?.fichas()?.porUuid(uuid)
        miembros.value = estado.db?.miembros()?.deFicha(uuid).orEmpty()
    }
}

/** Aplica los cambios editados: los manda a la API y después recalcula la vivienda
 *  con las reglas, conservando lo confirmado antes. Si la API no los confirma, la
 *  ficha queda pendiente y se programa la sincronización. */
internal fun guardarCambios(scope: CoroutineScope, uuid: String, estado: Estado, catalogos: Catalogos,
                           ctx: Context, aviso: MutableState<String>, editando: MutableState<String>,
                           ficha: MutableState<FichaLocal?>, miembros: MutableState<List<MiembroLocal>>,
                           cambios: Map<String, String>, alTerminar: () -> Unit) {
    // With nothing changed, only the callback runs: nothing is sent, stored or reported, and
    // editando is not cleared here.
    if (cambios.isEmpty()) return alTerminar()
    scope.launch {
        // Keys go out exactly as the caller named them, so vivienda answers keep their viv_ prefix
        // next to fields such as calle or barrio.
        val payload = JSONObject().put("uuid", uuid)
        cambios.forEach { (k, v) -> payload.put(k, v) }
        // The request runs on Dispatchers.IO, and only the first half of the returned pair, the
        // result, is used.
        val (r, _) = withContext(Dispatchers.IO) { enviarEdicion(estado, payload) }
        // Recalcula vivienda fusionando lo confirmado con lo editado.
        val db = estado.db
        // The stored row, not the screen state, is the base for the merge, so every field absent
        // from cambios keeps its stored value.
        val f = db?.fichas()?.porUuid(uuid)
        if (f != null) {
            // Only keys starting with viv_ enter the vivienda map. For example, stored {viv_a: x,
            // viv_b: y} plus an edit of viv_b to z gives {viv_a: x, viv_b: z}, while a barrio edit
            // does not touch this map.
            val v = Reglas.mapaDeJson(f.vivJson).toMutableMap()
            cambios.forEach { (k, vv) -> if (k.startsWith("viv_")) v[k] = vv }
            // Score and qualification are recomputed from the merged map whether or not the server
            // accepted the edit, so the Vivienda header reflects the change at once.
            val (score, cualif) = Reglas.puntuacionVivienda(catalogos, v)
            // Each address field takes the edited value when present and the stored one otherwise.
            // pendiente is set from this send alone: true whenever the server did not confirm.
            db.fichas().guardar(listOf(f.copy(
                barrio = cambios["barrio"] ?: f.barrio,
                calle = cambios["calle"] ?: f.calle,
                casaNo = cambios["casa_no"] ?: f.casaNo,
                referencia = cambios["referencia"] ?: f.referencia,
                telefono = cambios["telefono"] ?: f.telefono,
                apodo = cambios["apodo"] ?: f.apodo,
                vivJson = JSONObject(v.toMap()).toString(),
                vivPuntuacion = score, vivCualificacion = cualif,
                pendiente = !r.ok)))
        }
        // There are three outcomes. A confirmed send appends the server's vivienda qualification
        // when it returned a non-empty one. Code 503 or a negative code is reported as saved on
        // the phone for a later sync. Any other failure shows the returned error text.
        aviso.value = when {
            r.ok -> "✓ Corregido en la UNAP" +
                    (r.json?.optString("viv_cualificacion")?.takeIf { it.isNotEmpty() }
                        ?.let { " · vivienda $it" }.orEmpty())
            r.codigo == 503 || r.codigo < 0 -> "Guardado aquí; llegará al sincronizar"
            else -> r.error
        }
        // Every unconfirmed result schedules the sync worker, including those shown to the user as
        // an error.
        if (!r.ok) SyncWorker.programar(ctx)
        // Clearing editando returns the section to read-only mode.
        editando.value = ""
        // recargar launches its own coroutine, so alTerminar below runs before the reload has
        // finished.
        recargar(scope, estado, uuid, ficha, miembros)
        alTerminar()
    }
}

/**
 * Saves one member's edits. The new changes are merged into the member's queue of unsent changes,
 * the whole queue is sent, and the member's local row is then updated. cambios values are strings,
 * 1 or 0 for embarazada, or string lists for pathologies and riesgos, as FormularioIntegrante
 * builds them. On success the queue is emptied. On failure the row keeps the merged queue and the
 * sync worker is scheduled.
 */
internal fun guardarMiembro(
    scope: CoroutineScope,
    estado: Estado,
    ctx: Context,
    cat: Catalogos,
    fichaUuid: String,
    fichaState: MutableState<FichaLocal?>,
    miembrosState: MutableState<List<MiembroLocal>>,
    editandoUuid: MutableState<String>,
    aviso: MutableState<String>,
    memUuid: String,
    cambios: Map<String, Any>
) {
    // An empty map only closes the form: nothing is sent, no message appears and nothing reloads.
    if (cambios.isEmpty()) { editandoUuid.value = ""; return }
    scope.launch {
        val db = estado.db
        val local = db?.miembros()?.porUuid(memUuid)
        // Acumula los cambios en cola SIN QUITAR los ya guardados aquí pero aún no
        // llegados al servidor (p. ej. se corrigió la cédula y ahora el nombre): así
        // nunca se pierde uno anterior.
        val existentes = runCatching { JSONObject(local?.cambiosPendientes ?: "{}") }.getOrElse { JSONObject() }
        // A missing or unparseable queue starts from an empty object. Lists become JSONArray so
        // they serialize as arrays. A key edited again replaces its queued value, so queued
        // {cedula: A} plus new {name: B} gives {cedula: A, name: B}.
        cambios.forEach { (k, v) -> existentes.put(k, if (v is List<*>) JSONArray(v) else v) }
        val merged = existentes.toString()              // lo que quede EN COLA si no llega
        // datos is parsed from the merged string and only then gets the uuid, so the uuid never
        // enters the queue kept in cambiosPendientes.
        val datos = JSONObject(merged).put("uuid", memUuid)  // llegue o no, se intenta TODO
        val (r, _) = withContext(Dispatchers.IO) { enviarEditarMiembro(estado, datos) }
        // Refleja localmente al momento (se conserva si quedó pendiente).
        if (local != null) {
            // Local columns are updated only from this call's cambios. Values queued by an earlier
            // call were already written to the row when that call ran.
            fun lista(k: String) = cambios[k] as? List<String>
            // The group takes the server's non-empty answer first. Otherwise
            // Reglas.grupoDispensarial gets each list from cambios when it was edited, or from the
            // stored JSON, and the pregnancy flag the same way. For example, if only riesgos
            // changed, the new riesgos are combined with the stored pathologies.
            val patologias = lista("pathologies"); val riesgos = lista("riesgos")
            // Grupo devuelto por el servidor; si no vino, se calcula aquí sin esperar.
            val grupoLocal = r.json?.optString("grupo")?.takeIf { it.isNotEmpty() } ?: Reglas.grupoDispensarial(
                cat,
                (riesgos ?: Reglas.listaDeJson(local.riesgosJson)),
                (patologias ?: Reglas.listaDeJson(local.patologiasJson)),
                cambios["embarazada"]?.let { it == 1 } ?: local.embarazada,
            )
            // Each field takes the new value when this call changed it and keeps the stored one
            // otherwise. nameNorm is recomputed only when the name changed. embarazada arrives as
            // 1 or 0, and comparing with 1 turns it back into a Boolean.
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
                patologiasJson = if (patologias != null) JSONArray(patologias).toString() else local.patologiasJson,
                riesgosJson = if (riesgos != null) JSONArray(riesgos).toString() else local.riesgosJson,
                grupo = grupoLocal,
                edicionPendiente = !r.ok,
                // Ok → la cola queda en blanco. Si no llegó → se queda
                // con los cambios propios y SyncWorker los empuja después.
                cambiosPendientes = if (r.ok) "{}" else merged,
            )))
        }
        // On success the message names the member, or a generic label when no local row was found,
        // and adds the server's group if one came back. 503 or a negative code reads as saved on
        // the phone. Any other failure shows the error text.
        aviso.value = when {
            r.ok -> {
                // Si el servidor devolvió el grupo, se muestra en el aviso.
                val grupo = r.json?.optString("grupo")?.takeIf { it.isNotEmpty() }
                val tail = if (grupo != null) " · grupo $grupo" else ""
                "✓ ${local?.name ?: "Integrante"} corregido en la UNAP$tail"
            }
            r.codigo == 503 || r.codigo < 0 -> "Guardado aquí; llegará al sincronizar"
            else -> r.error
        }
        // Si no llegó, queda agendada la sincronización para enviarlo.
        if (!r.ok) SyncWorker.programar(ctx)
        // The form closes before the reload, so the list shows the member card with the values
        // just written.
        editandoUuid.value = ""
        // The reload uses the ficha uuid, not the member's, because the screen lists every member
        // of that record.
        recargar(scope, estado, fichaUuid, fichaState, miembrosState)
    }
}

/** Captura la ubicación GPS del teléfono y la envía (o la deja en cola si no hay conexión). */
internal fun capturarUbicacion(
    scope: CoroutineScope,
    ctx: Context,
    estado: Estado,
    fichaUuid: String,
    fichaState: MutableState<FichaLocal?>,
    miembrosState: MutableState<List<MiembroLocal>>,
    capturando: MutableState<Boolean>,
    avisoUbicacion: MutableState<String>,
) {
    // The capturando flag is set before the coroutine starts, so a second call made while a
    // capture is running returns here. The screen's button is also disabled by the same flag.
    if (capturando.value) return
    capturando.value = true; avisoUbicacion.value = "Buscando señal GPS…"
    scope.launch {
        // capturarPunto runs on Dispatchers.IO. A null point is reported as no GPS signal, and
        // nothing is sent or stored.
        val p = withContext(Dispatchers.IO) { capturarPunto(ctx) }
        if (p == null) {
            avisoUbicacion.value = "Sin señal GPS. Intenta a cielo abierto."
            capturando.value = false; return@launch
        }
        val (r, _) = withContext(Dispatchers.IO) { enviarUbicacionVivo(estado, fichaUuid, p) }
        // encolado is true only for an unconfirmed send with code 503 or a negative code. A
        // confirmed send and any other failure both leave it false. The point is then written to
        // the local record together with this flag.
        val encolado = !r.ok && (r.codigo == 503 || r.codigo < 0)
        // El propio registro siempre se refleja aquí; la cola aparte (si sin conexión).
        estado.db?.fichas()?.ponerUbicacion(fichaUuid, p.lat, p.lng, encolado)
        avisoUbicacion.value = when {
            r.ok -> {
                // The point counts as outside the sector only when the response JSON has
                // dentro_sector set to false. A missing key or a missing body reads as inside.
                val fuera = r.json != null && !r.json.optBoolean("dentro_sector", true)
                "📍 Ubicación guardada en la UNAP (±${p.precision.toInt()} m)" +
                    (if (fuera) " · ⚠️ quedó FUERA del sector" else "")
            }
            encolado -> "📍 Guardada en el teléfono; llegará a la UNAP al sincronizar"
            else -> r.error
        }
        // Unlike the two edit functions, only the queued case schedules the sync worker here.
        if (encolado) SyncWorker.programar(ctx)
        // Releases the guard so the capture button enables again.
        capturando.value = false
        recargar(scope, estado, fichaUuid, fichaState, miembrosState)
    }
}

/** Bloque: título con botón "Corregir" + contenido editable. */
@Composable
internal fun SeccionEditable(titulo: String, editando: Boolean, alEditar: () -> Unit, alCancelar: () -> Unit,
                            contenido: @Composable ColumnScope.(Boolean) -> Unit) {
    // The heading sits in the weighted column, which pushes the toggle button to the right edge.
    // The same button cancels while editing and opens otherwise. The content lambda receives the
    // editing flag to choose its own layout.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { TituloSeccion(titulo) }
        TextButton(onClick = { if (editando) alCancelar() else alEditar() }) {
            Text(if (editando) "Cancelar" else "✏️ Corregir", fontSize = 13.sp)
        }
    }
    Tarjeta { contenido(editando) }
}

@Composable
internal fun Campo(etiqueta: String, valor: String, teclado: KeyboardType = KeyboardType.Text,
          alCambiar: (String) -> Unit) {
    // teclado only chooses the keyboard type. It does not filter what is typed, and the field
    // stays on one line at full width.
    OutlinedTextField(value = valor, onValueChange = alCambiar, label = { Text(etiqueta) },
        singleLine = true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        keyboardOptions = KeyboardOptions(keyboardType = teclado))
}

// Formulario para corregir los datos de un integrante. Nombre, cédula, fecha de nacimiento
// y sexo quedan bloqueados hasta que se confirma el desbloqueo de la identidad; al guardar
// solo se envían los campos que cambiaron.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FormularioIntegrante(
    cat: Catalogos,
    m: MiembroLocal,
    cancelar: () -> Unit,
    guardar: (Map<String, Any>) -> Unit
) {
    // Every draft value is remembered with m.uuid as its key, so opening the form for a different
    // member drops the old draft and starts from that member's stored values.
    var nombre by remember(m.uuid) { mutableStateOf(m.name) }
    var cedula by remember(m.uuid) { mutableStateOf(m.cedula) }
    var nacimiento by remember(m.uuid) { mutableStateOf(m.birthDate) }
    var sexo by remember(m.uuid) { mutableStateOf(m.sexo) }
    var parentesco by remember(m.uuid) { mutableStateOf(m.parentesco) }
    var estadoCivil by remember(m.uuid) { mutableStateOf(m.estadoCivil) }
    var escolaridad by remember(m.uuid) { mutableStateOf(m.escolaridad) }
    var embarazada by remember(m.uuid) { mutableStateOf(m.embarazada) }
    // The pathology and risk drafts are observable lists, so toggling a chip recomposes both the
    // chips and the group preview.
    val patologias = remember(m.uuid) {
        mutableStateListOf<String>().apply { addAll(Reglas.listaDeJson(m.patologiasJson)) }
    }
    val riesgos = remember(m.uuid) {
        mutableStateListOf<String>().apply { addAll(Reglas.listaDeJson(m.riesgosJson)) }
    }
    // identidadAbierta gates the name, cedula, birth date and sex fields. pidiendoConfirmacion
    // shows the dialog that must be accepted before those fields open.
    var identidadAbierta by remember(m.uuid) { mutableStateOf(false) }
    var pidiendoConfirmacion by remember(m.uuid) { mutableStateOf(false) }

    // Only Desbloquear opens identity editing. Dismissing the dialog or pressing Cancelar just
    // closes it.
    if (pidiendoConfirmacion) {
        AlertDialog(
            onDismissRequest = { pidiendoConfirmacion = false },
            confirmButton = {
                TextButton(onClick = {
                    identidadAbierta = true
                    pidiendoConfirmacion = false
                }) { Text("Desbloquear") }
            },
            dismissButton = {
                TextButton(onClick = { pidiendoConfirmacion = false }) { Text("Cancelar") }
            },
            title = { Text("¿Corregir identidad?") },
            text = {
                Text(
                    "Vas a poder cambiar el nombre, la cédula y la fecha de nacimiento de ${m.name}." +
                        "\n\nEsto identifica a la persona en todo el sistema: úsalo para arreglar un dato mal escrito, no para cambiar de persona."
                )
            }
        )
    }

    Tarjeta(Modifier.padding(bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Corrigiendo integrante",
                Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            TextButton(onClick = cancelar) { Text("Cancelar") }
        }
        // While locked, the identity is shown read-only, with cedula and birth date joined by a
        // dot and a fallback text when both are empty.
        if (!identidadAbierta) {
            EspacioV(4)
            Text(m.name, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                listOf(m.cedula, m.birthDate)
                    .filter { it.isNotEmpty() }
                    .joinToString(" · ")
                    .ifEmpty { "Sin cédula ni fecha" },
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp
            )
            EspacioV(6)
            OutlinedButton(onClick = { pidiendoConfirmacion = true }) {
                Text("Corregir nombre, cédula o fecha")
            }
        } else {
            EspacioV(6)
            Sello("Identidad desbloqueada", "ambar")
            EspacioV(8)
            Campo("Nombre y apellidos", nombre) { nombre = it }
            // Each keystroke passes through Reglas.formatearCedula, so the field holds the
            // formatted text, and that text is what gets compared and sent.
            OutlinedTextField(
                value = cedula,
                onValueChange = { cedula = Reglas.formatearCedula(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                label = { Text("Cédula") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // The helper text comes from Reglas.edad. Null means the date could not be read, a
            // negative age means a future date shown in the error color, and any other value is
            // shown as the age in years.
            OutlinedTextField(
                value = nacimiento,
                onValueChange = { nacimiento = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                label = { Text("Fecha de nacimiento") },
                placeholder = { Text("AAAA-MM-DD") },
                supportingText = {
                    val edad = Reglas.edad(nacimiento)
                    Text(
                        when {
                            edad == null -> "AAAA-MM-DD"
                            edad < 0 -> "Esa fecha aún no ha llegado"
                            else -> "$edad años"
                        },
                        color = if (edad != null && edad < 0) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.secondary
                    )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            TituloSeccion("Sexo")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips can only set M or F, and tapping the selected one keeps it selected.
                ChipOpcion("Masculino", sexo == "M") { sexo = "M" }
                ChipOpcion("Femenino", sexo == "F") { sexo = "F" }
            }
        }
        Selector("Parentesco", cat.parentescos, parentesco) { parentesco = it }
        Selector("Estado civil", cat.estadosCiviles, estadoCivil) { estadoCivil = it }
        Selector("Escolaridad", cat.escolaridades, escolaridad) { escolaridad = it }
        // The pregnancy chip shows only when sexo is F. Hiding it does not reset embarazada, and
        // the save step compares the flag regardless of sex.
        if (sexo == "F") {
            TituloSeccion("Embarazo")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChipOpcion("Embarazada", embarazada) { embarazada = !embarazada }
            }
        }
        TituloSeccion("Patologías (Grupo III)")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A chip toggles membership, and add places the item at the end of the list. Turning a
            // chip off and on again therefore moves it to the end.
            cat.patologias.forEach { p ->
                ChipOpcion(p, p in patologias) {
                    if (p in patologias) patologias.remove(p) else patologias.add(p)
                }
            }
        }
        TituloSeccion("Riesgos y discapacidades")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only the first component of each riesgos entry is shown and stored here.
            cat.riesgos.forEach { (opcion, _) ->
                ChipOpcion(opcion, opcion in riesgos) {
                    if (opcion in riesgos) riesgos.remove(opcion) else riesgos.add(opcion)
                }
            }
        }
        EspacioV(10)
        // The group is recomputed on every recomposition from the draft lists and flag. The label
        // says whether it would differ from the stored m.grupo.
        val grupo = Reglas.grupoDispensarial(cat, riesgos, patologias, embarazada)
        Sello(
            if (grupo == m.grupo) "Grupo dispensarial: $grupo"
            else "Quedaría en grupo $grupo (hoy ${m.grupo})",
            tonoGrupo(grupo)
        )
        EspacioV(10)
        // Only fields that differ from m enter the map, and identity fields count only while
        // unlocked. An untouched form therefore yields an empty map, which guardarMiembro treats
        // as a plain close.
        Button(
            onClick = {
                val cambios = linkedMapOf<String, Any>()
                if (identidadAbierta) {
                    // The name is compared as typed but sent trimmed, so adding only trailing
                    // spaces sends the unchanged name.
                    if (nombre != m.name) cambios["name"] = nombre.trim()
                    if (cedula != m.cedula) cambios["cedula"] = cedula
                    if (nacimiento != m.birthDate) cambios["birth_date"] = nacimiento
                    if (sexo != m.sexo) cambios["sexo"] = sexo
                }
                if (parentesco != m.parentesco) cambios["parentesco"] = parentesco
                if (estadoCivil != m.estadoCivil) cambios["estado_civil"] = estadoCivil
                if (escolaridad != m.escolaridad) cambios["escolaridad"] = escolaridad
                if (embarazada != m.embarazada) cambios["embarazada"] = if (embarazada) 1 else 0
                if (patologias.toList() != Reglas.listaDeJson(m.patologiasJson)) {
                    // List equality depends on order. Stored [A, B] against draft [B, A] counts as
                    // a change and sends the whole draft list.
                    cambios["pathologies"] = patologias.toList()
                }
                if (riesgos.toList() != Reglas.listaDeJson(m.riesgosJson)) {
                    cambios["riesgos"] = riesgos.toList()
                }
                guardar(cambios)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            // Con la identidad abierta hace falta un nombre y una fecha de nacimiento válida.
            enabled = !identidadAbierta || nombre.isNotBlank() && Reglas.edad(nacimiento) != null
        ) { Text("Guardar cambios") }
    }
}

// Cualquier grupo distinto de I o II se pinta en rojo.
internal fun tonoGrupo(g: String) = when (g) {
    "I" -> "teal"
    "II" -> "ambar"
    else -> "rojo"
}

/** Botón de guardado a todo el ancho. */
@Composable
internal fun BotonGuardar(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
    ) { Text("Guardar") }
}

// Pantalla principal de una ficha familiar: cabecera y secciones de identificación,
// vivienda, ubicación e integrantes.
@Composable
fun PantallaFicha(
    estado: Estado,
    uuid: String,
    volver: () -> Unit,
    irVisita: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The catalogs are read once for as long as the screen stays composed, not on each
    // recomposition.
    val catalogos = remember { estado.catalogos() }

    // Los estados se guardan aparte para pasarlos a recargar, guardarCambios, guardarMiembro y
    // capturarUbicacion, que escriben en ellos.
    val fichaEstado = remember { mutableStateOf<FichaLocal?>(null) }
    val miembrosEstado = remember { mutableStateOf<List<MiembroLocal>>(emptyList()) }
    val msgEstado = remember { mutableStateOf("") }
    val capturandoEstado = remember { mutableStateOf(false) }
    val msgGpsEstado = remember { mutableStateOf("") }
    val editandoEstado = remember { mutableStateOf("") }
    val ficha by fichaEstado
    val miembros by miembrosEstado
    val msg by msgEstado
    val capturandoGps by capturandoEstado
    val msgGps by msgGpsEstado
    var editando by editandoEstado       // sección abierta ("", "datos", "vivienda", "miembro:uuid")

    // Keyed on uuid, so navigating to a different ficha restarts the load. The state holders let
    // the reload write straight into this screen's state.
    LaunchedEffect(uuid) { recargar(scope, estado, uuid, fichaEstado, miembrosEstado) }

    // Capture starts only when the user grants fine location. A denial does nothing visible.
    val permisoGps = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) capturarUbicacion(scope, context, estado, uuid, fichaEstado, miembrosEstado, capturandoEstado, msgGpsEstado)
    }

    // A local copy of the delegated state lets the null check smart-cast for the rest of the body.
    // While it is null, only the header renders.
    val f = ficha
    Column(Modifier.fillMaxSize()) {
        // The title shows a plain label while loading, a separate label for a record without a
        // number, and the number otherwise.
        Cabecera(
            titulo = when {
                f == null -> "Ficha"
                f.fichaNo.isEmpty() -> "Ficha sin número"
                else -> "Ficha ${f.fichaNo}"
            },
            subtitulo = f?.barrio ?: "",
            derecha = { TextButton(onClick = volver) { Text("Volver") } },
        )

        if (f != null) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    // The first matching status wins: an unsent new record outranks an unsent
                    // correction. The confirmed seal shows only when neither flag is set.
                    when {
                        f.pendiente -> Sello("Pendiente de enviar", "ambar")
                        f.edicionPendiente -> Sello("Corrección sin enviar", "ambar")
                        else -> Sello("✓ En la UNAP")
                    }
                    EspacioH(8)
                    if (f.fichaNo.isEmpty()) Sello("La PC le pondrá número", "azul")
                }
                if (msg.isNotEmpty()) {
                    EspacioV(8)
                    Text(msg, fontSize = 13.sp, color = MaterialTheme.colorScheme.tertiary)
                }

                // ── Identificación editable ──
                SeccionEditable(
                    "Identificación",
                    editando == "datos",
                    { editando = "datos" },
                    { editando = "" },
                ) {
                    // Identification editing is handed to SeccionEditableFicha together with the
                    // shared holders and the editing flag.
                    SeccionEditableFicha(f, scope, uuid, estado, catalogos, context, msgEstado, editandoEstado, fichaEstado, miembrosEstado, it)
                }

                // ── Vivienda editable con su cualificación ──
                val vmap = remember(f.vivJson) { Reglas.mapaDeJson(f.vivJson) }
                // The header adds qualification and score only when a qualification exists, and a
                // null score prints as 0. vmap is parsed again only when the stored vivJson
                // changes.
                val cualif = if (f.vivCualificacion.isNotEmpty()) " · ${f.vivCualificacion} ${f.vivPuntuacion ?: 0} pts" else ""
                SeccionEditable(
                    "Vivienda$cualif",
                    editando == "vivienda",
                    { editando = "vivienda" },
                    { editando = "" },
                ) { editable ->
                    with(SeccionVivienda(vmap, catalogos, scope, uuid, estado, context, msgEstado, editandoEstado, fichaEstado, miembrosEstado)) { invoke(editable) }
                }

                // ── GPS: se captura al tocar el botón ──
                TituloSeccion("Ubicación")
                Tarjeta {
                    // Coordinates print with six decimal places when a latitude is stored.
                    if (f.lat != null) Text("📍 ${"%.6f".format(f.lat)}, ${"%.6f".format(f.lng)}", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                    else Text("Esta ficha no tiene coordenadas todavía.", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                    EspacioV(8)
                    // When permission is already held, capture runs directly. Otherwise the
                    // request goes through permisoGps, whose callback starts the capture once
                    // approved. The button stays disabled while a capture runs.
                    Button(
                        onClick = {
                            if (Ubicacion.tienePermiso(context)) capturarUbicacion(scope, context, estado, uuid, fichaEstado, miembrosEstado, capturandoEstado, msgGpsEstado)
                            else permisoGps.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        },
                        enabled = !capturandoGps,
                    ) { Text("Capturar ubicación") }
                    if (msgGps.isNotEmpty()) {
                        EspacioV(6)
                        Text(msgGps, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                    }
                }

                // ── Integrantes: tarjeta resumida o formulario abierto ──
                TituloSeccion("Integrantes (${miembros.size})")
                for (m in miembros) {
                    // Only one section or form is open at a time, because editando holds a single
                    // string. A member's form opens when that string is "miembro:" followed by the
                    // member's uuid.
                    if (editando == "miembro:${m.uuid}") {
                        FormularioIntegrante(catalogos, m, { editando = "" }) { editado ->
                            // guardarMiembro closes the form and reloads the list once the save is
                            // done, so the card shows the saved values.
                            guardarMiembro(scope, estado, context, catalogos, uuid, fichaEstado, miembrosEstado,
                                editandoEstado, msgEstado, m.uuid, editado)
                        }
                    } else {
                        Tarjeta(Modifier.padding(bottom = 8.dp)) {
                            Row {
                                Column(Modifier.weight(1f)) {
                                    Text(m.name, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                                    // The age is left out when the birth date cannot be read, and
                                    // empty parts are filtered out before joining.
                                    val edad = Reglas.edad(m.birthDate)?.let { "$it años" } ?: ""
                                    Text(
                                        listOf(m.parentesco, edad, m.cedula).filter { it.isNotEmpty() }.joinToString(" · "),
                                        color = MaterialTheme.colorScheme.secondary,
                                        fontSize = 13.sp,
                                    )
                                    if (m.escolaridad.isNotEmpty() || m.estadoCivil.isNotEmpty()) {
                                        Text(
                                            listOf(m.estadoCivil, m.escolaridad).filter { it.isNotEmpty() }.joinToString(" · "),
                                            color = MaterialTheme.colorScheme.secondary,
                                            fontSize = 12.sp,
                                        )
                                    }
                                    val patologias = Reglas.listaDeJson(m.patologiasJson)
                                    if (patologias.isNotEmpty()) {
                                        Text(patologias.joinToString(", "), color = MaterialTheme.colorScheme.tertiary, fontSize = 12.sp)
                                    }
                                    val riesgos = Reglas.listaDeJson(m.riesgosJson)
                                    if (riesgos.isNotEmpty()) {
                                        Text(riesgos.joinToString(", "), color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
                                    }
                                    if (m.embarazada) {
                                        Text("🤰 Embarazada", color = MaterialTheme.colorScheme.tertiary, fontSize = 12.sp)
                                    }
                                    if (m.edicionPendiente) {
                                        EspacioV(6)
                                        Sello("Corrección sin enviar", "ambar")
                                    }
                                }
                                Column(horizontalAlignment = Alignment.End) {
                                    Sello("G-${m.grupo}", tonoGrupo(m.grupo))
                                    // Setting editando to this member also closes any other open
                                    // section or form.
                                    TextButton(onClick = { editando = "miembro:${m.uuid}" }) { Text("Editar") }
                                }
                            }
                        }
                    }
                }

                if (f.ultimaVisita != null) {
                    Text("Última visita: ${f.ultimaVisita}", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                    EspacioV(8)
                }
                // The visit screen receives the ficha uuid, not a member's.
                OutlinedButton(onClick = { irVisita(uuid) }, modifier = Modifier.fillMaxWidth()) { Text("Registrar visita") }
                EspacioV(20)
            }
        }
    }
}
