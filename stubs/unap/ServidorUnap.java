// Sustituto del programa de escritorio de la UNAP (su API de red local) y del relé, juntos en un solo servidor local.
package unap;

import com.macasaet.fernet.Key;
import com.macasaet.fernet.StringValidator;
import com.macasaet.fernet.Token;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datos en memoria cargados de semilla.json. En la semilla, un `update_date` numérico son
 * días antes de hoy, para que la ficha siga "vencida" o "reciente" sea cual sea la fecha.
 */
public class ServidorUnap {

    public volatile boolean desconectada;
    public volatile boolean anunciarIpLocal = true;
    public final Map<String, JSONObject> fichas = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<JSONObject> visitas = Collections.synchronizedList(new ArrayList<>());

    private static final String LETRAS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Pattern RUTA_UUID =
        Pattern.compile("^/api/movil/(ficha/[^/]+/editar|miembro/[^/]+/editar|ficha/[^/]+/ubicacion)$");

    /** Abre un sobre sea cual sea su edad o el desfase de los relojes. */
    private static final StringValidator SIN_CADUCIDAD = new StringValidator() {
        public TemporalAmount getTimeToLive() { return Duration.ofDays(365_000); }
        public TemporalAmount getMaxClockSkew() { return Duration.ofDays(365_000); }
    };

    private final SecureRandom azar = new SecureRandom();
    private final Map<String, String> llaves = new HashMap<>();   // token del dispositivo → llave Fernet
    private JSONObject config;
    private JSONObject sector;
    private volatile String codigo;
    private volatile String llavePendiente;
    private HttpServer http;

    /** Una respuesta: código HTTP y cuerpo. */
    private record Resp(int codigo, JSONObject json) {}

    public static ServidorUnap iniciar() {
        try {
            ServidorUnap s = new ServidorUnap();
            s.cargarSemilla();
            s.nuevoCodigo();
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.http.createContext("/", s::atender);
            s.http.start();
            return s;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String codigo() {
        return codigo;
    }

    /** El texto del QR que muestra la computadora: el código, su dirección y la llave del sobre. */
    public synchronized String qr() throws JSONException {
        return new JSONObject().put("codigo", codigo).put("srv", url()).put("llave", llavePendiente).toString();
    }

    /** Un código nuevo, con la llave del sobre que recibirá quien lo use. */
    private void nuevoCodigo() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(LETRAS.charAt(azar.nextInt(LETRAS.length())));
        llavePendiente = Key.generateKey(azar).serialise();
        codigo = sb.toString();
        System.out.println("Código de vinculación: " + codigo);
    }

    public void detener() {
        http.stop(0);
    }

    // ——— Carga ———

    private void cargarSemilla() throws Exception {
        JSONObject semilla;
        try (InputStream in = ServidorUnap.class.getResourceAsStream("semilla.json")) {
            semilla = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        config = semilla.getJSONObject("config");
        sector = semilla.getJSONObject("sector");
        JSONArray arr = semilla.getJSONArray("fichas");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject f = arr.getJSONObject(i);
            Object fecha = f.opt("update_date");
            if (fecha instanceof Number) {
                f.put("update_date", LocalDate.now().minusDays(((Number) fecha).longValue()).toString());
            }
            guardarFicha(f);
        }
    }

    // ——— HTTP ———

    private void atender(HttpExchange ex) {
        Resp r;
        try {
            r = rutear(ex);
        } catch (Exception e) {
            r = error(400, "Petición inválida: " + e.getMessage());
        }
        try {
            byte[] cuerpo = r.json().toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(r.codigo(), cuerpo.length);
            ex.getResponseBody().write(cuerpo);
        } catch (Exception ignorada) {
            // el cliente se fue
        } finally {
            ex.close();
        }
    }

    private Resp rutear(HttpExchange ex) throws Exception {
        if (desconectada) return error(503, "La UNAP no está conectada");
        String ruta = ex.getRequestURI().getPath();
        String metodo = ex.getRequestMethod();
        boolean post = metodo.equals("POST");

        if (post && ruta.equals("/vincular")) return vincularRelay(cuerpo(ex));
        if (post && ruta.equals("/api/movil/vincular-codigo")) return vincularLan(cuerpo(ex));
        if (post && ruta.equals("/consulta")) return consulta(cuerpo(ex));

        if (!ruta.startsWith("/api/movil/")) return error(404, "Acción desconocida");
        String token = ex.getRequestHeaders().getFirst("X-Movil-Token");
        if (token == null || !llaves.containsKey(token)) return error(401, "Dispositivo no vinculado");

        if (metodo.equals("GET") && ruta.equals("/api/movil/config")) {
            return new Resp(200, new JSONObject().put("ok", true).put("config", config));
        }
        if (metodo.equals("GET") && ruta.equals("/api/movil/fichas")) {
            return ejecutar("fichas", new JSONObject().put("desde", parametro(ex, "desde")));
        }
        if (post && ruta.equals("/api/movil/buscar")) return ejecutar("buscar", cuerpo(ex));
        if (post && ruta.equals("/api/movil/sync")) return ejecutar("sync", cuerpo(ex));
        Matcher m = RUTA_UUID.matcher(ruta);
        if (post && m.matches()) {
            String[] partes = m.group(1).split("/");   // [ficha|miembro, uuid, editar|ubicacion]
            String accion = partes[2].equals("ubicacion") ? "ubicacion"
                : partes[0].equals("miembro") ? "editar_miembro" : "editar";
            return ejecutar(accion, cuerpo(ex).put("uuid", partes[1]));
        }
        return error(404, "Acción desconocida");
    }

    private static JSONObject cuerpo(HttpExchange ex) throws Exception {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return s.isBlank() ? new JSONObject() : new JSONObject(s);
    }

    private static String parametro(HttpExchange ex, String nombre) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return "";
        for (String par : q.split("&")) {
            String[] kv = par.split("=", 2);
            if (kv[0].equals(nombre) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    private static Resp error(int codigo, String texto) {
        return new Resp(codigo, new JSONObject(Map.of("ok", false, "error", texto)));
    }

    // ——— Vinculación ———

    /** Gasta el código si es el vigente y da de alta al dispositivo; null si no vale. */
    private synchronized String[] emparejar(String cod) {
        if (cod == null || !cod.equals(codigo)) return null;
        String llave = llavePendiente;
        String token = hex(24);
        llaves.put(token, llave);
        nuevoCodigo();
        return new String[] {llave, token};
    }

    private Resp vincularRelay(JSONObject p) throws JSONException {
        String[] par = emparejar(p.optString("codigo"));
        if (par == null) return error(403, "Código inválido o ya usado");
        JSONObject r = new JSONObject().put("ok", true).put("llave", par[0]).put("token", par[1])
            .put("config", config);
        if (anunciarIpLocal) r.put("ip_local", url());
        return new Resp(200, r);
    }

    private Resp vincularLan(JSONObject p) throws Exception {
        String cod = p.optString("codigo");
        String[] par = emparejar(cod);
        if (par == null) return error(403, "Código inválido o ya usado");
        byte[] salt = new byte[16];
        azar.nextBytes(salt);
        // Misma derivación que el teléfono: PBKDF2-HMAC-SHA256, 100 000 vueltas, 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(cod.toCharArray(), salt, 100_000, 256);
        byte[] derivada = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Key llaveCodigo = new Key(Base64.getUrlEncoder().encodeToString(derivada));
        return new Resp(200, new JSONObject().put("ok", true)
            .put("salt", aHex(salt))
            .put("llave_cifrada", Token.generate(azar, llaveCodigo, par[0]).serialise())
            .put("token", par[1])
            .put("config", config));
    }

    // ——— Relé ———

    private Resp consulta(JSONObject p) throws JSONException {
        String llave;
        synchronized (this) { llave = llaves.get(p.optString("dispositivo")); }
        if (llave == null) return error(401, "Dispositivo no vinculado");
        Key key = new Key(llave);
        JSONObject peticion;
        try {
            String plano = Token.fromString(p.optString("sobre")).validateAndDecrypt(key, SIN_CADUCIDAD);
            peticion = new JSONObject(plano);
        } catch (Exception e) {
            return error(400, "No se pudo abrir el sobre");
        }
        JSONObject respuesta = ejecutar(peticion.optString("accion"), peticion).json();
        if (anunciarIpLocal) respuesta.put("ip_local", url());
        return new Resp(200, new JSONObject().put("ok", true)
            .put("sobre", Token.generate(azar, key, respuesta.toString()).serialise()));
    }

    // ——— Acciones (iguales por red local y por el relé) ———

    private synchronized Resp ejecutar(String accion, JSONObject p) throws JSONException {
        switch (accion) {
            case "buscar": return buscar(p);
            case "fichas": return listarFichas(p.optString("desde"));
            case "sync": return sync(p);
            case "editar": return editarFicha(p);
            case "editar_miembro": return editarMiembro(p);
            case "ubicacion": return ubicacion(p);
            default: return error(404, "Acción desconocida");
        }
    }

    private Resp buscar(JSONObject p) throws JSONException {
        String cedula = soloDigitos(p.optString("cedula"));
        String nombre = normaliza(p.optString("nombre").trim());
        JSONArray halladas = new JSONArray();
        for (JSONObject f : fichas.values()) {
            JSONArray ms = f.getJSONArray("miembros");
            for (int i = 0; i < ms.length(); i++) {
                JSONObject m = ms.getJSONObject(i);
                boolean coincide = !cedula.isEmpty() ? cedula.equals(soloDigitos(m.optString("cedula")))
                    : !nombre.isEmpty() && normaliza(m.optString("name")).contains(nombre);
                if (coincide) { halladas.put(f); break; }
            }
        }
        return new Resp(200, new JSONObject().put("ok", true).put("fichas", halladas));
    }

    private Resp listarFichas(String desde) throws JSONException {
        JSONArray lista = new JSONArray();
        for (JSONObject f : fichas.values()) {
            if (desde.isEmpty() || f.optString("update_date").compareTo(desde) >= 0) lista.put(f);
        }
        return new Resp(200, new JSONObject().put("ok", true).put("fichas", lista));
    }

    private Resp sync(JSONObject p) throws JSONException {
        JSONArray resultados = new JSONArray();
        JSONArray llegadas = p.optJSONArray("fichas");
        for (int i = 0; llegadas != null && i < llegadas.length(); i++) {
            JSONObject f = new JSONObject(llegadas.getJSONObject(i).toString());
            JSONObject previa = fichas.get(f.getString("uuid"));
            f.put("ficha_no", previa != null ? previa.optString("ficha_no") : siguienteNumero());
            if (previa != null && !f.has("ultima_visita")) f.put("ultima_visita", previa.opt("ultima_visita"));
            f.put("update_date", LocalDate.now().toString());
            guardarFicha(f);
            resultados.put(new JSONObject().put("uuid", f.getString("uuid")).put("ficha_no", f.getString("ficha_no")));
        }
        JSONArray registradas = new JSONArray();
        JSONArray vs = p.optJSONArray("visitas");
        for (int i = 0; vs != null && i < vs.length(); i++) {
            JSONObject v = vs.getJSONObject(i);
            String uuid = v.getString("uuid");
            if (visitas.stream().noneMatch(x -> x.optString("uuid").equals(uuid))) {
                visitas.add(v);
                JSONObject f = fichas.get(v.optString("ficha_uuid"));
                String fecha = v.optString("fecha");
                if (f != null && fecha.compareTo(f.optString("ultima_visita")) > 0) f.put("ultima_visita", fecha);
            }
            registradas.put(new JSONObject().put("uuid", uuid));
        }
        return new Resp(200, new JSONObject().put("ok", true).put("resultados", resultados).put("visitas", registradas));
    }

    private Resp editarFicha(JSONObject p) throws JSONException {
        JSONObject f = fichas.get(p.optString("uuid"));
        if (f == null) return error(404, "Ficha no encontrada");
        for (Iterator<String> it = p.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("uuid") && !k.equals("accion") && !k.equals("miembros")) f.put(k, p.get(k));
        }
        puntuarVivienda(f);
        return new Resp(200, new JSONObject().put("ok", true).put("viv_cualificacion", f.optString("viv_cualificacion")));
    }

    private Resp editarMiembro(JSONObject p) throws JSONException {
        String uuid = p.optString("uuid");
        for (JSONObject f : fichas.values()) {
            JSONArray ms = f.getJSONArray("miembros");
            for (int i = 0; i < ms.length(); i++) {
                JSONObject m = ms.getJSONObject(i);
                if (!m.optString("uuid").equals(uuid)) continue;
                for (Iterator<String> it = p.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!k.equals("uuid") && !k.equals("accion")) m.put(k, p.get(k));
                }
                prepararMiembro(m);
                return new Resp(200, new JSONObject().put("ok", true).put("grupo", m.getString("grupo")));
            }
        }
        return error(404, "Miembro no encontrado");
    }

    private Resp ubicacion(JSONObject p) throws JSONException {
        JSONObject f = fichas.get(p.optString("uuid"));
        if (f == null) return error(404, "Ficha no encontrada");
        f.put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng"));
        boolean dentro = dentroSector(f);
        f.put("dentro_sector", dentro ? 1 : 0);
        return new Resp(200, new JSONObject().put("ok", true).put("dentro_sector", dentro));
    }

    // ——— Reglas de la UNAP ———

    /** Guarda la ficha con sus miembros y recalcula lo que calcula la UNAP. */
    private void guardarFicha(JSONObject f) throws JSONException {
        JSONArray ms = f.optJSONArray("miembros");
        if (ms == null) f.put("miembros", ms = new JSONArray());
        for (int i = 0; i < ms.length(); i++) prepararMiembro(ms.getJSONObject(i));
        f.put("dentro_sector", dentroSector(f) ? 1 : 0);
        puntuarVivienda(f);
        fichas.put(f.getString("uuid"), f);
    }

    /** `embarazada` pasa a 1/0, y se calcula el grupo. */
    private void prepararMiembro(JSONObject m) throws JSONException {
        boolean embarazada = m.optInt("embarazada") == 1 || m.optBoolean("embarazada");
        m.put("embarazada", embarazada ? 1 : 0);
        JSONArray riesgos = m.optJSONArray("riesgos");
        JSONArray patologias = m.optJSONArray("pathologies");
        if (riesgos == null) m.put("riesgos", riesgos = new JSONArray());
        if (patologias == null) m.put("pathologies", patologias = new JSONArray());
        m.put("grupo", grupo(riesgos, patologias, embarazada));
    }

    /** Como Reglas.grupoDispensarial. */
    private String grupo(JSONArray riesgos, JSONArray patologias, boolean embarazada) throws JSONException {
        JSONArray catalogo = config.optJSONArray("riesgos");
        for (int i = 0; i < riesgos.length(); i++) {
            for (int j = 0; catalogo != null && j < catalogo.length(); j++) {
                JSONObject c = catalogo.getJSONObject(j);
                if (c.optString("name").equals(riesgos.optString(i)) && c.optString("grupo", "II").equals("IV")) return "IV";
            }
        }
        if (patologias.length() > 0) return "III";
        if (riesgos.length() == 0 && !embarazada) return "I";
        return "II";
    }

    /** Como Reglas.puntuacionVivienda: Buena ≥75, Regular ≥50, Mala. */
    private void puntuarVivienda(JSONObject f) throws JSONException {
        JSONArray campos = config.optJSONArray("viv_campos");
        int total = 0;
        boolean encontrado = false;
        for (int i = 0; campos != null && i < campos.length(); i++) {
            JSONArray campo = campos.getJSONArray(i);
            String valor = f.optString(campo.getString(0));
            JSONArray opciones = campo.getJSONArray(2);
            for (int j = 0; j < opciones.length(); j++) {
                if (opciones.getJSONArray(j).getString(0).equals(valor)) {
                    total += opciones.getJSONArray(j).getInt(1);
                    encontrado = true;
                    break;
                }
            }
        }
        f.put("viv_puntuacion", encontrado ? total : JSONObject.NULL);
        f.put("viv_cualificacion", !encontrado ? "" : total >= 75 ? "Buena" : total >= 50 ? "Regular" : "Mala");
    }

    /** Una ficha sin coordenadas cuenta como dentro. */
    private boolean dentroSector(JSONObject f) throws JSONException {
        if (f.isNull("lat") || f.isNull("lng")) return true;
        double lat = f.getDouble("lat"), lng = f.getDouble("lng");
        return lat >= sector.getDouble("lat_min") && lat <= sector.getDouble("lat_max")
            && lng >= sector.getDouble("lng_min") && lng <= sector.getDouble("lng_max");
    }

    private String siguienteNumero() {
        int mayor = 0;
        for (JSONObject f : fichas.values()) {
            String n = f.optString("ficha_no");
            if (n.matches("\\d+")) mayor = Math.max(mayor, Integer.parseInt(n));
        }
        return String.valueOf(mayor + 1);
    }

    // ——— Utilidades ———

    private static String soloDigitos(String s) {
        return s.replaceAll("\\D", "");
    }

    private static String normaliza(String s) {
        return Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{Mn}+", "");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        azar.nextBytes(b);
        return aHex(b);
    }

    private static String aHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
