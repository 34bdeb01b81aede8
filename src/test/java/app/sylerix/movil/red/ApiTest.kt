package app.sylerix.movil.red

import app.sylerix.movil.seguridad.Fernet
import com.macasaet.fernet.Key
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.spec.IvParameterSpec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import unap.ServidorUnap

/** Los dos caminos de la API contra el servidor de prueba: red local primero, luego el canal. */
class ApiTest {
    private val servidor = ServidorUnap.iniciar()
    private val vinculo = Api({ "" }, { servidor.url() }, { "" }, { "" })
        .vincularPorCanal(servidor.codigo(), "prueba").json!!
    private var lan = servidor.url()
    private val llave = vinculo.getString("llave")
    private val ipsAvisadas = mutableListOf<String>()

    // Como la arma Estado: cada petición lee la dirección y las llaves del momento.
    private val api = Api(
        servidor = { lan },
        relay = { servidor.url() },
        token = { vinculo.getString("token") },
        llaveSobre = { llave },
        alSaberIpLocal = { ipsAvisadas += it },
    )

    @After fun detener() = servidor.detener()

    @Test fun redLocalPrimero() {
        val (r, camino) = api.enVivo("buscar", JSONObject().put("cedula", "001-1234567-8"))
        assertEquals("", camino)
        assertTrue(r.ok)
        assertEquals("101", r.json!!.getJSONArray("fichas").getJSONObject(0).getString("ficha_no"))
        // Trabajo 22: la configuración por la red local.
        val config = api.configLan()
        assertTrue(config.ok)
        assertEquals("UNAP Los Almendros", config.json!!.getJSONObject("config").getString("unap_name"))
    }

    @Test fun canalCuandoLaLanNoContesta() {
        lan = "http://127.0.0.1:${puertoCerrado()}"
        val (r, camino) = api.enVivo("buscar", JSONObject().put("nombre", "Luisa"))
        assertEquals("canal", camino)
        assertTrue(r.ok)
        assertEquals("102", r.json!!.getJSONArray("fichas").getJSONObject(0).getString("ficha_no"))
        // La respuesta del canal trae la dirección LAN del compañero.
        assertEquals(listOf(servidor.url()), ipsAvisadas)
    }

    @Test fun sobreDeOtraLlaveNoAbreYUnoViejoSi() {
        // Un relé que contesta con el sobre que la prueba le da.
        var sobre = Fernet.cifrar(Key.generateKey().serialise(), "{}")
        val rele = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        rele.createContext("/consulta") { ex ->
            val cuerpo = JSONObject().put("ok", true).put("sobre", sobre).toString().toByteArray()
            ex.sendResponseHeaders(200, cuerpo.size.toLong())
            ex.responseBody.use { it.write(cuerpo) }
        }
        rele.start()
        try {
            val api = Api({ "" }, { "http://127.0.0.1:${rele.address.port}" }, { "t" }, { llave })
            assertEquals(-2, api.canal(JSONObject().put("accion", "buscar")).codigo)
            // Cerrado con la llave buena hace 10 minutos (relojes distintos): se abre igual.
            sobre = sobreDeHace(600, """{"ok":true}""")
            assertTrue(api.canal(JSONObject().put("accion", "buscar")).ok)
        } finally {
            rele.stop(0)
        }
    }

    /** Un sobre Fernet con la hora de hace [segundos]: versión, hora, IV, cifrado y firma. */
    private fun sobreDeHace(segundos: Long, texto: String): String {
        val k = Key(llave)
        val iv = IvParameterSpec(ByteArray(16).also { SecureRandom().nextBytes(it) })
        val hora = Instant.now().minusSeconds(segundos)
        val cifrado = k.encrypt(texto.toByteArray(), iv)
        val firma = k.sign(0x80.toByte(), hora, iv, cifrado)
        val b = ByteBuffer.allocate(25 + cifrado.size + firma.size)
            .put(0x80.toByte()).putLong(hora.epochSecond).put(iv.iv).put(cifrado).put(firma)
        return Base64.getUrlEncoder().encodeToString(b.array())
    }

    /** Un puerto de loopback donde nadie escucha. */
    private fun puertoCerrado() = ServerSocket(0).use { it.localPort }
}
