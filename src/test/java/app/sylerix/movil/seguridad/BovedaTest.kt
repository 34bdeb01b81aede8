package app.sylerix.movil.seguridad

import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import app.sylerix.movil.App
import app.sylerix.movil.data.Prefs
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** La caducidad de la copia en la bóveda, que lee la hora del reloj de Robolectric. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.sylerix.movil.seguridad"])
class BovedaTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val prefs = Prefs(app)
    private val boveda = Boveda(app, prefs)

    @Before fun limpiar() = prefs.borrarTodo()

    private fun pasar(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    @Test fun copiaCaducaALosSieteDias() {
        assertFalse(boveda.copiaCaducada())   // nunca sincronizó
        // La hora que ve la app: con el reloj de Robolectric, System.currentTimeMillis sigue a SystemClock.
        prefs.escribir(Prefs.ULTIMA_CONEXION to SystemClock.uptimeMillis())
        pasar(7 * 24 * 3_600_000L)
        assertFalse(boveda.copiaCaducada())
        pasar(1)
        assertTrue(boveda.copiaCaducada())
    }
}
