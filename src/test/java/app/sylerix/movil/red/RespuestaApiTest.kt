package app.sylerix.movil.red

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Cómo se lee una respuesta de la computadora de la UNAP. */
class RespuestaApiTest {
    private fun r(codigo: Int, json: String? = null) = RespuestaApi(codigo, json?.let { JSONObject(it) })

    @Test fun okSoloCon2xxYOkVerdadero() {
        assertTrue(r(200, """{"ok":true}""").ok)
        assertFalse(r(300, """{"ok":true}""").ok)
        assertFalse(r(200, """{"ok":false}""").ok)
        assertFalse(r(200).ok)
        assertFalse(r(-1).ok)
    }

    @Test fun rutaAusenteEnVersionAnterior() {
        assertTrue(r(404).rutaAusente)
        assertTrue(r(200, """{"ok":false,"error":"Acción desconocida: ubicacion"}""").rutaAusente)
        // Con JSON propio es un error de verdad, y otros códigos sin JSON no son ruta ausente.
        assertFalse(r(404, """{"ok":false,"error":"Ficha no encontrada"}""").rutaAusente)
        assertFalse(r(500).rutaAusente)
        assertFalse(r(-1).rutaAusente)
    }

    @Test fun textoDeError() {
        assertTrue(r(404).error.startsWith("Esta computadora tiene una versión anterior"))
        assertEquals("PIN inválido", r(400, """{"ok":false,"error":"PIN inválido"}""").error)
        assertEquals("Sin respuesta del servidor", r(500, """{"ok":false,"error":""}""").error)
        assertEquals("Sin respuesta del servidor", r(-1).error)
    }
}
