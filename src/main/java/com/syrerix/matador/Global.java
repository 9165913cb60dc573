/*
 * Holds the static state that all screens share, and wraps every call to the panel. Each getX
 * builds a path and its id parameters and passes them to request. request adds the token, performs
 * a blocking GET and returns the body as text. The link variants then pass that body through link,
 * which reduces it to a trimmed URL or null. Because request blocks on the network, callers run it
 * off the main thread, as the AsyncTasks in EpisodePlayer and MainActivity do. server and token
 * must be set before the first call.
 */
package com.syrerix.matador;

import android.content.SharedPreferences;

import com.syrerix.matador.model.Category;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import unnamed.AppDatabase;
import unnamed.ExoPlayerFragment;
import unnamed.PlayerBackend;
import unnamed.PlayerFragment;

/**
 * Application state shared by every screen, and the client of the provider's panel. Each getX is
 * one GET to Global.server and returns the reply body, or null when the request fails.
 */
public final class Global {

    public static SharedPreferences spGlobal;
    public static SharedPreferences.Editor edGlobal;
    /**
     * MainActivity.onCreate creates this when it is still null; the adapters then use it to read
     * and write favourites.
     */
    public static AppDatabase db;

    // The panel's address, read from the "server" string resource by LoginActivity.
    public static String server;

    /**
     * The activation code and device identifiers sent by getLogin; getRestore sends the same
     * values without code. Each starts empty, so an unset value goes out as an empty parameter.
     */
    public static String code = "";
    public static String model = "";
    public static String ethmac = "";
    public static String mac = "";
    public static String sn = "";

    // Epoch seconds, as the panel sends it.
    public static String expire;
    /**
     * Sent with every request; while it is null, an empty token= value is sent.
     */
    public static String token;
    public static String msg;

    public static String bg_main;
    public static String bg_live;
    public static String bg_movies;
    public static String bg_series;
    public static String bg_settings;

    public static int status = -1;
    /**
     * Chooses the backend in getPlayer; the default 0 gives a PlayerFragment.
     */
    public static int player = 0;
    public static int spanCount = 5;
    /**
     * The base for MovieAdapter.filter's year choices: spinner position 1 means this year,
     * position 2 the year before.
     */
    public static int year;

    /**
     * These lists are final, so every screen that holds a reference sees the same list object.
     */
    public static final ArrayList<Category> liveList = new ArrayList<>();
    public static final ArrayList<Category> movieList = new ArrayList<>();
    public static final ArrayList<Category> serieList = new ArrayList<>();

    public static String getLogin() {
        // With token still null, the query becomes "token=&code=…&mac=…&ethmac=…&sn=…&model=…",
        // each value URL-encoded.
        return request("login", "code", code, "mac", mac, "ethmac", ethmac, "sn", sn, "model", model);
    }

    public static String getRestore() {
        return request("restore", "mac", mac, "ethmac", ethmac, "sn", sn, "model", model);
    }

    public static String getBouquets() {
        return request("bouquets");
    }

    public static String getUpdate() {
        return request("update");
    }

    public static String getLiveCategories() {
        return request("live/categories");
    }

    public static String getLiveStreams(int id) {
        return request("live/streams", "id", String.valueOf(id));
    }

    public static String getLiveStreamEpg(int id) {
        return request("live/epg", "id", String.valueOf(id));
    }

    public static String getLiveLink(int id) {
        // Returns null both when the request fails and when the panel answers with only
        // whitespace.
        return link(request("live/link", "id", String.valueOf(id)));
    }

    public static String getMovieCategories() {
        return request("movie/categories");
    }

    public static String getMovieStreams(int id) {
        return request("movie/streams", "id", String.valueOf(id));
    }

    public static String getMovieLatest() {
        return request("movie/latest");
    }

    public static String getMovieLink(int id) {
        return link(request("movie/link", "id", String.valueOf(id)));
    }

    public static String getSerieCategories() {
        return request("serie/categories");
    }

    public static String getSeries(int id) {
        return request("serie/list", "id", String.valueOf(id));
    }

    public static String getSerieLatest() {
        return request("serie/latest");
    }

    public static String getSerieDetails(int id) {
        return request("serie/details", "id", String.valueOf(id));
    }

    public static String getSerieEpisodes(int id) {
        return request("serie/episodes", "id", String.valueOf(id));
    }

    public static String getEpisodeLink(int id) {
        return link(request("serie/link", "id", String.valueOf(id)));
    }

    /**
     * A new backend for the player chosen in Settings: 0 VLC, 1 ExoPlayer (R.array.players).
     */
    public static PlayerBackend getPlayer() {
        if (player == 1)
            return new ExoPlayerFragment();
        return new PlayerFragment();
    }

    // A link reply is the stream URL itself.
    static String link(String body) {
        // Example: a reply of " stream.ts\n" becomes "stream.ts"; a reply of spaces or newlines
        // only becomes null, the same as a failed request.
        if (body == null || body.trim().isEmpty())
            return null;
        return body.trim();
    }

    // params are name, value pairs; the session token goes with every request.
    static String request(String path, String... params) {
        HttpURLConnection connection = null;
        try {
            // server is joined directly to "api/", so it must end with "/". The result is server +
            // "api/live/streams?token=abc&id=7" for getLiveStreams(7) with token "abc".
            StringBuilder url = new StringBuilder(server).append("api/").append(path)
                    .append("?token=").append(URLEncoder.encode(token == null ? "" : token, "UTF-8"));
            for (int i = 0; i + 1 < params.length; i += 2) {
                // Names are appended as given; only values are URL-encoded, and a null value is
                // sent as empty.
                url.append('&').append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }

            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setConnectTimeout(10000);
            // A panel that accepts the connection but sends nothing for 15 s makes read throw, and
            // the catch returns null.
            connection.setReadTimeout(15000);
            // Any status other than 200 returns null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream. The body is collected whole and decoded as UTF-8
            // only after the last chunk, so a multi-byte character split across two chunks stays
            // intact.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                body.write(buffer, 0, n);
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early null return for a non-200 status.
            if (connection != null)
                connection.disconnect();
        }
    }
}
