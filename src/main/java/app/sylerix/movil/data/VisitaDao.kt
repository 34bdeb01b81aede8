package app.sylerix.movil.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VisitaDao {
    /**
     * Saving a row whose primary key already exists overwrites it, including its pendiente
     * flag.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun guardar(v: VisitaLocal)

    @Query("SELECT COUNT(*) FROM visitas WHERE pendiente = 1")
    suspend fun cuantasPendientes(): Int

    @Query("SELECT * FROM visitas WHERE pendiente = 1")
    suspend fun pendientes(): List<VisitaLocal>

    /**
     * An unknown uuid updates nothing and raises no error.
     */
    @Query("UPDATE visitas SET pendiente = 0 WHERE uuid = :uuid")
    suspend fun marcarSincronizada(uuid: String)

    // Vacía la copia local de visitas del dispositivo.
    @Query("DELETE FROM visitas")
    suspend fun borrarTodo()
}
