package app.sylerix.movil

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.room.RoomDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.sylerix.movil.data.Prefs
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import unap.ServidorUnap

/**
 * Antes de abrir MainActivity: WorkManager de prueba (los trabajos corren solo cuando la prueba
 * lo dice), preferencias vacías (DataStore es único por proceso y se hereda entre pruebas) y el
 * servidor de prueba en loopback como relé.
 */
class Entorno : ExternalResource() {
    lateinit var servidor: ServidorUnap
    val app: App get() = ApplicationProvider.getApplicationContext()
    val estado: Estado get() = app.estado

    override fun before() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        estado.prefs.borrarTodo()
        servidor = ServidorUnap.iniciar()
        estado.prefs.escribir(Prefs.RELAY to servidor.url())
    }

    override fun after() {
        estado.bloquear()
        servidor.detener()
    }
}

typealias Regla = AndroidComposeTestRule<*, MainActivity>

/** Entorno primero, luego MainActivity. */
fun reglas(entorno: Entorno, regla: Regla): RuleChain = RuleChain.outerRule(entorno).around(regla)

/**
 * Las corrutinas de las pantallas vuelven de Dispatchers.IO al hilo principal, como en el teléfono:
 * con el despachador por defecto de la prueba (Unconfined) seguirían en el hilo de IO.
 */
@OptIn(ExperimentalTestApi::class)
fun reglaMain(): Regla = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

/** Espera con el reloj de la prueba avanzando: así corren las corrutinas que vuelven de IO. */
fun Regla.esperar(ms: Long = 15_000, condicion: () -> Boolean) {
    val fin = System.currentTimeMillis() + ms
    while (true) {
        mainClock.advanceTimeByFrame()
        waitForIdle()
        if (condicion()) return
        check(System.currentTimeMillis() < fin) { "Condición no cumplida en $ms ms:\n" + onRoot().printToString() }
        Thread.sleep(10)
    }
}

fun Regla.hay(texto: String, substring: Boolean = false) =
    onAllNodes(hasText(texto, substring = substring)).fetchSemanticsNodes().isNotEmpty()

fun Regla.esperarTexto(texto: String, substring: Boolean = false, ms: Long = 15_000) =
    esperar(ms) { hay(texto, substring) }

/**
 * Desplaza la pantalla hasta que el nodo se ve entero. performScrollTo no sirve con esta regla: el
 * desplazamiento es una animación que solo avanza con el reloj de la prueba, y se queda en bucle.
 */
fun SemanticsNodeInteraction.ver(regla: Regla): SemanticsNodeInteraction {
    val nodo = fetchSemanticsNode()
    if (nodo.boundsInRoot.height < nodo.size.height) {
        val lista = generateSequence(nodo.parent) { it.parent }.first { SemanticsActions.ScrollBy in it.config }
        val dy = nodo.positionInRoot.y - lista.boundsInRoot.center.y
        regla.runOnUiThread { lista.config[SemanticsActions.ScrollBy].action!!(0f, dy) }
        regla.esperar { fetchSemanticsNode().let { it.boundsInRoot.height >= it.size.height } }
    }
    return this
}

fun Regla.campo(etiqueta: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(etiqueta))

/** Vincula por el código que el servidor muestra y crea el PIN, todo por las pantallas. */
fun Regla.vincularYCrearPin(entorno: Entorno, pin: String = "2468") {
    campo("Código de 6 caracteres").performTextInput(entorno.servidor.codigo())
    onNodeWithText("Vincular").performScrollTo().performClick()
    crearPin(pin)
}

/** Teclea el PIN dígito a dígito, como en el teléfono. */
fun Regla.teclearPin(pin: String) = pin.forEach { onNode(hasSetTextAction()).performTextInput("$it") }

fun Regla.crearPin(pin: String) {
    esperarTexto("Crea tu PIN de 4 dígitos")
    teclearPin(pin)
    esperarTexto("Repite el PIN")
    teclearPin(pin)
    esperarTexto("FICHAS RECIENTES")
}

/**
 * Vincula, crea el PIN y espera la primera sincronización del inicio. Con [reglaMain] las corrutinas
 * de las pantallas no salen del hilo principal (withContext quita uno solo de los dos interceptores
 * de Compose) y Room no deja escribir ahí: se le permite a la base de la prueba.
 */
fun Regla.entrar(entorno: Entorno) {
    vincularYCrearPin(entorno)
    RoomDatabase::class.java.getDeclaredField("allowMainThreadQueries")
        .apply { isAccessible = true }.setBoolean(entorno.estado.db!!, true)
    esperarTexto("3 fichas en la copia local")
    esperarSincronizado()
}

/** Espera a que termine la sincronización automática de la pantalla de inicio. */
fun Regla.esperarSincronizado() {
    esperar { !hay("Sincronizando…") }
}
