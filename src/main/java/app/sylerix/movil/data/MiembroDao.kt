/*
 * Declares suspend operations over locally stored MiembroLocal records, callable only from a
 * coroutine: lookups by uuid, by parent fichaUuid, by cedula digits or by name, plus bulk saving
 * and deletion.
 */
package app.sylerix.movil.data

interface MiembroDao {

    suspend fun porUuid(uuid: String): MiembroLocal?

    suspend fun deFicha(fichaUuid: String): List<MiembroLocal>

    suspend fun pendientes(): List<MiembroLocal>

    suspend fun edicionesPendientes(): List<MiembroLocal>

    suspend fun porCedula(digits: String): List<MiembroLocal>

    suspend fun porNombre(q: String): List<MiembroLocal>

    /**
     * Takes a whole list, so several members are stored in one call.
     */
    suspend fun guardar(miembros: List<MiembroLocal>)

    suspend fun borrarDeCopia()

    suspend fun borrarTodo()

    suspend fun edicionEnviada(uuid: String)

    suspend fun marcarSincronizados(fichaUuid: String)
}
