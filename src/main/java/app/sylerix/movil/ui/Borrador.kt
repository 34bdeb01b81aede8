package app.sylerix.movil.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

/** Datos del hogar en captura, identificados por un `uuid` aleatorio. */
class Borrador {
    /**
     * Set once when the draft is created, so every new Borrador gets a different uuid.
     */
    val uuid: String = UUID.randomUUID().toString()

    var barrio by mutableStateOf("")
    var calle by mutableStateOf("")
    var casaNo by mutableStateOf("")
    var referencia by mutableStateOf("")
    var telefono by mutableStateOf("")   // teléfono de contacto del hogar
    var apodo by mutableStateOf("")

    /** Coordenadas del hogar. Opcionales. */
    var lat by mutableStateOf<Double?>(null)
    var lng by mutableStateOf<Double?>(null)

    /** Precisión GPS (metros) del punto capturado. */
    var precision by mutableStateOf<Float?>(null)

    /** Cuestionario de vivienda. */
    val vivienda = mutableStateMapOf<String, String>()

    /**
     * Starts empty, and each member carries its own uuid apart from the household's.
     */
    val miembros = mutableStateListOf<MiembroBorrador>()
}
