package es.quadedex.webapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import es.quadedex.webapp.stubs.ServidoresStub;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Ayudas de los tests: arrancan la app con los servidores sustitutos y usan el puente como la página. */
final class App {

    static MainActivity arranca() throws Exception {
        ServidoresStub.arranca();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity.JsBridge puente(MainActivity activity) {
        return (MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("Host");
    }

    /** Pide al puente como la página, espera a que cargue el callback y devuelve lo que lee puenteGet. */
    static JSONObject pide(MainActivity activity, String peticion) throws Exception {
        // Cleared first so the wait below ends only on the reply to this request.
        activity.bridgeReply = "";
        puente(activity).puente(peticion, "respuesta()");
        // Waits at most 3000 rounds of 10 ms, about 30 seconds. Idling the main looper runs what
        // was queued on it in the meantime.
        for (int i = 0; i < 3000 && activity.bridgeReply.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("javascript:respuesta();", shadowOf(activity.webView).getLastLoadedUrl());
        return new JSONObject(puente(activity).puenteGet());
    }
}
