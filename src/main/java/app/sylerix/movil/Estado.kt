package app.sylerix.movil

import android.app.Application
import android.util.Base64
import app.sylerix.movil.data.BaseDatos
import app.sylerix.movil.data.Prefs
import app.sylerix.movil.dominio.Catalogos
import app.sylerix.movil.red.Api
import app.sylerix.movil.seguridad.Boveda
import app.sylerix.movil.seguridad.Cripto
import app.sylerix.movil.sync.Sincronizador

/**
 * Estado de la app durante un proceso: baúl, preferencias, API y la base cifrada. Se crea al
 * arrancar; la base se abre al desbloquear y se cierra al bloquear.
 */
class Estado(private val app: Application) {
    val prefs = Prefs(app)
    val boveda = Boveda(app, prefs)

    /** Llave-sobre en memoria mientras la base está abierta. Se persiste cifrada con la
     *  llave de la base. */
    @Volatile private var llaveSobreMemoria: String = ""

    /**
     * Lambdas are read on each request, so new prefs or a new llaveSobreMemoria apply without
     * rebuilding Api. SERVIDOR is only rewritten when the reported IP differs.
     */
    val api = Api(
        servidor = { prefs.leer(Prefs.SERVIDOR) },
        relay = { prefs.leer(Prefs.RELAY, RELAY_POR_DEFECTO) },
        token = { prefs.leer(Prefs.TOKEN) },
        llaveSobre = { llaveSobreMemoria },
        alSaberIpLocal = { ip -> if (ip != prefs.leer(Prefs.SERVIDOR)) prefs.escribir(Prefs.SERVIDOR to ip) },
    )

    @Volatile var db: BaseDatos? = null
        private set

    /** Momento (ms) en que la app se fue a segundo plano por última vez, o 0 si nunca. Lo usa
     *  la MainActivity al volver para bloquear si pasaron más de 10 min. */
    @Volatile var enSegundoPlanoDesde: Long = 0L

    val vinculado: Boolean get() = prefs.leerBool(Prefs.VINCULADO)
    val abierta: Boolean get() = db != null

    /** Catálogos de la config (se leen del JSON guardado). */
    fun catalogos(): Catalogos = Catalogos(prefs.leer(Prefs.CONFIG_JSON, "{}"))

    /**
     * Null while locked. Each call builds a new Sincronizador bound to the db open at that moment.
     */
    fun sincronizador(): Sincronizador? = db?.let { Sincronizador(it, api, prefs) }

    /** Abre la base cifrada con la llave dada. */
    fun desbloquear(llaveDb: ByteArray) {
        // db is assigned before the key is recovered, so the base stays open even if decryption
        // fails.
        db = BaseDatos.abrir(app, llaveDb)
        // Recupera la llave-sobre persistida (cifrada con la llave de la base).
        val env = prefs.leer(Prefs.LLAVE_SOBRE_ENV)
        // A wrong key or altered value fails GCM decryption and leaves the key empty instead of
        // throwing.
        llaveSobreMemoria = if (env.isEmpty()) "" else runCatching {
            String(Cripto.gcmDescifrar(llaveDb, Base64.decode(env, Base64.NO_WRAP)), Charsets.UTF_8)
        }.getOrDefault("")
    }

    /** Persiste la llave-sobre, cifrada con la llave de la base. */
    fun guardarLlaveSobre(llaveDb: ByteArray, llaveSobre: String) {
        // Kotlin's toByteArray is UTF-8, matching the decode in desbloquear.
        val env = Base64.encodeToString(Cripto.gcmCifrar(llaveDb, llaveSobre.toByteArray()), Base64.NO_WRAP)
        prefs.escribir(Prefs.LLAVE_SOBRE_ENV to env)
        llaveSobreMemoria = llaveSobre
    }

    /** Cierra la base y limpia secretos en memoria. */
    fun bloquear() {
        // Clearing db makes abierta false, and sincronizador() returns null afterwards.
        db?.close(); db = null
        llaveSobreMemoria = ""
    }

    /** Borrado total: cierra la base y arrasa el baúl. */
    fun arrasar() { bloquear(); boveda.arrasar() }
}
