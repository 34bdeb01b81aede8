package app.sylerix.movil

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.sylerix.movil.ui.theme.SylerixTheme

class MainActivity : ComponentActivity() {
    private val estado get() = (application as App).estado

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate for the splash screen to install.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContent { SylerixTheme { Raiz(estado) } }
    }

    // Bloqueo por inactividad: anota cuándo se fue a segundo plano y, al volver,
    // re-bloquea si pasaron más de 10 min.
    override fun onStop() { super.onStop(); estado.enSegundoPlanoDesde = System.currentTimeMillis() }
    override fun onStart() {
        super.onStart()
        val t0 = estado.enSegundoPlanoDesde
        // t0 > 0 skips the first start, before any onStop. 10 * 60_000L = 600,000 ms. Only an open
        // base is re-locked.
        if (t0 > 0 && estado.abierta && System.currentTimeMillis() - t0 > 10 * 60_000L) {
            // recreate rebuilds the activity so the UI is composed again from the locked state.
            estado.bloquear(); recreate()
        }
    }
}
