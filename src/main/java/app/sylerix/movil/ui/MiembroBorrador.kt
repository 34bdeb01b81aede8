package app.sylerix.movil.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

/** Estado de un miembro en captura, identificado por un `uuid` aleatorio. */
class MiembroBorrador {
    val uuid: String = UUID.randomUUID().toString()

    var nombre by mutableStateOf("")
    var cedula by mutableStateOf("")
    var nacimiento by mutableStateOf("")
    /**
     * Defaults to "M", so sexo is never empty, unlike the other text fields.
     */
    var sexo by mutableStateOf("M")
    var parentesco by mutableStateOf("")
    var estadoCivil by mutableStateOf("")
    var escolaridad by mutableStateOf("")
    /**
     * Starts false, and this class does not tie it to sexo.
     */
    var embarazada by mutableStateOf(false)

    /** Listas vacías = no se registra patología/riesgo. */
    val patologias = mutableStateListOf<String>()
    val riesgos = mutableStateListOf<String>()
}
