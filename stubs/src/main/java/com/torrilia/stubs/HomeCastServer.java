package com.torrilia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the servers the app talks to, which this machine lacks: the main site, the
 * registration site, the update site, HomeCast boxes and the HomeCast web apps they serve.
 * One small HTTP server on 127.0.0.1 answers all of them from the data file
 * homecast/data.json and keeps its state (links, sessions, stored playlists, transfers)
 * while it runs. Audio files (silent WAV) and posters (solid PNG) are made from the data.
 * <pre>
 *   site/&lt;page&gt;                       main, login, logout, support, contact, ...
 *   register/get_homecast_user|get_user|get_homecast|link_user|unlink_user
 *   tech/available.json
 *   box/&lt;uuid&gt;/cast/getapp|description.json|logo.png
 *   app/&lt;uuid&gt;/&lt;page&gt;|app_layer|ajax_query|song/&lt;id&gt;.mp3|poster/&lt;key&gt;.png
 * </pre>
 * Start: {@code HomeCastServer.start(port)} from tests, or main() (port from -Dhomecast.port).
 */
public class HomeCastServer {
    static final String RUNNING = "homecast.server.running";

    final Runnable mStop = this::stop;
    final HttpServer mServer;
    final ExecutorService mExecutor;
    final String mszBase;
    final int miPort;
    final Map<String, Object> mData;
    final Map<String, Map<String, Object>> mSessions = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> mTransferts = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> mUserPlaylists = new HashMap<>();
    final Map<String, byte[]> mPosters = new HashMap<>();

    public static void main(String[] args) throws InterruptedException {
        HomeCastServer pServer = start(getPort());
        System.out.println("HomeCast stand-in server on " + pServer.getBaseUrl() + "/");
        Thread.currentThread().join();
    }

    public static int getPort() {
        return Integer.getInteger("homecast.port", 18080);
    }

    /**
     * Starts a fresh server (the data file's state) on 127.0.0.1:iPort, stopping the one running
     * before, even one started from another class loader (Robolectric sandbox): its stop() is kept
     * in the system properties.
     */
    public static HomeCastServer start(int iPort) {
        synchronized (System.getProperties()) {
            Object pRunning = System.getProperties().get(RUNNING);
            if (pRunning instanceof Runnable) {
                ((Runnable) pRunning).run();
            }
            try {
                HomeCastServer pServer = new HomeCastServer(iPort);
                System.getProperties().put(RUNNING, pServer.mStop);
                return pServer;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    HomeCastServer(int iPort) throws IOException {
        try (InputStream in = HomeCastServer.class.getResourceAsStream("/homecast/data.json")) {
            mData = obj(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        miPort = iPort;
        mszBase = "http://127.0.0.1:" + iPort;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 16);
        mExecutor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "homecast-stub");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
        System.getProperties().remove(RUNNING, mStop);
    }

    public String getBaseUrl() {
        return mszBase;
    }

    /** Publishes a new version of an application on the update site. */
    public synchronized void setAvailableVersion(String szPackage, String szVersion) {
        obj(mData.get("available")).put(szPackage, szVersion);
    }

    // ---------------------------------------------------------------- dispatch

    void handle(HttpExchange ex) throws IOException {
        try {
            String[] aszPath = ex.getRequestURI().getPath().substring(1).split("/", 3);
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String szBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(form(szBody));
            }
            synchronized (this) {
                switch (aszPath[0]) {
                    case "site": site(ex, aszPath.length > 1 ? aszPath[1] : "", q); break;
                    case "register": register(ex, aszPath.length > 1 ? aszPath[1] : "", q); break;
                    case "tech":
                        if (aszPath.length > 1 && aszPath[1].equals("available.json")) {
                            json(ex, 200, map("homecast", mData.get("available")));
                        } else {
                            send(ex, 404, "text/plain", "Not found");
                        }
                        break;
                    case "box":
                    case "app": {
                        Map<String, Object> pHomeCast = reachable(ex, aszPath);
                        String szRest = aszPath.length > 2 ? aszPath[2] : "";
                        if (pHomeCast != null && aszPath[0].equals("box")) {
                            box(ex, pHomeCast, szRest);
                        } else if (pHomeCast != null) {
                            app(ex, pHomeCast, szRest, q);
                        }
                        break;
                    }
                    default: send(ex, 404, "text/plain", "Not found");
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", "Error: " + e);
        } finally {
            ex.close();
        }
    }

    void site(HttpExchange ex, String szPage, Map<String, String> q) throws IOException {
        szPage = szPage.isEmpty() ? "main" : szPage;
        Map<String, Object> pSite = obj(mData.get("site"));
        if (!pSite.containsKey(szPage)) {
            send(ex, 404, "text/html", html(szPage, "", "<p>No such page</p>"));
            return;
        }
        String szAttr = "", szBody = "<p>" + esc(str(pSite, szPage)) + "</p>";
        if (szPage.equals("login") && q.containsKey("login")) {
            Map<String, Object> pUser = find(list(mData, "users"), "login", q.get("login"));
            if (pUser != null && str(pUser, "password").equals(q.get("password"))) {
                // What the page's script hands to AndroidObject.logIn(user uuid, auth).
                szAttr = " data-user-uuid=\"" + str(pUser, "uuid") + "\" data-auth=\"" + str(pUser, "auth") + "\"";
                szBody = "<p>Hello " + esc(str(pUser, "user_prenom")) + "</p>";
            } else {
                szBody = "<p class=\"error\">Wrong login or password</p>";
            }
        }
        send(ex, 200, "text/html", html(szPage, szAttr, szBody));
    }

    // ---------------------------------------------------------------- registration site

    void register(HttpExchange ex, String szCommand, Map<String, String> q) throws IOException {
        Map<String, Object> pUser = find(list(mData, "users"), "uuid", q.get("user_uuid"));
        Map<String, Object> pHomeCast = find(list(mData, "homecasts"), "uuid", lower(q.get("homecast")));
        switch (szCommand) {
            case "get_homecast_user": {
                if (pUser == null) {
                    json(ex, 404, map("code", "NOT_FOUND"));
                    return;
                }
                List<Object> aHomeCasts = new ArrayList<>();
                for (Map<String, Object> pLink : list(mData, "links")) {
                    if (str(pLink, "user").equals(str(pUser, "uuid"))) {
                        aHomeCasts.add(homeCast(find(list(mData, "homecasts"), "uuid", str(pLink, "homecast")), num(pLink, "poid")));
                    }
                }
                json(ex, 200, map("code", "OK", "homecasts", aHomeCasts));
                return;
            }
            case "get_user":
                if (pUser == null) {
                    json(ex, 404, map("code", "NOT_FOUND"));
                } else {
                    json(ex, 200, map("code", "OK", "user", map("user_uuid", str(pUser, "uuid"), "user_login", str(pUser, "login"),
                            "user_prenom", str(pUser, "user_prenom"), "user_nom", str(pUser, "user_nom"), "user_email", str(pUser, "user_email"))));
                }
                return;
            case "get_homecast": {
                Map<String, Object> pFound = pHomeCast;
                if (q.containsKey("url")) {
                    // The QR text names the HomeCast by its uuid somewhere in it (its qrcode page shows its box URL).
                    String szText = lower(unbase64(q.get("url")));
                    for (Map<String, Object> pEach : list(mData, "homecasts")) {
                        if (szText.contains(str(pEach, "uuid"))) {
                            pFound = pEach;
                        }
                    }
                }
                json(ex, 200, pFound == null ? map("code", "NOT_FOUND") : map("code", "OK", "homecast", homeCast(pFound, 2)));
                return;
            }
            case "link_user":
            case "unlink_user": {
                if (pUser == null || pHomeCast == null) {
                    json(ex, 404, map("code", "NOT_FOUND"));
                    return;
                }
                boolean bFound = list(mData, "links").removeIf(l -> str(l, "user").equals(q.get("user_uuid")) && str(l, "homecast").equals(str(pHomeCast, "uuid")));
                if (szCommand.equals("link_user")) {
                    list(mData, "links").add(map("user", str(pUser, "uuid"), "homecast", str(pHomeCast, "uuid"), "poid", 2));
                    json(ex, 200, map("code", "OK", "homecast", homeCast(pHomeCast, 2)));
                } else {
                    json(ex, 200, map("code", "OK", "unlinked", bFound));
                }
                return;
            }
            default:
                json(ex, 404, map("code", "UNKNOWN_COMMAND"));
        }
    }

    /** The HomeCast object of the registration site and of the SSDP LOCATION. */
    Map<String, Object> homeCast(Map<String, Object> pHomeCast, int iPoid) {
        String szUuid = str(pHomeCast, "uuid");
        String szBox = boxUrl(pHomeCast);
        return map("uuid", szUuid, "name", str(pHomeCast, "name"), "motto", str(pHomeCast, "motto"),
                "url_logo", szBox + "logo.png", "poid", iPoid, "local_ip", "127.0.0.1",
                "url_ip_local", szBox, "url_dns_local", "http://homecast-" + szUuid.substring(0, 8) + ".local:" + miPort + "/box/" + szUuid + "/",
                "url_dns_ext", szBox, "url_manual_ext", "");
    }

    String boxUrl(Map<String, Object> pHomeCast) {
        return mszBase + "/box/" + str(pHomeCast, "uuid") + "/";
    }

    String appUrl(Map<String, Object> pHomeCast) {
        return mszBase + "/app/" + str(pHomeCast, "uuid") + "/";
    }

    /** The HomeCast of /box/uuid or /app/uuid; sends 404 or 503 (switched off) and gives null if it can't answer. */
    Map<String, Object> reachable(HttpExchange ex, String[] aszPath) throws IOException {
        Map<String, Object> pHomeCast = aszPath.length > 1 ? find(list(mData, "homecasts"), "uuid", aszPath[1]) : null;
        if (pHomeCast == null) {
            send(ex, 404, "text/plain", "No such HomeCast");
        } else if (!Boolean.TRUE.equals(pHomeCast.get("online"))) {
            send(ex, 503, "text/plain", "HomeCast " + str(pHomeCast, "name") + " does not answer");
            return null;
        }
        return pHomeCast;
    }

    // ---------------------------------------------------------------- HomeCast box

    void box(HttpExchange ex, Map<String, Object> pHomeCast, String szRest) throws IOException {
        if (szRest.equals("cast/getapp")) {
            List<Object> aApps = new ArrayList<>();
            for (Map<String, Object> pApp : list(pHomeCast, "apps")) {
                aApps.add(map("app_name", str(pApp, "app_name"), "title", str(pApp, "title"), "motto", str(pApp, "motto"),
                        "description", str(pApp, "description"), "image", appUrl(pHomeCast) + "poster/homecast.png",
                        "url", appUrl(pHomeCast) + str(pApp, "path"), "app_uuid", str(pApp, "app_uuid")));
            }
            json(ex, 200, map("name", str(pHomeCast, "name"), "applications", aApps));
        } else if (szRest.equals("description.json")) {
            json(ex, 200, homeCast(pHomeCast, 1));
        } else if (szRest.equals("logo.png")) {
            send(ex, 200, "image/png", png(str(pHomeCast, "color")));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    // ---------------------------------------------------------------- HomeCast web app

    void app(HttpExchange ex, Map<String, Object> pHomeCast, String szRest, Map<String, String> q) throws IOException {
        if (szRest.equals("ajax_query")) {
            query(ex, pHomeCast, q);
        } else if (szRest.startsWith("song/")) {
            Map<String, Object> pSong = find(list(mData, "songs"), "id", szRest.substring(5).replaceAll("\\..*$", ""));
            if (pSong == null || Boolean.TRUE.equals(pSong.get("missing"))) {
                send(ex, 404, "text/plain", "No such song file");
                return;
            }
            byte[] data = wav(num(pSong, "seconds"));
            if (q.containsKey("suuid")) {
                // A download: its progress is told by transfert-info.
                Map<String, Object> pUser = user(session(ex, pHomeCast, q.get("sid")));
                Map<String, Object> pTransfert = mTransferts.computeIfAbsent(q.get("suuid"), k -> map("start", System.currentTimeMillis(),
                        "bytes", 0L, "seconds", 0L, "songs", new ArrayList<>(), "user", pUser == null ? "" : str(pUser, "uuid")));
                pTransfert.put("bytes", ((Number) pTransfert.get("bytes")).longValue() + data.length);
                pTransfert.put("seconds", ((Number) pTransfert.get("seconds")).longValue() + num(pSong, "seconds"));
                list(pTransfert, "songs").add(pSong);
            }
            send(ex, 200, "audio/wav", data);
        } else if (szRest.startsWith("poster/")) {
            String szKey = szRest.substring(7).replaceAll("\\.\\w+$", "");
            if (mPosters.containsKey(szKey)) {
                send(ex, 200, "image/jpeg", mPosters.get(szKey));
                return;
            }
            String[] aszKey = szKey.split("-");
            Map<String, Object> pItem = szKey.equals("homecast") ? pHomeCast : aszKey.length == 2 ? find(list(mData, aszKey[0] + "s"), "id", aszKey[1]) : null;
            if (pItem == null) {
                send(ex, 404, "text/plain", "No such poster");
            } else {
                send(ex, 200, "image/png", png(pItem.containsKey("color") ? str(pItem, "color") : "#757575"));
            }
        } else if (szRest.equals("app_layer")) {
            String szLayer = unbase64(q.getOrDefault("layer_data", ""));
            send(ex, 200, "text/html", html("app_layer", " data-layer-id=\"" + esc(q.getOrDefault("layer_id", "")) + "\"", szLayer));
        } else {
            page(ex, pHomeCast, szRest.isEmpty() ? "main" : szRest, q);
        }
    }

    /** The session named by the homecast_sid cookie (or by sid), or null. */
    Map<String, Object> session(HttpExchange ex, Map<String, Object> pHomeCast, String szSid) {
        String szCookie = ex.getRequestHeaders().getFirst("Cookie");
        if ((szSid == null || szSid.isEmpty()) && szCookie != null) {
            for (String szPart : szCookie.split(";")) {
                if (szPart.trim().startsWith("homecast_sid=")) {
                    szSid = szPart.trim().substring(13);
                }
            }
        }
        Map<String, Object> pSession = mSessions.get(szSid);
        return pSession != null && str(pSession, "homecast").equals(str(pHomeCast, "uuid")) ? pSession : null;
    }

    Map<String, Object> user(Map<String, Object> pSession) {
        return pSession == null ? null : find(list(mData, "users"), "uuid", str(pSession, "user"));
    }

    Map<String, Object> app(Map<String, Object> pHomeCast) {
        return find(list(pHomeCast, "apps"), "path", "");
    }

    void page(HttpExchange ex, Map<String, Object> pHomeCast, String szPage, Map<String, String> q) throws IOException {
        Map<String, Object> pSession = session(ex, pHomeCast, null);
        if (q.containsKey("auth_uuid") || pSession == null) {
            // Opening the app (with the user's auth) starts a session, named by the homecast_sid cookie.
            Map<String, Object> pUser = find(list(mData, "users"), "auth", q.get("auth_uuid"));
            String szSid = UUID.randomUUID().toString().replace("-", "");
            pSession = map("sid", szSid, "homecast", str(pHomeCast, "uuid"), "user", pUser == null ? "" : str(pUser, "uuid"));
            mSessions.put(szSid, pSession);
            ex.getResponseHeaders().add("Set-Cookie", "homecast_sid=" + szSid + "; Path=/app/" + str(pHomeCast, "uuid") + "/");
        }
        Map<String, Object> pUser = user(pSession);
        String szUser = pUser == null ? "" : str(pUser, "uuid");
        StringBuilder b = new StringBuilder();
        String szAttr = " data-sid=\"" + str(pSession, "sid") + "\"";
        switch (szPage) {
            case "main":
            case "new": {
                List<Map<String, Object>> aAlbums = new ArrayList<>(list(mData, "albums"));
                if (szPage.equals("new")) {
                    aAlbums.sort((a, c) -> Long.compare(((Number) c.get("added")).longValue(), ((Number) a.get("added")).longValue()));
                }
                items(b, "album", aAlbums);
                if (szPage.equals("main")) {
                    items(b, "playlist", playlists(szUser));
                }
                break;
            }
            case "search": {
                String szText = lower(q.getOrDefault("search", ""));
                szAttr += " data-query-id=\"" + esc(q.getOrDefault("query_id", "")) + "\"";
                List<Map<String, Object>> aSongs = new ArrayList<>();
                for (Map<String, Object> pSong : list(mData, "songs")) {
                    Map<String, Object> pAlbum = album(pSong);
                    if (!szText.isEmpty() && lower(str(pSong, "name") + "\n" + str(pAlbum, "name") + "\n" + str(pAlbum, "artist")).contains(szText)) {
                        aSongs.add(pSong);
                    }
                }
                items(b, "single", aSongs);
                break;
            }
            case "genre": {
                Map<String, Object> pGenre = find(list(mData, "genres"), "uuid", q.get("genre_uuid"));
                if (pGenre == null) {
                    send(ex, 404, "text/html", html(szPage, szAttr, "<p>No such genre</p>"));
                    return;
                }
                b.append("<h2>").append(esc(str(pGenre, "name"))).append("</h2>");
                List<Map<String, Object>> aAlbums = new ArrayList<>(list(mData, "albums"));
                aAlbums.removeIf(a -> !str(a, "genre").equals(str(pGenre, "uuid")));
                items(b, "album", aAlbums);
                break;
            }
            case "playlists_view":
                items(b, "playlist", playlists(szUser));
                break;
            case "historic":
                for (Map<String, Object> pTransfert : mTransferts.values()) {
                    if (szUser.equals(str(pTransfert, "user"))) {
                        items(b, "single", list(pTransfert, "songs"));
                    }
                }
                break;
            case "user":
                b.append("<p class=\"user\">").append(pUser == null ? "Guest" : esc(str(pUser, "user_prenom") + " " + str(pUser, "user_nom"))).append("</p>");
                break;
            case "credits":
                b.append("<p>").append(esc(str(pHomeCast, "name") + " - " + str(app(pHomeCast), "title"))).append("</p>");
                break;
            case "contributors": {
                LinkedHashSet<String> aszArtists = new LinkedHashSet<>();
                list(mData, "albums").forEach(a -> aszArtists.add(str(a, "artist")));
                b.append("<ul>");
                aszArtists.forEach(s -> b.append("<li>").append(esc(s)).append("</li>"));
                b.append("</ul>");
                break;
            }
            case "qrcode":
                b.append("<pre class=\"qrcode\">").append(boxUrl(pHomeCast)).append("</pre>");
                break;
            case "adm_session":
                b.append("<ul>");
                for (Map<String, Object> pEach : mSessions.values()) {
                    if (str(pEach, "homecast").equals(str(pHomeCast, "uuid"))) {
                        b.append("<li data-sid=\"").append(str(pEach, "sid")).append("\">").append(user(pEach) == null ? "Guest" : esc(str(user(pEach), "login"))).append("</li>");
                    }
                }
                b.append("</ul>");
                break;
            case "adm_user":
                b.append("<ul>");
                for (Map<String, Object> pLink : list(mData, "links")) {
                    if (str(pLink, "homecast").equals(str(pHomeCast, "uuid"))) {
                        b.append("<li>").append(esc(str(find(list(mData, "users"), "uuid", str(pLink, "user")), "login"))).append("</li>");
                    }
                }
                b.append("</ul>");
                break;
            case "adm_site":
                b.append("<p>").append(esc(str(pHomeCast, "name"))).append(": ").append(list(mData, "albums").size()).append(" albums, ")
                        .append(list(mData, "songs").size()).append(" songs, ").append(list(mData, "playlists").size()).append(" playlists</p>");
                break;
            case "login":
                break;
            case "logout":
                mSessions.remove(str(pSession, "sid"));
                ex.getResponseHeaders().add("Set-Cookie", "homecast_sid=ended; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/app/" + str(pHomeCast, "uuid") + "/");
                break;
            default:
                send(ex, 404, "text/html", html(szPage, szAttr, "<p>No such page</p>"));
                return;
        }
        send(ex, 200, "text/html", html(szPage, szAttr, b.toString()));
    }

    void items(StringBuilder b, String szType, List<Map<String, Object>> aItems) {
        b.append("<ul class=\"").append(szType).append("\">");
        for (Map<String, Object> pItem : aItems) {
            b.append("<li data-type=\"").append(szType).append("\" data-id=\"").append(num(pItem, "id")).append("\">").append(esc(str(pItem, "name"))).append("</li>");
        }
        b.append("</ul>");
    }

    List<Map<String, Object>> playlists(String szUser) {
        List<Map<String, Object>> aPlaylists = new ArrayList<>(list(mData, "playlists"));
        aPlaylists.removeIf(p -> !Boolean.TRUE.equals(p.get("public")) && !str(p, "user").equals(szUser));
        return aPlaylists;
    }

    Map<String, Object> album(Map<String, Object> pSong) {
        return find(list(mData, "albums"), "id", String.valueOf(num(pSong, "album")));
    }

    String poster(Map<String, Object> pHomeCast, String szKey) {
        return appUrl(pHomeCast) + "poster/" + szKey + (mPosters.containsKey(szKey) ? ".jpg" : ".png");
    }

    /** A queue item as the player, playlist, cast and download code read it. */
    Map<String, Object> song(Map<String, Object> pHomeCast, Map<String, Object> pSong, String szType, int iQueueId, int iPos) {
        Map<String, Object> pAlbum = album(pSong);
        String szFile = appUrl(pHomeCast) + "song/" + num(pSong, "id") + ".mp3";
        String szPoster = poster(pHomeCast, "album-" + num(pAlbum, "id"));
        return map("id", num(pSong, "id"), "szName", str(pSong, "name"), "szArtist", str(pAlbum, "artist"), "szAlbum", str(pAlbum, "name"),
                "iDuration", num(pSong, "seconds"), "type", szType, "iQueueId", iQueueId, "pos", iPos,
                "szUrlStream", szFile, "szUrlDownload", szFile + "?download=1", "szUrlPoster", szPoster, "szUrlPosterTitle", szPoster,
                "szHomeCast", str(app(pHomeCast), "app_uuid"));
    }

    // ---------------------------------------------------------------- ajax_query

    void query(HttpExchange ex, Map<String, Object> pHomeCast, Map<String, String> q) throws IOException {
        String szCommand = q.getOrDefault("command", "");
        switch (szCommand) {
            case "get-locals":
                json(ex, 200, map("code", "OK", "homecast", str(pHomeCast, "name"), "genres", list(mData, "genres")));
                return;
            case "transcode_allow":
                json(ex, 200, map("code", "OK", "transcode", Boolean.TRUE.equals(app(pHomeCast).get("transcode")) && session(ex, pHomeCast, q.get("sid")) != null));
                return;
            case "load-album-playlist": {
                String szType = q.getOrDefault("sztype", "");
                String szId = q.getOrDefault("id", "");
                List<Map<String, Object>> aSongs = new ArrayList<>();
                Map<String, Object> pItem = null;
                if (szType.equals("single")) {
                    pItem = find(list(mData, "songs"), "id", szId);
                    if (pItem != null) {
                        aSongs.add(pItem);
                    }
                } else if (szType.equals("album")) {
                    pItem = find(list(mData, "albums"), "id", szId);
                    for (Map<String, Object> pSong : list(mData, "songs")) {
                        if (pItem != null && num(pSong, "album") == num(pItem, "id")) {
                            aSongs.add(pSong);
                        }
                    }
                } else if (szType.equals("playlist")) {
                    pItem = find(list(mData, "playlists"), "id", szId);
                    for (Object id : pItem == null ? List.of() : (List<?>) pItem.get("songs")) {
                        aSongs.add(find(list(mData, "songs"), "id", String.valueOf(id)));
                    }
                }
                if (pItem == null) {
                    json(ex, 200, map("code", "NOT_FOUND", "infos", null, "queue", null));
                    return;
                }
                List<Object> aQueue = new ArrayList<>();
                int iDuration = 0;
                for (Map<String, Object> pSong : aSongs) {
                    aQueue.add(song(pHomeCast, pSong, szType, num(pItem, "id"), aQueue.size()));
                    iDuration += num(pSong, "seconds");
                }
                String szPoster = poster(pHomeCast, szType.equals("single") ? "album-" + num(pItem, "album") : szType + "-" + num(pItem, "id"));
                json(ex, 200, map("code", "OK", "infos", map("type", szType, "id", num(pItem, "id"), "iDuration", iDuration,
                        "szName", str(pItem, "name"), "szUrlPoster", szPoster), "queue", aQueue));
                return;
            }
            case "store-playlist": {
                @SuppressWarnings("unchecked")
                String szUser = q.getOrDefault("user_uuid", "");
                String szName = q.get("name");
                List<Object> aQueue = (List<Object>) Json.parse(q.getOrDefault("queue", "[]"));
                Map<String, Object> pInfos = map("szName", szName, "genre", q.get("genre"), "confidentiality", q.get("confidentiality"));
                int iId = 0;
                if (szName != null) {
                    // A named queue becomes (or updates) one of the user's playlists on the HomeCast.
                    Map<String, Object> pPlaylist = null;
                    for (Map<String, Object> p : list(mData, "playlists")) {
                        iId = Math.max(iId, num(p, "id"));
                        if (str(p, "user").equals(szUser) && str(p, "name").equals(szName)) {
                            pPlaylist = p;
                        }
                    }
                    if (pPlaylist == null) {
                        pPlaylist = map("id", iId + 1, "name", szName, "user", szUser, "added", System.currentTimeMillis() / 1000);
                        list(mData, "playlists").add(pPlaylist);
                    }
                    iId = num(pPlaylist, "id");
                    List<Object> aIds = new ArrayList<>();
                    for (Object pItem : aQueue) {
                        Map<String, Object> pSong = find(list(mData, "songs"), "id", String.valueOf(obj(pItem).get("id")));
                        if (pSong != null) {
                            aIds.add(pSong.get("id"));
                        }
                    }
                    pPlaylist.put("songs", aIds);
                    pPlaylist.put("genre", q.get("genre"));
                    pPlaylist.put("public", "1".equals(q.get("confidentiality")));
                    if (q.containsKey("poster")) {
                        mPosters.put("playlist-" + iId, Base64.getMimeDecoder().decode(q.get("poster")));
                    }
                    pInfos.put("id", iId);
                    pInfos.put("szUrlPoster", poster(pHomeCast, "playlist-" + iId));
                }
                mUserPlaylists.put(szUser, map("infos", pInfos, "queue", aQueue));
                json(ex, 200, map("code", "OK", "id", iId, "count", aQueue.size()));
                return;
            }
            case "load-user-playlist": {
                Map<String, Object> pStored = mUserPlaylists.get(q.getOrDefault("user_uuid", ""));
                json(ex, 200, pStored != null ? pStored : map("infos", map("szName", null), "queue", null));
                return;
            }
            case "last-in": {
                long lSince = Long.parseLong(q.getOrDefault("last_time", "0"));
                List<Object> aNews = new ArrayList<>();
                for (String szType : new String[]{"album", "playlist"}) {
                    for (Map<String, Object> pItem : szType.equals("album") ? list(mData, "albums") : playlists("")) {
                        if (((Number) pItem.get("added")).longValue() > lSince) {
                            aNews.add(map("type", szType, "id", num(pItem, "id"), "szName", str(pItem, "name"), "added", pItem.get("added")));
                        }
                    }
                }
                json(ex, 200, map("code", "OK", "news", aNews));
                return;
            }
            case "transfert-info": {
                Map<String, Object> pTransfert = mTransferts.get(q.getOrDefault("suuid", ""));
                json(ex, 200, pTransfert == null ? map("code", "NOT_FOUND", "transfert", null) : map("code", "OK", "transfert", map(
                        "time_playing", pTransfert.get("seconds"), "transfert_bytes", pTransfert.get("bytes"),
                        "time_span", (System.currentTimeMillis() - ((Number) pTransfert.get("start")).longValue()) / 1000.0)));
                return;
            }
            default:
                json(ex, 400, map("code", "UNKNOWN_COMMAND", "command", szCommand));
        }
    }

    // ---------------------------------------------------------------- replies and files

    static void json(HttpExchange ex, int iCode, Object pReply) throws IOException {
        send(ex, iCode, "application/json", Json.write(pReply));
    }

    static void send(HttpExchange ex, int iCode, String szType, String szBody) throws IOException {
        send(ex, iCode, szType + "; charset=utf-8", szBody.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int iCode, String szType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", szType);
        ex.sendResponseHeaders(iCode, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }

    static String html(String szPage, String szAttr, String szBody) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(szPage) + "</title></head><body data-page=\""
                + esc(szPage) + "\"" + szAttr + "><h1>" + esc(szPage) + "</h1>" + szBody + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A silent 8 kHz 16-bit mono WAV of the given length. */
    static byte[] wav(int iSeconds) {
        int iSize = iSeconds * 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + iSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + iSize).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(iSize);
        return b.array();
    }

    /** A 16x16 PNG of one colour ("#rrggbb"). */
    static byte[] png(String szColor) throws IOException {
        int iRgb = Integer.parseInt(szColor.substring(1), 16);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < 16; y++) {
                z.write(0);
                for (int x = 0; x < 16; x++) {
                    z.write(new byte[]{(byte) (iRgb >> 16), (byte) (iRgb >> 8), (byte) iRgb});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String szType, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(szType.getBytes());
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(szType.getBytes());
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- data helpers

    static Map<String, String> form(String szRaw) {
        Map<String, String> q = new HashMap<>();
        for (String szPair : szRaw == null || szRaw.isEmpty() ? new String[0] : szRaw.split("&")) {
            int i = szPair.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? szPair : szPair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(szPair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Base64url text (padded or not, wrapped or not) as UTF-8 text. */
    static String unbase64(String s) {
        return new String(Base64.getUrlDecoder().decode(s.replaceAll("[\\s=]", "").replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> m, String szKey) {
        return (List<Map<String, Object>>) m.get(szKey);
    }

    static String str(Map<String, Object> m, String szKey) {
        return m == null || m.get(szKey) == null ? null : String.valueOf(m.get(szKey));
    }

    static int num(Map<String, Object> m, String szKey) {
        return ((Number) m.get(szKey)).intValue();
    }

    static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    /** The first item whose field, as text, equals szValue. */
    static Map<String, Object> find(List<Map<String, Object>> aItems, String szKey, String szValue) {
        for (Map<String, Object> pItem : aItems) {
            if (szValue != null && szValue.equals(str(pItem, szKey))) {
                return pItem;
            }
        }
        return null;
    }

    /** Just enough JSON: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Long or Double), booleans, null. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            return new Json(s).value();
        }

        char next() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }

        boolean more() {
            char c = next();
            i++;
            return c == ',';
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (next() == '}') {
                    i++;
                    return m;
                }
                do {
                    String szKey = (String) value();
                    next();
                    i++;
                    m.put(szKey, value());
                } while (more());
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (next() == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                } while (more());
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                for (char ch; (ch = s.charAt(i++)) != '"'; ) {
                    if (ch == '\\') {
                        ch = s.charAt(i++);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else {
                            ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
                        }
                    }
                    b.append(ch);
                }
                return b.toString();
            }
            for (String szWord : new String[]{"true", "false", "null"}) {
                if (s.startsWith(szWord, i)) {
                    i += szWord.length();
                    return szWord.equals("null") ? null : Boolean.valueOf(szWord);
                }
            }
            int iStart = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String szNumber = s.substring(iStart, i);
            if (szNumber.isEmpty()) {
                throw new IllegalArgumentException("Bad JSON at " + iStart);
            }
            return szNumber.matches("-?\\d+") ? (Object) Long.valueOf(szNumber) : (Object) Double.valueOf(szNumber);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            if (v instanceof Map) {
                b.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(b.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (v instanceof List) {
                b.append('[');
                for (Object o : (List<?>) v) {
                    b.append(b.length() > 1 ? "," : "").append(write(o));
                }
                return b.append(']').toString();
            }
            if (!(v instanceof String)) {
                return String.valueOf(v);
            }
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            return b.append('"').toString();
        }
    }
}
