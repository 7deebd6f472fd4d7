/*
 * Tests MainActivity on its own. setUp writes the "tuClbConfReg" preferences an older app version
 * would leave, then builds the activity, which should keep the club id, reset versions and
 * selections, write the page file into the files dir and load it. The other tests call JsBridge
 * methods directly, or drive the WebViewClient and the back button through Robolectric shadows.
 * They check the intents started, toasts, dialogs and whether the activity finishes.
 */
package es.quadedex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.JsBridge bridge;
    private File page;

    /**
     * Also called partway through a test to get a fresh activity, bridge and page reference.
     */
    private void arranca() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = App.puente(activity);
        page = new File(activity.getFilesDir(), "cachexxhxxty142139");
    }

    @Before
    public void setUp() {
        // preferencias de una version anterior de la app
        RuntimeEnvironment.getApplication().getSharedPreferences("tuClbConfReg", 0).edit()
                .putString("config", "{\"verapp\":0,\"verconf\":5,\"id\":\"4107\"}")
                .putString("info", "vieja").putString("notifCheck", "{\"last\":7}")
                .putString("notifSelec", "[]").commit();
        arranca();
    }

    @Test
    public void arrancaConElClubYLaPaginaYBorraLoDeOtraVersion() throws Exception {
        assertEquals("4107", activity.clubId);
        // verconf drops from 5 to 0, so it no longer matches the club's announced version, while
        // the old id is kept.
        JSONObject config = new JSONObject(activity.getConfigValue(""));
        assertEquals("4107", config.getString("id"));
        assertEquals(0, config.getInt("verconf"));
        // verapp becomes the installed versionCode, replacing the 0 that setUp wrote.
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode,
                config.getInt("verapp"));
        // Until the club config arrives, the written page uses the default name "Tu Club".
        assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("Tu Club"));
        assertEquals("file://" + page.getPath(), shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(bridge);

        // The old "vieja" info is replaced by the default text.
        assertTrue(bridge.getInfo().startsWith("<p>Se necesita internet"));
        // The old last check of 7 is reset to 0, and the empty selection gets one entry.
        assertEquals("{\"last\":0}", activity.getPref("notifCheck", ""));
        assertEquals(1, new JSONArray(activity.getPref("notifSelec", "")).length());
    }

    @Test
    public void preferenciasDeLaPagina() {
        assertEquals("<p>Sin noticias.</p>", bridge.getNoticias());
        // putConfigIF writes the same preference that getNoticias reads; getConfigIF returns its
        // default for an unknown key.
        bridge.putConfigIF("noticias", "<p>Nueva</p>");
        assertEquals("<p>Nueva</p>", bridge.getNoticias());
        assertEquals("<p>Nueva</p>", bridge.getConfigIF("noticias", "x"));
        assertEquals("x", bridge.getConfigIF("desconocida", "x"));
    }

    @Test
    public void leeNotiMarcaLasNoticiasLeidas() throws Exception {
        activity.config.put("verntc", 3);
        // leeNoti copies the current verntc into verntclast in the config.
        bridge.leeNoti();
        assertEquals(3, new JSONObject(activity.getConfigValue("")).getInt("verntclast"));
    }

    @Test
    public void versiones() {
        // These follow the build's version values and the SDK level the test runs on.
        assertEquals(1, bridge.getVerNum());
        assertEquals("1.0", bridge.getVerName());
        assertEquals(2019, bridge.getVerYear());
        assertEquals(35, bridge.getSDK());
    }

    @Test
    public void ponCalAbreLaAgenda() {
        bridge.ponCal(1789000000000L, "Solymar A - Marina A", "Jornada 2", "Campo Municipal");

        Intent cal = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, cal.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, cal.getData());
        assertEquals(1789000000000L, cal.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The event ends one hour after it starts: 1789000000000 + 3,600,000 = 1789003600000 ms.
        assertEquals(1789003600000L, cal.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Solymar A - Marina A", cal.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Jornada 2", cal.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Campo Municipal", cal.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void showToastMuestraElTexto() {
        bridge.showToast("Hola");
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paginaSinRedYSalir() {
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the activity responds by loading an HTML string
        // whose exit button calls Host.salir().
        shadowOf(activity.webView).getWebViewClient()
                .onReceivedError(activity.webView, -2, "sin red", "file://" + page.getPath());
        assertTrue(shadowOf(activity.webView).getLastLoadData().data.contains("Host.salir();"));

        bridge.salir(); // el boton de la pagina
        // salir finishes the activity, and destroying the activity deletes the page file.
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertFalse(page.exists());
    }

    @Test
    public void atrasVuelveALaPrimeraPaginaYDespuesSale() {
        String inicio = "file://" + page.getPath();
        for (String url : new String[]{inicio, inicio + "#club", inicio + "#equipo"})
            shadowOf(activity.webView).pushEntryToHistory(url); // la navegacion de la pagina
        // With three entries in the history, one back press returns straight to the first page and
        // skips "#club".
        activity.onBackPressed();
        assertEquals(inicio, activity.webView.getUrl());
        assertFalse(activity.isFinishing());

        // From the first page, back finishes the activity instead.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        arranca(); // en una pagina de error sale aunque haya historial
        shadowOf(activity.webView).pushEntryToHistory(inicio);
        shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/error.html");
        // With error.html showing, back finishes even though the history could go back.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enlacesLocalesEnLaWebViewYExternosFuera() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageFinished(activity.webView, "file://" + page.getPath());
        // A dialog already exists from startup, and once the page has finished it is not showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A local file URL returns false, so the WebView loads it itself, and the dialog shows
        // again while it loads.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "file:///android_asset/club.html"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // https and tel links return true and are handed to another activity, so the WebView keeps
        // the page it had.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://solymar.example/"));
        Intent ver = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals(Uri.parse("https://solymar.example/"), ver.getData());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:963000000"));
        assertEquals(Uri.parse("tel:963000000"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("file://" + page.getPath(), shadowOf(activity.webView).getLastLoadedUrl());
    }
}
