package app.sylerix.movil.red

import org.json.JSONObject

/**
 * `codigo == -1`: nadie contestó (fallo de red); `-2`: sobre del canal que no
 * se pudo abrir; cualquier otro valor es el código HTTP de la respuesta.
 */
class RespuestaApi(val codigo: Int, val json: JSONObject?) {
    val ok: Boolean get() = codigo in 200..299 && json?.optBoolean("ok") == true

    /** La computadora tiene una versión anterior que no conoce la ruta o la acción. */
    val rutaAusente: Boolean
        get() = (codigo in intArrayOf(400, 404, 405) && json == null) ||
            json?.optString("error")?.startsWith("Acción desconocida") == true

    val error: String
        get() = when {
            rutaAusente ->
                "Esta computadora tiene una versión anterior de SYLERIX y todavía no sabe hacer esto. Se guardó aquí y subirá sola cuando la actualicen."
            !json?.optString("error").isNullOrEmpty() -> json!!.optString("error")
            else -> "Sin respuesta del servidor"
        }
}
