/*
 * STAND-IN: sustituto de los dos servidores externos de la app, que aqui no se pueden tener,
 * el del club (club.php) y el de competiciones (server.php). Un servidor HTTP del JDK en
 * 127.0.0.1, en un puerto efimero, que calcula cada respuesta a partir de stubs/datos.json.
 * Lo arrancan los tests y el arranque (StartApp). Lo desconocido recibe una respuesta vacia.
 */
package es.quadedex.webapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidoresStub {
    private static HttpServer server;
    private static JSONObject datos;

    /** Arranca el servidor (una vez) y apunta a el las dos direcciones de la app. */
    public static synchronized void arranca() throws IOException, JSONException {
        if (server == null) {
            datos = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/datos.json")),
                    StandardCharsets.UTF_8));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/tuclub/club.php", ex -> responde(ex, true));
            server.createContext("/ncompeticiones/server.php", ex -> responde(ex, false));
            server.start();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("tuclub.club.url", base + "/tuclub/club.php?");
        System.setProperty("tuclub.competiciones.url", base + "/ncompeticiones/server.php?");
    }

    private static void responde(HttpExchange ex, boolean club) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String par : (query == null ? "" : query).split("&")) {
            String[] kv = par.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String body;
        try {
            body = club ? club(p) : competiciones(p);
        } catch (JSONException | RuntimeException e) {
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Lee el id del club del token de MainActivity.makeToken: cada cifra va sumada a una clave que avanza. */
    static String clubDeToken(String token) {
        int key = token.charAt(0) - '0';
        int key2 = (token.charAt(1) - '0' - key + 10) % 10;
        StringBuilder id = new StringBuilder();
        for (int i = 2; i < token.length() - 1; i++) {
            id.append((char) ('0' + (token.charAt(i) - '0' - key + 10) % 10));
            key = (key + key2) % 10;
        }
        return id.toString();
    }

    static String club(Map<String, String> p) throws JSONException {
        String id = clubDeToken(p.get("id"));
        JSONObject c = datos.getJSONObject("clubs").optJSONObject(id);
        if (c == null) return "";
        switch (p.get("action")) {
            case "getConfig":
                JSONObject r = new JSONObject().put("id", id);
                for (String k : new String[]{"name", "url", "ntctipo", "verconf", "verinfo", "verntc"})
                    r.put(k, c.opt(k));
                return r.toString();
            case "getInfo":
                return c.optString("info");
            case "getNoticias":
                return c.optString("noticias");
        }
        return "";
    }

    static String competiciones(Map<String, String> p) throws JSONException {
        if (!datos.getString("temporada").equals(p.get("tmp"))) return "";
        JSONObject cmp = competicion(p.get("cmp"));
        Object r = null;
        switch (p.get("action")) {
            case "getClub":
                r = getClub(p.get("id"));
                break;
            case "getEncuentrosEquipo":
                r = getEncuentrosEquipo(p.get("id"));
                break;
            case "getEncuentro":
                r = getEncuentro(p.get("cod"));
                break;
            case "listJornadas":
                JSONArray lista = new JSONArray();
                for (int j = 1; cmp != null && j <= cmp.getJSONArray("jornadas").length(); j++)
                    lista.put(new JSONObject().put("jornada", j).put("fecha", jornada(cmp, j).getString("fecha")));
                r = cmp == null ? null : new JSONObject().put("jornadaActual", cmp.getInt("actual")).put("jornadas", lista);
                break;
            case "getEquipo":
                r = cmp == null || !contiene(cmp.getJSONArray("equipos"), p.get("id")) ? null : equipo(p.get("id"));
                break;
            case "getEstadisticas":
                r = cmp == null ? null : estadisticas(cmp);
                break;
            default: // acciones de una jornada
                int jor = "undefined".equals(p.get("jor")) && cmp != null ? cmp.getInt("actual") : Integer.parseInt(p.get("jor"));
                JSONObject jornada = jornada(cmp, jor);
                if (jornada == null) return "";
                JSONArray partidos = jornada.getJSONArray("partidos");
                if (p.get("action").equals("getResultados")) {
                    JSONArray res = new JSONArray();
                    for (int i = 0; i < partidos.length(); i++) res.put(partido(jor, partidos.getJSONObject(i)));
                    r = res;
                } else if (p.get("action").equals("getFechaJornada")) {
                    r = new JSONObject().put("jornada", jor).put("fecha", jornada.getString("fecha"));
                } else if (p.get("action").equals("getClasificacion")) {
                    r = clasificacion(cmp, jor);
                } else if (p.get("action").equals("getActa")) {
                    for (int i = 0; i < partidos.length(); i++) {
                        JSONObject pt = partidos.getJSONObject(i);
                        if (pt.getString("local").equals(p.get("idl")) && pt.getString("visitante").equals(p.get("idv")))
                            r = partido(jor, pt).put("fecha", jornada.getString("fecha"));
                    }
                }
        }
        return r == null ? "" : r.toString();
    }

    static JSONObject competicion(String cod) throws JSONException {
        JSONArray cmps = datos.getJSONArray("competiciones");
        for (int i = 0; i < cmps.length(); i++)
            if (String.valueOf(cmps.getJSONObject(i).getInt("cod")).equals(cod)) return cmps.getJSONObject(i);
        return null;
    }

    static JSONObject jornada(JSONObject cmp, int jor) throws JSONException {
        if (cmp == null || jor < 1 || jor > cmp.getJSONArray("jornadas").length()) return null;
        return cmp.getJSONArray("jornadas").getJSONObject(jor - 1);
    }

    static boolean contiene(JSONArray lista, String valor) throws JSONException {
        for (int i = 0; i < lista.length(); i++) if (lista.getString(i).equals(valor)) return true;
        return false;
    }

    static JSONObject equipo(String id) throws JSONException {
        JSONObject eq = datos.getJSONObject("equipos").optJSONObject(id);
        if (eq == null) return null;
        String club = eq.getString("club");
        return new JSONObject().put("id", id).put("nombre", eq.getString("nombre")).put("idClub", club)
                .put("club", datos.getJSONObject("clubs").getJSONObject(club).getString("name"));
    }

    /** Un encuentro como lo lee la app: jornada en texto, ids de equipo y de club, nombres y resultado. */
    static JSONObject partido(int jor, JSONObject pt) throws JSONException {
        JSONObject local = equipo(pt.getString("local")), visitante = equipo(pt.getString("visitante"));
        return new JSONObject().put("jornada", String.valueOf(jor)).put("hora", pt.getString("hora"))
                .put("idLocal", local.getString("id")).put("idVisitante", visitante.getString("id"))
                .put("idClubLocal", local.getString("idClub")).put("idClubVisitante", visitante.getString("idClub"))
                .put("nomLocal", local.getString("nombre")).put("nomVisitante", visitante.getString("nombre"))
                .put("resLocal", pt.getString("resLocal")).put("resVisitante", pt.getString("resVisitante"))
                .put("codInfo", pt.getString("codInfo"));
    }

    static JSONObject getClub(String id) throws JSONException {
        JSONObject c = datos.getJSONObject("clubs").optJSONObject(id);
        if (c == null) return null;
        JSONArray equipos = new JSONArray();
        JSONArray ids = datos.getJSONObject("equipos").names();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject eq = equipo(ids.getString(i));
            if (!eq.getString("idClub").equals(id)) continue;
            JSONArray cmps = new JSONArray();
            for (int j = 0; j < datos.getJSONArray("competiciones").length(); j++) {
                JSONObject cmp = datos.getJSONArray("competiciones").getJSONObject(j);
                if (contiene(cmp.getJSONArray("equipos"), ids.getString(i)))
                    cmps.put(new JSONObject().put("cod", cmp.getInt("cod")).put("nombre", cmp.getString("nombre")));
            }
            equipos.put(eq.put("competiciones", cmps));
        }
        return new JSONObject().put("id", id).put("nombre", c.getString("name")).put("equipos", equipos);
    }

    static JSONArray getEncuentrosEquipo(String id) throws JSONException {
        if (equipo(id) == null) return null;
        JSONArray r = new JSONArray();
        JSONArray cmps = datos.getJSONArray("competiciones");
        for (int i = 0; i < cmps.length(); i++) {
            JSONObject cmp = cmps.getJSONObject(i);
            if (!contiene(cmp.getJSONArray("equipos"), id)) continue;
            JSONArray jornadas = new JSONArray();
            for (int j = 1; j <= cmp.getJSONArray("jornadas").length(); j++) {
                JSONObject jornada = jornada(cmp, j);
                JSONArray partidos = jornada.getJSONArray("partidos");
                for (int k = 0; k < partidos.length(); k++) {
                    JSONObject pt = partidos.getJSONObject(k);
                    if (pt.getString("local").equals(id) || pt.getString("visitante").equals(id))
                        jornadas.put(partido(j, pt).put("fecha", jornada.getString("fecha")));
                }
            }
            r.put(new JSONObject().put("codCompeticion", cmp.getInt("cod"))
                    .put("nombre", cmp.getString("nombre")).put("jornadas", jornadas));
        }
        return r;
    }

    static JSONObject getEncuentro(String cod) throws JSONException {
        JSONArray cmps = datos.getJSONArray("competiciones");
        for (int i = 0; i < cmps.length(); i++) {
            for (int j = 1; j <= cmps.getJSONObject(i).getJSONArray("jornadas").length(); j++) {
                JSONArray partidos = jornada(cmps.getJSONObject(i), j).getJSONArray("partidos");
                for (int k = 0; k < partidos.length(); k++)
                    if (partidos.getJSONObject(k).getString("codInfo").equals(cod))
                        return new JSONObject().put("infoGeneral", partidos.getJSONObject(k).optString("info"))
                                .put("num", j);
            }
        }
        return null;
    }

    /** Los partidos con resultado hasta la jornada dada. */
    static List<JSONObject> jugados(JSONObject cmp, int hasta) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (int j = 1; j <= hasta; j++) {
            JSONArray partidos = jornada(cmp, j).getJSONArray("partidos");
            for (int k = 0; k < partidos.length(); k++)
                if (!partidos.getJSONObject(k).getString("resLocal").isEmpty()) r.add(partidos.getJSONObject(k));
        }
        return r;
    }

    /** Tabla hasta la jornada dada: pj, pg, pe, pp, gf, gc y puntos; por puntos y despues diferencia de goles. */
    static JSONArray clasificacion(JSONObject cmp, int hasta) throws JSONException {
        final Map<String, int[]> filas = new LinkedHashMap<>();
        JSONArray equipos = cmp.getJSONArray("equipos");
        for (int i = 0; i < equipos.length(); i++) filas.put(equipos.getString(i), new int[7]);
        for (JSONObject pt : jugados(cmp, hasta)) {
            int gl = pt.getInt("resLocal"), gv = pt.getInt("resVisitante");
            suma(filas.get(pt.getString("local")), gl, gv);
            suma(filas.get(pt.getString("visitante")), gv, gl);
        }
        List<String> orden = new ArrayList<>(filas.keySet());
        orden.sort((a, b) -> {
            int[] x = filas.get(a), y = filas.get(b);
            return x[6] != y[6] ? y[6] - x[6] : (y[4] - y[5]) - (x[4] - x[5]);
        });
        JSONArray tabla = new JSONArray();
        String[] campos = {"pj", "pg", "pe", "pp", "gf", "gc", "puntos"};
        for (int i = 0; i < orden.size(); i++) {
            JSONObject fila = new JSONObject().put("posicion", i + 1).put("id", orden.get(i))
                    .put("nombre", equipo(orden.get(i)).getString("nombre"));
            for (int c = 0; c < campos.length; c++) fila.put(campos[c], filas.get(orden.get(i))[c]);
            tabla.put(fila);
        }
        return tabla;
    }

    private static void suma(int[] fila, int favor, int contra) {
        fila[0]++;
        fila[favor > contra ? 1 : favor == contra ? 2 : 3]++;
        fila[4] += favor;
        fila[5] += contra;
        fila[6] += favor > contra ? 3 : favor == contra ? 1 : 0;
    }

    /** Partidos jugados, goles y victorias locales, empates y victorias visitantes. */
    static JSONObject estadisticas(JSONObject cmp) throws JSONException {
        int[] e = new int[5];
        for (JSONObject pt : jugados(cmp, cmp.getJSONArray("jornadas").length())) {
            int gl = pt.getInt("resLocal"), gv = pt.getInt("resVisitante");
            e[0]++;
            e[1] += gl + gv;
            e[gl > gv ? 2 : gl == gv ? 3 : 4]++;
        }
        return new JSONObject().put("partidos", e[0]).put("goles", e[1])
                .put("victoriasLocal", e[2]).put("empates", e[3]).put("victoriasVisitante", e[4]);
    }
}
