/*
 * Checks the pure rules in Reglas and the catalog parsing in Catalogos against a small inline
 * catalog, with no Android runtime. The catalog holds three risks, one of them without a group,
 * and two housing fields whose answers carry points. The tests cover the housing score bands, the
 * dispensary group order, cédula formatting while typing, age and age groups at their edges, and
 * how malformed JSON is read.
 */
package app.sylerix.movil.dominio

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Reglas de negocio y lectura de catálogos (org.json real del android-all, sin Robolectric). */
class ReglasTest {
    /**
     * Each risk is a name with an optional grupo; each viv_campos entry is a key, a label and a
     * list of answer and points pairs.
     */
    private val cat = Catalogos(
        """{"riesgos": [{"name": "Eclampsia previa", "grupo": "IV"}, {"name": "Tabaquismo", "grupo": "II"}, {"name": "Sin grupo"}],
            "viv_campos": [["viv_paredes", "Paredes", [["Block", 40], ["Madera", 15], ["Tabla", 14]]],
                           ["viv_techo", "Techo", [["Losa", 35], ["Zinc", 34]]]]}""",
    )

    /**
     * The score is the sum of the points of matching answers: Block 40 plus Losa 35 gives 75,
     * "Buena"; 74 down to 50 is "Regular"; 49 is "Mala".
     */
    @Test fun puntuacionViviendaPorFranjas() {
        fun p(paredes: String, techo: String) =
            Reglas.puntuacionVivienda(cat, mapOf("viv_paredes" to paredes, "viv_techo" to techo))
        assertEquals(75 to "Buena", p("Block", "Losa"))
        assertEquals(74 to "Regular", p("Block", "Zinc"))
        assertEquals(50 to "Regular", p("Madera", "Losa"))
        assertEquals(49 to "Mala", p("Tabla", "Losa"))
        // Una respuesta fuera del catálogo no suma; si ninguna coincide no hay puntaje.
        assertEquals(40 to "Mala", p("Block", "Cartón"))
        // With no matching answer the score is null and the label is empty, rather than 0 and
        // "Mala".
        assertEquals(null to "", p("Cartón", "Paja"))
    }

    /**
     * IV wins over everything when any risk is group IV in the catalog; a pathology gives III; a
     * risk or pregnancy gives II; nothing gives I.
     */
    @Test fun grupoDispensarialEnOrdenIvIiiIii() {
        fun g(riesgos: List<String>, patologias: List<String> = emptyList(), embarazada: Boolean = false) =
            Reglas.grupoDispensarial(cat, riesgos, patologias, embarazada)
        assertEquals("IV", g(listOf("Tabaquismo", "Eclampsia previa"), listOf("Diabetes")))
        assertEquals("III", g(listOf("Tabaquismo"), listOf("Asma")))
        assertEquals("I", g(emptyList()))
        assertEquals("II", g(emptyList(), embarazada = true))
        assertEquals("II", g(listOf("Tabaquismo")))
        // Un riesgo que el catálogo no conoce no es IV, pero saca de I.
        assertEquals("II", g(listOf("Desconocido")))
    }

    /**
     * Digits are grouped 3-7-1 with dashes as they arrive, digits beyond eleven are dropped and
     * other characters are stripped, so "0a0 1." keeps only 001.
     */
    @Test fun cedulaParcialSeFormateaAlTeclear() {
        assertEquals("001", Reglas.formatearCedula("001"))
        assertEquals("001-1", Reglas.formatearCedula("0011"))
        assertEquals("001-1234567", Reglas.formatearCedula("0011234567"))
        assertEquals("001-1234567-8", Reglas.formatearCedula("00112345678"))
        assertEquals("001-1234567-8", Reglas.formatearCedula("001-1234567-89"))
        assertEquals("001", Reglas.formatearCedula("0a0 1."))
    }

    /**
     * edad counts whole years, and the birthday itself counts, so 2000-05-10 is 30 on 2030-05-10
     * but a day later is 29; a future date gives -1, and a non-ISO or empty date gives null.
     */
    @Test fun edadDeFechaIso() {
        val hoy = LocalDate.of(2030, 5, 10)
        assertEquals(30, Reglas.edad("2000-05-10", hoy))
        assertEquals(29, Reglas.edad("2000-05-11", hoy))
        assertEquals(-1, Reglas.edad("2031-05-10", hoy))
        assertNull(Reglas.edad("10/05/2000", hoy))
        assertNull(Reglas.edad("", hoy))
    }

    @Test fun grupoEtarioEnSusBordes() {
        // Uses today's real date, because grupoEtario takes only the birth date.
        val hoy = LocalDate.now()
        fun meses(n: Long) = Reglas.grupoEtario(hoy.minusMonths(n).toString())
        fun anios(n: Long) = Reglas.grupoEtario(hoy.minusYears(n).toString())
        // Edges: exactly 6 months is still 0-6, and 59 months is still 2-4 years; 65 years moves
        // to "> 65".
        assertEquals("0-6 MESES", meses(6))
        assertEquals("<1 AÑO", meses(7))
        assertEquals("<1 AÑO", meses(11))
        assertEquals("12-23 MESES", meses(12))
        assertEquals("12-23 MESES", meses(23))
        assertEquals("2-4 AÑOS", meses(24))
        assertEquals("2-4 AÑOS", meses(59))
        assertEquals("5-9 AÑOS", anios(5))
        assertEquals("50-64 AÑOS", anios(64))
        assertEquals("> 65 AÑOS", anios(65))
        // An unparseable date gives an empty group, not an exception.
        assertEquals("", Reglas.grupoEtario("sin fecha"))
    }

    /**
     * Cut-off JSON yields an empty list or map instead of throwing.
     */
    @Test fun jsonMaloDaColeccionVacia() {
        assertEquals(listOf("Asma", "Diabetes"), Reglas.listaDeJson("""["Asma","Diabetes"]"""))
        assertEquals(emptyList<String>(), Reglas.listaDeJson("""["Asma","""))
        assertEquals(mapOf("viv_techo" to "Zinc"), Reglas.mapaDeJson("""{"viv_techo":"Zinc"}"""))
        assertEquals(emptyMap<String, String>(), Reglas.mapaDeJson("""{"viv_techo":"""))
    }

    @Test fun catalogosLeeRiesgosYVivienda() {
        assertEquals(
            listOf("Eclampsia previa" to "IV", "Tabaquismo" to "II", "Sin grupo" to "II"), cat.riesgos)
        assertEquals(
            Catalogos.ItemVivienda("viv_techo", "Techo", listOf("Losa" to 35, "Zinc" to 34)), cat.vivienda[1])
        // JSON malformado: todos los campos vacíos, sin excepción.
        val malo = Catalogos("{\"sectores\": [")
        assertEquals("", malo.unapName)
        assertEquals(emptyList<String>(), malo.sectores)
        assertEquals(emptyList<Pair<String, String>>(), malo.riesgos)
        assertEquals(emptyList<Catalogos.ItemVivienda>(), malo.vivienda)
    }
}
