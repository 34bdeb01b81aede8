package app.sylerix.movil.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sylerix.movil.Estado
import app.sylerix.movil.data.FichaLocal
import app.sylerix.movil.data.MiembroLocal
import app.sylerix.movil.dominio.Reglas
import app.sylerix.movil.gps.Ubicacion
import kotlinx.coroutines.launch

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
    // Only one section can be open at a time. Opening another replaces this key, so any form
    // already open closes. Members use the key "miembro:" plus their uuid.
    var editando by editandoEstado       // sección abierta ("", "datos", "vivienda", "miembro:uuid")

    // Keyed on uuid, so navigating to a different ficha restarts the load. The state holders let
    // the reload write straight into this screen's state.
    LaunchedEffect(uuid) { recargar(scope, estado, uuid, fichaEstado, miembrosEstado) }

    // Capture starts only if the permission is granted. A denial leaves the screen unchanged and
    // shows no message.
    val permisoGps = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) capturarUbicacion(scope, context, estado, uuid, fichaEstado, miembrosEstado, capturandoEstado, msgGpsEstado)
    }

    // Copied into a local val so the null checks below smart-cast. The delegated state property
    // cannot be smart-cast.
    val f = ficha
    Column(Modifier.fillMaxSize()) {
        Cabecera(
            titulo = when {
                f == null -> "Ficha"
                // An empty fichaNo means the ficha has no number yet, which matches the seal added
                // below.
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
                    // Order matters. A ficha still waiting for its first send shows that seal even
                    // if it also has an unsent correction.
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
                    SeccionEditableFicha(f, scope, uuid, estado, catalogos, context, msgEstado, editandoEstado, fichaEstado, miembrosEstado, it)
                }

                // ── Vivienda editable con su cualificación ──
                val vmap = remember(f.vivJson) { Reglas.mapaDeJson(f.vivJson) }
                // The suffix appears only when there is a qualification, and a missing score shows
                // as 0. For example, " · X 12 pts".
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
                    // Only lat is checked, and lng is formatted alongside it. "%.6f" uses the
                    // default locale, so 1.5 prints as "1.500000" or "1,500000".
                    if (f.lat != null) Text("📍 ${"%.6f".format(f.lat)}, ${"%.6f".format(f.lng)}", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                    else Text("Esta ficha no tiene coordenadas todavía.", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                    EspacioV(8)
                    // If permission is already held, capture starts directly. Otherwise the
                    // permission request runs first. The button stays disabled while a capture is
                    // running, which prevents overlapping captures.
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
                    // Only the member whose key matches is shown as a form. Every other member
                    // keeps its summary card.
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
                                    // The age is blank when Reglas.edad returns null. The filter
                                    // below drops blank parts, so ["Hijo", "", "123"] becomes
                                    // "Hijo · 123" with no stray separators.
                                    val edad = Reglas.edad(m.birthDate)?.let { "$it años" } ?: ""
                                    Text(
                                        listOf(m.parentesco, edad, m.cedula).filter { it.isNotEmpty() }.joinToString(" · "),
                                        color = MaterialTheme.colorScheme.secondary,
                                        fontSize = 13.sp,
                                    )
                                    // This line is skipped when both fields are empty, so it takes
                                    // no vertical space.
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
                                    // Any group other than "I" or "II" is shown in red, including
                                    // an empty value.
                                    val color = when (m.grupo) {
                                        "I" -> "teal"
                                        "II" -> "ambar"
                                        else -> "rojo"
                                    }
                                    Sello("G-${m.grupo}", color)
                                    TextButton(onClick = { editando = "miembro:${m.uuid}" }) { Text("Editar") }
                                }
                            }
                        }
                    }
                }

                // The last-visit line and its spacing appear only when a visit is recorded.
                if (f.ultimaVisita != null) {
                    Text("Última visita: ${f.ultimaVisita}", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                    EspacioV(8)
                }
                OutlinedButton(onClick = { irVisita(uuid) }, modifier = Modifier.fillMaxWidth()) { Text("Registrar visita") }
                EspacioV(20)
            }
        }
    }
}
