package app.sylerix.movil.data

/**
 * Miembro del núcleo familiar guardado localmente, ligado a su ficha por
 * `fichaUuid`. Las colecciones se guardan como JSON en columna
 * (`patologiasJson`, `riesgosJson`).
 */
data class MiembroLocal(
    val uuid: String,
    val fichaUuid: String,
    val name: String = "",
    /** Nombre normalizado, usado para comparar miembros en lugar del nombre crudo. */
    val nameNorm: String = "",
    val cedula: String = "",
    val birthDate: String = "",
    val sexo: String = "M",
    val parentesco: String = "",
    val estadoCivil: String = "",
    val escolaridad: String = "",
    val nacionalidad: String = "Dominicana",
    val grupo: String = "I",
    val embarazada: Boolean = false,
    val patologiasJson: String = "[]",
    val riesgosJson: String = "[]",
    /** Creado localmente, no confirmado aún por backend. */
    val pendiente: Boolean = false,
    /**
     * Edición local pendiente de un miembro. [cambiosPendientes] guarda los
     * cambios como objeto JSON {campo:valor}.
     */
    val edicionPendiente: Boolean = false,
    val cambiosPendientes: String = "{}"
)
