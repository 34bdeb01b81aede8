/*
 * Shows a form for recording one home visit against the ficha whose uuid is passed in, and writes
 * it as a pending VisitaLocal row. On first composition, and whenever fichaUuid changes, it loads
 * that ficha and its members from estado.db. Each input is its own remembered state that the
 * matching field's callback overwrites. The save button builds the row from those states, stores
 * it through the visits DAO, schedules SyncWorker and then calls volver, in that order and inside
 * one coroutine.
 */
package app.sylerix.movil.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sylerix.movil.Estado
import app.sylerix.movil.data.FichaLocal
import app.sylerix.movil.data.MiembroLocal
import app.sylerix.movil.data.VisitaLocal
import app.sylerix.movil.dominio.Reglas
import app.sylerix.movil.sync.SyncWorker

import kotlinx.coroutines.launch

import java.util.UUID

/** Registro de una visita domiciliaria a un miembro de la ficha. Se guarda pendiente
 *  y la sube el SyncWorker. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PantallaVisita(estado: Estado, fichaUuid: String, volver: () -> Unit) {
    // Tied to this composition, so the save coroutine is cancelled if the screen leaves
    // composition before it finishes.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Stays null until the LaunchedEffect load completes. These values use remember, so they last
    // across recompositions only.
    var ficha by remember { mutableStateOf<FichaLocal?>(null) }
    var miembros by remember { mutableStateOf(emptyList<MiembroLocal>()) }

    // An empty string means no member is chosen yet. Only a chip tap changes it.
    var miembroUuid by remember { mutableStateOf("") }
    var fecha by remember { mutableStateOf(Reglas.hoyIso()) }
    var motivo by remember { mutableStateOf("") }
    var problemas by remember { mutableStateOf("") }
    var acciones by remember { mutableStateOf("") }
    var proximaFecha by remember { mutableStateOf("") }
    var persona by remember { mutableStateOf("") }
    var taSis by remember { mutableStateOf("") }
    var taDia by remember { mutableStateOf("") }
    var fc by remember { mutableStateOf("") }
    var fr by remember { mutableStateOf("") }
    var temp by remember { mutableStateOf("") }
    var spo2 by remember { mutableStateOf("") }
    var glicemia by remember { mutableStateOf("") }
    var peso by remember { mutableStateOf("") }

    // Re-runs only when fichaUuid changes. With no open database, ficha stays null and miembros
    // becomes an empty list through orEmpty.
    LaunchedEffect(fichaUuid) {
        ficha = estado.db?.fichas()?.porUuid(fichaUuid)
        miembros = estado.db?.miembros()?.deFicha(fichaUuid).orEmpty()
    }

    // With a null ficha the subtitle is empty. An empty fichaNo gives "Ficha sin número", and
    // fichaNo "103" gives "Ficha 103".
    val subtitulo = ficha?.let { if (it.fichaNo.isEmpty()) "Ficha sin número" else "Ficha ${it.fichaNo}" } ?: ""

    Column(Modifier.fillMaxSize()) {
        Cabecera("Registrar visita", subtitulo) {
            TextButton(onClick = volver) { Text("‹") }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            TituloSeccion("Miembro visitado")
            if (miembros.isEmpty()) {
                Text("Esta ficha no tiene miembros guardados en el teléfono.",
                    color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A chip shows as selected when its uuid equals miembroUuid. Tapping another chip
                // moves the selection, and tapping the selected chip again leaves it selected.
                miembros.forEach { m ->
                    ChipOpcion(m.name, m.uuid == miembroUuid) { miembroUuid = m.uuid }
                }
            }

            TituloSeccion("Visita")
            Tarjeta {
                Campo("Fecha (AAAA-MM-DD)", fecha) { fecha = it }
                Campo("Persona que atendió", persona) { persona = it }
                Campo("Motivo", motivo) { motivo = it }
                Campo("Problemas encontrados", problemas) { problemas = it }
                Campo("Acciones realizadas", acciones) { acciones = it }
                Campo("Próxima visita (AAAA-MM-DD)", proximaFecha) { proximaFecha = it }
            }

            TituloSeccion("Signos vitales")
            Tarjeta {
                // The keyboard type only shapes input. Every vital sign is kept and stored as the
                // raw typed string, with no parsing or range check here.
                Campo("TA sistólica", taSis, KeyboardType.Number) { taSis = it }
                Campo("TA diastólica", taDia, KeyboardType.Number) { taDia = it }
                Campo("FC (lpm)", fc, KeyboardType.Number) { fc = it }
                Campo("FR (rpm)", fr, KeyboardType.Number) { fr = it }
                Campo("Temperatura (°C)", temp, KeyboardType.Decimal) { temp = it }
                Campo("SpO2 (%)", spo2, KeyboardType.Number) { spo2 = it }
                Campo("Glicemia (mg/dL)", glicemia, KeyboardType.Number) { glicemia = it }
                Campo("Peso (kg)", peso, KeyboardType.Decimal) { peso = it }
            }

            EspacioV(16)
            // Only a non-blank fecha enables saving. The member and every other field may still be
            // empty when the row is written.
            Button(
                enabled = fecha.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    scope.launch {
                        // A fresh random uuid is made on each press, so every save inserts a new
                        // row. Only fecha and proximaFecha are trimmed. With no open database, the
                        // call chain stops at ?. and nothing is stored, yet the worker is still
                        // scheduled and volver still runs.
                        estado.db?.visitas()?.guardar(VisitaLocal(
                            uuid = UUID.randomUUID().toString(),
                            fichaUuid = fichaUuid,
                            miembroUuid = miembroUuid,
                            fecha = fecha.trim(),
                            motivo = motivo,
                            problemas = problemas,
                            acciones = acciones,
                            proximaFecha = proximaFecha.trim(),
                            persona = persona,
                            taSis = taSis, taDia = taDia, fc = fc, fr = fr, temp = temp,
                            spo2 = spo2, glicemia = glicemia, peso = peso,
                            pendiente = true,
                        ))
                        // Se sube en cuanto haya red.
                        SyncWorker.programar(ctx)
                        // Runs only after guardar has finished, so the screen is left once the row
                        // has been written.
                        volver()
                    }
                }
            ) { Text("Guardar visita") }
            EspacioV(16)
        }
    }
}
