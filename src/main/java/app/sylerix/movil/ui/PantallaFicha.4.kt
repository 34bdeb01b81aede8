package app.sylerix.movil.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sylerix.movil.data.MiembroLocal
import app.sylerix.movil.dominio.Catalogos
import app.sylerix.movil.dominio.Reglas

// Formulario para corregir los datos de un integrante. Nombre, cédula, fecha de nacimiento
// y sexo quedan bloqueados hasta que se confirma el desbloqueo de la identidad; al guardar
// solo se envían los campos que cambiaron.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FormularioIntegrante(
    cat: Catalogos,
    m: MiembroLocal,
    cancelar: () -> Unit,
    guardar: (Map<String, Any>) -> Unit
) {
    // Keyed on m.uuid, so every field resets when another member is shown; with the same uuid,
    // edits survive recomposition even if other fields of m change.
    var nombre by remember(m.uuid) { mutableStateOf(m.name) }
    var cedula by remember(m.uuid) { mutableStateOf(m.cedula) }
    var nacimiento by remember(m.uuid) { mutableStateOf(m.birthDate) }
    var sexo by remember(m.uuid) { mutableStateOf(m.sexo) }
    var parentesco by remember(m.uuid) { mutableStateOf(m.parentesco) }
    var estadoCivil by remember(m.uuid) { mutableStateOf(m.estadoCivil) }
    var escolaridad by remember(m.uuid) { mutableStateOf(m.escolaridad) }
    var embarazada by remember(m.uuid) { mutableStateOf(m.embarazada) }
    // Both lists start from the stored JSON and are later compared against a fresh parse of the
    // same JSON to detect changes.
    val patologias = remember(m.uuid) {
        mutableStateListOf<String>().apply { addAll(Reglas.listaDeJson(m.patologiasJson)) }
    }
    val riesgos = remember(m.uuid) {
        mutableStateListOf<String>().apply { addAll(Reglas.listaDeJson(m.riesgosJson)) }
    }
    // Identity stays locked for each newly shown member until the dialog is confirmed; dismissing
    // the dialog leaves it locked.
    var identidadAbierta by remember(m.uuid) { mutableStateOf(false) }
    var pidiendoConfirmacion by remember(m.uuid) { mutableStateOf(false) }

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
        // While locked, identity is read-only and taken from m, not from the editable state.
        if (!identidadAbierta) {
            EspacioV(4)
            Text(m.name, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Empty parts are dropped, so a member with both values shows "cedula · date", one
            // with only one shows it alone, and one with neither shows the fallback.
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
            // Every keystroke goes through Reglas.formatearCedula, so the state only ever holds
            // its formatted output.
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
            OutlinedTextField(
                value = nacimiento,
                onValueChange = { nacimiento = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                label = { Text("Fecha de nacimiento") },
                placeholder = { Text("DD/MM/AAAA") },
                supportingText = {
                    val edad = Reglas.edad(nacimiento)
                    Text(
                        when {
                            // A null age means the text is not yet a usable date; a negative one
                            // means a future date.
                            edad == null -> "DD/MM/AAAA"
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
                // The chips only set a value, so sexo cannot be cleared back to empty from here.
                ChipOpcion("Masculino", sexo == "M") { sexo = "M" }
                ChipOpcion("Femenino", sexo == "F") { sexo = "F" }
            }
        }
        Selector("Parentesco", cat.parentescos, parentesco) { parentesco = it }
        Selector("Estado civil", cat.estadosCiviles, estadoCivil) { estadoCivil = it }
        Selector("Escolaridad", cat.escolaridades, escolaridad) { escolaridad = it }
        // Embarazada is only editable while sexo is "F", but its value is still passed to the
        // group calculation and compared on save.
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
            cat.patologias.forEach { p ->
                ChipOpcion(p, p in patologias) {
                    // Removing and re-adding an option moves it to the end of the list.
                    if (p in patologias) patologias.remove(p) else patologias.add(p)
                }
            }
        }
        TituloSeccion("Riesgos y discapacidades")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            cat.riesgos.forEach { opcion ->
                ChipOpcion(opcion, opcion in riesgos) {
                    if (opcion in riesgos) riesgos.remove(opcion) else riesgos.add(opcion)
                }
            }
        }
        EspacioV(10)
        // Recomputed on every recomposition from the current selections, so the seal previews the
        // group before saving.
        val grupo = Reglas.grupoDispensarial(cat, riesgos, patologias, embarazada)
        // Any group other than "I" or "II" is shown in red.
        Sello(
            if (grupo == m.grupo) "Grupo dispensarial: $grupo"
            else "Quedaría en grupo $grupo (hoy ${m.grupo})",
            when (grupo) {
                "I" -> "teal"
                "II" -> "ambar"
                else -> "rojo"
            }
        )
        EspacioV(10)
        // Only changed fields go into the map, and an empty map is passed on if nothing changed.
        Button(
            onClick = {
                val cambios = linkedMapOf<String, Any>()
                if (identidadAbierta) {
                    // Identity fields are only sent after unlocking; while locked they always
                    // equal m anyway.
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
                    // The comparison is order-sensitive, so toggling an option off and on again
                    // counts as a change.
                    cambios["pathologies"] = patologias.toList()
                }
                if (riesgos.toList() != Reglas.listaDeJson(m.riesgosJson)) {
                    // Lists are sent as copies, not as the live state lists.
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
