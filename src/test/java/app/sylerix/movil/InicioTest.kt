/*
 * Tests the home screen and the destinations it opens (search, route of the day, new ficha and
 * settings), plus the sync paths: manual sync through the relay, background sync by WorkManager,
 * and failures when the server is off or the token is unknown. Each test signs in with entrar().
 * sembrarPendientes() writes one field ficha, one member and one visit straight into the local
 * database, without the UI. Assertions then compare the screen, the pending counts in the database
 * and the JSON the fake server stored.
 */
package app.sylerix.movil

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.sylerix.movil.data.BaseDatos
import app.sylerix.movil.data.FichaLocal
import app.sylerix.movil.data.MiembroLocal
import app.sylerix.movil.data.Prefs
import app.sylerix.movil.data.VisitaLocal
import app.sylerix.movil.dominio.Reglas
import app.sylerix.movil.sync.SyncWorker
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Inicio y lo que se abre desde él: trabajos 6 a 9 y 17 a 20. */
@RunWith(RobolectricTestRunner::class)
class InicioTest {
    private val entorno = Entorno()
    private val regla = reglaMain()
    @get:Rule val cadena = reglas(entorno, regla)

    /**
     * Checks that the first sync ran on its own and that each destination opens and returns home.
     * It also checks that seeded pending items appear, with the disconnected notice, after coming
     * back from settings.
     */
    @Test fun inicioCuentaYLleva() {
        entrar()
        // Sincronizó solo al entrar: la copia bajó sin tocar nada.
        assertTrue(regla.hay("2 por actualizar") && regla.hay("Todo sincronizado"))
        assertTrue(regla.hay("Ficha 103 · El Cruce"))
        irYVolver("Buscar ficha por casa, calle o vecino", "por cédula o por nombre")
        irYVolver("🚚  Ver la ruta del día", "2 fichas vencidas, la más cercana primero")
        irYVolver("  Nueva ficha", "Levantamiento en terreno")
        irYVolver("Ficha 103 · El Cruce", "Ficha 103", atras = "Volver")
        // Una ficha de terreno y una visita esperan; la UNAP está apagada al volver de Ajustes.
        sembrarPendientes()
        entorno.servidor.desconectada = true
        irYVolver("⚙", "Guardar dirección")
        // All signals are awaited together. The pending count of 2 is the ficha plus the visit,
        // while the seeded member is not counted on its own.
        regla.esperar {
            regla.hay("↑ 2 por sincronizar") && regla.hay("Ficha sin número · Los Almendros") && regla.hay("Pendiente") &&
                regla.hay("La UNAP no está conectada", substring = true)
        }
    }

    @Test fun sincronizaAhoraPorElCanal() {
        // La UNAP no anuncia su IP al vincular: sin dirección LAN, todo viaja en sobres por el relé.
        entorno.servidor.anunciarIpLocal = false
        entrar()
        val prefs = entorno.estado.prefs
        // An empty SERVIDOR means no LAN address was stored while linking.
        assertEquals("", prefs.leer(Prefs.SERVIDOR))
        sembrarPendientes()
        val db = entorno.estado.db!!
        // Returns the pending counts as [fichas, miembros, visitas], so each failure case can
        // assert that nothing was marked as sent.
        fun pendientes() = runBlocking {
            listOf(db.fichas().cuantasPendientes(), db.miembros().pendientes().size, db.visitas().cuantasPendientes())
        }

        // UNAP apagada o acceso revocado: nada sube y nada se marca.
        entorno.servidor.desconectada = true
        sincronizarAhora()
        assertTrue(regla.hay("La UNAP no está conectada", substring = true))
        assertEquals(listOf(1, 1, 1), pendientes())
        entorno.servidor.desconectada = false
        // The real token is kept so it can be restored after the unknown-token case.
        val token = prefs.leer(Prefs.TOKEN)
        prefs.escribir(Prefs.TOKEN to "desconocido")   // la UNAP ya no lo conoce
        sincronizarAhora()
        assertTrue(regla.hay("revocado"))
        assertEquals(listOf(1, 1, 1), pendientes())
        // Neither the visit nor the new ficha reached the server in either failure.
        assertTrue(entorno.servidor.visitas.isEmpty() && NUEVA !in entorno.servidor.fichas)

        prefs.escribir(Prefs.TOKEN to token)
        sincronizarAhora()
        // 4 fichas: the three seeded ones plus the uploaded one, now numbered 104.
        regla.esperar { regla.hay("Ficha 104 · Los Almendros") && regla.hay("Todo sincronizado") && regla.hay("4 fichas en la copia local") }
        val subida = entorno.servidor.fichas[NUEVA]!!
        assertEquals("Rosa Díaz", subida.getJSONArray("miembros").getJSONObject(0).getString("name"))
        assertEquals("visita-1", entorno.servidor.visitas.single().getString("uuid"))
        assertEquals(listOf(0, 0, 0), pendientes())
        // A sync through the relay leaves no LAN address stored afterwards.
        assertEquals("", prefs.leer(Prefs.SERVIDOR))
    }

    /**
     * Schedules the background sync and releases it through the test driver. The visit must reach
     * the server with its member uuid and leave no pending visit.
     */
    @Test fun visitaSubeEnSegundoPlano() {
        entrar()
        // Una visita sin subir; el trabajo queda agendado, esperando red.
        sembrarPendientes()
        SyncWorker.programar(entorno.app)
        val wm = WorkManager.getInstance(entorno.app)
        // single() asserts that exactly one run exists under the unique name.
        val trabajo = wm.getWorkInfosForUniqueWork("sync_pendientes").get().single()
        assertTrue(entorno.servidor.visitas.isEmpty())
        WorkManagerTestInitHelper.getTestDriver(entorno.app)!!.setAllConstraintsMet(trabajo.id)
        // Waits for SUCCEEDED specifically, so a failed run never satisfies this wait.
        regla.esperar { wm.getWorkInfoById(trabajo.id).get()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals(JOSE, entorno.servidor.visitas.single().getString("miembro_uuid"))
        assertEquals(0, runBlocking { entorno.estado.db!!.visitas().cuantasPendientes() })
    }

    /**
     * Searches live against the server first, then falls back to the local copy when offline. When
     * nothing matches, it offers to create a ficha.
     */
    @Test fun buscaEnVivoYEnLaCopia() {
        entrar()
        // Una ficha que la UNAP tiene y la copia todavía no.
        entorno.servidor.fichas["f-150"] = JSONObject().put("uuid", "f-150").put("ficha_no", "150")
            .put("barrio", "El Cruce").put("update_date", "2020-01-01")
            .put("miembros", JSONArray().put(JSONObject().put("uuid", "m-150").put("name", "Rosa Díaz")))
        tocar("Buscar ficha por casa, calle o vecino")
        regla.esperarTexto("por cédula o por nombre")
        val campo = regla.campo("Cédula o nombre completo")
        campo.performTextInput("00112345678")
        // The field formats as it is typed: 00112345678 shows as 001-1234567-8.
        campo.assert(hasText("001-1234567-8"))
        // No argument, so the cédula already typed is searched.
        buscar()
        regla.esperarTexto("● En vivo · dato fresco de la UNAP")
        assertTrue(regla.hay("José Pérez · Los Almendros"))

        // f-150 exists only on the server, so finding Rosa proves this search is live.
        buscar("Rosa")
        regla.esperarTexto("Rosa Díaz · El Cruce")
        // Sin la UNAP, lo visto queda en la copia local, con su sello.
        entorno.servidor.desconectada = true
        buscar("Rosa")
        // The offline results carry the copy's date stamp stored under COPIA_FECHA.
        val sello = entorno.estado.prefs.leer(Prefs.COPIA_FECHA)
        regla.esperarTexto(sello)
        assertTrue(sello.startsWith("copia de ") && regla.hay("Ficha 150") && regla.hay("Rosa Díaz · El Cruce"))

        // A name with no match leads to the create button, which opens the field form.
        buscar("Nadie Conocido")
        tocar("+ Crear ficha aquí")
        regla.esperarTexto("Levantamiento en terreno")
    }

    /**
     * The route lists overdue fichas nearest first. With the phone just north of ficha 102, it
     * must sit above 101, and 103 must not be listed.
     */
    @Test fun rutaDelDiaLaMasCercanaPrimero() {
        shadowOf(entorno.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        entrar()
        // El teléfono está a 0.001° al norte de la ficha 102 (unos 111 m).
        val lm = entorno.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 18.4665; longitude = -69.9204; accuracy = 5f; time = System.currentTimeMillis()
        })
        tocar("🚚  Ver la ruta del día")
        regla.esperarTexto("111 m")
        // Compares the top edges of the nodes on screen, so the check covers list order and not
        // just presence.
        fun arriba(t: String) = regla.onNodeWithText(t, substring = true).fetchSemanticsNode().boundsInRoot.top
        assertTrue(arriba("Ficha 102") < arriba("Ficha 101"))
        assertFalse(regla.hay("Ficha 103", substring = true))
    }

    /**
     * Saves a server address without a scheme and checks that home still syncs. It then tries PIN
     * changes that must be rejected, and opens the locked app with the new PIN after recreating
     * the activity.
     */
    @Test fun ajustesGuardaServidorYCambiaPin() {
        entrar()
        tocar("⚙", desplazar = false)
        regla.esperarTexto("Guardar dirección")
        // Sin http://: la red local no contesta y al volver al inicio sincroniza por el relé.
        val nuevo = entorno.servidor.url().removePrefix("http://")
        // The first text field holds the current address, which must equal the fake server URL
        // before editing.
        regla.onAllNodes(hasSetTextAction())[0].apply {
            assert(hasText(entorno.servidor.url()))
            performTextClearance()
            performTextInput(nuevo)
        }
        tocar("Guardar dirección")
        // The address is stored exactly as typed, with no scheme added.
        assertEquals(nuevo, entorno.estado.prefs.leer(Prefs.SERVIDOR))
        regla.onNodeWithText("‹").performClick()
        regla.esperarTexto("FICHAS RECIENTES")
        regla.esperarSincronizado()
        assertTrue(regla.hay("Todo sincronizado"))
        tocar("⚙", desplazar = false)

        // A wrong current PIN fails first, then 1111 is refused as too obvious; only 2468 to 1357
        // succeeds.
        cambiarPin("9753", "1357")
        regla.esperarTexto("El PIN actual no es correcto.")
        cambiarPin("2468", "1111")
        regla.esperarTexto("Ese PIN es demasiado obvio.")
        cambiarPin("2468", "1357")
        regla.esperarTexto("✓ PIN cambiado")
        // Bloqueada, abre con el PIN nuevo.
        entorno.estado.bloquear()
        (regla.activityRule as ActivityScenarioRule<*>).scenario.recreate()
        // After locking, the recreated activity opens on the PIN screen instead of home.
        regla.esperarTexto("PIN de SYLERIX")
        regla.teclearPin("1357")
        regla.esperarTexto("FICHAS RECIENTES")
        assertTrue(entorno.estado.abierta)
    }

    /**
     * Wipes everything from settings and checks that the app goes back to linking, with no
     * database file and no wrapped key left.
     */
    @Test fun borrarTodoVuelveAVincular() {
        entrar()
        tocar("⚙", desplazar = false)
        tocar("Borrar todo")
        regla.esperarTexto("¿Borrar todo?")
        regla.onNodeWithText("Sí, borrar todo").performClick()
        regla.esperarTexto("Vincular con tu UNAP")
        assertFalse(entorno.estado.vinculado || entorno.estado.abierta)
        assertFalse(entorno.app.getDatabasePath(BaseDatos.ARCHIVO).exists())
        assertEquals("", entorno.estado.prefs.leer(Prefs.LLAVE_ENVUELTA))
    }

    /** Vincula, crea el PIN y espera la primera copia. */
    private fun entrar() = regla.entrar(entorno)

    /**
     * Waits for the text, then clicks only a node that has both the text and a click action. With
     * desplazar false, the ver step is skipped.
     */
    private fun tocar(texto: String, desplazar: Boolean = true) {
        regla.esperarTexto(texto)
        val nodo = regla.onNode(hasText(texto) and hasClickAction())
        if (desplazar) nodo.ver(regla)
        nodo.performClick()
    }

    /** Abre un destino desde el inicio, espera su señal y vuelve. */
    private fun irYVolver(destino: String, senal: String, atras: String = "‹") {
        // The gear and Nueva ficha are tapped without ver; every other destination goes through
        // it.
        tocar(destino, desplazar = destino != "⚙" && destino != "  Nueva ficha")
        regla.esperarTexto(senal)
        // atras defaults to ‹; the ficha detail is left through Volver instead.
        regla.onNodeWithText(atras).performClick()
        regla.esperarTexto("FICHAS RECIENTES")
        // Each return waits for the home sync to settle, so the next step does not run into it.
        regla.esperarSincronizado()
    }

    private fun sincronizarAhora() {
        tocar("🔄  Buscar actualizaciones ahora")
        regla.esperarSincronizado()
    }

    /**
     * null keeps what the field already holds; otherwise the field is cleared and the text
     * retyped.
     */
    private fun buscar(texto: String? = null) {
        val campo = regla.campo("Cédula o nombre completo")
        if (texto != null) { campo.performTextClearance(); campo.performTextInput(texto) }
        regla.onNode(hasText("Buscar") and hasClickAction()).performClick()
    }

    /**
     * Each field is cleared first so retries don't append, then the PIN is typed one digit per
     * input call.
     */
    private fun cambiarPin(actual: String, nuevo: String) {
        for ((etiqueta, pin) in listOf("PIN actual" to actual, "PIN nuevo" to nuevo)) {
            val campo = regla.campo(etiqueta)
            campo.ver(regla)
            campo.performTextClearance()
            pin.forEach { campo.performTextInput("$it") }
        }
        tocar("Cambiar PIN")
    }

    /** Una ficha de terreno con su miembro y una visita, sin subir. */
    private fun sembrarPendientes() = runBlocking {
        // Writes straight to the local database. The ficha and member are flagged pending, and the
        // visit counts as pending as created.
        val db = entorno.estado.db!!
        db.fichas().guardar(listOf(FichaLocal(NUEVA, barrio = "Los Almendros", calle = "Calle Primera",
            origen = "terreno", pendiente = true, creadaEn = System.currentTimeMillis())))
        db.miembros().guardar(listOf(MiembroLocal("m-nuevo", NUEVA, name = "Rosa Díaz", pendiente = true)))
        // The visit points at ficha 101 and José and is dated today by Reglas.hoyIso().
        db.visitas().guardar(VisitaLocal("visita-1", F101, JOSE, fecha = Reglas.hoyIso()))
    }

    companion object {
        /**
         * The same keys FichaTest uses for ficha 101 and José; NUEVA is the phone-side uuid of the
         * seeded field ficha.
         */
        const val F101 = "5b1f0c2e-8a41-4c3e-9d2a-101000000001"
        const val JOSE = "5b1f0c2e-8a41-4c3e-9d2a-201000000001"
        const val NUEVA = "nueva-1"
    }
}
