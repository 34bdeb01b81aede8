/*
 * Wraps one DataStore preferences file in blocking calls: each read waits for the first emitted
 * snapshot and returns the stored value or a default, and each write waits until its edit
 * transaction finishes. The companion keys fix each entry's name and type, and the type decides
 * which read method accepts it.
 */
package app.sylerix.movil.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

// Preferencias del dispositivo (DataStore Preferences).

private val Context.almacen by preferencesDataStore(name = "sylerix_prefs")

class Prefs(private val ctx: Context) {

    // ── Lecturas (bloquean hasta obtener el valor)
    fun leer(llave: Preferences.Key<String>, defecto: String = ""): String =
        runBlocking { ctx.almacen.data.first()[llave] ?: defecto }

    // A missing key yields the given default, so a stored 0 and an absent entry read the same.
    fun leerInt(llave: Preferences.Key<Int>, defecto: Int = 0): Int =
        runBlocking { ctx.almacen.data.first()[llave] ?: defecto }

    fun leerLong(llave: Preferences.Key<Long>, defecto: Long = 0L): Long =
        runBlocking { ctx.almacen.data.first()[llave] ?: defecto }

    // With no default parameter, an absent key always reads as false.
    fun leerBool(llave: Preferences.Key<Boolean>): Boolean =
        runBlocking { ctx.almacen.data.first()[llave] ?: false }

    // ── Escritura
    fun escribir(vararg pares: Preferences.Pair<*>) {
        // runBlocking holds the calling thread until the disk write finishes, so a call from the
        // main thread stalls it for that time.
        runBlocking {
            // All pairs are applied in one edit, so they are written together as a single update.
            ctx.almacen.edit { it.putAll(*pares) }
        }
    }

    fun borrarTodo() {
        runBlocking {
            // After clearing, every read returns its default, and leerBool on VINCULADO returns
            // false.
            ctx.almacen.edit { it.clear() }
        }
    }

    // The key type must match the read method, for example INTENTOS with leerInt and
    // BLOQUEADO_HASTA with leerLong.
    companion object {
        val SERVIDOR       = stringPreferencesKey("servidor")
        val RELAY          = stringPreferencesKey("relay")
        val TOKEN          = stringPreferencesKey("token")
        val LLAVE_SOBRE_ENV = stringPreferencesKey("llave_sobre_env")
        val CONFIG_JSON    = stringPreferencesKey("config_json")
        val UNAP_NAME      = stringPreferencesKey("unap_name")
        val USUARIO        = stringPreferencesKey("usuario")
        val ROL            = stringPreferencesKey("rol")
        val DISPOSITIVO    = stringPreferencesKey("dispositivo")
        val PIN_SALT       = stringPreferencesKey("pin_salt")
        val LLAVE_ENVUELTA = stringPreferencesKey("llave_envuelta")
        val INTENTOS       = intPreferencesKey("intentos_pin")
        val BLOQUEADO_HASTA = longPreferencesKey("bloqueado_hasta")
        val ULTIMA_COPIA   = stringPreferencesKey("ultima_copia")
        val ULTIMO_SYNC    = stringPreferencesKey("ultimo_sync")
        val ULTIMA_CONEXION = longPreferencesKey("ultima_conexion")
        val COPIA_FECHA    = stringPreferencesKey("copia_fecha")
        val VINCULADO      = booleanPreferencesKey("vinculado")
    }
}
