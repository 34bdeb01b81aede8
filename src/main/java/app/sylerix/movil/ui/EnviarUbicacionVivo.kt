/*
 * Builds a JSON body with the uuid plus the point's lat and lng, and sends it live through
 * estado.api under "ubicacion".
 */
package app.sylerix.movil.ui

import app.sylerix.movil.Estado
import app.sylerix.movil.gps.Ubicacion
import app.sylerix.movil.red.RespuestaApi
import org.json.JSONObject

internal suspend fun enviarUbicacionVivo(
    estado: Estado, uuid: String,
    punto: Ubicacion.Punto
): Pair<RespuestaApi, String> =
    estado.api.enVivo(
        "ubicacion", JSONObject().put("uuid", uuid).put("lat", punto.lat).put("lng", punto.lng)
    )
