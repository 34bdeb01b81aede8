/*
 * Shows a four-digit PIN screen that either sets a new PIN in two entries or unlocks the vault,
 * and reports the outcome through alAbrir or alArrasar. Typed text is filtered to digits and goes
 * to procesar as soon as four are present. When creating, the first entry is checked against
 * Boveda.PINES_PROHIBIDOS and kept until a matching repeat, whose key from crearPin goes to
 * alAbrir. When opening, Boveda.abrir picks the outcome. While esperaMs is positive, a countdown
 * refreshed each second replaces the field.
 */
package app.sylerix.movil.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sylerix.movil.Estado
import app.sylerix.movil.seguridad.Boveda
import kotlinx.coroutines.delay

// Pantalla para crear (con confirmación) o introducir el PIN de 4 dígitos que abre la bóveda local.
@Composable
fun PantallaPin(estado: Estado, crear: Boolean, alAbrir: (ByteArray) -> Unit, alArrasar: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var primerPin by remember { mutableStateOf("") }
    var confirmando by remember { mutableStateOf(false) }
    var mensaje by remember { mutableStateOf("") }
    // Starts from the vault's own remaining wait, so a lockout still running when the screen is
    // recreated shows at once.
    var esperaMs by remember { mutableStateOf(estado.boveda.esperaRestante()) }

    // Because esperaMs is the key, each assignment inside the loop relaunches the effect, but the
    // polling goes on once a second until esperaRestante reports zero or less.
    LaunchedEffect(esperaMs) {
        while (esperaMs > 0) { delay(1000); esperaMs = estado.boveda.esperaRestante() }
    }

    // Anything other than exactly four characters is ignored, so partial input never reaches the
    // vault.
    fun procesar(s: String) {
        if (s.length != 4) return
        if (crear) {
            if (!confirmando) {
                // Only the first entry is checked, because the repeat must equal it.
                if (s in Boveda.PINES_PROHIBIDOS) {
                    mensaje = "Ese PIN es demasiado obvio. Elige otro."; pin = ""; return
                }
                primerPin = s; pin = ""; confirmando = true; mensaje = ""
            } else if (s == primerPin) {
                // The key returned by crearPin is handed straight to the caller, and the screen
                // state is left as is.
                alAbrir(estado.boveda.crearPin(s))
            } else {
                // A mismatch drops the first entry as well, so the user starts over from the first
                // step.
                mensaje = "No coinciden. Empieza de nuevo."; pin = ""; primerPin = ""; confirmando = false
            }
        } else {
            when (val r = estado.boveda.abrir(s)) {
                is Boveda.Resultado.Abierta -> alAbrir(r.llave)
                is Boveda.Resultado.Arrasada -> alArrasar()
                is Boveda.Resultado.EnEspera -> { esperaMs = r.esperaMs; pin = "" }
                is Boveda.Resultado.Fallo -> {
                    // A failure may carry a wait of zero, in which case the field stays visible
                    // for the next try.
                    pin = ""; esperaMs = r.esperaMs
                    // Remaining attempts out of 10; after the 7th failure quedan is 3. The erase
                    // warning starts from the 5th failure.
                    val quedan = 10 - r.intentos
                    mensaje = if (r.intentos >= 5)
                        "⚠️ PIN incorrecto. Quedan $quedan intentos — al último, la copia de este teléfono SE BORRA."
                    else "PIN incorrecto (intento ${r.intentos} de 10)."
                }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("🔒", fontSize = 44.sp)
        EspacioV(10)
        // Order matters: creating while not confirming shows the first title, creating while
        // confirming shows the repeat title, and opening shows the last.
        val titulo = when {
            crear && !confirmando -> "Crea tu PIN de 4 dígitos"
            crear -> "Repite el PIN"
            else -> "PIN de SYLERIX"
        }
        Text(titulo, color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineSmall)
        if (crear) {
            EspacioV(6)
            Text(
                "Protege la copia de la UNAP en este teléfono.\nNadie más lo sabe — si lo olvidas, hay que vincular de nuevo.",
                color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
        EspacioV(24)

        // Indicador de dígitos (4 círculos) en vez de caracteres.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Circle i is filled when i < pin.length, so "12" fills the first two circles.
            repeat(4) { i ->
                Surface(modifier = Modifier.size(18.dp), shape = RoundedCornerShape(50),
                    color = if (i < pin.length) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline) {}
            }
        }
        EspacioV(20)
        if (esperaMs > 0) {
            // For whole-number milliseconds, 2500 ms shows "3 s" and exactly 3000 ms shows "4 s",
            // so the number never reaches zero while waiting.
            Text("Espera ${esperaMs / 1000 + 1} s para volver a intentar",
                color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
        } else {
            OutlinedTextField(
                value = pin,
                onValueChange = { v ->
                    // While a wait hides the field, the stale text it hands back on leaving is not
                    // an attempt.
                    if (esperaMs > 0) return@OutlinedTextField
                    val limpio = v.filter { it.isDigit() }.take(4)
                    pin = limpio
                    if (limpio.length == 4) procesar(limpio)
                },
                modifier = Modifier.size(180.dp, 60.dp),
                textStyle = TextStyle(fontSize = 26.sp, textAlign = TextAlign.Center,
                    letterSpacing = 10.sp),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
        }
        // The message stays until procesar replaces it, or clears it after an accepted first
        // entry.
        if (mensaje.isNotEmpty()) {
            EspacioV(14)
            Text(mensaje, color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
                textAlign = TextAlign.Center)
        }
    }
}
