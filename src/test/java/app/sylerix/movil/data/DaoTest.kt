/*
 * Exercises the local database's DAO queries, with each test on a fresh database file. conBase
 * opens BaseDatos, keeps it in base and runs the block with the database as receiver inside
 * runBlocking, so the suspend DAO calls can run in a plain test. The @After method closes that
 * database and deletes the file, so no rows carry over between tests. The cases cover field
 * records pending until they get a number, expiry of copied records by date, member search by
 * cédula and by normalized name, clearing the copy while keeping unsynced locations, and opening a
 * version 1 file.
 */
package app.sylerix.movil.data

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import app.sylerix.movil.dominio.Reglas
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Las consultas de la base local que usan los trabajos (SQLite normal bajo Robolectric). */
@RunWith(RobolectricTestRunner::class)
class DaoTest {
    /**
     * Robolectric's application context, used both to open BaseDatos and to find the database file
     * path.
     */
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Nullable because migraDeVersion1A2 writes the file by hand before opening it; cerrar uses a
     * safe call, so the file is still deleted when a test fails before conBase runs.
     */
    private var base: BaseDatos? = null

    /**
     * Returns the runBlocking result, so each test can be written as an expression body that still
     * returns Unit.
     */
    private fun conBase(bloque: suspend BaseDatos.() -> Unit) = runBlocking {
        base = BaseDatos.abrir(app, ByteArray(32))
        base!!.bloque()
    }

    /**
     * Closes first and then deletes the file, so deletion never happens while the database is
     * still open.
     */
    @After fun cerrar() {
        base?.close()
        BaseDatos.borrarArchivo(app)
    }

    private fun uuids(l: List<FichaLocal>) = l.map { it.uuid }

    /**
     * t1 and t2 come from terreno with pendiente set, while c1 keeps the defaults and is not
     * counted; once asignarNumero gives t1 the number 104, its pendiente flag is false and only t2
     * is still listed.
     */
    @Test fun fichasPendientesHastaRecibirNumero() = conBase {
        fichas().guardar(listOf(
            FichaLocal("t1", origen = "terreno", pendiente = true),
            FichaLocal("t2", origen = "terreno", pendiente = true),
            FichaLocal("c1"),
        ))
        assertEquals(2, fichas().cuantasPendientes())
        assertEquals(setOf("t1", "t2"), uuids(fichas().pendientes()).toSet())
        fichas().asignarNumero("t1", "104")
        val t1 = fichas().porUuid("t1")!!
        assertEquals("104" to false, t1.fichaNo to t1.pendiente)
        assertEquals(listOf("t2"), uuids(fichas().pendientes()))
    }

    /**
     * vencidas keeps copied records with updateDate strictly before the limit, so "limite" (equal
     * to it) stays out; the terreno record from 2020 is also left out despite being the oldest,
     * and the result comes oldest first (jun before dic).
     */
    @Test fun vencidasSonCopiasConFechaAnteriorAlLimite() = conBase {
        fichas().guardar(listOf(
            FichaLocal("limite", updateDate = "2025-01-01"),
            FichaLocal("dic", updateDate = "2024-12-31"),
            FichaLocal("jun", updateDate = "2024-06-15"),
            FichaLocal("terreno", updateDate = "2020-01-01", origen = "terreno"),
        ))
        assertEquals(listOf("jun", "dic"), uuids(fichas().vencidas("2025-01-01")))
        assertEquals(2, fichas().cuantasVencidas("2025-01-01"))
    }

    @Test fun buscaMiembroPorCedulaYNombre() = conBase {
        miembros().guardar(listOf(
            MiembroLocal("m1", "f1", name = "José Pérez", nameNorm = Reglas.normaliza("José Pérez"), cedula = "001-1234567-8"),
            MiembroLocal("m2", "f1", name = "Ana Núñez", nameNorm = Reglas.normaliza("Ana Núñez"), cedula = "402-0000001-1"),
        ))
        // Members are stored with nameNorm built by Reglas.normaliza, so searches compare
        // normalized text on both sides.
        fun ids(l: List<MiembroLocal>) = l.map { it.uuid }
        // Lo que teclea el usuario llega como dígitos; los guiones guardados no cuentan.
        assertEquals(listOf("m1"), ids(miembros().porCedula(Reglas.soloDigitos("001-1234567-8"))))
        // A leading run of digits is enough to match m1, while an empty query matches no member at
        // all.
        assertEquals(listOf("m1"), ids(miembros().porCedula("0011234")))
        assertEquals(emptyList<String>(), ids(miembros().porCedula("")))
        // The uppercase, unaccented "PEREZ" still finds "José Pérez" once both sides pass through
        // normaliza.
        assertEquals(listOf("m1"), ids(miembros().porNombre(Reglas.normaliza("PEREZ"))))
        assertEquals(listOf("m2"), ids(miembros().porNombre(Reglas.normaliza("núñez"))))
    }

    /** Vaciar la copia conserva la ficha con una ubicación sin subir, y sus integrantes. */
    @Test fun borrarCopiaConservaUbicacionSinSubir() = conBase {
        fichas().guardar(listOf(FichaLocal("c1"), FichaLocal("c2")))
        miembros().guardar(listOf(MiembroLocal("m1", "c1"), MiembroLocal("m2", "c2")))
        // Only c2 gets a location waiting to be sent; c1 has nothing pending, so it and its member
        // m1 are removed.
        fichas().ponerUbicacion("c2", 18.48, -69.93, pendiente = true)
        // Members are cleared before records, in that order; m2 survives because its record c2 is
        // kept.
        miembros().borrarDeCopia()
        fichas().borrarCopia()
        assertEquals(listOf("c2"), uuids(fichas().ubicacionesPendientes()))
        assertEquals(listOf("m2"), miembros().deFicha("c2").map { it.uuid })
        // A total of 1 confirms that c1 was deleted and only c2 remains.
        assertEquals(1, fichas().total())
    }

    /** Un teléfono con la base de la versión 1 (sin ediciones de miembro) conserva sus datos. */
    @Test fun migraDeVersion1A2() {
        // Writes a version 1 file at the path BaseDatos uses before anything opens it, so the
        // later conBase opens an existing old file; mkdirs creates the databases folder, which may
        // not exist yet.
        val archivo = app.getDatabasePath(BaseDatos.ARCHIVO).also { it.parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(archivo, null).apply {
            execSQL("CREATE TABLE `fichas` (`uuid` TEXT NOT NULL, `fichaNo` TEXT NOT NULL, `barrio` TEXT NOT NULL, `calle` TEXT NOT NULL, `casaNo` TEXT NOT NULL, `referencia` TEXT NOT NULL, `telefono` TEXT NOT NULL, `apodo` TEXT NOT NULL, `lat` REAL, `lng` REAL, `dentroSector` INTEGER NOT NULL, `vivJson` TEXT NOT NULL, `vivPuntuacion` INTEGER, `vivCualificacion` TEXT NOT NULL, `openingDate` TEXT NOT NULL, `updateDate` TEXT NOT NULL, `ultimaVisita` TEXT, `origen` TEXT NOT NULL, `pendiente` INTEGER NOT NULL, `ubicacionPendiente` INTEGER NOT NULL, `edicionPendiente` INTEGER NOT NULL, `creadaEn` INTEGER NOT NULL, PRIMARY KEY(`uuid`))")
            // The version 1 miembros table has no edicionPendiente or cambiosPendientes columns,
            // which opening must add.
            execSQL("CREATE TABLE `miembros` (`uuid` TEXT NOT NULL, `fichaUuid` TEXT NOT NULL, `name` TEXT NOT NULL, `nameNorm` TEXT NOT NULL, `cedula` TEXT NOT NULL, `birthDate` TEXT NOT NULL, `sexo` TEXT NOT NULL, `parentesco` TEXT NOT NULL, `estadoCivil` TEXT NOT NULL, `escolaridad` TEXT NOT NULL, `nacionalidad` TEXT NOT NULL, `grupo` TEXT NOT NULL, `embarazada` INTEGER NOT NULL, `patologiasJson` TEXT NOT NULL, `riesgosJson` TEXT NOT NULL, `pendiente` INTEGER NOT NULL, PRIMARY KEY(`uuid`))")
            execSQL("CREATE TABLE `visitas` (`uuid` TEXT NOT NULL, `fichaUuid` TEXT NOT NULL, `miembroUuid` TEXT NOT NULL, `fecha` TEXT NOT NULL, `motivo` TEXT NOT NULL, `problemas` TEXT NOT NULL, `acciones` TEXT NOT NULL, `proximaFecha` TEXT NOT NULL, `persona` TEXT NOT NULL, `taSis` TEXT NOT NULL, `taDia` TEXT NOT NULL, `fc` TEXT NOT NULL, `fr` TEXT NOT NULL, `temp` TEXT NOT NULL, `spo2` TEXT NOT NULL, `glicemia` TEXT NOT NULL, `peso` TEXT NOT NULL, `pendiente` INTEGER NOT NULL, PRIMARY KEY(`uuid`))")
            // The old row is already marked pendiente = 1, so the test can check that this flag
            // survives.
            execSQL("INSERT INTO miembros VALUES ('m1', 'f1', 'José Pérez', 'jose perez', '001-1234567-8', '1968-04-02', 'M', 'Jefe/a de familia', 'Casado/a', 'Media', 'Dominicana', 'III', 0, '[\"Diabetes\"]', '[]', 1)")
            // Sets SQLite's user_version, the number the open step compares with its current
            // schema version.
            version = 1
            close()
        }
        conBase {
            // After opening, the old values are intact, the new columns read false and "{}", and
            // m1 is still pending upload.
            val m = miembros().porUuid("m1")!!
            assertEquals("José Pérez" to "[\"Diabetes\"]", m.name to m.patologiasJson)
            assertFalse(m.edicionPendiente)
            assertEquals("{}", m.cambiosPendientes)
            assertEquals(listOf("m1"), miembros().pendientes().map { it.uuid })
        }
    }
}
