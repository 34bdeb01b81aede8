/*
 * Shows a scrollable list of overdue records, with the nearest to the device first once a location
 * fix is available. The tapped record's uuid is passed to irFicha. A one-time LaunchedEffect loads
 * the records from estado.db into the fichas state, and each assignment to that state recomposes
 * the list. Distances come from distanciaM, which uses the haversine formula.
 */
package app.sylerix.movil.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sylerix.movil.Estado
import app.sylerix.movil.data.FichaLocal
import app.sylerix.movil.dominio.Reglas
import app.sylerix.movil.gps.Ubicacion
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast

/** Ruta del día: fichas vencidas ordenadas por cercanía (Haversine). */
@Composable
fun PantallaRuta(estado: Estado, volver: () -> Unit, irFicha: (String) -> Unit) {
    val ctx: Context = LocalContext.current
    // Each pair holds a record and its distance in metres. The distance is null when it is not
    // known yet or cannot be computed.
    var fichas by remember { mutableStateOf<List<Pair<FichaLocal, Double?>>>(emptyList()) }

    // Keyed on Unit, so the query and the location capture run once each time the screen enters
    // composition.
    LaunchedEffect(Unit) {
        // When db is null, the list stays empty.
        val todas = estado.db?.fichas()
            ?.vencidas(Reglas.limiteActualizacion()) ?: emptyList()
        // The unsorted list is published first, so cards appear before location capture finishes.
        // If capture returns null, this order is kept.
        fichas = todas.map { it to null }
        val punto = Ubicacion.capturar(ctx)
        if (punto != null) {
            // nullsLast puts records without coordinates after all measured ones. For example,
            // distances 300, null, 120 become 120, 300, null.
            fichas = todas.map { f ->
                val d = if (f.lat != null && f.lng != null) distanciaM(punto.lat, punto.lng, f.lat, f.lng) else null
                f to d
            }.sortedWith(compareBy(nullsLast()) { it.second })
        }
    }

    Column(Modifier.fillMaxSize()) {
        Cabecera("Ruta de hoy", "${fichas.size} fichas vencidas, la más cercana primero") {
            TextButton(onClick = volver) { Text("‹") }
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // This message also shows before the effect's first assignment, because fichas starts
            // empty.
            if (fichas.isEmpty()) Tarjeta { Text("Sin fichas vencidas, o no hay datos descargados.") }
            fichas.forEach { (f, dist) ->
                Tarjeta(Modifier.padding(bottom = 8.dp), onClick = { irFicha(f.uuid) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "${if (f.fichaNo.isEmpty()) "Sin número" else "Ficha ${f.fichaNo}"} · ${f.barrio}",
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                listOf((f.calle + " " + (if (f.casaNo.isNotEmpty()) "#${f.casaNo}" else "")).trim(),
                                    "actualizada ${f.updateDate.ifEmpty { "nunca" }}")
                                    .joinToString(" · "),
                                color = MaterialTheme.colorScheme.secondary,
                                fontSize = 13.sp
                            )
                        }
                        if (dist != null) {
                            // Below 1000 m the distance is shown in whole metres, truncated, so
                            // 999.7 shows as "999 m". From 1000 m up it is shown in kilometres
                            // with one decimal, so 1340 shows as "1.3 km".
                            val txt = if (dist < 1000) "${dist.toInt()} m" else "%.1f km".format(dist / 1000)
                            Sello(txt, "azul")
                        }
                    }
                }
            }
        }
    }
}

/** Distancia Haversine en metros entre dos coordenadas. */
private fun distanciaM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // Mean Earth radius in metres, so the result is in metres.
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLon / 2) * sin(dLon / 2)
    // The atan2 form turns a into the central angle. Two points 0.01° of latitude apart give about
    // 1112 m.
    return r * 2 * atan2(sqrt(a), sqrt(1 - a))
}
