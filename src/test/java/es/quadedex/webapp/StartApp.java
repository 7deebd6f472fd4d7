package es.quadedex.webapp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Arranca la app en Robolectric, su host aquí: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = App.arranca();
        // Only prints the club, the loaded page and the inicio reply; nothing is asserted.
        System.out.println(activity.appName + ": club " + activity.clubId
                + ", página " + shadowOf(activity.webView).getLastLoadedUrl());
        // la primera llamada de la página al puente
        System.out.println(App.pide(activity, "{\"action\":\"inicio\"}").toString(2));
    }
}
