/*
 * Builds the home screen, which shows how much local work still waits to be synchronized and uses
 * the callbacks passed in to open search, the route, a new record, a record's detail or settings.
 * The counts and the recent list live in remembered state that recargar fills from the local
 * database. sincronizar runs the Sincronizador on the IO dispatcher, turns its result into a short
 * notice and then calls recargar again. Entering the screen starts one reload and one sync. The
 * refresh button repeats the sync, and a flag blocks a second run while one is active.
 */
package app.sylerix.movil.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sylerix.movil.Estado
import app.sylerix.movil.data.FichaLocal
import app.sylerix.movil.data.Prefs
import app.sylerix.movil.dominio.Reglas
import app.sylerix.movil.sync.Sincronizador

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pantalla de inicio: cabecera, chips de estado, búsqueda, ruta, recientes. */
@Composable
fun PantallaInicio(
    estado: Estado,
    irBuscar: () -> Unit,
    irNueva: () -> Unit,
    irRuta: () -> Unit,
    irFicha: (String) -> Unit,
    irAjustes: () -> Unit,
) {
    // Tied to this composable, so reloads and syncs launched on it are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Pending records plus pending visits, as summed in recargar; zero shows the all-synced chip.
    val pendientes = remember { mutableIntStateOf(0) }
    val recientes = remember { mutableStateOf(emptyList<FichaLocal>()) }
    // Records past the update limit from Reglas, shown as a chip on the route card only when above
    // zero.
    val vencidas = remember { mutableIntStateOf(0) }
    val totalCopia = remember { mutableIntStateOf(0) }
    // Set synchronously in sincronizar before launching, so it doubles as the re-entry guard and
    // the disabled state of the refresh button.
    val sincronizando = remember { mutableStateOf(false) }
    // Empty means no notice. It holds "revocado", the success text or the Sincronizador's detalle.
    val avisoSync = remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once each time the screen enters composition. Both calls launch
    // their own coroutines, so the first reload does not wait for the sync. The sync's own reload
    // refreshes the figures again afterwards.
    LaunchedEffect(Unit) {
        recargar(scope, estado, pendientes, recientes, vencidas, totalCopia)
        // Al entrar a la pantalla, sincroniza solo.
        sincronizar(scope, sincronizando, avisoSync, estado, pendientes, recientes, vencidas, totalCopia)
    }
    // Read from prefs on every recomposition instead of held in state; it picks up a new value
    // whenever other state changes redraw the screen, such as the end of a sync.
    val ultimoSync = estado.prefs.leer(Prefs.ULTIMO_SYNC, "nunca")

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Cabecera("SYLERIX", estado.prefs.leer(Prefs.UNAP_NAME, "UNAP"), derecha = {
                TextButton(onClick = irAjustes) { Text("⚙") }
            })

            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 90.dp),
            ) {
                EspacioV(12)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    if (pendientes.value > 0)
                        Sello("↑ ${pendientes.value} por sincronizar", "ambar")
                    else
                        Sello("Todo sincronizado")
                    if (sincronizando.value)
                        Sello("Sincronizando…", "azul")
                    else if (avisoSync.value.isNotEmpty() && avisoSync.value != "✓ Sincronizado")
                        // Long details are cut to 34 characters to keep the chip short; a
                        // 50-character detail shows only its first 34.
                        Sello(avisoSync.value.take(34), "ambar")
                    // El aviso de éxito no se muestra como chip aparte.
                }

                EspacioV(12)
                // Buscador (simulado: abre la pantalla de búsqueda)
                Surface(
                    onClick = irBuscar,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                ) {
                    Row(Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("🔍", fontSize = 15.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Buscar ficha por casa, calle o vecino",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 15.sp,
                        )
                    }
                }

                TituloSeccion("Ruta de hoy")
                Tarjeta(onClick = irRuta) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("🚚  Ver la ruta del día", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text(
                                "Abre el mapa y guíate calle por calle",
                                color = MaterialTheme.colorScheme.secondary,
                                fontSize = 13.sp,
                            )
                        }
                        if (vencidas.value > 0) Sello("${vencidas.value} por actualizar", "ambar")
                    }
                }

                TituloSeccion("Fichas recientes")
                // The list is also empty before the first reload finishes or when no database is
                // open, so this prompt shows then too.
                if (recientes.value.isEmpty()) {
                    Tarjeta {
                        Text(
                            "Aún no has levantado fichas. Pulsa el botón + para empezar la primera.",
                            color = MaterialTheme.colorScheme.secondary,
                            fontSize = 14.sp,
                        )
                    }
                }
                for (f in recientes.value) {
                    Tarjeta(
                        modifier = Modifier.padding(bottom = 8.dp),
                        onClick = { irFicha(f.uuid) },
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // A record without a number still gets a title, for example "Ficha
                                // sin número · Centro" for barrio "Centro".
                                Text(
                                    text = if (f.fichaNo.isEmpty()) "Ficha sin número · ${f.barrio}"
                                    else "Ficha ${f.fichaNo} · ${f.barrio}",
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                // trim drops the stray space when either part is empty: calle
                                // "Real" with casaNo "12" gives "Real #12", and with casaNo empty
                                // it gives "Real".
                                Text(
                                    "${f.calle} ${if (f.casaNo.isNotEmpty()) "#${f.casaNo}" else ""}".trim(),
                                    color = MaterialTheme.colorScheme.secondary,
                                    fontSize = 13.sp,
                                )
                            }
                            // Follows the record's own pendiente flag, not the global pendientes
                            // count.
                            if (f.pendiente) Sello("Pendiente", "ambar") else Sello("✓ En la UNAP")
                        }
                    }
                }

                TituloSeccion("Hoy")
                Tarjeta {
                    Text(
                        "${totalCopia.value} fichas en la copia local",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Última sincronización: $ultimoSync",
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 13.sp,
                    )
                    EspacioV(8)
                    // Disabled while syncing; sincronizar also returns early on the same flag, so
                    // a tap that lands before recomposition cannot start a second run.
                    TextButton(
                        onClick = { sincronizar(scope, sincronizando, avisoSync, estado, pendientes, recientes, vencidas, totalCopia) },
                        enabled = !sincronizando.value,
                    ) { Text(if (sincronizando.value) "Sincronizando…" else "🔄  Buscar actualizaciones ahora") }
                }
            }
        }

        // Botón flotante "+" para levantar ficha nueva
        ExtendedFloatingActionButton(
            onClick = irNueva,
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = Color.White,
        ) {
            // Decorative, since the text beside it already labels the button.
            Icon(Icons.Filled.Add, contentDescription = null)
            Text("  Nueva ficha", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Launches one read of the local database and writes the four figures into the screen's state. It
 * returns before the read finishes, so callers must not expect the values to be updated when it
 * returns.
 */
private fun recargar(
    scope: CoroutineScope,
    estado: Estado,
    pendientes: MutableIntState,
    recientes: MutableState<List<FichaLocal>>,
    vencidas: MutableIntState,
    totalCopia: MutableIntState,
) {
    scope.launch {
        // With no open database nothing is written, and the previous figures stay on screen.
        val bd = estado.db ?: return@launch
        // One number covering both records and visits waiting to be sent; this drives the top
        // chip.
        pendientes.value = bd.fichas().cuantasPendientes() + bd.visitas().cuantasPendientes()
        // Only the six most recent records are loaded for the home list.
        recientes.value = bd.fichas().recientes(6)
        vencidas.value = bd.fichas().cuantasVencidas(Reglas.limiteActualizacion())
        totalCopia.value = bd.fichas().total()
    }
}

/**
 * Starts a sync unless one is already running, then publishes the outcome and reloads the figures.
 */
private fun sincronizar(
    scope: CoroutineScope,
    sincronizando: MutableState<Boolean>,
    avisoSync: MutableState<String>,
    estado: Estado,
    pendientes: MutableIntState,
    recientes: MutableState<List<FichaLocal>>,
    vencidas: MutableIntState,
    totalCopia: MutableIntState,
) {
    if (sincronizando.value) return
    sincronizando.value = true
    // Clears the last notice so an old failure does not stay visible during the new run.
    avisoSync.value = ""
    scope.launch {
        // The sync runs on the IO dispatcher; the state writes that follow happen after it
        // returns, back in the scope's context.
        val resultado: Sincronizador.Resultado? = withContext(Dispatchers.IO) {
            ejecutarSincronizacion(estado)
        }
        sincronizando.value = false
        // Order matters: "revocado" is checked before ok, so it is shown even when ok is true. A
        // null result leaves no notice.
        avisoSync.value = when {
            resultado == null -> ""
            resultado.detalle == "revocado" -> "revocado"
            resultado.ok -> "✓ Sincronizado"
            else -> resultado.detalle
        }
        // Reload after every outcome, so the pending and total counts reflect whatever the sync
        // sent or received.
        recargar(scope, estado, pendientes, recientes, vencidas, totalCopia)
    }
}

/** Corre el Sincronizador de la base abierta; null mientras la app está bloqueada. */
private suspend fun ejecutarSincronizacion(estado: Estado): Sincronizador.Resultado? =
    estado.sincronizador()?.sincronizar()
