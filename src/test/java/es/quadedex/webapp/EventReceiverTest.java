/*
 * Tests EventReceiver, the receiver registered from the manifest that runs when MainActivity's
 * scheduled alarm fires. It reads the selection in notifSelec and the last check in notifCheck,
 * decides from the local day and hour whether to check, and posts a notification when a match date
 * or result is new. setUp picks club 4107 and team 41071 through the bridge and sets the clock to
 * Sunday noon by replacing the default time zone, which tearDown restores. Each test writes those
 * preferences, fires the alarm and waits for the receiver to finish.
 */
package es.quadedex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import es.quadedex.webapp.stubs.ServidoresStub;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class EventReceiverTest {
    /**
     * The entry with cmp "0", which the comment in nadaQueNotificar calls the global switch; every
     * selection here lists it first, enabled.
     */
    private static final String GLOBAL = "{\"cmp\":\"0\",\"eqpnom\":\"\",\"fecha\":\"\",\"res\":\"\",\"ena\":1}";
    private final TimeZone zonaOriginal = TimeZone.getDefault();
    private MainActivity activity;
    private ShadowNotificationManager notificaciones;

    /** Antes de crear la aplicacion, que ya registra el receptor del manifiesto con su direccion. */
    @BeforeClass
    public static void servidores() throws Exception {
        ServidoresStub.arranca();
    }

    @Before
    public void setUp() throws Exception {
        activity = App.arranca();
        notificaciones = shadowOf(activity.getSystemService(NotificationManager.class));
        // The club and equipo requests leave the season, team 41071 and competition 301 in the
        // config, as BridgeTaskTest checks.
        App.pide(activity, "{\"action\":\"club\",\"tmp\":\"2026/2027\",\"id\":\"4107\"}");
        App.pide(activity, "{\"action\":\"equipo\",\"tmp\":\"2026/2027\",\"id\":\"41071\","
                + "\"cmp\":\"302,301\",\"eqpnom\":\"C.D. Solymar A\"}");
        horaLocal(Calendar.SUNDAY, 12);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zonaOriginal);
    }

    /** Pone una zona horaria en la que ahora es ese dia de la semana a esa hora. */
    private static void horaLocal(int diaSemana, int hora) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Days forward, 0 to 6, from today's UTC weekday to the wanted one; DAY_OF_WEEK runs from
        // Sunday 1 to Saturday 7, so going from a Friday (6) to Sunday (1) gives (1 - 6 + 7) % 7 =
        // 2.
        int dias = (diaSemana - utc.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        // From Friday 20:00 UTC to Sunday 12:00 this is 2 * 24 + 12 - 20 = 40 hours, or
        // 144,000,000 ms; the range of -23 to 167 hours fits an int, and the minutes stay as in
        // UTC.
        long offset = (dias * 24L + hora - utc.get(Calendar.HOUR_OF_DAY)) * 3600000L;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Prueba"));
    }

    /**
     * Empty fecha and res mean nothing has been notified yet for this team, so any date or result
     * found counts as new.
     */
    private static String entrada(String equipo, String nombre, int ena) {
        return "{\"cmp\":\"" + equipo + "\",\"eqpnom\":\"" + nombre + "\",\"fecha\":\"\",\"res\":\"\",\"ena\":" + ena + "}";
    }

    /** El receptor del manifiesto, que es el que recibe la alarma. */
    private EventReceiver receptor() {
        // The alarm reaches the instance the application registered, and notificadas waits on that
        // instance's pending result.
        for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof EventReceiver) return (EventReceiver) w.broadcastReceiver;
        throw new AssertionError("EventReceiver sin registrar");
    }

    /** Guarda la seleccion y el ultimo chequeo y dispara la alarma de MainActivity. */
    private void alarma(String notifSelec, long minutosDesdeUltimo) {
        long ahora = System.currentTimeMillis() / 60000;
        activity.putPref("notifSelec", notifSelec);
        // last is now minus minutosDesdeUltimo, in minutes, so 200 puts the previous check 3 h 20
        // min ago.
        activity.putPref("notifCheck", "{\"last\":" + (ahora - minutosDesdeUltimo) + "}");
        activity.getSystemService(NotificationManager.class).cancelAll();
        ShadowAlarmManager alarmas = shadowOf(activity.getSystemService(AlarmManager.class));
        // Fires the alarm that MainActivity scheduled; idling the main looper then runs onReceive.
        alarmas.fireAlarm(alarmas.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Espera a que el receptor acabe (finish) y devuelve lo notificado. */
    private int notificadas() throws Exception {
        // Blocks for up to 60 s until the receiver calls finish on the result it took with
        // goAsync, so work on other threads is done before the count.
        shadowOf(shadowOf(receptor()).getOriginalPendingResult()).getFuture().get(60, TimeUnit.SECONDS);
        return notificaciones.size();
    }

    private int dispara(String notifSelec, long minutosDesdeUltimo) throws Exception {
        alarma(notifSelec, minutosDesdeUltimo);
        return notificadas();
    }

    private static String texto(Notification n, String extra) {
        return n.extras.getCharSequence(extra).toString();
    }

    @Test
    public void laAlarmaNotificaFechaYResultadoDelPartidoDelClub() throws Exception {
        long antes = System.currentTimeMillis() / 60000;
        // 100000 minutes (about 69 days) puts the last check far past any interval; the team entry
        // gives one date notification and one result notification.
        assertEquals(2, dispara("[" + GLOBAL + "," + entrada("41071", "Solymar A", 1) + "]", 100000));

        Notification fecha = notificaciones.getNotification(10301);
        assertEquals("Solymar A vs. U.D. Marina A", texto(fecha, Notification.EXTRA_TITLE));
        assertTrue(texto(fecha, Notification.EXTRA_TEXT).startsWith("10:00 13/09/2026"));
        Notification resultado = notificaciones.getNotification(20301);
        assertTrue(texto(resultado, Notification.EXTRA_TEXT).contains("2-1"));

        // Index 1 is the team entry after GLOBAL; the receiver writes back the date and score it
        // notified, so the next check can tell what changed.
        JSONObject guardada = new JSONArray(activity.getPref("notifSelec", "")).getJSONObject(1);
        assertEquals("13/09/2026-10:00", guardada.getString("fecha"));
        assertEquals("2-1", guardada.getString("res"));
        assertTrue(new JSONObject(activity.getPref("notifCheck", "")).getLong("last") >= antes);

        // sin cambios desde lo guardado: nada
        assertEquals(0, dispara("[" + GLOBAL + "," + guardada + "]", 100000));
    }

    @Test
    public void noComprueba() throws Exception {
        String seleccion = "[" + GLOBAL + "," + entrada("41071", "Solymar A", 1) + "]";
        horaLocal(Calendar.TUESDAY, 5); // de madrugada
        assertEquals(0, dispara(seleccion, 100000));
        horaLocal(Calendar.WEDNESDAY, 10); // cada 6 horas los miercoles
        // 200 minutes is under the 6 hours that Wednesdays require.
        assertEquals(0, dispara(seleccion, 200));
        horaLocal(Calendar.TUESDAY, 15); // cada media hora el martes por la tarde
        // The same 200 minutes is more than Tuesday afternoon's half hour, so both notifications
        // come.
        assertEquals(2, dispara(seleccion, 200));
    }

    @Test
    public void nadaQueNotificar() throws Exception {
        // entrada desactivada, aunque el interruptor global este encendido
        assertEquals(0, dispara("[" + GLOBAL + "," + entrada("41071", "Solymar A", 0) + "]", 100000));
        // partido de otros clubes
        assertEquals(0, dispara("[" + GLOBAL + "," + entrada("33551", "Horta A", 1) + "]", 100000));
        // el servidor no responde nada
        assertEquals(0, dispara("[" + GLOBAL + "," + entrada("99999", "Nadie", 1) + "]", 100000));
    }

    @Test
    public void laRedLentaNoDetieneElHiloPrincipal() throws Exception {
        // The socket is bound and listening with a backlog of 10, but nothing accepts or answers,
        // so a request sent to it just waits.
        try (ServerSocket mudo = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            receptor().competitionsApiUrl = "http://127.0.0.1:" + mudo.getLocalPort() + "/?";
            long antes = System.currentTimeMillis();
            alarma("[" + GLOBAL + "," + entrada("41071", "Solymar A", 1) + "]", 100000);
            // The alarm call returns within 5 s even though the request cannot complete, so the
            // network work runs off the main thread.
            assertTrue(System.currentTimeMillis() - antes < 5000);
        }
        assertEquals(0, notificadas());
    }
}
