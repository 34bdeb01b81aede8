package app.sylerix.movil

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.util.TypedValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.rules.ActivityScenarioRule
import app.sylerix.movil.data.Prefs
import app.sylerix.movil.ui.EscanerVertical
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * Arranque, vinculación, PIN y re-bloqueo: trabajos 1 a 5 y 21. La actividad, la bóveda y el
 * sincronizador leen la hora del reloj de Robolectric, así las esperas del PIN, la caducidad de
 * la copia y los 10 minutos fuera pasan sin dormir.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.sylerix.movil.MainActivity", "app.sylerix.movil.seguridad", "app.sylerix.movil.sync"])
class EntradaTest {
    private val entorno = Entorno()
    private val regla = reglaMain()
    @get:Rule val cadena = reglas(entorno, regla)
    private val prefs get() = entorno.estado.prefs
    @Suppress("UNCHECKED_CAST")
    private val escena get() = (regla.activityRule as ActivityScenarioRule<MainActivity>).scenario
    private var lanzada: ActivityScenario<MainActivity>? = null

    /**
     * Cierra las actividades dentro de la prueba y espera: un campo con foco escribe estado al
     * deshacerse y, si nadie lo aplica, la prueba siguiente nunca queda ociosa.
     */
    @After fun cerrar() {
        lanzada?.close() ?: escena.moveToState(Lifecycle.State.DESTROYED)
        regla.waitForIdle()
    }

    @Test fun arrancaYDirige() {
        // El splash se instaló: la actividad ya pasó al tema de después.
        val valor = TypedValue()
        regla.activity.theme.resolveAttribute(android.R.attr.statusBarColor, valor, true)
        assertEquals(regla.activity.getColor(R.color.marino), valor.data)
        regla.onNodeWithText("Vincular con tu UNAP").assertExists()
        regla.vincularYCrearPin(entorno)
        regla.esperarTexto("3 fichas en la copia local")
        regla.esperarSincronizado()
        assertEquals(entorno.servidor.url(), prefs.leer(Prefs.SERVIDOR))
        // Abierta: al volver a abrirla va al inicio. Bloqueada: pide el PIN.
        relanzar(bloquear = false)
        regla.esperarTexto("FICHAS RECIENTES")
        assertFalse(regla.hay("PIN de SYLERIX"))
        regla.esperarSincronizado()
        relanzar()
    }

    @Test fun vinculaPorServidorCuandoElReleNoContesta() {
        prefs.escribir(Prefs.RELAY to puertoCerrado())
        regla.campo("Código de 6 caracteres").performTextInput("ZZZZZZ")
        vincular()
        regla.esperarTexto("Sin conexión. Revisa que el teléfono tenga datos o esté en el wifi.")
        regla.onNodeWithText("¿Tu UNAP no tiene internet?").performScrollTo().performClick()
        // Una dirección sin http:// es una conexión fallida más.
        regla.campo("Dirección del servidor").performTextInput(entorno.servidor.url().removePrefix("http://"))
        vincular()
        regla.esperarTexto("Sin conexión. Revisa que el teléfono tenga datos o esté en el wifi.")
        regla.campo("Dirección del servidor").performTextClearance()
        regla.campo("Dirección del servidor").performTextInput(entorno.servidor.url())
        vincular()
        regla.esperarTexto("Código inválido o ya usado")
        entorno.servidor.desconectada = true
        vincular()
        regla.esperarTexto("La computadora de tu UNAP no está encendida o no tiene internet. Enciéndela e intenta otra vez.")
        entorno.servidor.desconectada = false
        regla.campo("Código de 6 caracteres").performTextClearance()
        regla.campo("Código de 6 caracteres").performTextInput(entorno.servidor.codigo())
        vincular()
        regla.crearPin("2468")
        assertEquals(entorno.servidor.url(), prefs.leer(Prefs.SERVIDOR))
        // La llave descifrada con el código abre los sobres del relé.
        prefs.escribir(Prefs.RELAY to entorno.servidor.url())
        assertTrue(releContesta())
    }

    @Test fun vinculaPorQr() {
        val sombra = shadowOf(regla.activity)
        fun escanear(contenido: String) {
            regla.onNodeWithText("Escanear QR de SYLERIX").performClick()
            regla.waitForIdle()
            val pedido = sombra.nextStartedActivityForResult
            assertEquals(EscanerVertical::class.java.name, pedido.intent.component?.className)
            sombra.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contenido))
        }
        escanear("WIFI:T:WPA;S:casa;P:clave;;")
        regla.esperarTexto("Ese QR no es de SYLERIX.")
        // Sin relé, vincula por la dirección que trae el QR y guarda su llave.
        prefs.escribir(Prefs.RELAY to puertoCerrado())
        escanear(entorno.servidor.qr())
        regla.crearPin("2468")
        assertTrue(entorno.estado.vinculado)
        assertEquals(entorno.servidor.url(), prefs.leer(Prefs.SERVIDOR))
        // La llave del QR abre los sobres del relé.
        prefs.escribir(Prefs.RELAY to entorno.servidor.url())
        assertTrue(releContesta())
    }

    @Test fun creaPinYGuardaLaLlaveDelRele() {
        regla.campo("Código de 6 caracteres").performTextInput(entorno.servidor.codigo())
        vincular()
        regla.esperarTexto("Crea tu PIN de 4 dígitos")
        // Al girar el teléfono sigue en "Crea tu PIN" y conserva la llave del relé.
        escena.recreate()
        regla.esperarTexto("Crea tu PIN de 4 dígitos")
        regla.teclearPin("1234")
        regla.esperarTexto("Ese PIN es demasiado obvio. Elige otro.")
        regla.teclearPin("2468")
        regla.esperarTexto("Repite el PIN")
        regla.teclearPin("8642")
        regla.esperarTexto("No coinciden. Empieza de nuevo.")
        regla.crearPin("2468")
        assertTrue(entorno.estado.abierta)
        assertTrue(prefs.leer(Prefs.LLAVE_SOBRE_ENV).isNotEmpty())
        regla.esperarSincronizado()
        // Tras bloquear y abrir, la llave del relé sale de su copia sellada.
        relanzar()
        regla.teclearPin("2468")
        regla.esperarTexto("FICHAS RECIENTES")
        assertTrue(releContesta())
    }

    @Test fun desbloqueaCuentaEsperaYBorraAlDecimo() {
        regla.vincularYCrearPin(entorno)
        regla.esperarSincronizado()
        relanzar()
        regla.teclearPin("1111")
        regla.esperarTexto("PIN incorrecto (intento 1 de 10).")
        regla.teclearPin("2468")
        regla.esperarTexto("FICHAS RECIENTES")
        regla.esperarSincronizado()
        // El acierto puso la cuenta en cero. Desde el 3.º fallo hay que esperar, cada vez el doble.
        relanzar()
        for (i in 1..9) {
            regla.teclearPin("1111")
            if (i < 5) regla.esperarTexto("PIN incorrecto (intento $i de 10).")
            else regla.esperarTexto("Quedan ${10 - i} intentos", substring = true)
            if (i < 3) continue
            regla.esperarTexto("s para volver a intentar", substring = true)
            pasar((30_000L shl (i - 3)) - 1_000)
            regla.mainClock.advanceTimeBy(1_000)
            assertFalse(hayCampo())
            pasar(1_000)
            regla.mainClock.advanceTimeBy(1_000)
            regla.esperar { hayCampo() }
        }
        regla.teclearPin("1111")
        regla.esperarTexto("Vincular con tu UNAP")
        assertFalse(entorno.estado.vinculado)
    }

    @Test fun copiaCaducadaBorraYVuelveAVincular() {
        regla.vincularYCrearPin(entorno)
        regla.esperarSincronizado()
        assertTrue(prefs.leerLong(Prefs.ULTIMA_CONEXION) > 0)
        relanzar()
        // El reloj del teléfono (el de Robolectric) quedó antes de la última conexión: caducada.
        prefs.escribir(Prefs.ULTIMA_CONEXION to SystemClock.uptimeMillis() + 60_000)
        regla.teclearPin("2468")
        regla.esperarTexto("Vincular con tu UNAP")
        assertFalse(entorno.estado.vinculado || entorno.estado.abierta)
    }

    @Test fun rebloqueaTrasDiezMinutosFuera() {
        regla.vincularYCrearPin(entorno)
        regla.esperarSincronizado()
        // 9 min fuera: sigue abierta.
        escena.moveToState(Lifecycle.State.CREATED)
        pasar(9 * 60_000L)
        escena.moveToState(Lifecycle.State.RESUMED)
        assertTrue(entorno.estado.abierta)
        // Más de 10 min: base cerrada y pide el PIN.
        escena.moveToState(Lifecycle.State.CREATED)
        pasar(10 * 60_000L + 1_000)
        escena.moveToState(Lifecycle.State.RESUMED)
        regla.esperarTexto("PIN de SYLERIX")
        assertFalse(entorno.estado.abierta)
        // Tras el PIN, girar el teléfono deja la ficha abierta y lo que había detrás.
        regla.teclearPin("2468")
        regla.esperarTexto("FICHAS RECIENTES")
        regla.esperarSincronizado()
        regla.onNodeWithText("Ficha 103 · ", substring = true).ver(regla).performClick()
        regla.esperarTexto("IDENTIFICACIÓN")
        escena.recreate()
        regla.esperarTexto("IDENTIFICACIÓN")
        regla.onNodeWithText("Volver").performClick()
        regla.esperarTexto("FICHAS RECIENTES")
    }

    private fun vincular() = regla.onNodeWithText("Vincular").performScrollTo().performClick()

    private fun hayCampo() = regla.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()

    /** Deja pasar el tiempo en el reloj de Robolectric. */
    private fun pasar(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    /**
     * Cierra la app y la abre desde el lanzador. Con [bloquear], como tras morir el proceso: la
     * actividad se cierra antes de cerrar la base, para que nada de la pantalla la siga usando.
     */
    private fun relanzar(bloquear: Boolean = true) {
        (lanzada ?: escena).moveToState(Lifecycle.State.DESTROYED)
        if (bloquear) entorno.estado.bloquear()
        lanzada = ActivityScenario.launch(MainActivity::class.java)
        if (bloquear) regla.esperarTexto("PIN de SYLERIX")
    }

    /** Un puerto de loopback donde nadie escucha. */
    private fun puertoCerrado() =
        ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}" }

    /** Una consulta por el relé: la llave del sobre en memoria abre la respuesta. */
    private fun releContesta(): Boolean {
        val r = entorno.estado.api.canal(JSONObject().put("accion", "fichas").put("desde", ""))
        return r.ok && r.json!!.getJSONArray("fichas").length() == 3
    }
}
