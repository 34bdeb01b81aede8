package app.sylerix.movil.red

import app.sylerix.movil.BuildConfig
import app.sylerix.movil.seguridad.Fernet
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cliente de la API del móvil. Habla por dos caminos:
 *
 *  · por la RED LOCAL    → el SYLERIX de la computadora, directo
 *  · por el CANAL REMOTO → el relé, con la petición cifrada en un sobre
 */
class Api(
    private val servidor: () -> String,
    private val relay: () -> String,
    private val token: () -> String,
    private val llaveSobre: () -> String,
    private val alSaberIpLocal: (String) -> Unit = {},
) {
    private val lan = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val internet = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .build()

    // ——— Red local ———

    fun buscarLan(cuerpo: JSONObject) = pedir(lan, "${servidor().trimEnd('/')}/api/movil/buscar", cuerpo)
    fun syncLan(cuerpo: JSONObject) = pedir(lan, "${servidor().trimEnd('/')}/api/movil/sync", cuerpo)
    fun editarLan(uuid: String, cambios: JSONObject) =
        pedir(lan, "${servidor().trimEnd('/')}/api/movil/ficha/$uuid/editar", cambios)
    fun editarMiembroLan(uuid: String, cambios: JSONObject) =
        pedir(lan, "${servidor().trimEnd('/')}/api/movil/miembro/$uuid/editar", cambios)
    fun ubicacionLan(uuid: String, lat: Double, lng: Double) =
        pedir(lan, "${servidor().trimEnd('/')}/api/movil/ficha/$uuid/ubicacion",
            JSONObject().put("lat", lat).put("lng", lng))

    fun fichasLan(desde: String) =
        pedir(lan, "${servidor().trimEnd('/')}/api/movil/fichas?desde=$desde")

    fun configLan() = pedir(lan, "${servidor().trimEnd('/')}/api/movil/config")

    // ——— La nube ———

    /** La petición viaja cifrada con la llave del sobre; el relé solo la transporta. */
    fun canal(peticion: JSONObject): RespuestaApi {
        val llave = llaveSobre()
        if (llave.isEmpty()) return RespuestaApi(-1, null)   // sin emparejar: no hay llave
        val sobre = Fernet.cifrar(llave, peticion.toString())
        val r = pedir(internet, "${relay().trimEnd('/')}/consulta",
            JSONObject().put("dispositivo", token()).put("sobre", sobre),
            auth = false)
        if (r.codigo !in 200..299 || r.json?.optString("sobre").isNullOrEmpty()) return r
        return try {
            val plano = Fernet.descifrar(llave, r.json!!.getString("sobre"))
            val carga = JSONObject(plano)
            // La respuesta puede traer la dirección LAN del compañero; se avisa
            // para que las próximas peticiones vayan directo.
            carga.optString("ip_local").takeIf { it.startsWith("http") }?.let(alSaberIpLocal)
            RespuestaApi(r.codigo, carga)
        } catch (e: Exception) {
            RespuestaApi(-2, null)               // sobre que no se pudo abrir
        }
    }

    fun vincularPorCanal(codigo: String, dispositivo: String) =
        pedir(internet, "${relay().trimEnd('/')}/vincular",
            JSONObject().put("codigo", codigo).put("dispositivo", dispositivo),
            auth = false)

    fun vincularCodigo(servidorUrl: String, codigo: String, dispositivo: String) =
        pedir(internet, "${servidorUrl.trimEnd('/')}/api/movil/vincular-codigo",
            JSONObject().put("codigo", codigo).put("dispositivo", dispositivo),
            auth = false)

    // ——— El intento ———

    /**
     * Devuelve la respuesta lograda y el camino que la trajo: red local cuando
     * contesta; canal remoto solo si por la red local nadie contestó (código -1).
     */
    fun enVivo(accion: String, peticion: JSONObject): Pair<RespuestaApi, String> {
        val lan = when (accion) {
            "buscar" -> buscarLan(peticion)
            "fichas" -> fichasLan(peticion.optString("desde"))
            "sync" -> syncLan(peticion)
            "editar" -> editarLan(peticion.optString("uuid"), peticion)
            "editar_miembro" -> editarMiembroLan(peticion.optString("uuid"), peticion)
            "ubicacion" -> ubicacionLan(peticion.optString("uuid"),
                peticion.optDouble("lat"), peticion.optDouble("lng"))
            else -> RespuestaApi(-1, null)
        }
        if (lan.codigo != -1) return lan to ""
        return canal(peticion.put("accion", accion)) to "canal"
    }

    private fun pedir(cliente: OkHttpClient, url: String, cuerpo: JSONObject? = null,
                      auth: Boolean = true): RespuestaApi {
        return try {
            // Built inside the try: an address OkHttp can't read is one more failed call (-1).
            val req = Request.Builder().url(url).header("User-Agent", UA)
            if (auth) req.header("X-Movil-Token", token())
            if (cuerpo != null) req.post(cuerpo.toString().toRequestBody(JSON))
            cliente.newCall(req.build()).execute().use { r ->
                RespuestaApi(r.code, r.body?.string()?.let {
                    runCatching { JSONObject(it) }.getOrNull()
                })
            }
        } catch (e: Exception) {
            RespuestaApi(-1, null)
        }
    }

    companion object {
        val UA = "SYLERIX-Movil/${BuildConfig.VERSION_NAME}"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
