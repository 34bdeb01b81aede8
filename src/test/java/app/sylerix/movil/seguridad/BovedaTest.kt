package app.sylerix.movil.seguridad

import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import app.sylerix.movil.App
import app.sylerix.movil.data.BaseDatos
import app.sylerix.movil.data.Prefs
import app.sylerix.movil.seguridad.Boveda.Resultado
import com.macasaet.fernet.Key
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** La bóveda del PIN y el cifrado. La bóveda lee la hora del reloj de Robolectric. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.sylerix.movil.seguridad"])
class BovedaTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val prefs = Prefs(app)
    private val boveda = Boveda(app, prefs)

    @Before fun limpiar() = prefs.borrarTodo()

    private fun pasar(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    private fun abre(pin: String) = (boveda.abrir(pin) as Resultado.Abierta).llave

    @Test fun abreYCambiaElPinConLaMismaLlave() {
        val llave = boveda.crearPin("2468")
        assertArrayEquals(llave, abre("2468"))
        // Un PIN actual equivocado no cambia nada ni cuenta como intento.
        assertFalse(boveda.cambiarPin("1111", "1357"))
        assertTrue(boveda.cambiarPin("2468", "1357"))
        assertArrayEquals(llave, abre("1357"))
        assertEquals(Resultado.Fallo(1, 0), boveda.abrir("2468"))
    }

    @Test fun losFallosEsperanYAlDecimoArrasan() {
        boveda.crearPin("2468")
        BaseDatos.abrir(app, abre("2468")).apply { openHelper.writableDatabase }.close()
        assertTrue(app.getDatabasePath(BaseDatos.ARCHIVO).exists())
        assertEquals(Resultado.Fallo(1, 0), boveda.abrir("1111"))
        assertEquals(Resultado.Fallo(2, 0), boveda.abrir("1111"))
        for (i in 3..9) {
            val espera = 30_000L shl (i - 3)
            assertEquals(Resultado.Fallo(i, espera), boveda.abrir("1111"))
            // Mientras espera ni el PIN correcto abre.
            pasar(espera - 1)
            assertEquals(Resultado.EnEspera(1), boveda.abrir("2468"))
            pasar(1)
        }
        assertEquals(Resultado.Arrasada, boveda.abrir("1111"))
        assertFalse(app.getDatabasePath(BaseDatos.ARCHIVO).exists())
        assertFalse(boveda.abrir("2468") is Resultado.Abierta)
    }

    @Test fun copiaCaducaALosSieteDias() {
        assertFalse(boveda.copiaCaducada())   // nunca sincronizó
        // La hora que ve la app: con el reloj de Robolectric, System.currentTimeMillis sigue a SystemClock.
        prefs.escribir(Prefs.ULTIMA_CONEXION to SystemClock.uptimeMillis())
        pasar(7 * 24 * 3_600_000L)
        assertFalse(boveda.copiaCaducada())
        pasar(1)
        assertTrue(boveda.copiaCaducada())
    }

    @Test fun fernetYGcmSoloAbrenConSuLlave() {
        val llave = Key.generateKey().serialise()
        assertEquals("hola", Fernet.descifrar(llave, Fernet.cifrar(llave, "hola")))
        assertThrows(Exception::class.java) { Fernet.descifrar(Key.generateKey().serialise(), Fernet.cifrar(llave, "hola")) }
        val k1 = ByteArray(32) { it.toByte() }
        val k2 = ByteArray(32) { (it + 1).toByte() }
        val cifrado = Cripto.gcmCifrar(k1, "hola".toByteArray())
        assertArrayEquals("hola".toByteArray(), Cripto.gcmDescifrar(k1, cifrado))
        assertThrows(Exception::class.java) { Cripto.gcmDescifrar(k2, cifrado) }
    }
}
