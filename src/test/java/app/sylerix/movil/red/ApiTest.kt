package app.sylerix.movil.red

import app.sylerix.movil.seguridad.Fernet
import com.macasaet.fernet.Key
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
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

    @Test fun sobreQueNoSeAbre() {
        // Un relé que contesta con un sobre cerrado con otra llave.
        val otra = Key.generateKey().serialise()
        val rele = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        rele.createContext("/consulta") { ex ->
            val cuerpo = JSONObject().put("ok", true).put("sobre", Fernet.cifrar(otra, "{}")).toString().toByteArray()
            ex.sendResponseHeaders(200, cuerpo.size.toLong())
            ex.responseBody.use { it.write(cuerpo) }
        }
        rele.start()
        try {
            val api = Api({ "" }, { "http://127.0.0.1:${rele.address.port}" }, { "t" }, { llave })
            assertEquals(-2, api.canal(JSONObject().put("accion", "buscar")).codigo)
        } finally {
            rele.stop(0)
        }
    }

    /** Un puerto de loopback donde nadie escucha. */
    private fun puertoCerrado() = ServerSocket(0).use { it.localPort }
}
