package app.sylerix.movil.dominio

import java.text.Normalizer
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reglas de negocio compartidas por varias pantallas: la puntuación de la vivienda,
 * el grupo dispensarial, la normalización de textos y las fechas de control.
 */
object Reglas {

    /** Campos de la encuesta de vivienda que se puntúan con sus opciones. */
    val CAMPOS_VIVIENDA = listOf(
        "viv_tenencia", "viv_paredes", "viv_techo", "viv_piso", "viv_sanitario",
        "viv_agua_instal", "viv_agua_abast", "viv_basura", "viv_electricidad",
        "viv_dormitorios", "viv_combustible", "viv_animales", "viv_vectores",
    )

    /**
     * Puntuación de vivienda a partir de las respuestas elegidas. Devuelve el puntaje
     * total y la categoría (Buena ≥75 / Regular ≥50 / Mala). `null` si ninguna respuesta
     * coincide con una opción del catálogo.
     */
    fun puntuacionVivienda(cat: Catalogos, elegidas: Map<String, String>): Pair<Int?, String> {
        var total = 0
        var encontrado = false
        // Answers missing from `elegidas` or matching no option add nothing and leave `encontrado`
        // unset. For example, two matches worth 40 and 20 give 60, which is "Regular".
        for (pregunta in cat.vivienda) {
            val valor = elegidas[pregunta.campo] ?: continue
            val opcion = pregunta.opciones.firstOrNull { it.first == valor }
            if (opcion != null) { total += opcion.second; encontrado = true }
        }
        // The category is an empty string whenever the score is null.
        if (!encontrado) return null to ""
        val categoria = when {
            total >= 75 -> "Buena"
            total >= 50 -> "Regular"
            else -> "Mala"
        }
        return total to categoria
    }

    /**
     * Clasificación del grupo dispensarial según los riesgos, las patologías
     * y el estado de embarazo.
     *
     *   IV: algún riesgo clasificado como "IV" en el catálogo.
     *   III: alguna patología (sin riesgo IV).
     *   I: sin riesgos y sin embarazo.
     *   II: cualquier otro caso.
     */
    fun grupoDispensarial(
        cat: Catalogos,
        riesgos: List<String>,
        patologias: List<String>,
        embarazada: Boolean,
    ): String {
        val riesgosPorId = cat.riesgos.toMap()
        // IV is checked first, so a patient with an IV risk and patologías is still IV.
        if (riesgos.any { riesgosPorId[it] == "IV" }) return "IV"
        if (patologias.isNotEmpty()) return "III"
        // A risk id missing from the catalog is not IV, but it still counts as a risk and keeps
        // the result out of I. A pregnancy with no risks gives II.
        if (riesgos.isEmpty() && !embarazada) return "I"
        return "II"
    }

    /** Deja solo los dígitos del texto. */
    fun soloDigitos(s: String) = s.filter { it.isDigit() }

    /** Normaliza un texto (minúsculas, sin tildes) para comparar condiciones. */
    fun normaliza(s: String) =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

    /**
     * Formatea la cédula como `NNN-NNNNNNN-N`. Toma hasta 11 dígitos y coloca los
     * guiones según los dígitos ya presentes, así sirve también con entradas parciales.
     */
    fun formatearCedula(s: String): String {
        val digitos = soloDigitos(s).take(11)
        val out = StringBuilder()
        digitos.forEachIndexed { i, c ->
            if (i == 3 || i == 10) out.append('-')
            out.append(c)
        }
        return out.toString()
    }

    /** Edad en años cumplidos a partir de una fecha de nacimiento ISO, o null si la fecha no es válida. */
    fun edad(birthDate: String, hoy: LocalDate = LocalDate.now()): Int? =
        try {
            // A birth date after `hoy` yields negative years rather than null.
            Period.between(LocalDate.parse(birthDate), hoy).years
        } catch (e: Exception) {
            null
        }

    /**
     * Grupo etario a partir de la fecha de nacimiento, en meses y años.
     * Las franjas se cortan por edad justo antes de pasar al siguiente grupo (así
     * 23 meses es "12-23 MESES" y 4 años "2-4 AÑOS"). Cadena vacía si no hay fecha.
     */
    fun grupoEtario(birthDate: String): String {
        // An empty or unparseable date returns "" before any age is computed.
        val nac = runCatching { LocalDate.parse(birthDate) }.getOrNull() ?: return ""
        val periodo = Period.between(nac, LocalDate.now())
        // Years come from total months, so 59 months (4 years 11 months) gives anios 4, which is
        // "2-4 AÑOS". A future date gives negative months and falls in "0-6 MESES".
        val meses = periodo.toTotalMonths()
        val anios = meses / 12
        return when {
            // Months 0 to 6 land here and months 7 to 11 in "<1 AÑO".
            meses < 7 -> "0-6 MESES"
            meses < 12 -> "<1 AÑO"
            meses < 24 -> "12-23 MESES"
            anios < 5 -> "2-4 AÑOS"
            anios < 10 -> "5-9 AÑOS"
            anios < 15 -> "10-14 AÑOS"
            anios < 20 -> "15-19 AÑOS"
            anios < 35 -> "20-34 AÑOS"
            anios < 50 -> "35-49 AÑOS"
            // Ages 65 and above fall through to the last branch.
            anios < 65 -> "50-64 AÑOS"
            else -> "> 65 AÑOS"
        }
    }

    /** Fecha de hoy en ISO `yyyy-MM-dd`. */
    fun hoyIso(): String = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)

    /** Límite para marcar actualización: la fecha de hace 183 días en ISO `yyyy-MM-dd`. */
    fun limiteActualizacion(): String =
        LocalDate.now().minusDays(183).format(DateTimeFormatter.ISO_LOCAL_DATE)

    /** Parsea una lista de cadenas guardada como JSON. */
    fun listaDeJson(json: String): List<String> = runCatching {
        // Any failure returns an empty list, never a partial one.
        val arr = JSONArray(json)
        List(arr.length()) { arr.getString(it) }
    }.getOrDefault(emptyList())

    /** Parsea un objeto JSON a mapa. */
    fun mapaDeJson(json: String): Map<String, String> = runCatching {
        // Any failure returns an empty map, never a partial one.
        val obj = JSONObject(json)
        obj.keys().asSequence().associateWith { obj.getString(it) }
    }.getOrDefault(emptyMap())
}
