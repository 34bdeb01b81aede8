package app.sylerix.movil

import android.app.Application

/** Relay por defecto. */
val RELAY_POR_DEFECTO = "https://sync.relay.example"

/** Raíz de dependencias — singleton de proceso. */
class App : Application() {
    lateinit var estado: Estado

    override fun onCreate() {
        super.onCreate()
        // Built after super.onCreate so the Application context is ready; reading estado earlier
        // throws.
        estado = Estado(this)
    }
}
