/*
 * Room queries over the fichas table of the local copy: lookup by uuid, recent order, visits that
 * are due, and the flags that track pending uploads. Rows with pendiente = 1 are listed by
 * pendientes and cleared one uuid at a time by marcarSincronizada. pendienteUbicacion works the
 * same way through ubicacionesPendientes and ubicacionEnviada, and ponerUbicacion can set it while
 * writing coordinates.
 */
package app.sylerix.movil.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FichaDao {
    /**
     * An incoming ficha that clashes with a stored key replaces the whole stored row, local flags
     * included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun guardar(fichas: List<FichaLocal>)

    /**
     * proximaVisita is compared with limite as text, so the order follows the characters of the
     * stored strings. Fichas with no next visit never count as due.
     */
    @Query("SELECT * FROM fichas WHERE proximaVisita IS NOT NULL AND proximaVisita <= :limite ORDER BY proximaVisita")
    suspend fun vencidas(limite: String): List<FichaLocal>

    @Query("SELECT COUNT(*) FROM fichas WHERE proximaVisita IS NOT NULL AND proximaVisita <= :limite")
    suspend fun cuantasVencidas(limite: String): Int

    @Query("SELECT * FROM fichas WHERE pendiente = 1")
    suspend fun pendientes(): List<FichaLocal>

    @Query("SELECT COUNT(*) FROM fichas WHERE pendiente = 1")
    suspend fun cuantasPendientes(): Int

    @Query("UPDATE fichas SET pendiente = 0 WHERE uuid = :uuid")
    suspend fun marcarSincronizada(uuid: String)

    @Query("SELECT * FROM fichas WHERE uuid = :uuid") suspend fun porUuid(uuid: String): FichaLocal?
    @Query("SELECT * FROM fichas ORDER BY ultimaVisita DESC, apellidos ASC LIMIT :n") suspend fun recientes(n: Int): List<FichaLocal>
    @Query("SELECT * FROM fichas WHERE pendienteUbicacion = 1") suspend fun ubicacionesPendientes(): List<FichaLocal>
    @Query("UPDATE fichas SET pendienteUbicacion = 0 WHERE uuid = :uuid") suspend fun ubicacionEnviada(uuid: String)

    /** Sobrescribe lat/lng de la ficha. [pendiente] marca que también falta subir. */
    @Query("UPDATE fichas SET lat = :lat, lng = :lng, pendienteUbicacion = :pendiente WHERE uuid = :uuid")
    suspend fun ponerUbicacion(uuid: String, lat: Double, lng: Double, pendiente: Boolean = false)
    @Query("SELECT COUNT(*) FROM fichas") suspend fun total(): Int
    @Query("DELETE FROM fichas") suspend fun borrarTodo()
    /**
     * Keeps rows with pendiente = 1 or ubicacionPendiente = 1 so unsynced local changes survive
     * clearing the copy.
     */
    @Query("DELETE FROM fichas WHERE pendiente = 0 AND ubicacionPendiente = 0") suspend fun borrarCopia()
    /** Asigna el número de la ficha. */
    @Query("UPDATE fichas SET numero = :numero WHERE uuid = :uuid") suspend fun asignarNumero(uuid: String, numero: String)
}
