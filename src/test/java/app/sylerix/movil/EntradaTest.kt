package app.sylerix.movil

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.sylerix.movil.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Arranque, vinculación y PIN: trabajos 1 a 5. */
@RunWith(RobolectricTestRunner::class)
class EntradaTest {
    private val entorno = Entorno()
    private val regla = reglaMain()
    @get:Rule val cadena = reglas(entorno, regla)

    @Test fun vinculaPorCodigoCreaPinYSincroniza() {
        regla.onNodeWithText("Vincular con tu UNAP").assertExists()
        regla.vincularYCrearPin(entorno)
        regla.esperarTexto("3 fichas en la copia local")
        assertTrue(entorno.estado.vinculado && entorno.estado.abierta)
        assertEquals(entorno.servidor.url(), entorno.estado.prefs.leer(Prefs.SERVIDOR))
    }
}
