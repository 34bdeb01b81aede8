package app.sylerix.movil.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sylerix.movil.Estado
import app.sylerix.movil.data.FichaLocal
import app.sylerix.movil.data.MiembroLocal
import app.sylerix.movil.dominio.Catalogos
import app.sylerix.movil.dominio.Reglas
import app.sylerix.movil.gps.Ubicacion
import app.sylerix.movil.sync.SyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Levantamiento de una ficha nueva en terreno: hogar y ubicación, vivienda con su
// cualificación e integrantes. Se guarda en el teléfono como pendiente y se agenda la
// sincronización.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PantallaWizard(estado: Estado, volver: () -> Unit, alCrear: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cat = remember { estado.catalogos() }
    val b = remember { BorradorHolder.nuevo() }
    // Un integrante a la vez; al agregarlo se empieza uno nuevo.
    var m by remember { mutableStateOf(MiembroBorrador()) }

    val capturando = remember { mutableStateOf(false) }
    val textoGps = remember { TextoBotonCapturar(capturando) }
    var msgGps by remember { mutableStateOf("") }

    // Captura el punto y lo deja en el borrador; null = sin señal o sin permiso.
    val capturar: () -> Unit = {
        capturando.value = true; msgGps = ""
        scope.launch {
            val p = withContext(Dispatchers.IO) { capturarPunto(ctx) }
            if (p == null) msgGps = "Sin señal GPS. Intenta a cielo abierto."
            else { b.lat = p.lat; b.lng = p.lng; b.precision = p.precision }
            capturando.value = false
        }
    }
    // Con el permiso concedido se captura enseguida; si se niega, nada cambia.
    val permisoGps = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) capturar()
    }

    // Se lee en composición, así la barra se actualiza con cada opción elegida.
    val (pts, cualificacion) = Reglas.puntuacionVivienda(cat, b.vivienda)

    Column(Modifier.fillMaxSize()) {
        Cabecera("Nueva ficha", "Levantamiento en terreno") {
            TextButton(onClick = volver) { Text("‹") }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // ── Hogar ──
            Selector("Barrio", cat.sectores, b.barrio) { b.barrio = it }
            Selector("Calle", cat.calles, b.calle) { b.calle = it }
            EspacioV(8)
            Campo("Casa No.", b.casaNo) { b.casaNo = it }
            Campo("Referencia", b.referencia) { b.referencia = it }
            Campo("Teléfono", b.telefono, KeyboardType.Phone) { b.telefono = it }
            Campo("Apodo de la familia", b.apodo) { b.apodo = it }

            // ── Ubicación ──
            TituloSeccion("Ubicación")
            Tarjeta {
                val lat = b.lat
                val lng = b.lng
                if (lat != null && lng != null) {
                    Text(
                        "📍 ${"%.6f".format(lat)}, ${"%.6f".format(lng)} (±${b.precision?.toInt() ?: 0} m)",
                        color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp
                    )
                    EspacioV(8)
                }
                Button(
                    onClick = {
                        if (Ubicacion.tienePermiso(ctx)) capturar()
                        else permisoGps.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    },
                    enabled = !capturando.value,
                ) { with(textoGps) { invoke() } }
                if (msgGps.isNotEmpty()) {
                    EspacioV(6)
                    Text(msgGps, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                }
            }

            // ── Vivienda ──
            cat.vivienda.forEach { s ->
                TituloSeccion(s.titulo.substringBefore(" ("))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) { OpcionesVivienda(s, b.vivienda) }
            }
            EspacioV(12)
            BarraCualificacion(pts, cualificacion)

            // ── Integrantes ──
            TituloSeccion("Integrantes (${b.miembros.size})")
            for (mb in b.miembros) {
                Tarjeta(Modifier.padding(bottom = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(mb.nombre, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            val edad = Reglas.edad(mb.nacimiento)?.let { "$it años" } ?: ""
                            Text(
                                listOf(mb.parentesco, edad, mb.cedula).filter { it.isNotEmpty() }.joinToString(" · "),
                                color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp
                            )
                        }
                        val g = grupoDe(cat, mb)
                        Sello("G-$g", tonoGrupo(g))
                    }
                }
            }
            FormularioNuevoIntegrante(cat, m) {
                b.miembros.add(m)
                m = MiembroBorrador()
            }

            EspacioV(16)
            Button(
                onClick = {
                    scope.launch {
                        val db = estado.db ?: return@launch
                        db.fichas().guardar(listOf(FichaLocal(
                            uuid = b.uuid,
                            barrio = b.barrio, calle = b.calle, casaNo = b.casaNo,
                            referencia = b.referencia, telefono = b.telefono, apodo = b.apodo,
                            lat = b.lat, lng = b.lng,
                            vivJson = JSONObject(b.vivienda.toMap()).toString(),
                            vivPuntuacion = pts, vivCualificacion = cualificacion,
                            openingDate = Reglas.hoyIso(),
                            origen = "terreno", pendiente = true,
                            creadaEn = System.currentTimeMillis(),
                        )))
                        db.miembros().guardar(b.miembros.map { mb ->
                            val nombre = mb.nombre.trim()
                            MiembroLocal(
                                uuid = mb.uuid, fichaUuid = b.uuid,
                                name = nombre, nameNorm = Reglas.normaliza(nombre),
                                cedula = mb.cedula, birthDate = mb.nacimiento, sexo = mb.sexo,
                                parentesco = mb.parentesco, estadoCivil = mb.estadoCivil,
                                escolaridad = mb.escolaridad,
                                grupo = grupoDe(cat, mb),
                                embarazada = mb.embarazada,
                                patologiasJson = JSONArray(mb.patologias.toList()).toString(),
                                riesgosJson = JSONArray(mb.riesgos.toList()).toString(),
                                pendiente = true,
                            )
                        })
                        SyncWorker.programar(ctx)
                        // El scope de la pantalla corre en el hilo principal.
                        alCrear(b.uuid)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = b.miembros.isNotEmpty(),
            ) { Text("Guardar ficha") }
            EspacioV(20)
        }
    }
}

/** Formulario de un integrante nuevo; [alAgregar] lo pasa a la lista del borrador. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FormularioNuevoIntegrante(cat: Catalogos, m: MiembroBorrador, alAgregar: () -> Unit) {
    Tarjeta(Modifier.padding(bottom = 8.dp)) {
        Text("Nuevo integrante", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        EspacioV(8)
        Campo("Nombre y apellidos", m.nombre) { m.nombre = it }
        // La cédula se guarda ya formateada, tecla a tecla.
        OutlinedTextField(
            value = m.cedula,
            onValueChange = { m.cedula = Reglas.formatearCedula(it) },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            label = { Text("Cédula") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
        OutlinedTextField(
            value = m.nacimiento,
            onValueChange = { m.nacimiento = it },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            label = { Text("Fecha de nacimiento") },
            placeholder = { Text("AAAA-MM-DD") },
            supportingText = {
                val edad = Reglas.edad(m.nacimiento)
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
            singleLine = true
        )
        TituloSeccion("Sexo")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChipOpcion("Masculino", m.sexo == "M") { m.sexo = "M" }
            ChipOpcion("Femenino", m.sexo == "F") { m.sexo = "F" }
        }
        Selector("Parentesco", cat.parentescos, m.parentesco) { m.parentesco = it }
        Selector("Estado civil", cat.estadosCiviles, m.estadoCivil) { m.estadoCivil = it }
        Selector("Escolaridad", cat.escolaridades, m.escolaridad) { m.escolaridad = it }
        if (m.sexo == "F") {
            TituloSeccion("Embarazo")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChipOpcion("Embarazada", m.embarazada) { m.embarazada = !m.embarazada }
            }
        }
        TituloSeccion("Patologías (Grupo III)")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            cat.patologias.forEach { p ->
                ChipOpcion(p, p in m.patologias) {
                    if (p in m.patologias) m.patologias.remove(p) else m.patologias.add(p)
                }
            }
        }
        TituloSeccion("Riesgos y discapacidades")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Se muestra y se guarda el nombre del riesgo; su grupo lo usa Reglas.
            cat.riesgos.forEach { (nombre, _) ->
                ChipOpcion(nombre, nombre in m.riesgos) {
                    if (nombre in m.riesgos) m.riesgos.remove(nombre) else m.riesgos.add(nombre)
                }
            }
        }
        EspacioV(10)
        val grupo = grupoDe(cat, m)
        Sello("Grupo dispensarial: $grupo", tonoGrupo(grupo))
        EspacioV(10)
        OutlinedButton(
            onClick = alAgregar,
            modifier = Modifier.fillMaxWidth(),
            enabled = m.nombre.isNotBlank()
        ) { Text("Agregar integrante") }
    }
}

// El embarazo cuenta tal como se marcó, igual que al guardar.
private fun grupoDe(cat: Catalogos, m: MiembroBorrador): String =
    Reglas.grupoDispensarial(cat, m.riesgos, m.patologias, m.embarazada)
