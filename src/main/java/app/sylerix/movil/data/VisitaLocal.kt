package app.sylerix.movil.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Visita domiciliaria dentro de la ficha de un miembro. Todo lo que no venga
 * informado queda vacío; una visita nueva queda pendiente por defecto.
 */
@Entity(tableName = "visitas")
data class VisitaLocal(
    @PrimaryKey val uuid: String,
    val fichaUuid: String,
    val miembroUuid: String = "",
    val fecha: String = "",
    val motivo: String = "",
    val problemas: String = "",
    val acciones: String = "",
    val proximaFecha: String = "",
    val persona: String = "",
    val taSis: String = "",
    val taDia: String = "",
    val fc: String = "",
    val fr: String = "",
    val temp: String = "",
    val spo2: String = "",
    val glicemia: String = "",
    val peso: String = "",
    val pendiente: Boolean = true,
)
