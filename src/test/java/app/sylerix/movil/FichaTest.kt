/*
 * Drives the whole ficha flow through the Compose UI under Robolectric: creating a ficha in the
 * field, viewing and correcting one, capturing its GPS location, correcting members and recording
 * visits. Each test starts with entrar(), then acts by tapping labelled nodes. It checks results
 * in three places: the screen, the local database reached through db, and the fake server's JSON
 * in servidor.fichas or servidor.visitas. Setting servidor.desconectada switches a test onto the
 * offline path, where changes must stay pending on the phone and unique work "sync_pendientes"
 * must be enqueued, which correrSincronizacionProgramada later releases. GPS fixes are injected
 * through Robolectric's LocationManager shadow before the app asks for them.
 */
package app.sylerix.movil

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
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

/** Ficha nueva, ver y corregir una ficha, ubicación, integrantes y visitas: trabajos 10 a 16. */
@RunWith(RobolectricTestRunner::class)
class FichaTest {
    /**
     * Shared test environment holding the app, its state and the fake server; it is passed with
     * regla into reglas, so the rule chain and these helpers work on the same instance.
     */
    private val entorno = Entorno()
    private val regla = reglaMain()
    @get:Rule val cadena = reglas(entorno, regla)

    /**
     * Getters, so each use reads the environment's current server instead of a copy taken at
     * construction.
     */
    private val servidor get() = entorno.servidor
    /**
     * db!! throws if the state has no database open yet; every use in this file comes after
     * entrar().
     */
    private val db get() = entorno.estado.db!!

    /**
     * Creates a ficha on the phone, where the score and groups are computed and the ficha is saved
     * as pending. It then syncs on the way back to inicio, where the server assigns number 104 and
     * stores the members with their pathologies and groups.
     */
    @Test fun levantaFichaNuevaYRecibeNumero() {
        entrar()
        // Permission and a fresh fix at accuracy 6 are set before capture, so the screen shows
        // 18.470000, -69.930000 with ±6 m.
        concederGps(); ponerGps(18.47, -69.93)
        tocar("Nueva ficha", substring = true)
        regla.esperarTexto("Levantamiento en terreno")
        // Each elegir fills the first still-empty selector, so barrio has to be chosen before
        // calle.
        elegir("Los Almendros"); elegir("Calle Primera")
        regla.campo("Casa No.").performTextInput("22")
        regla.campo("Teléfono").performTextInput("809-555-0199")
        tocar("📍 Capturar ubicación aquí")
        regla.esperarTexto("📍 18.470000, -69.930000 (±6 m)")
        // These five housing choices give 69 points, which the form rates REGULAR before anything
        // is saved.
        listOf("Block", "Zinc", "Cemento", "Llave pública", "Letrina").forEach { tocar(it) }
        regla.onNodeWithText("Cualificación: REGULAR").assertExists()
        regla.onNodeWithText("69 pts").assertExists()
        // Dos integrantes: patología → grupo III; embarazo → grupo II, aunque luego cambie el sexo.
        integrante("Rosa Díaz", "40222233344", "1980-04-10", "Diabetes")
        integrante("Luis Díaz", "40255566677", "2005-01-15", "Femenino", "Embarazada", "Masculino")
        regla.onNodeWithText("G-III").assertExists()
        regla.onNodeWithText("G-II").assertExists()
        // No sync work exists before saving; the save itself is what enqueues it, checked again
        // after saving.
        assertFalse(sincronizacionProgramada())
        tocar("Guardar ficha")

        // Until the server answers, the ficha has no number, so the header shows this placeholder.
        regla.esperarTexto("Ficha sin número")
        regla.onNodeWithText("Pendiente de enviar").assertExists()
        // single() also asserts that the save created exactly one pending ficha.
        val f = runBlocking { db.fichas().pendientes() }.single()
        assertEquals("terreno", f.origen)
        assertEquals("Los Almendros", f.barrio)
        assertEquals(18.47, f.lat!!, 1e-9)
        assertEquals(69 to "Regular", f.vivPuntuacion to f.vivCualificacion)
        val miembros = runBlocking { db.miembros().deFicha(f.uuid) }
        // Cédulas are stored formatted 3-7-1: 40222233344 becomes 402-2223334-4. The order follows
        // the order of insertion.
        assertEquals(listOf("402-2223334-4" to "III", "402-5556667-7" to "II"), miembros.map { it.cedula to it.grupo })
        assertTrue(sincronizacionProgramada())

        // Al volver al inicio sincroniza: la UNAP le pone número y guarda sus integrantes.
        tocar("Volver")
        // Waits on the database, not the screen: fichaNo stays empty until the sync writes the
        // server's number back.
        regla.esperar { runBlocking { db.fichas().porUuid(f.uuid) }!!.fichaNo.isNotEmpty() }
        regla.esperarSincronizado()
        regla.esperarTexto("Ficha 104 · Los Almendros")
        tocar("Ficha 104 · Los Almendros")
        regla.esperarTexto("Ficha 104")
        regla.onNodeWithText("✓ En la UNAP").assertExists()
        // The server stores the upload under the phone's own uuid, so the same record is found on
        // both sides.
        val enUnap = servidor.fichas[f.uuid]!!
        assertEquals("104", enUnap.getString("ficha_no"))
        // Member uuids made on the phone are kept by the server, so Rosa is found by
        // miembros[0].uuid.
        val rosa = miembroEn(enUnap, miembros[0].uuid)
        assertEquals("Diabetes", rosa.getJSONArray("pathologies").getString(0))
        assertEquals("III", rosa.getString("grupo"))
    }

    /**
     * Opens the seeded ficha 101 and corrects it three ways: housing online, identification
     * online, and the house number with the server down. Each online save must send only the
     * changed fields, so the changes already made on the server side survive.
     */
    @Test fun muestraYCorrigeFicha() {
        entrar()
        abrir("101")
        // Cabecera, sellos, identificación, vivienda, ubicación, integrantes y última visita.
        listOf("Los Almendros", "✓ En la UNAP", "IDENTIFICACIÓN", "Calle Duarte #14", "Frente al colmado",
            "📞 809-555-0101", "Los Pérez", "VIVIENDA · REGULAR 69 PTS", "Paredes: Block", "Piso: Cemento",
            "📍 18.471200, -69.932100", "INTEGRANTES (2)", "José Pérez", "María Gómez", "G-III", "G-I",
            "Última visita: 2025-08-03").forEach { assertTrue(it, regla.hay(it)) }

        // Vivienda: vista previa del puntaje y solo el campo cambiado viaja a la UNAP.
        servidor.fichas[U101]!!.put("viv_paredes", "Madera")
        // onLast picks the housing section's correction button; the identification one is reached
        // with onFirst below.
        regla.onAllNodes(hasText(CORREGIR)).onLast().ver(regla).performClick()
        // The preview still shows the local 69 pts, even though the server's paredes already reads
        // Madera.
        regla.esperarTexto("Quedaría: Regular · 69 pts")
        tocar("Cerámica")
        // Switching the floor to Cerámica lifts 69 to 75 and the rating from Regular to Buena.
        regla.esperarTexto("Quedaría: Buena · 75 pts")
        tocar("Guardar")
        regla.esperarTexto("✓ Corregido en la UNAP", substring = true)
        regla.esperarTexto("VIVIENDA · BUENA 75 PTS")
        assertEquals("Cerámica", servidor.fichas[U101]!!.getString("viv_piso"))
        // Madera survives on the server because only viv_piso was sent, not the whole housing
        // block.
        assertEquals("Madera", servidor.fichas[U101]!!.getString("viv_paredes"))
        val local = ficha(U101)
        // The phone stores the recomputed score as well, not only the server.
        assertEquals(75 to "Buena", local.vivPuntuacion to local.vivCualificacion)

        // Identificación: solo el teléfono viaja; lo cambiado en la PC no se pisa.
        servidor.fichas[U101]!!.put("referencia", "Cambiada en la PC")
        regla.onAllNodes(hasText(CORREGIR)).onFirst().ver(regla).performClick()
        regla.campo("Teléfono").performTextReplacement("809-555-0202")
        tocar("Guardar")
        regla.esperarTexto("📞 809-555-0202")
        assertEquals("809-555-0202", servidor.fichas[U101]!!.getString("telefono"))
        assertEquals("Cambiada en la PC", servidor.fichas[U101]!!.getString("referencia"))
        // A correction accepted online leaves nothing pending and schedules no sync work.
        assertFalse(ficha(U101).pendiente)
        assertFalse(sincronizacionProgramada())

        // Sin la UNAP: queda guardada aquí, pendiente y con la sincronización programada.
        servidor.desconectada = true
        regla.onAllNodes(hasText(CORREGIR)).onFirst().ver(regla).performClick()
        // The address line joins calle and casa with #, so 14-A shows as Calle Duarte #14-A.
        regla.campo("Casa No.").performTextReplacement("14-A")
        tocar("Guardar")
        regla.esperarTexto("Guardado aquí; llegará al sincronizar")
        regla.esperarTexto("Calle Duarte #14-A")
        regla.onNodeWithText("Pendiente de enviar").assertExists()
        assertTrue(ficha(U101).pendiente)
        // The server still has the old 14 until the queued change is synced.
        assertEquals("14", servidor.fichas[U101]!!.getString("casa_no"))
        assertTrue(sincronizacionProgramada())
    }

    /**
     * Captures coordinates for ficha 103 twice. The first time goes through the runtime permission
     * request with the server up. The second time runs offline with a stale fix, so the app has to
     * wait for a fresh reading and queue the location on the phone.
     */
    @Test fun capturaUbicacionConPermisoYSinConexion() {
        entrar()
        abrir("103")
        regla.onNodeWithText("Esta ficha no tiene coordenadas todavía.").assertExists()
        // Sin permiso se pide; el permiso concedido llega como resultado y dispara la captura.
        tocar("Capturar ubicación")
        // Robolectric records the permission request instead of showing a dialog; its request code
        // is needed to answer it.
        val pedido = shadowOf(regla.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), pedido.requestedPermissions.toList())
        concederGps(); ponerGps(18.4801, -69.9402)
        // With no dialog to grant it, the result is delivered by hand on the UI thread, after the
        // shadow has been granted the permission.
        regla.runOnUiThread {
            @Suppress("DEPRECATION")
            regla.activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        regla.esperarTexto("📍 Ubicación guardada en la UNAP (±6 m)")
        regla.esperarTexto("📍 18.480100, -69.940200")
        assertEquals(18.4801, servidor.fichas[U103]!!.getDouble("lat"), 1e-9)
        assertEquals(-69.9402, servidor.fichas[U103]!!.getDouble("lng"), 1e-9)

        // Sin la UNAP y sin posición reciente: espera una lectura nueva, deja de escuchar al GPS,
        // y la ubicación queda en el teléfono, en cola, con la sincronización programada.
        servidor.desconectada = true
        // antes = 60_000 dates the last known fix one minute back, so it is not taken as recent.
        ponerGps(18.4801, -69.9402, antes = 60_000)
        tocar("Capturar ubicación")
        // Waits until the app is registered on the GPS provider, so the next simulated fix reaches
        // a listener.
        regla.esperar { gps().getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        ponerGps(18.4901, -69.9101)
        regla.esperarTexto("📍 Guardada en el teléfono; llegará a la UNAP al sincronizar")
        val f = ficha(U103)
        assertTrue(f.ubicacionPendiente)
        assertEquals(18.4901, f.lat!!, 1e-9)
        // The phone keeps the new reading while the server still has the earlier 18.4801.
        assertEquals(18.4801, servidor.fichas[U103]!!.getDouble("lat"), 1e-9)
        // No location request remains on the provider after the fresh reading was taken.
        assertTrue(gps().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        assertTrue(sincronizacionProgramada())
    }

    /**
     * Corrects José online after unlocking his identity fields, and checks that only the changed
     * fields travel. It then makes two offline corrections to María, which must merge in her queue
     * and arrive whole when the scheduled sync runs.
     */
    @Test fun corrigeIntegranteYEncolaSinConexion() {
        entrar()
        // estado_civil is changed only on the server, before the phone opens the ficha, so an
        // overwrite by the correction would show.
        servidor.fichas[U101]!!.let { miembroEn(it, JOSE).put("estado_civil", "Viudo/a") }
        abrir("101")
        tocarEditar("José Pérez")
        tocar("Corregir nombre, cédula o fecha")
        regla.esperarTexto("¿Corregir identidad?")
        tocar("Desbloquear")
        regla.esperarTexto("Identidad desbloqueada")
        regla.campo("Nombre y apellidos").performTextReplacement("José Pérez Díaz")
        // La fecha se pide y se lee en el mismo formato.
        regla.campo("Fecha de nacimiento").performTextClearance()
        // Clearing the field shows the placeholder, which must match the format the typed date is
        // read in.
        regla.esperarTexto("AAAA-MM-DD")
        regla.campo("Fecha de nacimiento").performTextInput("1990-01-25")
        tocar("Desnutrición severa")
        // Adding Desnutrición severa moves José from group III to IV; the form previews this
        // before saving.
        regla.esperarTexto("Quedaría en grupo IV (hoy III)")
        tocar("Guardar cambios")
        regla.esperarTexto("✓ José Pérez corregido en la UNAP · grupo IV")
        regla.esperarTexto("José Pérez Díaz")
        regla.onNodeWithText("G-IV").assertExists()
        // Solo lo cambiado: el estado civil cambiado en la PC sigue allí.
        val jose = miembroEn(servidor.fichas[U101]!!, JOSE)
        assertEquals("José Pérez Díaz" to "1990-01-25", jose.getString("name") to jose.getString("birth_date"))
        // riesgos keeps the existing Tabaquismo and appends the new risk after it.
        assertEquals(listOf("Tabaquismo", "Desnutrición severa"), jose.getJSONArray("riesgos").let { a -> List(a.length()) { a.getString(it) } })
        assertEquals("IV", jose.getString("grupo"))
        assertEquals("Viudo/a", jose.getString("estado_civil"))
        assertEquals("IV", miembro(JOSE).grupo)

        // Sin la UNAP: dos correcciones seguidas se juntan en la cola y el grupo se calcula aquí.
        servidor.desconectada = true
        tocarEditar("María Gómez")
        tocar("Asma")
        tocar("Guardar cambios")
        regla.esperarTexto("Guardado aquí; llegará al sincronizar")
        // Waits for the group computed on the phone (Asma puts María in III) and for the form to
        // close before reopening it.
        regla.esperar { miembro(MARIA).grupo == "III" && !regla.hay("Corrigiendo integrante") }
        tocarEditar("María Gómez")
        tocar("Sedentarismo")
        tocar("Guardar cambios")
        regla.esperar { miembro(MARIA).cambiosPendientes.contains("Sedentarismo") && !regla.hay("Corrigiendo integrante") }
        // cambiosPendientes is a JSON object of field to value; the second edit is merged into it
        // rather than replacing the first.
        val cola = JSONObject(miembro(MARIA).cambiosPendientes)
        assertEquals("[\"Asma\"]", cola.getJSONArray("pathologies").toString())
        assertEquals("[\"Sedentarismo\"]", cola.getJSONArray("riesgos").toString())
        assertTrue(sincronizacionProgramada())

        // Vuelve la UNAP y corre la sincronización programada: la cola llega entera.
        servidor.desconectada = false
        // Runs the scheduled work through the WorkManager test driver, not the UI, so the queue is
        // delivered by the background sync.
        correrSincronizacionProgramada()
        val maria = miembroEn(servidor.fichas[U101]!!, MARIA)
        assertEquals("La corrección en cola no llegó a la UNAP", "[\"Asma\"]", maria.getJSONArray("pathologies").toString())
        assertEquals("[\"Sedentarismo\"]", maria.getJSONArray("riesgos").toString())
    }

    /**
     * A visit to a ficha with no members is saved with an empty member uuid. The home screen
     * counts it as pending while the server is down, and the manual sync uploads it.
     */
    @Test fun registraVisitaYLaSube() {
        // Una ficha sin integrantes también recibe visitas.
        servidor.fichas[U102]!!.put("miembros", JSONArray())
        entrar()
        abrir("102")
        tocar("Registrar visita")
        // Waits both for the no-members notice and for the detail screen to be gone.
        regla.esperar { regla.hay("Esta ficha no tiene miembros guardados en el teléfono.") && !regla.hay("IDENTIFICACIÓN") }
        regla.campo("Motivo").performTextInput("Control de presión")
        regla.campo("TA sistólica").performTextInput("140")
        regla.campo("TA diastólica").performTextInput("90")
        regla.campo("FC (lpm)").performTextInput("78")
        regla.campo("Temperatura (°C)").performTextInput("36.8")
        tocar("Guardar visita")
        regla.esperarTexto("IDENTIFICACIÓN")
        val v = runBlocking { db.visitas().pendientes() }.single()
        // miembroUuid is an empty string when no member is chosen; the vital signs are kept as the
        // typed strings.
        assertEquals(listOf("", "140", "90", "78", "36.8"), listOf(v.miembroUuid, v.taSis, v.taDia, v.fc, v.temp))
        assertTrue(sincronizacionProgramada())

        // En el inicio sin la UNAP la visita cuenta como pendiente; al sincronizar, se sube.
        servidor.desconectada = true
        tocar("Volver")
        // With the server down, the home count includes the one pending visit.
        regla.esperarTexto("↑ 1 por sincronizar")
        regla.esperarSincronizado()
        servidor.desconectada = false
        tocar("🔄  Buscar actualizaciones ahora")
        regla.esperarTexto("Todo sincronizado")
        assertTrue(runBlocking { db.visitas().pendientes() }.isEmpty())
        val enUnap = servidor.visitas.single { it.getString("uuid") == v.uuid }
        assertEquals("140", enUnap.getString("ta_sis"))
        assertEquals("Control de presión", enUnap.getString("motivo"))
    }

    // ——— Apoyo de este archivo ———

    /** Vincula, crea el PIN y espera la primera sincronización del inicio. */
    private fun entrar() = regla.entrar(entorno)

    /**
     * substring lets callers match by part of a label, as for the Nueva ficha button with its
     * leading symbol.
     */
    private fun tocar(texto: String, substring: Boolean = false) =
        regla.onNodeWithText(texto, substring = substring).ver(regla).performClick()

    /**
     * Opens a ficha from the home list by its label prefix and waits for the detail's
     * identification section, so callers start with the detail loaded.
     */
    private fun abrir(numero: String) {
        tocar("Ficha $numero · ", substring = true)
        regla.esperarTexto("Ficha $numero")
        regla.esperarTexto("IDENTIFICACIÓN")
    }

    /** Abre el formulario del integrante: el "Editar" de su tarjeta. */
    private fun tocarEditar(nombre: String) {
        // Each member card has its own Editar; matching a sibling with the name picks the button
        // in that card.
        regla.onNode(hasText("Editar") and hasAnySibling(hasText(nombre))).ver(regla).performClick()
        regla.esperarTexto("Corrigiendo integrante")
    }

    /** Elige en el primer selector aún vacío. */
    private fun elegir(opcion: String) {
        // Counts the empty selectors first so the wait below knows when the choice has applied;
        // for example, 2 empty before barrio and 1 after.
        val vacios = regla.onAllNodes(hasText("Seleccionar")).fetchSemanticsNodes().size
        regla.onAllNodes(hasText("Seleccionar"))[0].ver(regla).performClick()
        regla.esperarTexto(opcion)
        regla.onNodeWithText(opcion).performClick()
        regla.esperar { regla.onAllNodes(hasText("Seleccionar")).fetchSemanticsNodes().size == vacios - 1 }
    }

    /**
     * Fills the member form, taps each extra option in the given order, adds the member and waits
     * for the name to appear. opciones may be empty.
     */
    private fun integrante(nombre: String, cedula: String, nacimiento: String, vararg opciones: String) {
        regla.campo("Nombre y apellidos").ver(regla).performTextInput(nombre)
        regla.campo("Cédula").performTextInput(cedula)
        regla.campo("Fecha de nacimiento").performTextInput(nacimiento)
        opciones.forEach { tocar(it) }
        tocar("Agregar integrante")
        regla.esperarTexto(nombre)
    }

    /**
     * Granted on the application shadow, so permission checks report it as granted without any
     * dialog.
     */
    private fun concederGps() = shadowOf(entorno.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** El GPS del teléfono: Robolectric lo da como posición reciente del proveedor. */
    private fun gps() = shadowOf(entorno.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /**
     * antes moves the fix's timestamp that many milliseconds into the past; accuracy 6 is what the
     * screens show as ±6 m.
     */
    private fun ponerGps(lat: Double, lng: Double, antes: Long = 0) {
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        gps().simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 6f; time = System.currentTimeMillis() - antes
        })
    }

    /**
     * !! fails the test if the record is missing from the local database.
     */
    private fun ficha(uuid: String) = runBlocking { db.fichas().porUuid(uuid) }!!
    private fun miembro(uuid: String) = runBlocking { db.miembros().porUuid(uuid) }!!

    /**
     * single() fails unless exactly one member in the server JSON has this uuid.
     */
    private fun miembroEn(f: JSONObject, uuid: String): JSONObject {
        val ms = f.getJSONArray("miembros")
        return (0 until ms.length()).map { ms.getJSONObject(it) }.single { it.getString("uuid") == uuid }
    }

    /**
     * get() blocks on the future; sync_pendientes is the unique work name the app enqueues its
     * sync under.
     */
    private fun trabajos() =
        WorkManager.getInstance(entorno.app).getWorkInfosForUniqueWork("sync_pendientes").get()

    /**
     * True while any run under that name is still waiting; finished runs don't count.
     */
    private fun sincronizacionProgramada() = trabajos().any { it.state == WorkInfo.State.ENQUEUED }

    /** Da la red al trabajo programado y espera a que termine. */
    private fun correrSincronizacionProgramada() {
        // Expects exactly one waiting run. Marking all its constraints met, such as network, lets
        // the test driver start it.
        val id = trabajos().single { it.state == WorkInfo.State.ENQUEUED }.id
        WorkManagerTestInitHelper.getTestDriver(entorno.app)!!.setAllConstraintsMet(id)
        // Polls until the work reaches any finished state, success or failure; the assertions
        // after it check the result.
        regla.esperar { WorkManager.getInstance(entorno.app).getWorkInfoById(id).get()!!.state.isFinished }
    }

    private companion object {
        /**
         * Server keys of the seeded fichas opened as 101, 102 and 103; the same values key the
         * local database.
         */
        const val U101 = "5b1f0c2e-8a41-4c3e-9d2a-101000000001"
        const val U102 = "5b1f0c2e-8a41-4c3e-9d2a-102000000001"
        const val U103 = "5b1f0c2e-8a41-4c3e-9d2a-103000000001"
        /**
         * Member uuids of José Pérez and María Gómez inside ficha 101.
         */
        const val JOSE = "5b1f0c2e-8a41-4c3e-9d2a-201000000001"
        const val MARIA = "5b1f0c2e-8a41-4c3e-9d2a-201000000002"
        /**
         * Exact text of the correction buttons, leading symbol included, matched with hasText.
         */
        const val CORREGIR = "\u270f\ufe0f Corregir"
    }
}
