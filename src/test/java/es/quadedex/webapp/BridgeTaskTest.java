/*
 * Drives MainActivity's JavaScript bridge the way the page does, with one JSON request per action
 * (inicio, club, jornada, partido, acta, equipo), against the servers that ServidoresStub.arranca
 * starts. Each call goes through App.pide. It clears bridgeReply, calls puente with the callback
 * "respuesta()", idles the main looper until a reply lands and reads the reply back with
 * puenteGet, so requests never overlap. Tests check the reply and the config that
 * getConfigValue("") returns. Between calls they edit activity.config, clubId and preferences to
 * choose which downloads happen.
 */
package es.quadedex.webapp;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTaskTest {
    private static final String INICIO = "{\"action\":\"inicio\"}";
    /**
     * Added to every competition request because ServidoresStub.competiciones answers with an
     * empty body unless tmp equals the season in its data.
     */
    private static final String TMP = "\"tmp\":\"2026/2027\"";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = App.arranca();
    }

    /**
     * Reads the whole config object through getConfigValue with an empty key; the first test shows
     * it equals the getConfig part of the reply.
     */
    private JSONObject configGuardada() throws Exception {
        return new JSONObject(activity.getConfigValue(""));
    }

    @Test
    public void inicioTomaLaConfigDelClubSuInfoYSusNoticias() throws Exception {
        JSONObject reply = App.pide(activity, INICIO);

        assertEquals("ok", reply.getString("status"));
        JSONObject config = reply.getJSONObject("getConfig");
        assertEquals("C.D. Solymar", config.getString("name"));
        assertEquals("html", config.getString("ntctipo"));
        assertEquals(2, config.getInt("verconf"));
        assertEquals(1, config.getInt("verinfo"));
        assertEquals(3, config.getInt("verntc"));
        assertEquals(config.toString(), configGuardada().toString());
        assertEquals("<p>C.D. Solymar, club de futbol base.</p>", App.puente(activity).getInfo());
        assertEquals("<p>Empieza la liga el 6 de septiembre.</p>", App.puente(activity).getNoticias());
    }

    @Test
    public void inicioSoloDescargaLasVersionesQueCambiaron() throws Exception {
        // These equal the versions the club announces (2, 1 and 3, as the first test shows), so
        // inicio finds nothing newer, and the "vieja"/"viejas" preferences prove info and noticias
        // were not downloaded again.
        activity.config.put("verconf", 2).put("verinfo", 1).put("verntc", 3);
        activity.putPref("info", "vieja");
        activity.putPref("noticias", "viejas");

        assertEquals("Tu Club", App.pide(activity, INICIO).getJSONObject("getConfig").getString("name"));
        assertEquals("vieja", App.puente(activity).getInfo());
        assertEquals("viejas", App.puente(activity).getNoticias());

        // Only verinfo now differs (0 against 1), so only info is fetched: noticias keeps "viejas"
        // and the saved verinfo goes up to 1.
        activity.config.put("verinfo", 0);
        App.pide(activity, INICIO);
        assertEquals("<p>C.D. Solymar, club de futbol base.</p>", App.puente(activity).getInfo());
        assertEquals("viejas", App.puente(activity).getNoticias());
        assertEquals(1, configGuardada().getInt("verinfo"));

        // el club anuncia info y noticias nuevas pero no llegan: se queda lo guardado y no la version
        activity.clubId = "2210";
        activity.config.put("verinfo", 0).put("verntc", 0);
        assertEquals("ok", App.pide(activity, INICIO).getString("status"));
        assertEquals("<p>C.D. Solymar, club de futbol base.</p>", App.puente(activity).getInfo());
        assertEquals("viejas", App.puente(activity).getNoticias());
        // A failed download leaves the old version number saved, so the mismatch is still there
        // for a later inicio.
        assertEquals(0, configGuardada().getInt("verinfo"));
        assertEquals(0, configGuardada().getInt("verntc"));
    }

    @Test
    public void respuestasCortasOPeticionesIlegiblesDanError() throws Exception {
        activity.clubId = "999"; // club desconocido: respuesta vacia
        JSONObject reply = App.pide(activity, INICIO);
        assertEquals("error", reply.getString("status"));
        // Even with an error status the reply carries getConfig, here still the default config.
        assertEquals("Tu Club", reply.getJSONObject("getConfig").getString("name"));

        // cmp 999 matches no competition, so the jornada calls get empty bodies and the bridge
        // reports error.
        assertEquals("error", App.pide(activity, "{\"action\":\"jornada\"," + TMP + ",\"cmp\":\"999\"}").getString("status"));
        // A request that is not JSON still comes back as a JSON reply with status error.
        assertEquals("error", App.pide(activity, "no es una peticion").getString("status"));
    }

    @Test
    public void clubRecuerdaLaTemporada() throws Exception {
        JSONObject reply = App.pide(activity, "{\"action\":\"club\"," + TMP + ",\"id\":\"4107\"}");

        assertEquals("ok", reply.getString("status"));
        assertEquals("C.D. Solymar", reply.getJSONObject("getClub").getString("nombre"));
        assertEquals(2, reply.getJSONObject("getClub").getJSONArray("equipos").length());
        assertEquals("2026/2027", configGuardada().getString("tmp"));
    }

    @Test
    public void jornadaDaResultadosFechaYClasificacion() throws Exception {
        JSONObject reply = App.pide(activity, "{\"action\":\"jornada\"," + TMP + ",\"cmp\":\"301\"}");

        assertEquals("ok", reply.getString("status"));
        assertEquals(2, reply.getJSONArray("getResultados").length());
        // One jornada request yields three parts: the results, the round date and the table.
        assertEquals("13/09/2026", reply.getJSONObject("getFechaJornada").getString("fecha"));
        JSONObject primero = reply.getJSONArray("getClasificacion").getJSONObject(0);
        assertEquals("41071", primero.getString("id"));
        // Six points under ServidoresStub's scoring of 3 per win and 1 per draw; its table is
        // sorted by points, then by goal difference.
        assertEquals(6, primero.getInt("puntos"));
    }

    @Test
    public void partidoDaActaEncuentroYContrario() throws Exception {
        // Shared prefix that each call completes with a codInfo value and the closing brace; the
        // match is 41071 at home to 22101 in round 2.
        String partido = "{\"action\":\"partido\"," + TMP + ",\"jor\":\"2\",\"cmp\":\"301\","
                + "\"idl\":\"41071\",\"idv\":\"22101\",\"idcon\":\"22101\",\"codInfo\":";
        JSONObject reply = App.pide(activity, partido + "\"9002\"}");

        assertEquals("ok", reply.getString("status"));
        assertEquals("2", reply.getJSONObject("getActa").getString("resLocal"));
        assertEquals("Campo Municipal de Solymar", reply.getJSONObject("getEncuentro").getString("infoGeneral"));
        assertEquals("U.D. Marina A", reply.getJSONObject("getContrario").getString("nombre"));

        reply = App.pide(activity, partido + "\"\"}");
        assertEquals("pronto", reply.getJSONObject("getEncuentro").getString("infoGeneral"));
    }

    @Test
    public void actaDaElPartido() throws Exception {
        // ServidoresStub finds the acta by the home and away team ids within round 1.
        JSONObject reply = App.pide(activity, "{\"action\":\"acta\"," + TMP
                + ",\"jor\":\"1\",\"cmp\":\"301\",\"idl\":\"41071\",\"idv\":\"33551\"}");

        assertEquals("ok", reply.getString("status"));
        assertEquals("3", reply.getJSONObject("getActa").getString("resLocal"));
    }

    @Test
    public void equipoTomaLaPrimeraCompeticionConJornadas() throws Exception {
        // cmp is a comma-separated list of competitions, tried in the order given until one has
        // rounds for the team.
        JSONObject reply = App.pide(activity, "{\"action\":\"equipo\"," + TMP
                + ",\"id\":\"41071\",\"cmp\":\"302,301\",\"eqpnom\":\"C.D. Solymar A\"}");

        assertEquals("ok", reply.getString("status"));
        assertEquals("301", reply.getString("cmp"));
        // cmpidx is the position of the chosen competition in that list: in "302,301", 301 is at
        // index 1.
        assertEquals(1, reply.getInt("cmpidx"));
        assertEquals(2, reply.getJSONObject("listJornadas").getInt("jornadaActual"));
        assertEquals("C.D. Solymar A", reply.getJSONObject("getEquipo").getString("nombre"));
        assertEquals(3, reply.getJSONObject("getEstadisticas").getInt("partidos"));
        JSONObject config = configGuardada();
        assertEquals("41071", config.getString("eqp"));
        assertEquals("301", config.getString("cmp"));
        assertEquals("C.D. Solymar A", config.getString("eqpnom"));

        // sin jornadas en ninguna: la primera competicion pedida
        reply = App.pide(activity, "{\"action\":\"equipo\"," + TMP
                + ",\"id\":\"41072\",\"cmp\":\"302,301\",\"eqpnom\":\"C.D. Solymar B\"}");
        assertEquals("302", reply.getString("cmp"));
        // Falling back to the first competition also gives cmpidx 0.
        assertEquals(0, reply.getInt("cmpidx"));
    }
}
