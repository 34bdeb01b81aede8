package app.sylerix.movil.sync

import app.sylerix.movil.data.BaseDatos
import app.sylerix.movil.data.FichaLocal
import app.sylerix.movil.data.MiembroLocal
import app.sylerix.movil.data.Prefs
import app.sylerix.movil.dominio.Reglas
import app.sylerix.movil.red.Api
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * El tubo entre el celular y el servidor de Sylerix.
 *
 * Sube lo capturado en el teléfono y baja la copia del servidor. Lo que no se pudo
 * subir se queda en el teléfono marcado como pendiente y se intenta de nuevo en la
 * siguiente pasada.
 */
class Sincronizador(
    private val db: BaseDatos,
    private val api: Api,
    private val prefs: Prefs,
) {

    data class Resultado(
        val ok: Boolean,
        val detalle: String,           // qué pasó
        val subidas: Int = 0,
        val bajadas: Int = 0,
    )

    /** Una jornada completa en vivo: sube → si salió bien, baja la copia. */
    suspend fun sincronizar(): Resultado {
        // 1) Subir lo pendiente (fichas, visitas, cambios de miembro y ubicaciones).
        val subida = subirPendientes()
        // Si no pudo subir, no se baja la copia.
        if (!subida.ok) return subida

        // 2) Bajar la copia del día.
        val bajada = bajarCopia()

        /**
         * This is the phone's local time, for example "5/3 2:07 PM". It is only stored below when
         * the download worked.
         */
        val ahora = LocalDateTime.now().format(DateTimeFormatter.ofPattern("d/M h:mm a"))
        if (bajada.ok) {
            prefs.escribir(
                Prefs.ULTIMO_SYNC to ahora,
                Prefs.ULTIMA_CONEXION to System.currentTimeMillis(),
                Prefs.COPIA_FECHA to "copia de $ahora",
                )
        }
        /**
         * ok and detalle reflect only the download. subidas is kept from the upload even when the
         * download fails.
         */
        return Resultado(
            ok = bajada.ok,
            detalle = if (bajada.ok) "Sincronizado" else bajada.detalle,
            subidas = subida.subidas,
            bajadas = bajada.bajadas,
        )
    }

    /** Sube todo lo capturado en terreno. */
    suspend fun subirPendientes(): Resultado {
        // 1) Ubicaciones pendientes: viajan aparte de la sincronización normal.
        db.fichas().ubicacionesPendientes().forEach { f ->
            val body = JSONObject()
                .put("uuid", f.uuid)
                .put("lat", f.lat ?: return@forEach)
                .put("lng", f.lng ?: return@forEach)
            // Only ok is checked, so a failed send leaves the location pending for the next pass.
            // A record missing lat or lng leaves through return@forEach before the call and is
            // never marked as sent.
            val (r, _) = api.enVivo("ubicacion", body)
            if (r.ok) db.fichas().ubicacionEnviada(f.uuid)
        }
        // 2) Ediciones de datos de miembros, que también se mandan aparte.
        val ediciones = db.miembros().edicionesPendientes()
        ediciones.forEach { m ->
            val cambios = runCatching { JSONObject(m.cambiosPendientes) }.getOrNull() ?: return@forEach
            // An empty change set is marked as sent without any network call.
            if (cambios.length() == 0) { db.miembros().edicionEnviada(m.uuid); return@forEach }
            // A "uuid" key inside the changes is replaced by the member's own uuid.
            val body = JSONObject(cambios.toString()).put("uuid", m.uuid)
            val (r, _) = api.enVivo("editar_miembro", body)
            // Si el servidor lo recibió, queda enviada. Si no, se queda y se reintenta la
            // siguiente vez que haya red.
            if (r.ok) db.miembros().edicionEnviada(m.uuid)
        }

        // Además de las fichas pendientes, viajan las fichas de origen "terreno" que
        // tienen miembros pendientes. Cada ficha va completa con sus miembros.
        val fichasPend = db.fichas().pendientes()
        // This is a mutable copy so that fichas holding pending members can be added without
        // touching the pending list.
        val fichasTerreno = fichasPend.toMutableList()
        // distinct() means each ficha is looked up only once. The none() check keeps a ficha that
        // is already pending from being added twice.
        for (fip in db.miembros().pendientes().map { it.fichaUuid }.distinct()) {
            if (fichasTerreno.none { it.uuid == fip }) {
                // Only fichas of origin "terreno" join the list. Pending members of other fichas,
                // or of a uuid with no local ficha, stay pending.
                db.fichas().porUuid(fip)?.takeIf { it.origen == "terreno" }
                    ?.let { fichasTerreno.add(it) }
            }
        }
        val visitasPend = db.visitas().pendientes()
        // ok=true lets sincronizar go on to the download when nothing is waiting.
        if (fichasTerreno.isEmpty() && visitasPend.isEmpty()) {
            return Resultado(true, "Nada pendiente")
        }

        val payload = JSONObject()
        val fichasJson = JSONArray()
        fichasTerreno.forEach { f ->
            val fo = fichaAJson(f)
            val miembros = JSONArray()
            // Every member of the ficha is sent, not just the pending ones.
            db.miembros().deFicha(f.uuid).forEach { m -> miembros.put(miembroAJson(m)) }
            fo.put("miembros", miembros)
            fichasJson.put(fo)
        }
        payload.put("fichas", fichasJson)

        val visitasJson = JSONArray()
        visitasPend.forEach { v ->
            visitasJson.put(
                JSONObject()
                    .put("uuid", v.uuid)
                    .put("ficha_uuid", v.fichaUuid)
                    .put("miembro_uuid", v.miembroUuid)
                    .put("fecha", v.fecha)
                    .put("motivo", v.motivo)
                    .put("problemas", v.problemas)
                    .put("acciones", v.acciones)
                    .put("proxima_fecha", v.proximaFecha)
                    .put("persona", v.persona)
                    .put("ta_sis", v.taSis).put("ta_dia", v.taDia)
                    .put("fc", v.fc).put("fr", v.fr).put("temp", v.temp)
                    .put("spo2", v.spo2).put("glicemia", v.glicemia).put("peso", v.peso),
            )
        }
        payload.put("visitas", visitasJson)

        // All fichas and visits go in a single request. Any failure leaves everything pending.
        val (resp, _) = api.enVivo("sync", payload)

        return when {
            // 503 and 401 are checked before ok so they get their own messages. Nothing is marked
            // in either case.
            resp.codigo == 503 -> Resultado(false, "La UNAP no está conectada — lo capturado espera aquí")
            resp.codigo == 401 -> Resultado(false, "revocado")
            !resp.ok -> Resultado(false, resp.error)
            else -> {
                // This throws if a successful response carries no JSON body.
                val j = resp.json!!
                // 1) Guardar los números de ficha que asignó el servidor, o marcar la
                //    ficha como sincronizada.
                val resultados = j.optJSONArray("resultados") ?: JSONArray()
                // Only uuids the server lists are marked. A ficha it leaves out stays pending, and
                // so do its members.
                for (i in 0 until resultados.length()) {
                    val r = resultados.getJSONObject(i)
                    val uuid = r.getString("uuid")
                    // A missing ficha_no yields "", which takes the marcarSincronizada branch.
                    val numero = r.optString("ficha_no")
                    if (numero.isNotEmpty()) db.fichas().asignarNumero(uuid, numero)
                    else db.fichas().marcarSincronizada(uuid)
                    // Los miembros viajaron junto a su ficha: quedan sincronizados.
                    db.miembros().marcarSincronizados(uuid)
                }
                // 2) Las visitas que el servidor confirma que quedaron registradas.
                val vsub = j.optJSONArray("visitas") ?: JSONArray()
                for (i in 0 until vsub.length()) {
                    db.visitas().marcarSincronizada(vsub.getJSONObject(i).getString("uuid"))
                }
                // This counts what was sent, not what the server confirmed.
                Resultado(true, "Enviado", subidas = fichasTerreno.size + visitasPend.size)
            }
        }
    }

    /**
     * Baja la copia desde la fecha de la última copia. Una ficha con trabajo
     * pendiente en el teléfono no se pisa con datos del servidor.
     */
    suspend fun bajarCopia(): Resultado {
        // This is the date written below after the last successful save, sent as "desde".
        val desde = prefs.leer(Prefs.ULTIMA_COPIA)
        val (resp, _) = api.enVivo("fichas", JSONObject().put("desde", desde))

        return when {
            resp.codigo == 503 -> Resultado(false, "La UNAP no está conectada — consultando la copia local")
            resp.codigo == 401 -> Resultado(false, "revocado")
            !resp.ok -> Resultado(false, resp.error)
            else -> {
                val j = resp.json!!
                val fichasJson = j.optJSONArray("fichas") ?: JSONArray()
                var bajadas = 0
                val fichasNuevas = ArrayList<FichaLocal>()
                val miembrosNuevos = ArrayList<MiembroLocal>()
                for (i in 0 until fichasJson.length()) {
                    val fo = fichasJson.getJSONObject(i)
                    // A pending local ficha is skipped, along with all of its members, and it is
                    // not counted in bajadas.
                    val existente = db.fichas().porUuid(fo.getString("uuid"))
                    // Una ficha con trabajo sin subir no se toca.
                    if (existente != null && existente.pendiente) continue
                    // `origen` lo fija la app: sobre una ficha ya conocida se conserva;
                    // una nueva, que llegó por la bajada, queda como "copia".
                    val ficha = jsonAFicha(fo).let { nueva ->
                        if (existente != null) nueva.copy(origen = existente.origen) else nueva
                    }
                    fichasNuevas.add(ficha)
                    bajadas++
                    // Un miembro ya conocido con edición pendiente o sin subir tampoco se
                    // pisa con lo del servidor. El resto se actualiza desde la copia.
                    val existentes = db.miembros().deFicha(fo.getString("uuid")).associateBy { it.uuid }
                    val miembros = fo.optJSONArray("miembros") ?: JSONArray()
                    for (k in 0 until miembros.length()) {
                        val mNuevo = jsonAMiembro(fo.getString("uuid"), miembros.getJSONObject(k))
                        val mExistente = existentes[mNuevo.uuid]
                        miembrosNuevos.add(
                            if (mExistente != null && (mExistente.edicionPendiente || mExistente.pendiente))
                                mExistente else mNuevo,
                        )
                    }
                }
                // Fichas and members are saved only after the whole response has been read, so a
                // parse error leaves nothing half-saved.
                db.fichas().guardar(fichasNuevas)
                db.miembros().guardar(miembrosNuevos)
                // This is written only after both saves, so a failed download asks again from the
                // same date.
                prefs.escribir(Prefs.ULTIMA_COPIA to Reglas.hoyIso())
                Resultado(true, "Copia al día", bajadas = bajadas)
            }
        }
    }

    companion object {
        // ── serialización ─────────────────────────────────────────
        fun fichaAJson(f: FichaLocal): JSONObject = JSONObject()
            .put("uuid", f.uuid).put("barrio", f.barrio).put("calle", f.calle)
            .put("casa_no", f.casaNo).put("referencia", f.referencia)
            .put("telefono", f.telefono).put("apodo", f.apodo)
            .put("opening_date", f.openingDate)
            .apply {
                // Sin coordenadas no se mandan lat/lng.
                f.lat?.let { put("lat", it) }
                f.lng?.let { put("lng", it) }
            }
            .apply { Reglas.mapaDeJson(f.vivJson).forEach { (k, v) -> put(k, v) } }

        fun miembroAJson(m: MiembroLocal): JSONObject = JSONObject()
            .put("uuid", m.uuid).put("name", m.name).put("cedula", m.cedula)
            .put("birth_date", m.birthDate).put("sexo", m.sexo)
            .put("parentesco", m.parentesco).put("estado_civil", m.estadoCivil)
            .put("escolaridad", m.escolaridad).put("nacionalidad", m.nacionalidad)
            .put("embarazada", m.embarazada)
            .put("pathologies", JSONArray(Reglas.listaDeJson(m.patologiasJson)))
            .put("riesgos", JSONArray(Reglas.listaDeJson(m.riesgosJson)))

        // ── deserialización ───────────────────────────────────────
        fun jsonAFicha(f: JSONObject): FichaLocal = FichaLocal(
            uuid = f.getString("uuid"),
            fichaNo = f.optString("ficha_no"),
            barrio = f.optString("barrio"),
            calle = f.optString("calle"),
            casaNo = f.optString("casa_no"),
            referencia = f.optString("referencia"),
            telefono = f.optString("telefono"),
            apodo = f.optString("apodo"),
            lat = if (f.isNull("lat")) null else f.optDouble("lat"),
            lng = if (f.isNull("lng")) null else f.optDouble("lng"),
            dentroSector = f.optInt("dentro_sector", 1) == 1,
            vivJson = viviendaDeJson(f),
            vivPuntuacion = if (f.isNull("viv_puntuacion")) null else f.optInt("viv_puntuacion"),
            vivCualificacion = f.optString("viv_cualificacion"),
            openingDate = f.optString("opening_date"),
            updateDate = f.optString("update_date"),
            ultimaVisita = f.optString("ultima_visita").takeIf { it.isNotEmpty() && it != "null" },
            origen = "copia",
            pendiente = false,
        )

        /**
         * Only non-empty values are kept, and the text "null" counts as empty. All values are
         * stored as strings.
         */
        fun viviendaDeJson(f: JSONObject): String {
            val o = JSONObject()
            Reglas.CAMPOS_VIVIENDA.forEach { c ->
                val v = f.optString(c)
                if (v.isNotEmpty() && v != "null") o.put(c, v)
            }
            return o.toString()
        }

        /**
         * grupo defaults to "I" when missing. embarazada is true only for the value 1.
         */
        fun jsonAMiembro(fichaUuid: String, m: JSONObject): MiembroLocal = MiembroLocal(
            uuid = m.getString("uuid"),
            fichaUuid = fichaUuid,
            name = m.optString("name"),
            nameNorm = Reglas.normaliza(m.optString("name")),
            cedula = m.optString("cedula"),
            birthDate = m.optString("birth_date"),
            sexo = m.optString("sexo"),
            parentesco = m.optString("parentesco"),
            estadoCivil = m.optString("estado_civil"),
            escolaridad = m.optString("escolaridad"),
            nacionalidad = m.optString("nacionalidad"),
            grupo = m.optString("grupo", "I"),
            embarazada = m.optInt("embarazada") == 1,
            patologiasJson = (m.optJSONArray("pathologies") ?: JSONArray()).toString(),
            riesgosJson = (m.optJSONArray("riesgos") ?: JSONArray()).toString(),
            pendiente = false,
        )
    }
}
