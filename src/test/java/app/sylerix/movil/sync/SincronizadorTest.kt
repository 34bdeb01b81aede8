/*
 * Runs Sincronizador end to end against the test server and a real local database. preparar clears
 * the preferences, starts ServidorUnap and links through the relay channel to get a token and key,
 * then builds an Api whose local and relay addresses both point at that server. It deletes any old
 * database file and opens a new one, so each test begins with no local rows. One test downloads
 * the full copy and then uploads seeded pending items; the other checks that a download keeps
 * local edits still waiting to be sent.
 */
package app.sylerix.movil.sync

import androidx.test.core.app.ApplicationProvider
import app.sylerix.movil.App
import app.sylerix.movil.data.BaseDatos
import app.sylerix.movil.data.FichaLocal
import app.sylerix.movil.data.MiembroLocal
import app.sylerix.movil.data.Prefs
import app.sylerix.movil.data.VisitaLocal
import app.sylerix.movil.dominio.Reglas
import app.sylerix.movil.red.Api
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unap.ServidorUnap

/** Subida y bajada con una base real y la API contra el servidor de prueba. */
@RunWith(RobolectricTestRunner::class)
class SincronizadorTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val prefs = Prefs(app)
    private lateinit var servidor: ServidorUnap
    private lateinit var db: BaseDatos
    private lateinit var sync: Sincronizador
    /**
     * Kept in a field that the Api's token lambda reads on every request.
     */
    private var token = ""

    @Before fun preparar() {
        prefs.borrarTodo()
        servidor = ServidorUnap.iniciar()
        // Linking needs no token or key yet, so empty ones are passed; the reply supplies both for
        // the real Api.
        val vinculo = Api({ "" }, { servidor.url() }, { "" }, { "" })
            .vincularPorCanal(servidor.codigo(), "prueba").json!!
        token = vinculo.getString("token")
        val api = Api({ servidor.url() }, { servidor.url() }, { token }, { vinculo.getString("llave") })
        BaseDatos.borrarArchivo(app)
        db = BaseDatos.abrir(app, ByteArray(32) { it.toByte() })
        sync = Sincronizador(db, api, prefs)
    }

    /**
     * Closes the database before stopping the server.
     */
    @After fun cerrar() {
        db.close()
        servidor.detener()
    }

    @Test fun bajaLaCopiaYSubeLoPendienteConNumeros() = runBlocking {
        // Nada pendiente: baja la copia entera.
        val primera = sync.sincronizar()
        assertTrue(primera.ok)
        assertEquals(3, primera.bajadas)
        // Records today's date as the last copy, which limits what the next download asks for.
        assertEquals(Reglas.hoyIso(), prefs.leer(Prefs.ULTIMA_COPIA))
        // Las patologías bajan con la misma clave con que suben.
        assertEquals("[\"Hipertensión arterial\"]", db.miembros().porUuid(JOSE)!!.patologiasJson)

        sembrarPendientes()
        val r = sync.sincronizar()
        assertTrue(r.detalle, r.ok)
        assertEquals(2, r.subidas)                  // la ficha nueva y la visita
        // La UNAP numera la ficha de terreno; viajó con su miembro.
        val nueva = db.fichas().porUuid(NUEVA)!!
        // The server assigned number 104 while the origin stayed terreno.
        assertEquals("104", nueva.fichaNo)
        assertEquals("terreno", nueva.origen)
        assertEquals("Rosa Díaz", servidor.fichas[NUEVA]!!.getJSONArray("miembros").getJSONObject(0).getString("name"))
        assertEquals("visita-1", servidor.visitas.single().getString("uuid"))
        // The server now holds the location and the member edit that were pending on F101.
        assertEquals(18.48, servidor.fichas[F101]!!.getDouble("lat"), 0.0)
        assertEquals("José A. Pérez", servidor.fichas[F101]!!.getJSONArray("miembros").getJSONObject(0).getString("name"))
        // Every pending count is zero after a successful sync, listed in the order pendientes()
        // builds them.
        assertEquals(listOf(0, 0, 0, 0, 0), pendientes())
        // Bajó solo lo cambiado desde la última copia: la ficha recién subida.
        assertEquals(1, r.bajadas)
    }

    /**
     * After a full copy, F101 and Luisa are edited locally and left pending, while the server
     * changes both records and renames Luisa.
     */
    @Test fun laBajadaNoPisaLoPendiente() = runBlocking {
        sync.sincronizar()
        val f101 = db.fichas().porUuid(F101)!!
        db.fichas().guardar(listOf(f101.copy(barrio = "Barrio corregido", pendiente = true)))
        val luisa = db.miembros().porUuid(LUISA)!!
        db.miembros().guardar(listOf(luisa.copy(name = "Luisa M. Martínez", edicionPendiente = true,
            cambiosPendientes = """{"name":"Luisa M. Martínez"}""")))
        // En la UNAP cambian las dos fichas hoy.
        val hoy = Reglas.hoyIso()
        servidor.fichas[F101]!!.put("barrio", "El Cruce").put("update_date", hoy)
        servidor.fichas[F102]!!.put("calle", "Calle Duarte").put("update_date", hoy)
            .getJSONArray("miembros").getJSONObject(0).put("name", "Luisa Otra")

        val r = sync.bajarCopia()
        // Two records changed on the server, but F101 has a local edit pending, so only F102 is
        // applied.
        assertEquals(1, r.bajadas)
        assertEquals("Barrio corregido", db.fichas().porUuid(F101)!!.barrio)
        assertTrue(db.fichas().porUuid(F101)!!.pendiente)
        assertEquals("Calle Duarte", db.fichas().porUuid(F102)!!.calle)
        // Luisa keeps her local name even though her record F102 was updated, because her edit is
        // still pending.
        assertEquals("Luisa M. Martínez", db.miembros().porUuid(LUISA)!!.name)
        assertTrue(db.miembros().porUuid(LUISA)!!.edicionPendiente)
    }

    /** Una ubicación, una edición de miembro, una ficha de terreno con su miembro y una visita. */
    private suspend fun sembrarPendientes() {
        // Seeds one of each pending kind: location, member edit, field record, new member and
        // visit.
        db.fichas().ponerUbicacion(F101, 18.48, -69.93, pendiente = true)
        val jose = db.miembros().porUuid(JOSE)!!
        db.miembros().guardar(listOf(jose.copy(name = "José A. Pérez", edicionPendiente = true,
            cambiosPendientes = """{"name":"José A. Pérez"}""")))
        // The new record has no number yet; the server must assign one on upload.
        db.fichas().guardar(listOf(FichaLocal(NUEVA, barrio = "El Cruce", calle = "Calle Primera",
            origen = "terreno", pendiente = true)))
        // The new member belongs to NUEVA and is uploaded inside that record's members.
        db.miembros().guardar(listOf(MiembroLocal("nuevo-m1", NUEVA, name = "Rosa Díaz", pendiente = true)))
        db.visitas().guardar(VisitaLocal("visita-1", F101, JOSE, fecha = Reglas.hoyIso(), motivo = "Control"))
    }

    /** Ubicaciones, ediciones de miembro, fichas, miembros nuevos y visitas que esperan. */
    private suspend fun pendientes() = listOf(
        db.fichas().ubicacionesPendientes().size,
        db.miembros().edicionesPendientes().size,
        db.fichas().cuantasPendientes(),
        db.miembros().pendientes().size,
        db.visitas().cuantasPendientes(),
    )

    /**
     * Fixed UUIDs that must match the records ServidorUnap serves; NUEVA exists only locally until
     * it is uploaded.
     */
    companion object {
        const val F101 = "5b1f0c2e-8a41-4c3e-9d2a-101000000001"
        const val F102 = "5b1f0c2e-8a41-4c3e-9d2a-102000000001"
        const val JOSE = "5b1f0c2e-8a41-4c3e-9d2a-201000000001"
        const val LUISA = "5b1f0c2e-8a41-4c3e-9d2a-202000000001"
        const val NUEVA = "nueva-1"
    }
}
