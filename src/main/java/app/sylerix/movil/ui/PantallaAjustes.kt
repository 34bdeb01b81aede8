/*
 * Builds the settings screen as a composable that shows the linked account details from
 * estado.prefs, lets the user edit and save the server address, changes the PIN through
 * estado.boveda, and wipes all local data. Its local UI state (the server text, both PIN fields,
 * the PIN message and the delete-confirmation flag) is held in remember slots, so it survives
 * recomposition but resets when the screen leaves composition. Deletion takes two steps: the
 * button only raises confirmarBorrado, and the dialog at the end starts estado.arrasar() in a
 * coroutine and then calls alArrasar.
 */
package app.sylerix.movil.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sylerix.movil.Estado
import app.sylerix.movil.data.Prefs
import app.sylerix.movil.seguridad.Boveda

import kotlinx.coroutines.launch

@Composable
fun PantallaAjustes(estado: Estado, volver: () -> Unit, alArrasar: () -> Unit) {
    val scope = rememberCoroutineScope()
    var confirmarBorrado by remember { mutableStateOf(false) }
    // The field is seeded from prefs once, on first composition; typed text is only persisted when
    // "Guardar dirección" is pressed.
    var servidor by remember { mutableStateOf(estado.prefs.leer(Prefs.SERVIDOR)) }
    var pinActual by remember { mutableStateOf("") }
    var pinNuevo by remember { mutableStateOf("") }
    var avisoPin by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize()) {
        // The back button hands control straight to volver; no unsaved server or PIN text is kept.
        Cabecera("Ajustes", estado.prefs.leer(Prefs.USUARIO)) {
            TextButton(onClick = volver) { Text("‹") }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            TituloSeccion("Vinculación")
            Tarjeta {
                Text(estado.prefs.leer(Prefs.UNAP_NAME), fontWeight = FontWeight.Bold)
                Text("${estado.prefs.leer(Prefs.USUARIO)} · ${estado.prefs.leer(Prefs.ROL)}",
                    color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                Text("Teléfono: ${estado.prefs.leer(Prefs.DISPOSITIVO)}",
                    color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
            }

            TituloSeccion("Servidor de la UNAP (la IP puede cambiar)")
            Tarjeta {
                OutlinedTextField(value = servidor, onValueChange = { servidor = it },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                EspacioV(8)
                // Leading and trailing spaces are trimmed before storing, but the text field keeps
                // what the user typed.
                OutlinedButton(onClick = {
                    estado.prefs.escribir(Prefs.SERVIDOR to servidor.trim())
                }) { Text("Guardar dirección") }
            }

            TituloSeccion("Cambiar PIN")
            Tarjeta {
                // Solo se admiten dígitos, hasta 4
                OutlinedTextField(value = pinActual, onValueChange = { pinActual = it.filter { c -> c.isDigit() }.take(4) },
                    label = { Text("PIN actual") }, modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
                EspacioV(8)
                OutlinedTextField(value = pinNuevo, onValueChange = { pinNuevo = it.filter { c -> c.isDigit() }.take(4) },
                    label = { Text("PIN nuevo") }, modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
                EspacioV(8)
                // Enabled only when both fields hold exactly four digits, and the input filters
                // keep them from holding more. The blocklist check comes first, so a forbidden new
                // PIN is rejected before cambiarPin is called. For example, a correct current PIN
                // with a new PIN in PINES_PROHIBIDOS shows "Ese PIN es demasiado obvio." and
                // leaves the vault unchanged.
                OutlinedButton(enabled = pinActual.length == 4 && pinNuevo.length == 4, onClick = {
                    avisoPin = when {
                        Boveda.PINES_PROHIBIDOS.contains(pinNuevo) -> "Ese PIN es demasiado obvio."
                        // The boolean from cambiarPin decides the outcome: true clears both fields
                        // and reports success, and false is reported as a wrong current PIN.
                        estado.boveda.cambiarPin(pinActual, pinNuevo) -> { pinActual = ""; pinNuevo = ""; "✓ PIN cambiado" }
                        else -> "El PIN actual no es correcto."
                    }
                }) { Text("Cambiar PIN") }
                // The message stays visible until the next press replaces it; an empty string
                // hides it.
                if (avisoPin.isNotEmpty()) {
                    EspacioV(6)
                    Text(avisoPin, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                }
            }

            TituloSeccion("Zona delicada")
            Tarjeta {
                Text("Borrar la copia de este teléfono", fontWeight = FontWeight.Bold)
                Text("Se borra TODO: la copia de la UNAP, lo pendiente de enviar y la vinculación. " +
                    "Para volver a usar la app hay que vincular de nuevo con un QR.",
                    color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                EspacioV(8)
                // Only opens the confirmation dialog below; nothing is deleted here.
                OutlinedButton(onClick = { confirmarBorrado = true }) { Text("Borrar todo") }
            }

            EspacioV(16)
            // Static text only; nothing on this screen enforces the expiry or reauthentication it
            // describes.
            Text("SYLERIX Móvil v2.0.1 · la copia caduca sola a los 7 días sin conexión · " +
                "reautenticación tras 10 min en segundo plano",
                color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            EspacioV(16)
        }
    }

    if (confirmarBorrado) {
        // Tapping outside the dialog or pressing Cancel only clears the flag. On confirm, the flag
        // is cleared before launching so the dialog closes at once. arrasar runs in this screen's
        // coroutine scope, and alArrasar is called only after arrasar returns, so it is skipped if
        // arrasar throws.
        AlertDialog(onDismissRequest = { confirmarBorrado = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmarBorrado = false
                    scope.launch { estado.arrasar(); alArrasar() }
                }) { Text("Sí, borrar todo") }
            },
            dismissButton = { TextButton(onClick = { confirmarBorrado = false }) { Text("Cancelar") } },
            title = { Text("¿Borrar todo?") },
            text = { Text("Se borra la copia, lo pendiente y el vínculo. No se puede deshacer.") })
    }
}
