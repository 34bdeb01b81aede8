/*
 * Search screen that finds fichas by cédula or full name. It asks the server first and falls back
 * to the local database when that call fails. The search button starts a coroutine that runs the
 * network call on the IO dispatcher. A successful reply is written into the local cache; otherwise
 * matching members are looked up locally and grouped by ficha. The result area stays hidden until
 * `hecho` is set, and `fuente` chooses which badge to show above the cards.
 */
package app.sylerix.movil.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sylerix.movil.Estado
import app.sylerix.movil.data.Prefs
import app.sylerix.movil.dominio.Reglas
import app.sylerix.movil.sync.Sincronizador

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Buscar por cédula o por nombre. Si hay red consulta al servidor (dato
 * fresco); si no, usa el caché local, que también sirve sin red.
 */
@Composable
fun PantallaBuscar(
    estado: Estado,
    volver: () -> Unit,
    irFicha: (String) -> Unit,
    irNueva: () -> Unit
) {
    // One card in the result list. The uuid is passed to `irFicha`, the title shows the ficha
    // number, and the detail joins the first member's name and the barrio.
    data class Resultado(val uuid: String, val titulo: String, val detalle: String)

    val scope = rememberCoroutineScope()
    var texto by remember { mutableStateOf("") }
    // True while a search is running. It disables the button, swaps its label for a spinner, and
    // makes further clicks return early.
    var buscando by remember { mutableStateOf(false) }
    // Set only once a search finishes, whatever its outcome, so nothing appears below the button
    // before the first search.
    var hecho by remember { mutableStateOf(false) }
    // Either "vivo" (server reply) or "copia" (local cache). Anything other than "vivo" shows the
    // amber copy badge.
    var fuente by remember { mutableStateOf("") }
    var resultados by remember { mutableStateOf<List<Resultado>>(emptyList()) }

    Column(Modifier.fillMaxSize()) {
        Cabecera("Buscar", "por cédula o por nombre", { TextButton(onClick = volver) { Text("‹") } })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            OutlinedTextField(
                value = texto,
                onValueChange = { nuevo ->
                    // Si es cédula, la formatea sola; los nombres se escriben libres
                    texto = if (Reglas.soloDigitos(nuevo).length > nuevo.count { it.isLetter() }) {
                        // Formatting applies only when digits outnumber letters. For example,
                        // "1234a" has 4 digits against 1 letter and is formatted, while "Ana 12"
                        // has 2 digits against 3 letters and is kept as typed.
                        Reglas.formatearCedula(nuevo)
                    } else nuevo
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Cédula o nombre completo",
                    fontSize = TAM_CUERPO) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                singleLine = true,
            )
            EspacioV(10)
            // The click handler repeats the `enabled` check, so terms under 3 characters and a
            // second tap during a search are ignored. A term is a cédula when it has at least 3
            // digits and more digits than letters: "12345" is a cédula, while "Juan 1" is searched
            // as a name.
            Button(
                onClick = {
                    val término = texto.trim()
                    if (término.length < 3 || buscando) return@Button
                    buscando = true
                    hecho = false
                    val esCedula = Reglas.soloDigitos(término).length >= 3 &&
                        Reglas.soloDigitos(término).length > término.count { it.isLetter() }

                    scope.launch {
                        val payload = JSONObject().apply {
                            // The key is "cedula" or "nombre" depending on that check, and the
                            // trimmed text is sent as shown in the field, formatting included.
                            put(if (esCedula) "cedula" else "nombre", término)
                        }
                        // The network call runs on the IO dispatcher so the UI thread is not
                        // blocked. Only the first element of the returned pair is used.
                        val (res, _) = withContext(Dispatchers.IO) { estado.api.enVivo("buscar", payload) }
                        val db = estado.db

                        if (res.ok) {
                            fuente = "vivo"
                            val lista = mutableListOf<Resultado>()
                            // A successful reply is expected to carry a JSON body. If it has no
                            // "fichas" array, the list ends up empty and the "create ficha" card
                            // is shown.
                            val arr = res.json!!.optJSONArray("fichas") ?: JSONArray()
                            for (i in 0 until arr.length()) {
                                val f = arr.getJSONObject(i)
                                // El caché se nutre solo con lo que ve
                                db?.fichas()?.guardar(listOf(Sincronizador.jsonAFicha(f)))
                                val mjs = f.optJSONArray("miembros") ?: JSONArray()
                                // Members are stored under their parent ficha's uuid, one ficha at
                                // a time. When `db` is null these writes are skipped, but the
                                // results are still listed.
                                db?.miembros()?.guardar((0 until mjs.length())
                                    .map { Sincronizador.jsonAMiembro(f.getString("uuid"), mjs.getJSONObject(it)) })
                                // If the ficha has no number, the title falls back to "Ficha sin
                                // número". The detail drops empty parts before joining, giving for
                                // example "Ana · Centro", "Centro", or an empty string.
                                lista.add(Resultado(
                                    f.getString("uuid"),
                                    if (f.optString("ficha_no").isEmpty()) "Ficha sin número"
                                    else "Ficha ${f.optString("ficha_no")}",
                                    listOf(if (mjs.length() > 0) mjs.getJSONObject(0).optString("name") else "",
                                        f.optString("barrio")).filter { it.isNotEmpty() }.joinToString(" · ")
                                ))
                            }
                            resultados = lista
                        } else {
                            // Sin red: usa el caché local
                            if (db == null) {
                                // With no server reply and no database, the search just ends.
                                // `resultados` and `fuente` keep the values from the previous
                                // search.
                                buscando = false
                                hecho = true
                                return@launch
                            }
                            fuente = "copia"
                            val miembros = if (esCedula)
                                // Cédula lookups use digits only, so formatting marks do not
                                // affect the match. Name lookups use `Reglas.normaliza` on the
                                // term.
                                db.miembros().porCedula(Reglas.soloDigitos(término))
                            else
                                db.miembros().porNombre(Reglas.normaliza(término))
                            // Several matching members of the same ficha collapse into a single
                            // card through `distinct`. Uuids whose ficha row is not found locally
                            // are dropped.
                            resultados = miembros.map { it.fichaUuid }.distinct().mapNotNull { uuid ->
                                val f = db.fichas().porUuid(uuid) ?: return@mapNotNull null
                                val mjs = db.miembros().deFicha(uuid)
                                Resultado(uuid,
                                    if (f.fichaNo.isEmpty()) "Ficha sin número" else "Ficha ${f.fichaNo}",
                                    listOf(mjs.firstOrNull()?.name ?: "", f.barrio)
                                        .filter { it.isNotEmpty() }.joinToString(" · "))
                            }
                        }
                        // Both branches reach this point, which stops the spinner and reveals the
                        // results.
                        buscando = false
                        hecho = true
                    }
                },
                enabled = texto.trim().length >= 3 && !buscando,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (buscando) CircularProgressIndicator(modifier = Modifier.padding(2.dp))
                else Text("Buscar", fontSize = 16.sp)
            }

            EspacioV(14)

            if (hecho) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The copy badge shows the date saved in prefs, or "copia local" when none has
                    // been stored.
                    if (fuente == "vivo") Sello("● En vivo · dato fresco de la UNAP")
                    else Sello(estado.prefs.leer(Prefs.COPIA_FECHA, "copia local"), "ambar")
                }
                EspacioV(10)

                if (resultados.isEmpty()) {
                    Tarjeta {
                        // The wording depends on the field's current text, not the term that was
                        // searched. It says "cédula" only when that text has more than 3 digits.
                        Text("Sin ficha para esa ${if (Reglas.soloDigitos(texto).length > 3) "cédula" else "búsqueda"}.",
                            fontWeight = FontWeight.Bold)
                        Text("Puedes crearla ahora mismo, parado frente a la casa.",
                            fontSize = 13.sp, color = MaterialTheme.colorScheme.secondary)
                        EspacioV(10)
                        OutlinedButton(onClick = irNueva) {
                            Text("+ Crear ficha aquí")
                        }
                    }
                }
                // Results are listed in the order built above. Tapping a card opens that ficha by
                // its uuid.
                resultados.forEach { r ->
                    Tarjeta(modifier = Modifier.padding(bottom = 8.dp), onClick = { irFicha(r.uuid) }) {
                        Text(r.titulo, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(r.detalle, fontSize = 13.sp, color = MaterialTheme.colorScheme.secondary)
                    }
                }
            }
        }
    }
}

/** Tamaño del texto de cuerpo. */
private val TAM_CUERPO = 15.sp
