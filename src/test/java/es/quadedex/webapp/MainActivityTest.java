package es.quadedex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConElClubYLaPagina() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("4107", activity.clubId);
        JSONObject config = new JSONObject(activity.getConfigValue(""));
        assertEquals("4107", config.getString("id"));
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode,
                config.getInt("verapp"));
        File page = new File(activity.getFilesDir(), "cachexxhxxty142139");
        assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("Tu Club"));
        assertEquals("file://" + page.getPath(), shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("Host"));
    }
}
