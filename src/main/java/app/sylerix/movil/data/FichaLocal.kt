/*
 * Holds one locally stored record as an immutable data class; every field except uuid has a
 * default, so a record can be built from uuid alone.
 */
package app.sylerix.movil.data

/**
 * Coordinates may be null, text fields default to empty strings, vivJson defaults to an empty JSON
 * object, and the three pending flags start false.
 */
data class FichaLocal(
    val uuid: String,
    val fichaNo: String = "",
    val barrio: String = "",
    val calle: String = "",
    val casaNo: String = "",
    val referencia: String = "",
    val telefono: String = "",
    val apodo: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val dentroSector: Boolean = true,
    val vivJson: String = "{}",
    val vivPuntuacion: Int? = null,
    val vivCualificacion: String = "",
    val openingDate: String = "",
    val updateDate: String = "",
    val ultimaVisita: String? = null,
    val origen: String = "copia",
    val pendiente: Boolean = false,
    val ubicacionPendiente: Boolean = false,
    val edicionPendiente: Boolean = false,
    val creadaEn: Long = 0L
)
