/*
 * Composable screen that links the phone to a UNAP, either by scanning a QR or by typing a
 * six-character code. Both entry points call the local vincular function. It first tries the
 * channel endpoint, and only if that fails and a server address is known does it try the direct
 * endpoint. On success it resolves the Fernet key, writes token, config and server into Prefs in
 * one call, then hands the key to the callback. The ocupado flag is shared by every path: it
 * blocks overlapping attempts and disables the buttons, while error carries the message shown at
 * the bottom.
 */
package app.sylerix.movil.ui

import android.os.Build
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.activity.compose.rememberLauncherForActivityResult
import app.sylerix.movil.Estado
import app.sylerix.movil.R
import app.sylerix.movil.data.Prefs
import app.sylerix.movil.seguridad.Cripto
import app.sylerix.movil.seguridad.Fernet
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Pantalla de vinculación: por QR o código manual; guarda el token y la configuración
 *  y entrega la llave Fernet a [alVincular]. */
@Composable
fun PantallaVincular(estado: Estado, alVincular: (llaveFernet: String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts from the stored server address, so a previously typed manual address reappears; it is
    // only sent when the advanced panel is open.
    var servidor by remember { mutableStateOf(estado.prefs.leer(Prefs.SERVIDOR)) }
    var codigo by remember { mutableStateOf("") }
    var avanzado by remember { mutableStateOf(false) }   // URL manual: fallback si el canal no responde
    var ocupado by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // Returns at once while a request is running, so double taps or a scan arriving mid-request
    // are dropped rather than queued.
    fun vincular(codigoReal: String, srvManual: String?, llaveQr: String?) {
        if (ocupado) return
        ocupado = true; error = ""
        scope.launch {
            // Label such as "Samsung SM-A515F", capped at 60 characters; the same string is sent
            // to the server and saved as Prefs.DISPOSITIVO.
            val dispositivo = "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(60)
            // 1) Camino normal: por el canal (sin URL).
            val canal = withContext(Dispatchers.IO) {
                // The code is trimmed and uppercased here, in the fallback call and as the PBKDF2
                // password, so " ab12cd" and "AB12CD" behave identically.
                estado.api.vincularPorCanal(codigoReal.trim().uppercase(), dispositivo)
            }
            // 2) Fallback: la URL del QR / escrita a mano (UNAP sin internet).
            val resp = if (canal.ok || srvManual.isNullOrBlank()) canal else withContext(Dispatchers.IO) {
                // Reached only when the channel failed and srvManual is non-blank; a QR without
                // "srv" gives an empty string, which isNullOrBlank also skips, leaving the
                // channel's failure as the reported result.
                estado.api.vincularCodigo(srvManual.trim(), codigoReal.trim().uppercase(), dispositivo)
            }
            // Cleared before both the failure and success branches, so the buttons re-enable even
            // when key recovery below fails.
            ocupado = false
            if (!resp.ok) {
                error = when {
                    // Codes are checked before the server's own text, so a 503 shows the fixed
                    // message even if the response carries an error string.
                    resp.codigo == -1 -> "Sin conexión. Revisa que el teléfono tenga datos o esté en el wifi."
                    resp.codigo == 503 -> "La computadora de tu UNAP no está encendida o no tiene internet. Enciéndela e intenta otra vez."
                    resp.error.isNotEmpty() -> resp.error
                    else -> "No se pudo vincular. Genera un código nuevo."
                }
                return@launch
            }
            val j = resp.json!!
            // Por el canal la llave viene en la respuesta; si no, se usa la del QR o se descifra con el código.
            // Si no se puede descifrar, no queda vinculado.
            val llave = if (canal.ok) j.optString("llave") else (llaveQr ?: runCatching {
                // Key order: the "llave" field when the channel succeeded, else the key from the
                // QR, else a PBKDF2 key from the code and the hex "salt". Any exception here
                // (missing field, bad hex, wrong code) sets the message and returns before Prefs
                // is touched.
                val derivada = Cripto.pbkdf2(codigoReal.trim().uppercase(), j.getString("salt").hexABytes())
                // Fernet keys are URL-safe base64, and NO_WRAP keeps a trailing newline out of the
                // key string.
                Fernet.descifrar(Base64.encodeToString(derivada, Base64.URL_SAFE or Base64.NO_WRAP),
                    j.getString("llave_cifrada"))
            }.getOrElse { error = "No se pudo vincular. Genera un código nuevo."; return@launch })
            // "config" and "token" are read with get* and so are required, while name, user and
            // role fall back to empty strings.
            val config = j.getJSONObject("config")
            // Everything is written in one call before alVincular runs. SERVIDOR prefers the
            // response's ip_local, then the trimmed manual address, then "".
            estado.prefs.escribir(
                Prefs.SERVIDOR to (j.optString("ip_local").ifEmpty { srvManual?.trim() ?: "" }),
                Prefs.TOKEN to j.getString("token"),
                Prefs.CONFIG_JSON to config.toString(),
                Prefs.UNAP_NAME to config.optString("unap_name"),
                Prefs.USUARIO to (config.optJSONObject("usuario")?.optString("nombre") ?: ""),
                Prefs.ROL to (config.optJSONObject("usuario")?.optString("rol") ?: ""),
                Prefs.DISPOSITIVO to dispositivo,
                Prefs.VINCULADO to true
            )
            // The key goes only to the callback; nothing in this function saves it to Prefs.
            alVincular(llave)
        }
    }

    // Lector de QR embebido (ZXing Embedded): un launcher que abre la camara y entrega lo escaneado.
    val escanerQr = rememberLauncherForActivityResult(ScanContract()) { res ->
        val raw = res.contents ?: return@rememberLauncherForActivityResult   // cancelo
        // The QR must be JSON with "codigo"; non-JSON text or a missing code ends in the "not
        // SYLERIX" message. "srv" and "llave" are optional.
        runCatching {
            val o = JSONObject(raw)
            // An empty "llave" becomes null, so the code-based decryption path is used instead.
            vincular(o.getString("codigo"), o.optString("srv"), o.optString("llave").ifEmpty { null })
        }.onFailure { error = "Ese QR no es de SYLERIX." }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        EspacioV(24)
        Image(
            painter = painterResource(R.drawable.logo_vertical),
            contentDescription = null,
            modifier = Modifier.size(150.dp)
        )
        EspacioV(12)
        Text("Vincular con tu UNAP", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineSmall)
        Text(
            "Una sola vez · pide el código en la computadora de tu UNAP",
            color = MaterialTheme.colorScheme.secondary, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )

        EspacioV(24)
        Button(
            onClick = {
                escanerQr.launch(
                    ScanOptions().apply {
                        setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        setPrompt("Apunta la cámara al QR de SYLERIX")
                        setBeepEnabled(false)
                        setCaptureActivity(EscanerVertical::class.java)   // escáner en vertical
                        // Together with the capture activity above, this keeps the scanner in
                        // portrait instead of rotating with the device.
                        setOrientationLocked(true)
                    }
                )
            },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = !ocupado
        ) { Text("Escanear QR de SYLERIX", fontSize = 16.sp) }

        EspacioV(20)
        HorizontalDivider()
        EspacioV(8)
        Text("o escribe el código", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
        EspacioV(8)

        // An edit that would exceed six characters is rejected whole, so pasting seven characters
        // changes nothing; accepted text is uppercased.
        OutlinedTextField(
            value = codigo, onValueChange = { if (it.length <= 6) codigo = it.uppercase() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Código de 6 caracteres") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii)
        )

        EspacioV(14)
        Button(
            onClick = { vincular(codigo, if (avanzado) servidor else null, null) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !ocupado && codigo.length == 6
        ) {
            // While a request runs, the button shows a spinner in place of its label.
            if (ocupado) CircularProgressIndicator(modifier = Modifier.size(22.dp))
            else Text("Vincular", fontSize = 16.sp)
        }

        // URL manual: escape para UNAP sin internet.
        EspacioV(12)
        TextButton(onClick = { avanzado = !avanzado }) {
            Text(if (avanzado) "Ocultar opciones avanzadas" else "¿Tu UNAP no tiene internet?", fontSize = 12.sp)
        }
        if (avanzado) {
            OutlinedTextField(
                value = servidor, onValueChange = { servidor = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Dirección del servidor") },
                placeholder = { Text("http://192.168.1.50:5000") },
                supportingText = { Text("Solo si genera el código a mano en la computadora.") },
                singleLine = true
            )
        }

        // The message stays until the next attempt clears it.
        if (error.isNotEmpty()) {
            EspacioV(12)
            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, textAlign = TextAlign.Center)
        }

        EspacioV(18)
        Text(
            "El código expira en 10 minutos y sirve una sola vez.\nNo hace falta escribir ninguna dirección.",
            color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp, textAlign = TextAlign.Center
        )
    }
}

/**
 * Turns each pair of hex digits into one byte, e.g. "0aff" gives 10 and -1, since toByte wraps
 * 255. An odd length parses the last single digit as its own byte, and non-hex text throws, which
 * the caller's runCatching absorbs.
 */
private fun String.hexABytes(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()
