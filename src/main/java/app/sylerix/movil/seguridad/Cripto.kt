package app.sylerix.movil.seguridad

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** AES-GCM y PBKDF2 sobre javax.crypto. */
object Cripto {
    private const val IV = 12
    private const val TAG_BITS = 128
    private val azar = SecureRandom()

    /** Cifra con AES/GCM; la salida es IV (12 bytes) + texto cifrado con su etiqueta. */
    fun gcmCifrar(llave: ByteArray, datos: ByteArray): ByteArray {
        val iv = ByteArray(IV).also { azar.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(llave, "AES"), GCMParameterSpec(TAG_BITS, iv))
        return iv + c.doFinal(datos)
    }

    /** Inverso de [gcmCifrar]. A wrong key or altered value throws (AEADBadTagException). */
    fun gcmDescifrar(llave: ByteArray, datos: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(llave, "AES"), GCMParameterSpec(TAG_BITS, datos, 0, IV))
        return c.doFinal(datos, IV, datos.size - IV)
    }

    /** PBKDF2WithHmacSHA256, 100 000 vueltas, 32 bytes. El servidor de la UNAP deriva lo mismo. */
    fun pbkdf2(texto: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(texto.toCharArray(), salt, 100_000, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }
}
