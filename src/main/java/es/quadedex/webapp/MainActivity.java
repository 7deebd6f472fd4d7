/*
 * Runs a club app as a WebView page backed by a native bridge. onCreate reads the club id from an
 * encoded raw resource and loads or rebuilds the stored JSON config. It then decodes the page into
 * private storage, copies the bundled images beside it, loads the page and schedules a recurring
 * broadcast to EventReceiver. The page calls JsBridge methods under the name "Host". puente runs a
 * BridgeTask that queries the club and competitions servers and stores the combined JSON in
 * bridgeReply. It then runs the page's callback, which reads the reply through puenteGet.
 */
package es.quadedex.webapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import esyodroid.solymarfs.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private final String logTag = "tuclub:MAINACTIVITY";

    /**
     * Both base URLs end in '?' because each request appends its query string directly. Either can
     * be replaced through a JVM system property.
     */
    private final String clubApiUrl = System.getProperty("tuclub.club.url", "http://clubserver.example/tuclub/club.php?");
    private final String competitionsApiUrl = System.getProperty("tuclub.competiciones.url", "https://ffcv.es/ncompeticiones/server.php?");
    /**
     * Names the decoded page in the private files directory; onCreate loads it through cacheUrl
     * and onDestroy deletes it, so it is rebuilt on every start.
     */
    private final String cacheFileName = "cachexxhxxty142139";
    private final String jsInterfaceName = "Host"; //Ojo cambiar tambien en JS!

    /**
     * Filled from the first comma-separated field of the ini resource in onCreate; it is written
     * into new configs and passed through makeToken on club requests.
     */
    public String clubId = "";
    Activity activity;
    String appName;
    String cacheUrl;
    String versionName;
    int versionCode;
    public Calendar calendar;
    /**
     * In-memory copy of the "config" preference; changes persist only when saveConfig is called.
     */
    JSONObject config = null;
    /**
     * bridgeReply and callbackScript are single fields shared by every puente call, so a second
     * call before the first finishes replaces the callback that both replies then run.
     */
    public String bridgeReply = "";
    public String callbackScript = "";
    WebView webView = null;

    ////////////////////////////////////////////////////////////////////////////

    static byte reverseBits(byte aByte) {
        // Each pass tests the lowest bit of aByte and, if it is set, adds the mask value for that
        // bit position, so input bit i is moved to bitmask[i]. The sum is stored in a byte, so a
        // total of 128 or more wraps to a negative value.
        byte result = 0;
        int[] bitmask = {4, 8, 1, 2, 128, 64, 32, 16};
        for (int i = 0; i < 8; i++) {
            if ((aByte & 0x01) == 1) {
                result += bitmask[i];
            }
            // Halving and flooring moves the next bit down like an arithmetic shift, so a negative
            // byte keeps feeding 1s into the high positions; for example -1 stays -1 and sets
            // every mask bit.
            double f1 = aByte;
            f1 = f1 / 2.0;
            aByte = (byte) Math.floor(f1);
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////

    public String downloadText(String url) {
        // Builds the body by joining lines with no separator, so newlines in the response are
        // dropped.
        StringBuilder text = new StringBuilder();
        String str;
        try {
            HttpURLConnection huc = (HttpURLConnection) new URL(url).openConnection();
            // Sends an empty User-Agent instead of the platform default.
            huc.setRequestProperty("User-Agent", "");

            // Both the connect and the read timeout are 20 seconds, so a stalled server blocks the
            // calling thread for up to that long per phase.
            int timeoutConnection = 20000;

            huc.setConnectTimeout(timeoutConnection);
            huc.setReadTimeout(timeoutConnection);

            huc.connect();
            InputStream in = huc.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            str = text.toString();
            in.close();
            reader.close();
        } catch (Exception e) {
            // Any failure, including an HTTP error status, yields an empty string; callers treat a
            // short result as a failed request.
            Log.w(logTag, "(downloadText) Seguramente sin internet");
            str = "";
        }

        return str;
    }

    ////////////////////////////////////////////////////////////////////////////

    void decodeRawToFile(int id, String name) throws IOException {

        // Streams the raw resource in 100-byte chunks, maps each byte through reverseBits and
        // writes the result to a private file, replacing any earlier copy.
        InputStream inputStream = getResources().openRawResource(id);
        FileOutputStream outputStream = openFileOutput(name, MODE_PRIVATE);

        int readedBytes = 0;
        int buffersize = 100;
        byte[] buffer = new byte[buffersize];

        readedBytes = inputStream.read(buffer);
        while (readedBytes > -1) {
            for (int i = 0; i < readedBytes; i++) {
                buffer[i] = reverseBits(buffer[i]);
            }
            outputStream.write(buffer, 0, readedBytes);
            readedBytes = inputStream.read(buffer);
        }
        inputStream.close();
        outputStream.close();
    }

    void deleteRecursive(File fileOrDirectory) {
        // Deletes children before their parent, because File.delete does not remove a non-empty
        // directory.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    void copyStream(InputStream input, OutputStream output)
            throws IOException {
        // Copies until end of stream; the caller owns both streams and must close them.
        byte[] buffer = new byte[1000];
        int readedBytes = 0;

        readedBytes = input.read(buffer);
        while (readedBytes != -1) {
            output.write(buffer, 0, readedBytes);
            readedBytes = input.read(buffer);
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    public void putPref(String id, String value) {
        // commit writes synchronously, so the value is on disk before the method returns.
        SharedPreferences prefs = getSharedPreferences("tuClbConfReg",
                MODE_PRIVATE);
        SharedPreferences.Editor pEditor = prefs.edit();

        pEditor.putString(id, value);
        pEditor.commit();
    }

    String makeToken(String s) {
        // Produces a digit string: the random key, then the key plus the day-of-month digit, then
        // each digit of s shifted by a rolling key, then one random digit. Example: s="123",
        // key=3, day 15 (key2=5) gives "3","8", then '1'+3=4 with the key becoming 8, '2'+8=0 with
        // the key becoming 3, '3'+3=6, then a random digit such as 7, giving "384067".
        Random r = new Random();
        int key = r.nextInt(10);
        Calendar c1 = Calendar.getInstance();
        int key2 = c1.get(Calendar.DATE) % 10;
        String str = (Character.toString((char) (key + 0x30)))
                + (Character.toString((char) ((key + key2) % 10 + 0x30)));

        // Expects s to hold decimal digits; other characters shift outside '0'..'9'.
        for (int i = 0; i < s.length(); i++) {
            str += (Character.toString((char) ((key + (s.charAt(i) - 0x30)) % 10 + 0x30)));
            key += key2;
            key %= 10;
        }
        str += (Character.toString((char) (r.nextInt(10) + 0x30)));
        return str;
    }

    ////////////////////////////////////////////////////////////////////////////
    public String getPref(String id, String defStr) {
        // Reads from the same "tuClbConfReg" file that putPref, saveConfig and clearConfig use.
        SharedPreferences prefs = getSharedPreferences("tuClbConfReg",
                MODE_PRIVATE);

        return prefs.getString(id, defStr);
    }

    /**
     * Returns the raw JSON text that saveConfig stores under the "config" key.
     */
    public String getConfigValue(String defStr) {
        return getPref("config", defStr);
    }

    void showOfflineError() {
        // Builds an error page whose only button calls salir through the bridge, which closes the
        // activity.
        String html = "";
        html += "<html><body>" +
                "<h1>Error de red</h1>" +

                "<p>La aplicaci\u00F3n necesita conectarse a internet para funcionar. " +
                "Con\u00e9ctese a internet e int\u00e9ntelo de nuevo</p>";

        html += "<div style=\"text-align: center\">" +
                "<button onclick=\"" + jsInterfaceName + ".salir();\">Salir</button>" +
                "</div>";
        html += "</body></html>";
        final String page = html;
        runOnUiThread(new Runnable() { //tambien desde el hilo del puente JS
            @Override
            public void run() {
                // loadData replaces whatever is shown and does not dismiss the startup progress
                // dialog.
                webView.loadData(page, "text/html; charset=UTF-8", null);
            }
        });
    }

    void exitCleanup() {
        Log.w(logTag, "SALIENDO...");
        // Removes the decoded page so it exists only while the app runs; prepareAssets recreates
        // it on the next start.
        deleteFile(cacheFileName);
    }

    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void salir() {
            // finish leads to onDestroy, which calls exitCleanup.
            finish(); //Cleanup
        }

        @JavascriptInterface
        public String getInfo() {
            return getPref("info", "Sin informaci\u00F3n.");
        }

        @JavascriptInterface
        public String getNoticias() {
            return getPref("noticias", "Sin noticias.");
        }

        @JavascriptInterface
        public void leeNoti() {
            try {
                // Copying verntc into verntclast marks every current news item as read, and the
                // result is saved at once.
                config.put("verntclast", config.optInt("verntc")); //Marca todas como leidas
                saveConfig();
            } catch (Exception e) {
                e.printStackTrace();
                showOfflineError();
            }
        }

        @JavascriptInterface
        public int getVerNum() {
            return versionCode;
        }

        @JavascriptInterface
        public String getVerName() {
            return versionName;
        }

        @JavascriptInterface
        public int getVerYear() {
            // Returns the year of the fixed instant set in onCreate, not the current year on the
            // device clock.
            return calendar.get(Calendar.YEAR);
        }

        @JavascriptInterface
        public int getSDK() {
            return Build.VERSION.SDK_INT;
        }

        @JavascriptInterface
        public String puenteGet() {
            // Returns the reply left by the most recent completed BridgeTask; before any task
            // finishes it is an empty string.
            return bridgeReply;
        }

        @JavascriptInterface
        public String puente(String strReq, String tmpCallbackScript) {
            // Returns at once with an empty string; the real result arrives later through the
            // callback script and puenteGet.
            callbackScript = tmpCallbackScript;
            BridgeTask task = new BridgeTask();
            task.execute(strReq);
            return "";
        }

        @JavascriptInterface
        public void ponCal(long timeInMillis, String title, String description,
                           String eventLocation) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { //API de Agenda
                    // Event end time is begin plus 3,600,000 ms, so every exported event lasts one
                    // hour and is marked free.
                    Intent calIntent = new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                    timeInMillis)
                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                                    timeInMillis + 60 * 60 * 1000)
                            .putExtra(CalendarContract.Events.TITLE, title)
                            .putExtra(CalendarContract.Events.DESCRIPTION, description)
                            .putExtra(CalendarContract.Events.EVENT_LOCATION, eventLocation)
                            .putExtra(CalendarContract.Events.AVAILABILITY,
                                    CalendarContract.Events.AVAILABILITY_FREE);
                    //Hace exportacion a agenda
                    startActivity(calIntent);
                } else {
                    // Older systems get the legacy event-editor intent, which carries only times,
                    // the all-day flag and the title; description and location are not sent.
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType("vnd.android.cursor.item/event");
                    intent.putExtra("beginTime", timeInMillis);
                    intent.putExtra("allDay", false);
                    intent.putExtra("endTime", timeInMillis + 60 * 60 * 1000);
                    intent.putExtra("title", title);
                    startActivity(intent);
                }
            } catch (Exception e) {
                // A failure here, such as no calendar app handling the intent, also replaces the
                // page with the network error page.
                e.printStackTrace();
                showOfflineError();
            }
        }

        @JavascriptInterface
        public void putConfigIF(String tag, String str) {
            // Writes any key in the shared preferences file, including keys such as "info" and
            // "noticias" that BridgeTask also writes.
            putPref(tag, str);
        }

        @JavascriptInterface
        public String getConfigIF(String tag, String defStr) {
            return getPref(tag, defStr);
        }

        @JavascriptInterface
        public void showToast(String toast) { //Popup para depuracion
            // The toast text is also logged under the activity's tag with "ALRT" appended.
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            Log.w(logTag + "ALRT", toast);
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    void loadConfig() {
        try {
            // The config is rebuilt when none is stored or when the stored verapp is lower than
            // the installed versionCode, so an app update resets it.
            String savedConfigStr = getConfigValue("");
            boolean regenerate = true;
            if (savedConfigStr.length() > 0) {
                config = new JSONObject(savedConfigStr);

                if (config.optInt("verapp") >= versionCode) {
                    regenerate = false;
                }
            }

            if (regenerate) {
                // clearConfig wipes every preference, not only "config", so info, news and
                // notification settings go back to the defaults set below.
                clearConfig();

                String tmp;
                tmp = "{\"verapp\":" + versionCode + ",";
                // verconf starts at 0, which makes prepareAssets empty the files directory and
                // makes the next "inicio" request load the server config.
                tmp += "\"verconf\":" + 0 + ",";
                tmp += "\"id\":\"" + clubId + "\",";
                tmp += "\"name\":\"" + appName + "\",";
                tmp += "\"url\":\"\",";
                tmp += "\"verntc\":" + 0 + ",";
                tmp += "\"verntclast\":" + 0 + ",";
                tmp += "\"ntctipo\":\"\",";
                tmp += "\"verinfo\":" + 0 + ",";
                tmp += "\"verhtml\":" + 0 + ",";
                tmp += "\"verjs\":" + 0 + ",";
                Calendar cal = Calendar.getInstance();
                int anyo = cal.get(Calendar.YEAR);
                String temporada = "";
                // Season switches in September: month 10 of year Y gives "Y/Y+1", while month 3 of
                // year Y gives "Y-1/Y".
                if (cal.get(Calendar.MONTH) + 1 > 8) {
                    temporada += anyo + "/" + (anyo + 1);
                } else {
                    temporada += (anyo - 1) + "/" + anyo;
                }
                tmp += "\"tmp\":\"" + temporada + "\"";
                tmp += "}";
                config = new JSONObject(tmp);
                saveConfig();
            }
        } catch (Exception e) {
            Log.e(logTag, "ERROR antes de empezar...");
            e.printStackTrace();
            showOfflineError();
        }

        // Each put-of-get pair writes the default only when the key is missing and leaves stored
        // values unchanged.
        putPref("info",
                getPref("info",
                        "<p>Se necesita internet para descargar la informaci\u00f3n del club la primera vez.</p>" +
                                "<p>Salga de la aplicaci\u00f3n, con\u00e9ctese a internet y vuelva a arrancarla.</p>"));
        putPref("noticias", getPref("noticias", "<p>Sin noticias.</p>"));
        //Se consulta ultima noticia vista y lista de seleccionados y preestablecidos
        putPref("notifCheck", getPref("notifCheck", "{\"last\":0}")); //ultima vista
        // The default selection list holds one enabled entry with competition "0" and empty
        // fields.
        putPref("notifSelec",
                getPref("notifSelec",
                        "[{\"cmp\":\"0\",\"eqpnom\":\"\",\"fecha\":\"\",\"res\":\"\",\"ena\":1}]"));
    }

    public void saveConfig() {
        SharedPreferences prefs = getSharedPreferences("tuClbConfReg",
                MODE_PRIVATE);
        SharedPreferences.Editor pEditor = prefs.edit();

        // Serialises the whole in-memory config over the stored copy; a value written through
        // putConfigIF under "config" is lost at the next call.
        pEditor.putString("config", config.toString());
        pEditor.commit();
    }

    public void clearConfig() {
        SharedPreferences prefs = getSharedPreferences("tuClbConfReg",
                MODE_PRIVATE);
        SharedPreferences.Editor pEditor = prefs.edit();
        // Removes every key in the preferences file.
        pEditor.clear();
        pEditor.commit();
    }

    void prepareAssets() {
        try {
            File root = getFilesDir();
            // Must run after loadConfig, which sets verconf to 0 for a new or updated install.
            if (config.optInt("verconf") == 0) { //Se ha instalado o update app
                File[] files = root.listFiles();
                for (File afile : files) { //Borrar cache
                    deleteRecursive(afile);
                }
            }
            // Runs on every start, because onDestroy deletes this file.
            decodeRawToFile(R.raw.cachehxxty172139, cacheFileName);
            //Asegura tener globalCache actualizado

            File images = new File(root, "images");
            if (!images.exists()) {
                images.mkdir();
            }

            AssetManager assets = getAssets();
            String[] imgLst = assets.list("res/images");
            for (String file : imgLst) {
                // Skips the icons-png subdirectory here, since opening a directory as an asset
                // would fail; it is handled below.
                if (!file.contains("icons-png")) {
                    File imagefile = new File(images, file);
                    // Existing files are never overwritten, so changed images only reach the
                    // device after the verconf 0 wipe that follows an app update.
                    if (!imagefile.exists()) { //copiar si no existe
                        InputStream input = assets.open("res/images/" + file);
                        OutputStream output = new FileOutputStream(imagefile);
                        copyStream(input, output);
                        input.close();
                        output.close();
                    }
                }
            }

            //El directorio icons-png se copia por separado
            File imgIcons = new File(images, "icons-png");
            if (!imgIcons.exists()) {
                imgIcons.mkdir();
            }
            String[] iconLst = assets.list("res/images/icons-png");
            for (String file : iconLst) {
                File imagefile = new File(imgIcons, file);
                if (!imagefile.exists()) { //copiar si no existe
                    InputStream input = assets.open("res/images/icons-png/" + file);
                    OutputStream output = new FileOutputStream(imagefile);
                    copyStream(input, output);
                    input.close();
                    output.close();
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Error al preparar app.");
            e.printStackTrace();
            showOfflineError();
        }
    }

    @Override
    public void onBackPressed() {
        // Offers back navigation only when there is history and the current URL does not contain
        // "error"; otherwise the activity closes.
        if ((webView != null) && webView.canGoBack() && !webView.getUrl().contains("error")) {
            // Jumps straight to the first history entry; at index 3 the offset is -3, landing on
            // entry 0.
            webView.goBackOrForward(-webView.copyBackForwardList().getCurrentIndex());
        } else {
            super.onBackPressed();
        }
    }

    private ProgressDialog progressDialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView); //antes de cualquier showOfflineError

        File filesRoot = getFilesDir();
        // Points the WebView at the decoded page in the private files directory.
        cacheUrl = "file://" + filesRoot + "/" + cacheFileName;
        Log.w(logTag, "START");
        //Se realizan cosas previas
        activity = this;
        // The dialog cannot be cancelled and is dismissed only in onPageFinished.
        progressDialog = ProgressDialog.show(activity, "Iniciando aplicaci\u00F3n", "Espere por favor...", true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
            calendar = Calendar.getInstance();

            // Fixes the calendar to a constant instant, so getVerYear does not change with the
            // device clock.
            calendar.setTimeInMillis(1555583609012L);
        } catch (Exception e) {
            Log.e(logTag, "Error en inicio.");
            e.printStackTrace();
            showOfflineError();
        }

        appName = getString(R.string.app_name);

        try{ //Identificador club
            // Reads the ini resource in 100-byte chunks and decodes each byte with reverseBits.
            // The first four bytes of the first chunk are skipped, and characters are collected
            // until a ';' is met.
            InputStream inputStr = getResources().openRawResource(R.raw.ini);
            int readedBytes = 0;
            int buffersize = 100;
            byte[] buffer = new byte[buffersize];
            String rawIni="";

            //El indice no se reinicia entre lecturas
            for (int i=4;(readedBytes = inputStr.read(buffer))>-1; )
                do{
                    char c = (char) reverseBits(buffer[i++]);
                    // Setting i to the buffer size ends the inner loop and stops collecting at the
                    // ';'.
                    if(c==';') i=buffersize;
                    else rawIni+=Character.toString(c);
                }while(i<readedBytes);
            inputStr.close();

            // Pattern.quote makes split treat the comma literally; the first field becomes clubId.
            configParamArray = rawIni.split(Pattern.quote(","));
            clubId = configParamArray[0];
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "Error en Id.");
            showOfflineError();
        }

        // Must run after clubId, appName and versionCode are set, because a rebuilt config stores
        // them.
        loadConfig();
        webView.setBackgroundColor(Color.BLACK);
        // Registered before any page loads, so the script sees the bridge from its first run.
        webView.addJavascriptInterface(new JsBridge(this), jsInterfaceName);

        webView.setScrollbarFadingEnabled(false);

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Bypasses the WebView cache, so the page's own requests always go to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allows the local file page to load http content, and allows third-party cookies for
            // embedded sites.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.enableSlowWholeDocumentDraw();
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismisses the startup dialog after every finished page, including pages loaded
                // from links.
                progressDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                Log.e(logTag, "Webview error code:" + errorCode);
                // Any load error replaces the page with the offline page.
                showOfflineError();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only a URL whose host equals "" stays in the WebView, with the progress dialog
                // shown again. A URL with a real host, or no host at all, is handed to the system
                // through ACTION_VIEW.
                if ("".equals(Uri.parse(url).getHost())) { //tel: o mailto: (sin host) se abren fuera
                    progressDialog.show();
                    return false; //si true no carga
                } else { //Se intenta abrir un enlace externo en el web original
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }
        });
        // Must finish before loadUrl, because it writes the file that cacheUrl points to.
        prepareAssets();
        this.webView.loadUrl(cacheUrl);

        //Comprobacion periodica de cambios en los partidos (EventReceiver)
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // First fires after 15 minutes and then roughly every 15 minutes, waking the device. The
        // same request code and intent are used on each start, so the new alarm replaces the
        // previous one.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                PendingIntent.getBroadcast(this, 0, new Intent(this, EventReceiver.class), 0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the framework teardown, so the page file is deleted even when the activity
        // closes through the back button.
        exitCleanup();

        Log.w(logTag, "Destruye aplicaci\u00F3n. FIN.");
    }

    private String[] configParamArray = null;

    /**
     * Each branch builds a JSON object text ending in a trailing comma, and the line after the
     * branches closes it with "status":"ok". Early error returns skip that line and return a
     * complete object of their own.
     */
    public class BridgeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strReq) {
            try {
                String response = "";
                // The request is JSON from the page and must contain "action"; a missing key
                // throws and falls through to the catch.
                JSONObject jReq = new JSONObject(strReq[0]);
                String action = jReq.getString("action");

                if (action.equals("inicio")) { //Actualiza lo necesario para acceder al acceso web
                    // Club-server requests send the club id only in makeToken form, so each
                    // request carries a different token.
                    String params = "action=getConfig&id=" + makeToken(clubId);
                    String srvRes = downloadText(clubApiUrl + params);
                    // Fewer than four characters, including the empty string from a failed
                    // download, counts as no server; the current local config is returned with an
                    // error status.
                    if (srvRes.length() < 4) {
                        return "{" + "\"getConfig\":" + config.toString() +
                                "," + "\"status\":\"error\"" + "}";
                    }

                    JSONObject serverConfig = new JSONObject(srvRes);

                    // A newer server verconf resets verinfo and verntc to 0, so the two checks
                    // below download info and news again.
                    if (config.optInt("verconf") < serverConfig.optInt("verconf")) { //necesita actualizar?
                        config.put("name", serverConfig.optString("name"));
                        config.put("url", serverConfig.optString("url"));
                        config.put("ntctipo", serverConfig.optString("ntctipo"));
                        config.put("verconf", serverConfig.optInt("verconf")); //actualiza
                        config.put("verinfo", 0); //forzar actualizaciones
                        config.put("verntc", 0);
                        config.put("verntclast", 0);
                    }

                    if (config.optInt("verinfo") < serverConfig.optInt("verinfo")) { //necesita actualizar?
                        params = "action=getInfo" + "&id="
                                + makeToken(clubId);
                        srvRes = downloadText(clubApiUrl + params);
                        if (srvRes.length() > 0) { //si falla, se pide en el proximo inicio
                            putPref("info", srvRes);
                            // The version is stored as a string; optInt reads it back as a number
                            // on the next comparison.
                            config.put("verinfo", serverConfig.optString("verinfo")); //update ver
                        }
                    }

                    // Uses != so any difference, including a lower server number, triggers a news
                    // download.
                    if (config.optInt("verntc") != serverConfig.optInt("verntc")) { //necesita actualizar?
                        params = "action=getNoticias" + "&id="
                                + makeToken(clubId);
                        srvRes = downloadText(clubApiUrl + params);
                        if (srvRes.length() > 0) { //si falla, se pide en el proximo inicio
                            putPref("noticias", srvRes);
                            config.put("verntc", serverConfig.optString("verntc")); //update ver
                        }
                    }
                    saveConfig();
                    // Every path through "inicio" that reaches here returns the updated config to
                    // the page.
                    response = "{" + "\"getConfig\":" + config.toString() + ",";

                } else if (action.equals("club")) {
                    String params = "action=getClub&tmp=" + jReq.getString("tmp") + "&id=" + jReq.getString("id");
                    String srvRes = downloadText(competitionsApiUrl + params);

                    // Responses shorter than two characters, including the empty result of a
                    // failed download, are treated as errors.
                    if (srvRes.length() < 2) {
                        response = "{\"status\":\"error\"}";
                        return response;
                    }
                    response = "{\n" + "\"getClub\":\n" + srvRes + ",\n\n";

                    // The season is saved only after the club data has loaded.
                    config.put("tmp", jReq.getString("tmp"));
                    saveConfig();
                } else if (action.equals("jornada")) {
                    // A missing "jor" is sent as the literal text "undefined".
                    String params = "action=getResultados&tmp=" + jReq.getString("tmp") + "&cmp=" + jReq.getString("cmp") + "&jor=" + jReq.optString("jor", "undefined");
                    String srvRes = downloadText(competitionsApiUrl + params);

                    if (srvRes.length() < 2) {
                        response = "{\"status\":\"error\"}";
                        return response;
                    }
                    response = "{\n" + "\"getResultados\":\n" + srvRes + ",\n\n";

                    // Three requests are chained, and any one failing discards the partial
                    // response and returns only the error status.
                    params = "action=getFechaJornada&tmp=" + jReq.getString("tmp") + "&cmp=" + jReq.getString("cmp") + "&jor=" + jReq.optString("jor", "undefined");
                    srvRes = downloadText(competitionsApiUrl + params);

                    if (srvRes.length() < 2) {
                        response = "{\"status\":\"error\"}";
                        return response;
                    }
                    response += "\"getFechaJornada\":\n" + srvRes + ",\n\n";

                    params = "action=getClasificacion&tmp=" + jReq.getString("tmp") + "&cmp=" + jReq.getString("cmp") + "&jor=" + jReq.optString("jor", "undefined");
                    srvRes = downloadText(competitionsApiUrl + params);

                    if (srvRes.length() < 2) {
                        response = "{\"status\":\"error\"}";
                        return response;
                    }
                    response += "\"getClasificacion\":\n" + srvRes + ",\n\n";

                } else if (action.equals("partido")) {
                    String params = "action=getActa&tmp=" + jReq.getString("tmp") + "&jor=" + jReq.getString("jor") + "&cmp=" + jReq.getString("cmp") + "&idl=" + jReq.getString("idl") + "&idv=" + jReq.getString("idv");
                    String srvRes = downloadText(competitionsApiUrl + params);

                    if (srvRes.length() < 2) {
                        response = "{\"status\":\"error\"}";
                        return response;
                    }
                    response = "{\"getActa\":\n" + srvRes + ",\n\n";

                    String codInfo = jReq.getString("codInfo");
                    // A codInfo shorter than two characters skips the request and returns a
                    // placeholder with zero entries.
                    if (codInfo.length() < 2) {
                        response += "\"getEncuentro\":{\"infoGeneral\":\"pronto\",\"num\":0},\n\n";
                    } else {
                        params = "action=getEncuentro&tmp=" + jReq.getString("tmp") + "&cod=" + codInfo;
                        srvRes = downloadText(competitionsApiUrl + params);

                        if (srvRes.length() < 2) {
                            response = "{\"status\":\"error\"}";
                            return response;
                        }
                        response += "\"getEncuentro\":\n" + srvRes + ",\n\n";
                    }

                    String idcon = jReq.getString("idcon");

                    params = "action=getEquipo&tmp=" + jReq.getString("tmp") + "&cmp=" + jReq.getString("cmp") + "&id=" + idcon;
                    srvRes = downloadText(competitionsApiUrl + params);

                    if (srvRes.length() < 2) {
                        response = "{\"status\":\"error\"}";
                        return response;
                    }
                    response += "\"getContrario\":\n" + srvRes + ",\n";

                } else if (action.equals("acta")) {
                    String params = "action=getActa" +
                            "&tmp=" + jReq.getString("tmp") +
                            "&jor=" + jReq.getString("jor") +
                            "&cmp=" + jReq.getString("cmp") +
                            "&idl=" + jReq.getString("idl") +
                            "&idv=" + jReq.getString("idv");
                    String srvRes = downloadText(competitionsApiUrl + params);

                    if (srvRes.length() < 2) {
                        response = "{\"status\":\"error\"}";
                        return response;
                    }
                    response = "{";
                    response += "\"getActa\":\n" + srvRes + ",\n\n";

                } else if (action.equals("equipo")) {
                    String params = "action=getEncuentrosEquipo&tmp=" + jReq.getString("tmp") + "&id=" + jReq.getString("id");
                    String srvRes = downloadText(competitionsApiUrl + params);

                    if (srvRes.length() < 2) {
                        response = "{\"status\":\"error\"}";
                        return response;
                    }
                    response = "{\n" + "\"getEncuentrosEquipo\":\n" + srvRes + ",\n\n";

                    // The default competition is the first comma field of the request's "cmp".
                    String cmp = jReq.getString("cmp").split(",")[0];
                    int cmpidx = 0;

                    JSONArray encuentros = new JSONArray(srvRes);
                    // Picks the first entry with at least one matchday. For example, if entry 0
                    // has none and entry 1 has some, cmp becomes entry 1's codCompeticion and
                    // cmpidx becomes 1; if none have any, the default cmp and index 0 remain.
                    for (int i = 0; i < encuentros.length(); i++) {
                        if(encuentros.getJSONObject(i).getJSONArray("jornadas").length()>0){
                            cmp = encuentros.getJSONObject(i).getString("codCompeticion");
                            cmpidx = i;
                            break;
                        }
                    }

                    response += "\"cmp\":\"" + cmp + "\",\n\n";
                    response += "\"cmpidx\":" + cmpidx + ",\n\n";

                    params = "action=listJornadas&tmp=" + jReq.getString("tmp") + "&cmp=" + cmp;
                    srvRes = downloadText(competitionsApiUrl + params);

                    if (srvRes.length() < 2) {
                        response = "{\"status\":\"error\"}";
                        return response;
                    }
                    response += "\"listJornadas\":\n" + srvRes + ",\n\n";

                    params = "action=getEquipo&tmp=" + jReq.getString("tmp") + "&cmp=" + cmp + "&id=" + jReq.getString("id");
                    srvRes = downloadText(competitionsApiUrl + params);

                    if (srvRes.length() < 2) {
                        response = "{\"status\":\"error\"}";
                        return response;
                    }
                    response += "\"getEquipo\":\n" + srvRes + ",\n\n";


                    params = "action=getEstadisticas&tmp=" + jReq.getString("tmp") + "&cmp=" + cmp;
                    srvRes = downloadText(competitionsApiUrl + params);

                    if (srvRes.length() < 2) {
                        response = "{\"status\":\"error\"}";
                        return response;
                    }
                    response += "\"getEstadisticas\":\n" + srvRes + ",\n\n";

                    // Remembers the chosen team and competition only after all four requests
                    // succeed.
                    config.put("eqp", jReq.getString("id"));
                    config.put("cmp", cmp);
                    config.put("eqpnom", jReq.getString("eqpnom"));
                    saveConfig();
                }
                // An unknown action adds nothing before this, so response stays empty and the
                // result is only "status":"ok"}.
                response += "\"status\":\"ok\"}";

                return response;
            } catch (Exception e) {
                Log.e(logTag, "Error en BridgeTask.");
                e.printStackTrace();
                // Parse and JSON errors also return the current config, mirroring the offline
                // reply of "inicio".
                String response = "{" + "\"getConfig\":" + config.toString() + ",";
                return response + "\"status\":\"error\"" + "}";
            }


        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so the page's callback can be run from the WebView here.
            bridgeReply = result;

            // Guards against an empty result so puenteGet always returns valid JSON.
            if (bridgeReply.length() < 2) {
                Log.e(logTag, "Error inesperado. bridgeReply=\"" + bridgeReply + "\"");
                bridgeReply = "{\"status\":\"error\"}";
            }
            try {
                // Runs the callback the page passed to puente, which is expected to fetch the
                // reply with puenteGet.
                webView.loadUrl("javascript:" + callbackScript + ";");
            } catch (Exception e) {
                Log.e(logTag, "Error en thread");
            }
        }
    }

}
