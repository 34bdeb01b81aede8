/*
 * Parses a catalog JSON string once, at construction, into read-only strings, lists and a defaults
 * object. Missing keys give empty strings, empty lists or an empty object. The riesgos and
 * viv_campos entries are read with getJSONObject and getJSONArray, so an entry of another type
 * throws while the object is being built.
 */
package app.sylerix.movil.dominio

import org.json.JSONArray
import org.json.JSONObject

/**
 * Catálogos leídos de un JSON. Si el JSON no es válido, los campos quedan
 * vacíos.
 */
class Catalogos(json: String) {
    /**
     * Unparseable input becomes an empty object, so every field below reads as empty instead of
     * the constructor throwing.
     */
    private val raiz = runCatching { JSONObject(json) }.getOrElse { JSONObject() }

    val unapName: String = raiz.optString("unap_name")
    val version: String = raiz.optString("version")

    val sectores: List<String> = lista(raiz.optJSONArray("sectores"))
    val calles: List<String> = lista(raiz.optJSONArray("calles"))
    val parentescos: List<String> = lista(raiz.optJSONArray("parentescos"))
    val estadosCiviles: List<String> = lista(raiz.optJSONArray("estados_civiles"))
    val escolaridades: List<String> = lista(raiz.optJSONArray("escolaridades"))
    val arsTipos: List<String> = lista(raiz.optJSONArray("ars_tipos"))
    val riesgosEmbarazo: List<String> = lista(raiz.optJSONArray("riesgos_embarazo"))
    val patologias: List<String> = lista(raiz.optJSONArray("patologias"))
    val defaults: JSONObject = raiz.optJSONObject("defaults") ?: JSONObject()

    /**
     * Each riesgos entry becomes a (name, grupo) pair, and a missing grupo defaults to "II", so
     * {"name":"X"} gives ("X", "II").
     */
    val riesgos: List<Pair<String, String>> = run {
        val arreglo = raiz.optJSONArray("riesgos") ?: JSONArray()
        (0 until arreglo.length()).map { i ->
            val o = arreglo.getJSONObject(i)
            o.optString("name") to o.optString("grupo", "II")
        }
    }

    /** Cada entrada de viv_campos: campo, título y opciones como pares (texto, entero). */
    data class ItemVivienda(
        val campo: String,
        val titulo: String,
        val opciones: List<Pair<String, Int>>,
    )

    /**
     * Each viv_campos entry is a positional array [campo, titulo, [[texto, entero], ...]], read by
     * index 0, 1 and 2.
     */
    val vivienda: List<ItemVivienda> = run {
        val arreglo = raiz.optJSONArray("viv_campos") ?: JSONArray()
        (0 until arreglo.length()).map { i ->
            val arr = arreglo.getJSONArray(i)
            val opt = arr.getJSONArray(2)
            val opciones = (0 until opt.length()).map { j ->
                val p = opt.getJSONArray(j)
                p.getString(0) to p.getInt(1)
            }
            ItemVivienda(arr.getString(0), arr.getString(1), opciones)
        }
    }

    /**
     * A missing key, or a value that is not an array, reaches here as null and yields an empty
     * list.
     */
    private fun lista(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.getString(it) }
}
