package app.sylerix.movil.seguridad

import com.macasaet.fernet.Key
import com.macasaet.fernet.StringValidator
import com.macasaet.fernet.Token

/** Sobres Fernet (la librería hace el cifrado). La llave es Base64 URL-safe de 32 bytes. */
object Fernet {
    // The library's default validator: UTF-8 text and its default time-to-live.
    private val validador = object : StringValidator {}

    /** Cifra el texto y devuelve el token. */
    fun cifrar(llave: String, texto: String): String =
        Token.generate(Key(llave), texto).serialise()

    /** Abre el token. A wrong key, altered or expired token throws. */
    fun descifrar(llave: String, token: String): String =
        Token.fromString(token).validateAndDecrypt(Key(llave), validador)
}
