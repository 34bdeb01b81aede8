/*
 * Sends a member-edit body unchanged to estado.api.enVivo under the "editar_miembro" action.
 */
package app.sylerix.movil.ui

import app.sylerix.movil.Estado
import app.sylerix.movil.red.RespuestaApi
import org.json.JSONObject

internal suspend fun enviarEditarMiembro(
    estado: Estado, cuerpo: JSONObject
): Pair<RespuestaApi, String> =
    estado.api.enVivo("editar_miembro", cuerpo)
