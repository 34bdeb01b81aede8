// Arranque de la app bajo Robolectric, su anfitrión aquí: levanta el servidor de prueba (stubs/unap),
// apunta el relé a él, abre MainActivity e imprime los textos de la primera pantalla y el código.
package unap

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import app.sylerix.movil.App
import app.sylerix.movil.MainActivity
import app.sylerix.movil.data.Prefs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Arranque {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test fun arrancar() {
        val servidor = ServidorUnap.iniciar()
        (regla.activity.application as App).estado.prefs.escribir(Prefs.RELAY to servidor.url())
        regla.waitForIdle()
        println("── Primera pantalla ──")
        textos(regla.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
        println("── UNAP de prueba en ${servidor.url()} · código de vinculación: ${servidor.codigo()}")
        servidor.detener()
    }

    private fun textos(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { textos(it) }
}
