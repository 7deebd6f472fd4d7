/*
 * Wakes on a broadcast and, on a worker thread, decides from the weekday, the hour and the last
 * stored check time whether to poll the competitions server. For each competition entry enabled in
 * the stored "notifSelec" list, it fetches the team's fixtures, picks the match of the current
 * jornada, and posts a notification when that match's date or score differs from what the entry
 * last recorded. State moves through fields: onReceive sets context, and checkNotifications fills
 * the club and season fields that EventTask later reads. All persistent state (config, notifSelec,
 * notifCheck) lives in the private preferences file "tuClbConfReg".
 */
package es.quadedex.webapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import esyodroid.solymarfs.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventReceiver extends BroadcastReceiver {
    /**
     * Filled from the stored config in checkNotifications before any EventTask runs; clubId is
     * matched against the home and away club ids of each match.
     */
    String season, competitionId, clubId, clubName;
    int retryCount = 0;
    int errorCount = 0;
    String logTag = "tuclub:EVENTRECEIVER";
    String channelId = "es.quadedex.webapp.noticia";
    /**
     * The base ends in "?", so each caller appends a bare query string; a system property of that
     * name replaces the default.
     */
    String competitionsApiUrl = System.getProperty("tuclub.competiciones.url", "https://ffcv.es/ncompeticiones/server.php?");
    /**
     * Assigned on every onReceive and needed by every preference, channel and notification call,
     * so those must run only after it is set.
     */
    Context context;
    /**
     * Holds the "ena" value of the notifSelec entry whose cmp is "0"; when it is nonzero, the
     * config's own competition is checked even if its entry is disabled.
     */
    int notifEnabled = 0;

    /**
     * Driven synchronously by checkNotifications, which calls fetchEvent and then onPostExecute on
     * the receiver's worker thread rather than through execute().
     */
    public class EventTask extends AsyncTask<String, Void, String> {
        /**
         * Consulta los encuentros del equipo y devuelve el de la jornada actual.
         */
        protected String fetchEvent(String... params) {
            String url = "";
            String resultado = "";
            try {
                // params[0] is the request built in checkNotifications, shaped like
                // {"idx":2,"tmp":"X","cmp":"Y"}.
                JSONObject obj = new JSONObject(params[0]);
                Log.w(logTag, "getObj: "+params[0]);
                String t, c;
                t = obj.getString("tmp");
                c = obj.getString("cmp");
                int idxNotif = obj.optInt("idx");
                url = "action=getEncuentrosEquipo&tmp="+t+"&id="+c;
                resultado = fetchUrl(competitionsApiUrl+url);
                // fetchUrl returns "" on any failure, so a reply shorter than two characters is
                // reported as an error.
                if(resultado.length() < 2) return "{\"status\":\"error\"}";
                JSONArray encuentros = new JSONArray(resultado);
                int cmpidx = 0;
                c = "";
                // The first competition that has any jornadas is taken; if none do, c stays empty
                // and cmpidx points at entry 0.
                for(int i=0;i<encuentros.length();i++) {
                    if(encuentros.getJSONObject(i).getJSONArray("jornadas").length() > 0) {
                        // jornada activa
                        cmpidx = i;
                        c = encuentros.getJSONObject(i).getString("codCompeticion");
                        break;
                    }
                }
                // The reply JSON is assembled by hand from here; c goes in quoted under "cmp" and
                // unquoted under "idnot", which onPostExecute reads with optInt.
                resultado = "{\"cmp\":\""+c+"\",\n";
                url = "action=listJornadas&tmp="+t+"&cmp="+c;
                String listado = fetchUrl(competitionsApiUrl+url);
                if(listado.length() < 2) return "{\"status\":\"error\"}";
                JSONObject jo = new JSONObject(listado);
                // optInt gives 0 when "jornadaActual" is absent, which then matches only a jornada
                // numbered 0.
                int jor = jo.optInt("jornadaActual");
                jo = null;
                JSONArray jornadas = encuentros.getJSONObject(cmpidx).getJSONArray("jornadas");
                for (int j=0;j<jornadas.length();j++) {
                    try {
                        // Jornada numbers arrive as strings; entries that fail to parse throw and
                        // are skipped by the empty catch.
                        int jp = Integer.parseInt(jornadas.getJSONObject(j).getString("jornada"));
                        if(jp == jor) {
                            jo = jornadas.getJSONObject(j);
                            break;
                        }
                    } catch(Exception e) {
                    }
                }
                // With no fixture for the current jornada the result is an error, so no
                // notification follows.
                if(jo == null) return "{\"status\":\"error\"}";
                resultado += "\"encuentro\":"+jo.toString()+",\n";
                resultado += "\"idx\":"+idxNotif+",";
                resultado += "\"idnot\":"+c+",";
                resultado += "\"status\":\"ok\"}";
            } catch(Exception e) {
                Log.e(logTag, "Error en EventTask.");
                e.printStackTrace();
                return "{\"status\":\"error\"}";
            }
            return resultado;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            JSONObject obj = null;
            JSONObject encuentro = null;
            JSONObject objnot = null;
            try {
                obj = new JSONObject(result);
                String valor = obj.optString("status","");
                // "ok" is the only status of length 2; "error" (5) and a missing status ("" via
                // the default) both return here.
                if(valor.length() != 2) return;
                int idxNotif = obj.optInt("idx");
                // The competition code becomes the base of the notification ids: code 35 gives
                // 10035 for date changes and 20035 for results, so each kind replaces only its own
                // earlier notification.
                int idNot = obj.optInt("idnot");
                encuentro = obj.getJSONObject("encuentro");
                if(idxNotif < 0) return;
                // notifSelec is re-read here; the entry at idx keeps the last seen "fecha" and
                // "res" that the match is compared against.
                valor = getPreference("notifSelec","");
                if(valor.length() < 2) return;
                JSONArray notifSelec = new JSONArray(valor);
                objnot = notifSelec.optJSONObject(idxNotif);
                String oldFecha = objnot.optString("fecha","");
                String oldResultado = objnot.optString("res","");
                String razsoc = objnot.optString("eqpnom", "sin nombre");
                valor = encuentro.getString("idClubLocal");
                boolean esLocal = false;
                boolean juegaClub = false;
                // Being the home club sets both flags: juegaClub says that our club plays
                // this match, and esLocal only picks which side is the opponent.
                if(valor.compareTo(clubId) == 0) {
                    esLocal = true;
                    juegaClub = true;
                } else {
                    valor = encuentro.getString("idClubVisitante");
                    if(valor.compareTo(clubId) == 0) {
                        juegaClub = true;
                    }
                }
                String tomostrar = "";
                if(juegaClub) {
                    // Minutes since the epoch, the same unit checkNotifications compares against;
                    // it is stored only when the club actually plays the match.
                    long esMinutos = System.currentTimeMillis()/1000;
                    esMinutos /= 60;
                    setPreference("notifCheck","{\"last\":"+esMinutos+"}");
                    // With fecha "X" and hora "Y" this yields "X-Y"; when both are empty it is
                    // "-", one character, which is later skipped.
                    String sfecha = encuentro.optString("fecha","") + "-" + encuentro.optString("hora","");
                    String sresult = encuentro.optString("resLocal","") + "-" + encuentro.optString("resVisitante","");
                    valor = "nomLocal";
                    // The opponent is the side that is not our club: the away name when we are
                    // home, the home name otherwise.
                    if(esLocal) valor = "nomVisitante";
                    String contrario = encuentro.optString(valor);
                    String titGeneral = razsoc + " vs. " + contrario;
                    // Dots, spaces and hyphens are stripped and names cut to 11 characters to keep
                    // the inbox lines short.
                    String eqlocal = encuentro.optString("nomLocal").replaceAll("\\.| |-","");
                    String eqvisit = encuentro.optString("nomVisitante").replaceAll("\\.| |-","");
                    if(eqlocal.length() > 11) eqlocal = eqlocal.substring(0,11);
                    if(eqvisit.length() > 11) eqvisit = eqvisit.substring(0,11);
                    NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle();
                    bigTextStyle.setBigContentTitle(razsoc);
                    bigTextStyle.addLine(encuentro.optString("hora") + " " + encuentro.optString("fecha"));
                    bigTextStyle.addLine(encuentro.optString("resLocal") + " " + eqlocal);
                    bigTextStyle.addLine(encuentro.optString("resVisitante") + " " + eqvisit);
                    bigTextStyle.setSummaryText("Ir a la aplicación...");
                    boolean toGuardar = false;
                    // A changed value is saved even when too short to show, so the next run
                    // compares against it and does not re-announce.
                    if(sfecha.compareTo(oldFecha) != 0) {
                        // cambio de fecha
                        if(sfecha.length() > 2) {
                            tomostrar = encuentro.optString("hora") + " " + encuentro.optString("fecha");
                            // The venue is our club's name for a home match and the opponent's
                            // name for an away one.
                            if(esLocal) tomostrar += " en " + clubName;
                            else tomostrar += " en " + contrario;
                            showNotification(titGeneral, tomostrar, bigTextStyle, idNot + 10000);
                        }
                        notifSelec.optJSONObject(idxNotif).put("fecha", sfecha);
                        toGuardar = true;
                    }
                    if(sresult.compareTo(oldResultado) != 0) {
                        if(sresult.length() > 2) {
                            // tomostrar is appended rather than reset, so when date and score both
                            // change in one run the result notification also carries the date
                            // text; scores "2" and "1" give sresult "2-1", length 3, which is
                            // shown.
                            tomostrar += encuentro.optString("resLocal") + "-" + encuentro.optString("resVisitante");
                            tomostrar += " "+eqlocal+" - "+eqvisit;
                            showNotification(titGeneral, tomostrar, bigTextStyle, idNot + 20000);
                        }
                        notifSelec.optJSONObject(idxNotif).put("res", sresult);
                        toGuardar = true;
                    }
                    // Preferences are written only when the date or score changed.
                    if(toGuardar) {
                        setPreference("notifSelec",notifSelec.toString());
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "Error en EventTask onPostExecute.");
                Log.e(logTag, encuentro.toString());
                e.printStackTrace();
            }
        }
        @Override
        protected String doInBackground(String... strings) {
            return fetchEvent(strings);
        }
    }


    private void checkNotifications() {
        try {
            String valor = getPreference("notifCheck", "");
            // Without a stored notifCheck the method returns at once and nothing is polled.
            if(valor.length() < 2) return;
            JSONObject notifCheck = new JSONObject(valor);
            long notifLast = notifCheck.optLong("last", 0);
            long now = System.currentTimeMillis()/1000;
            // controlamos que pase un cierto tiempo desde el último check
            long maxTime = 60; // en zona normal chequear cada hora
            // Minutes since the epoch, the unit in which "last" was stored.
            long esMinutos = now/60;
            Calendar cal = Calendar.getInstance();
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            // dom=1, lun=2, mar=3, mie=4, jue=5, vie=6, sáb=7
            int hod = cal.get(Calendar.HOUR_OF_DAY);
            if(hod < 8) return; // ignoramos la hora de madrugada
            // Intervals: Monday 120 minutes, Tuesday from 14h 30, Wednesday 360, Thursday and
            // Friday from 18h 480, otherwise 60; before 8h nothing runs. On a Friday at 10h with
            // the last check 100 minutes ago, 100 >= 60, so polling goes ahead.
            if(dow==2) maxTime = 120; //lunes
            else if(dow==3 && hod > 13) maxTime = 30; //a partir de las 14 en martes
            else if(dow==4) maxTime = 360; //cada 6 horas en miércoles
            else if(dow==5 || (dow==6 && hod > 17)) maxTime = 480; //cada 8h. el jueves y el viernes desde las 18
            if(esMinutos - notifLast < maxTime) return;
            // The config JSON supplies id, name, tmp and cmp; an empty config makes the parse
            // throw, which the outer catch logs.
            valor = getConfig("");
            JSONObject obuser = new JSONObject(valor);

            clubId = obuser.optString("id");
            clubName = obuser.optString("name");
            season = obuser.optString("tmp", "");
            competitionId = obuser.optString("cmp", "");

            valor = getPreference("notifSelec", "");
            if(valor.length() < 2) return;
            JSONArray notifSelec = new JSONArray(valor);
            if(notifSelec.length() < 1) return;
            // Reset on each run so a removed or disabled "0" entry stops forcing the config
            // competition.
            notifEnabled = 0;
            for(int i=0;i<notifSelec.length();i++) {
                if(notifSelec.optJSONObject(i).optString("cmp", "").compareTo("0") == 0) {
                    notifEnabled = notifSelec.optJSONObject(i).optInt("ena", 0);
                    break;
                }
            }
            for(int i=0;i<notifSelec.length();i++) {
                String cmpId;
                int ena = notifSelec.optJSONObject(i).optInt("ena", 0);
                cmpId = notifSelec.optJSONObject(i).optString("cmp", "0");
                // An entry is polled if its own ena is nonzero, or if the "0" entry is enabled and
                // its cmp equals the config's competition; the "0" entry itself is never polled.
                if(notifEnabled > 0 && competitionId.compareTo(cmpId) == 0) ena = 1;
                if(cmpId.compareTo("0") == 0) ena = 0;
                if(ena != 0) {
                    // The loop index goes in as idx so onPostExecute can find and update this same
                    // entry.
                    String peticion = "{\"idx\":"+i+",\"tmp\":\""+season+"\",\"cmp\":\""+cmpId+"\"}";
                    // Runs on onReceive's worker thread: each competition's fetch and its
                    // onPostExecute finish before the next one starts, so at most one request
                    // runs at a time.
                    EventTask task = new EventTask();
                    task.onPostExecute(task.fetchEvent(peticion));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(logTag, "Mal notificaciones JSON");
        }
    }

    /**
     * Channels exist only from API 26; creating one with an existing id is allowed, so it is
     * called before every notification.
     */
    private void createNotificationChannel() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "nombreCanal";
            String description = "descripcionCanal";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public String getConfig(String defecto) {
        return getPreference("config", defecto);
    }

    /**
     * Every key this class reads or writes lives in the private file "tuClbConfReg".
     */
    public String getPreference(String clave, String defecto) {
        SharedPreferences pref = context.getSharedPreferences("tuClbConfReg", Context.MODE_PRIVATE);
        return pref.getString(clave, defecto);
    }

    /**
     * Posting with an id already shown replaces that notification instead of adding another.
     */
    void showNotification(String title, String msgExpandido, NotificationCompat.InboxStyle bigTextStyle, int id) {
        createNotificationChannel();
        NotificationCompat.Builder notificBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(msgExpandido)
                        .setAutoCancel(true)
                        .setStyle(bigTextStyle);

        // crea la actividad al hacer click
        Intent resultIntent = new Intent(context, MainActivity.class);
        // Starting an activity from a non-activity context requires a new task.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent
                = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificBuilder.setContentIntent(resultPendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(id, notificBuilder.build());
    }

    /**
     * Lines are joined without separators; any exception, including a timeout or HTTP error,
     * yields "".
     */
    public String fetchUrl(String theurl) {
        String respuesta;
        URL url;
        StringBuilder sb = new StringBuilder();
        InputStream is;
        BufferedReader br;
        String line;
        try {
            url = new URL(theurl);
            // la petición - protocolo http
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "");
            // Ten-second connect and read limits bound how long one request can hold the
            // broadcast.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            is = conn.getInputStream();
            // leemos la respuesta de la petición
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            respuesta = sb.toString();
            is.close();
            br.close();
        } catch (Exception e) {
            Log.w(logTag, "(fetchUrl) Seguramente sin internet" + theurl);
            respuesta = "";
        }
        return respuesta;
    }

    public void setPreference(String clave, String valor) {
        SharedPreferences pref = context.getSharedPreferences("tuClbConfReg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(clave, valor);
        // commit writes synchronously, which is acceptable here because callers run on the worker
        // thread.
        editor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast alive until finish(), which the worker thread calls only
        // after all competitions have been checked and notified, off the main thread.
        final PendingResult pendingResult = goAsync();
        // Must be assigned before the thread starts, since every method it calls reads this field.
        this.context = context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkNotifications();
                pendingResult.finish();
            }
        }).start();
    }
}
