/*
 * Hosts the app's only activity, which shows the Compose navigation graph and locks the encrypted
 * base after a long absence. onStop stamps the time in the shared Estado, and onStart compares it
 * with now. If the base is open and more than ten minutes passed, onStart closes the base and
 * recreates the activity, so Raiz starts again on the PIN screen. Raiz picks its start route from
 * whether the device is linked and whether the base is open. It wires each route's callbacks to
 * navigation and to Estado's unlock, key-storing and wipe calls.
 */
package app.sylerix.movil

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.sylerix.movil.ui.theme.SylerixTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.sylerix.movil.ui.PantallaAjustes
import app.sylerix.movil.ui.PantallaBuscar
import app.sylerix.movil.ui.PantallaFicha
import app.sylerix.movil.ui.PantallaInicio
import app.sylerix.movil.ui.PantallaPin
import app.sylerix.movil.ui.PantallaRuta
import app.sylerix.movil.ui.PantallaVincular
import app.sylerix.movil.ui.PantallaVisita
import app.sylerix.movil.ui.PantallaWizard

class MainActivity : ComponentActivity() {
    /**
     * Read through the Application on each use; App fills estado in its own onCreate, which
     * Android runs before any activity is created.
     */
    private val estado get() = (application as App).estado

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library expects this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContent { SylerixTheme { Raiz(estado) } }
    }

    // Bloqueo por inactividad: anota cuándo se fue a segundo plano y, al volver,
    // re-bloquea si pasaron más de 10 min.
    override fun onStop() { super.onStop(); estado.enSegundoPlanoDesde = System.currentTimeMillis() }
    /**
     * Example: leaving at t0 and returning 11 minutes later gives 660000 ms, above 600000, so the
     * base locks. Exactly 10 minutes does not lock, because the test is strict.
     */
    override fun onStart() {
        super.onStart()
        val t0 = estado.enSegundoPlanoDesde
        // t0 of 0 means the app never went to the background. Requiring abierta keeps an already
        // locked base from being recreated again.
        if (t0 > 0 && estado.abierta && System.currentTimeMillis() - t0 > 10 * 60_000L) {
            // recreate rebuilds the activity so Raiz computes inicio again, now as PIN.
            estado.bloquear(); recreate()
        }
    }
}

/** Pantalla raíz: dirige el flujo según el estado de la boveda. */
@Composable
fun Raiz(estado: Estado) {
    val nav = rememberNavController()
    // Holds the sobre from vincular until a PIN exists to store it with. It lives outside NavHost
    // so it survives the move between destinations. An empty string means nothing is pending.
    // Saved, so it also survives a rotation.
    val llaveTras = rememberSaveable { mutableStateOf("") }

    // Order matters: an unlinked device always goes to linking first, and home is reached only
    // with the base open.
    val inicio = when {
        !estado.vinculado -> Rutas.VINCULAR
        !estado.abierta -> Rutas.PIN
        else -> Rutas.INICIO
    }

    NavHost(nav, startDestination = inicio,
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        composable(Rutas.VINCULAR) {
            // The sobre cannot be stored yet, because no database key exists before a PIN is
            // created, so it waits in llaveTras.
            PantallaVincular(estado) { sobre ->
                llaveTras.value = sobre
                nav.navigate(Rutas.PIN_CREAR) { popUpTo(0) }
            }
        }
        composable(Rutas.PIN_CREAR) {
            // desbloquear runs first because guardarLlaveSobre encrypts the sobre with this same
            // key.
            PantallaPin(estado, crear = true, alAbrir = { llave ->
                estado.desbloquear(llave)
                if (llaveTras.value.isNotEmpty()) {
                    estado.guardarLlaveSobre(llave, llaveTras.value)
                    // Cleared once stored, so a later PIN creation does not store a stale sobre
                    // again.
                    llaveTras.value = ""
                }
                nav.navigate(Rutas.INICIO) { popUpTo(0) }
            }, alArrasar = { nav.navigate(Rutas.VINCULAR) { popUpTo(0) } } )
        }
        composable(Rutas.PIN) {
            // The base is opened before the expiry check. When the copy is expired, arrasar closes
            // it again and wipes the vault, which forces linking anew.
            PantallaPin(estado, crear = false, alAbrir = { llave ->
                estado.desbloquear(llave)
                if (estado.boveda.copiaCaducada()) {
                    // Copia caducada: re-vincular obligatoriamente.
                    estado.arrasar()
                    nav.navigate(Rutas.VINCULAR) { popUpTo(0) }
                } else {
                    nav.navigate(Rutas.INICIO) { popUpTo(0) }
                }
            }, alArrasar = { nav.navigate(Rutas.VINCULAR) { popUpTo(0) } })
        }
        composable(Rutas.INICIO) {
            PantallaInicio(estado,
                irBuscar = { nav.navigate(Rutas.BUSCAR) },
                irNueva = { nav.navigate(Rutas.NUEVA) },
                irRuta = { nav.navigate(Rutas.RUTA) },
                irFicha = { id -> nav.navigate("ficha/$id") },
                irAjustes = { nav.navigate(Rutas.AJUSTES) })
        }
        composable(Rutas.BUSCAR) {
            // Positional callbacks: go back, open a ficha by id, and start a new one.
            PantallaBuscar(estado, { nav.popBackStack() }, { id -> nav.navigate("ficha/$id") }, { nav.navigate(Rutas.NUEVA) })
        }
        composable(Rutas.NUEVA) {
            // popUpTo(Rutas.INICIO) drops the wizard, so Back from the new ficha returns to inicio.
            PantallaWizard(estado, { nav.popBackStack() }, { id -> nav.navigate("ficha/$id") { popUpTo(Rutas.INICIO) } })
        }
        composable(Rutas.RUTA) {
            PantallaRuta(estado, { nav.popBackStack() }, { id -> nav.navigate("ficha/$id") })
        }
        composable(Rutas.AJUSTES) {
            PantallaAjustes(estado, { nav.popBackStack() }, { nav.navigate(Rutas.VINCULAR) { popUpTo(0) } })
        }
        composable(Rutas.FICHA) { e ->
            val uuid = e.arguments?.getString("uuid") ?: return@composable
            PantallaFicha(estado, uuid, { nav.popBackStack() }, { visUuid -> nav.navigate("visita/$visUuid") })
        }
        composable(Rutas.VISITA) { e ->
            val vis = e.arguments?.getString("uuid") ?: return@composable
            PantallaVisita(estado, vis) { nav.popBackStack() }
        }
    }
    // Locked, as after recreate() on re-locking: no restored screen of the open app stays up
    // without the PIN.
    LaunchedEffect(Unit) {
        // Runs once when Raiz enters composition. When the start is PIN but restored navigation
        // state shows another screen, it jumps to PIN. PIN_CREAR is accepted too, since it also
        // requires entering a PIN.
        if (inicio == Rutas.PIN && nav.currentDestination?.route !in listOf(Rutas.PIN, Rutas.PIN_CREAR))
            nav.navigate(Rutas.PIN) { popUpTo(0) }
    }
}
