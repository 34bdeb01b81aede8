package app.sylerix.movil

import android.app.Application
import androidx.work.Configuration

/** Relay por defecto. */
val RELAY_POR_DEFECTO = BuildConfig.RELAY_URL

/** Raíz de dependencias — singleton de proceso. */
class App : Application(), Configuration.Provider {
    lateinit var estado: Estado

    /** WorkManager arranca a pedido con esta configuración (SyncWorker.programar). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Built after super.onCreate so the Application context is ready; reading estado earlier
        // throws.
        estado = Estado(this)
    }
}
