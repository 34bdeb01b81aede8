package app.sylerix.movil.seguridad

import com.macasaet.fernet.Key
import com.macasaet.fernet.StringValidator
import com.macasaet.fernet.Token
import java.time.Duration

/** Sobres Fernet (la librería hace el cifrado). La llave es Base64 URL-safe de 32 bytes. */
object Fernet {
    // UTF-8 text of any age and clock skew, as the phone's and the UNAP computer's clocks may
    // differ. A thousand years stands for no limit: Instant's range allows no "forever".
    private val validador = object : StringValidator {
        override fun getTimeToLive() = Duration.ofDays(365_000)
        override fun getMaxClockSkew() = Duration.ofDays(365_000)
    }

    /** Cifra el texto y devuelve el token. */
    fun cifrar(llave: String, texto: String): String =
        Token.generate(Key(llave), texto).serialise()

    /** Abre el token. A wrong key or altered token throws. */
    fun descifrar(llave: String, token: String): String =
        Token.fromString(token).validateAndDecrypt(Key(llave), validador)
}
