package app.sylerix.movil.seguridad

import android.app.Application
import android.util.Base64
import androidx.datastore.preferences.core.Preferences
import app.sylerix.movil.data.BaseDatos
import app.sylerix.movil.data.Prefs
import java.security.SecureRandom

/**
 * Bóveda del PIN: guarda la llave de la base envuelta (AES-GCM) con una llave derivada del PIN.
 * La llave de la base nunca se guarda sin envolver.
 */
class Boveda(private val app: Application, private val prefs: Prefs) {

    sealed class Resultado {
        data class Abierta(val llave: ByteArray) : Resultado()
        data class Fallo(val intentos: Int, val esperaMs: Long) : Resultado()
        data class EnEspera(val esperaMs: Long) : Resultado()
        object Arrasada : Resultado()
    }

    /** Crea una llave nueva para la base, la envuelve con el PIN y la devuelve. */
    fun crearPin(pin: String): ByteArray {
        val llave = ByteArray(32).also { SecureRandom().nextBytes(it) }
        prefs.escribir(*envolver(llave, pin), Prefs.INTENTOS to 0, Prefs.BLOQUEADO_HASTA to 0L)
        return llave
    }

    /** Intenta abrir con el PIN. Each failure raises the wait; the 10th erases everything. */
    fun abrir(pin: String): Resultado {
        val espera = esperaRestante()
        // While locked out the PIN is not even checked.
        if (espera > 0) return Resultado.EnEspera(espera)
        val llave = desenvolver(pin)
        if (llave != null) {
            prefs.escribir(Prefs.INTENTOS to 0, Prefs.BLOQUEADO_HASTA to 0L)
            return Resultado.Abierta(llave)
        }
        val intentos = prefs.leerInt(Prefs.INTENTOS) + 1
        if (intentos >= 10) { arrasar(); return Resultado.Arrasada }
        // No wait for the first two failures, then 30 s doubling on each one.
        val esperaNueva = if (intentos < 3) 0L else 30_000L shl (intentos - 3)
        prefs.escribir(Prefs.INTENTOS to intentos,
            Prefs.BLOQUEADO_HASTA to System.currentTimeMillis() + esperaNueva)
        return Resultado.Fallo(intentos, esperaNueva)
    }

    /** Milisegundos que faltan para poder intentar de nuevo (0 si ninguno). */
    fun esperaRestante(): Long =
        maxOf(0L, prefs.leerLong(Prefs.BLOQUEADO_HASTA) - System.currentTimeMillis())

    /** Re-envuelve la misma llave con el PIN nuevo. A wrong current PIN changes nothing and
     *  does not count as an attempt. */
    fun cambiarPin(actual: String, nuevo: String): Boolean {
        val llave = desenvolver(actual) ?: return false
        prefs.escribir(*envolver(llave, nuevo))
        return true
    }

    /** La copia caduca a los 7 días sin conexión, o si el reloj quedó antes de la última
     *  conexión. Sin ninguna descarga aún (0) no caduca. */
    fun copiaCaducada(): Boolean {
        val ultima = prefs.leerLong(Prefs.ULTIMA_CONEXION)
        val pasado = System.currentTimeMillis() - ultima
        return ultima != 0L && (pasado < 0 || pasado > SIETE_DIAS)
    }

    /** Borra la base y todas las preferencias; VINCULADO vuelve a false. */
    fun arrasar() {
        BaseDatos.borrarArchivo(app)
        prefs.borrarTodo()
    }

    // Salt nuevo en cada envoltura. Returns the pairs so the caller stores them in one edit.
    private fun envolver(llave: ByteArray, pin: String): Array<Preferences.Pair<String>> {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val envuelta = Cripto.gcmCifrar(Cripto.pbkdf2(pin, salt), llave)
        return arrayOf(
            Prefs.PIN_SALT to Base64.encodeToString(salt, Base64.NO_WRAP),
            Prefs.LLAVE_ENVUELTA to Base64.encodeToString(envuelta, Base64.NO_WRAP),
        )
    }

    // A wrong PIN makes GCM throw, which reads as null here.
    private fun desenvolver(pin: String): ByteArray? = runCatching {
        val salt = Base64.decode(prefs.leer(Prefs.PIN_SALT), Base64.NO_WRAP)
        val envuelta = Base64.decode(prefs.leer(Prefs.LLAVE_ENVUELTA), Base64.NO_WRAP)
        Cripto.gcmDescifrar(Cripto.pbkdf2(pin, salt), envuelta)
    }.getOrNull()

    companion object {
        private const val SIETE_DIAS = 7L * 24 * 60 * 60 * 1000

        /** PINes obvios: cuatro dígitos iguales y las escaleras. */
        val PINES_PROHIBIDOS: Set<String> =
            (0..9).map { it.toString().repeat(4) }.toSet() + setOf("1234", "4321", "0123", "3210")
    }
}
