/*
 * Serves an Xtream-style provider over HTTP from tab-separated files in a data folder, which are
 * re-read on every request. handle sends each request by path to the JSON API, the M3U playlist,
 * the XMLTV guide or the media paths, and each of these looks up the account before answering.
 * Guide entries are not stored with dates: they are built by adding each schedule row's time of
 * day to StubHttp.dayStart for every day asked for.
 */
package stubs;

import static stubs.StubHttp.json;
import static stubs.StubHttp.map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for an IPTV provider in the Xtream style (the outside server the app's playlists,
 * guide, metadata and media come from): player_api.php (account, categories, streams, VOD and
 * series info, short EPG and data table), get.php (M3U), xmltv.php, and the live, movie, series
 * and timeshift media paths. Answers from a data folder (default stubs/provider/data): accounts,
 * categories, streams, episodes and a daily guide. Media is generated MPEG-TS.
 * Start in-process with {@code new ProviderServer(dir).start(0)} (returns the port), or alone with
 * {@code java stubs.ProviderServer [port] [dataDir]}.
 */
public final class ProviderServer {
    private final Path data;
    private HttpServer server;

    public ProviderServer(Path data) { this.data = data; }

    public int start(int port) throws IOException {
        server = StubHttp.serve(port, this::handle);
        return server.getAddress().getPort();
    }

    public void stop() { if (server != null) server.stop(0); }

    public static void main(String[] args) throws IOException {
        ProviderServer s = new ProviderServer(Path.of(args.length > 1 ? args[1] : "stubs/provider/data"));
        System.out.println("provider stand-in on port " + s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }

    // -- data --------------------------------------------------------------------------------

    /** accounts.tsv: username, password, status, expiry in days from now (blank: none), max connections. */
    private String[] account(String user, String pass) throws IOException {
        for (String[] a : StubHttp.rows(data, "accounts.tsv")) if (a[0].equals(user) && a[1].equals(pass)) return a;
        return null;
    }

    private static Long expiry(String[] a) {
        return a[3].isBlank() ? null : System.currentTimeMillis() / 1000 + Long.parseLong(a[3]) * 86_400;
    }

    private static String status(String[] a) {
        Long exp = expiry(a);
        return exp != null && exp < System.currentTimeMillis() / 1000 ? "Expired" : a[2];
    }

    /** streams.tsv: kind, id, category id, name, icon, extension, archive days, plot, year, rating, genre. */
    private List<String[]> streams(String kind) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String[] s : StubHttp.rows(data, "streams.tsv")) if (s[0].equals(kind)) out.add(s);
        return out;
    }

    private String[] stream(String kind, String id) throws IOException {
        for (String[] s : streams(kind)) if (s[1].equals(id)) return s;
        return null;
    }

    /** Programmes of one stream for the given days, from guide.tsv's daily schedule (stream id, HH:MM, minutes, title, description). */
    private List<long[]> programmes(String id, int fromDay, int toDay, List<String[]> texts) throws IOException {
        List<long[]> out = new ArrayList<>();
        for (int day = fromDay; day <= toDay; day++) {
            for (String[] g : StubHttp.rows(data, "guide.tsv")) {
                if (!g[0].equals(id)) continue;
                String[] hm = g[1].split(":");
                long start = StubHttp.dayStart(day) + Integer.parseInt(hm[0]) * 3600L + Integer.parseInt(hm[1]) * 60L;
                out.add(new long[] {start, start + Long.parseLong(g[2]) * 60});
                texts.add(g);
            }
        }
        return out;
    }

    // -- requests ----------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StubHttp.query(ex);
        switch (path) {
            case "/player_api.php" -> playerApi(ex, q);
            case "/get.php" -> playlist(ex, q);
            case "/xmltv.php" -> xmltv(ex, q);
            default -> media(ex, path.substring(1).split("/"));
        }
    }

    private void playerApi(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] a = account(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
        if (a == null) {
            StubHttp.send(ex, 200, "application/json", json(map("user_info", map("auth", 0))));
            return;
        }
        String action = q.getOrDefault("action", "");
        String category = q.get("category_id");
        Object body;
        switch (action) {
            case "" -> {
                String host = StubHttp.origin(ex).substring("http://".length());
                long now = System.currentTimeMillis() / 1000;
                Long exp = expiry(a);
                // active_cons is always "0" and max_connections is only echoed back, because this
                // stub counts no open connections and never refuses a stream for going over the
                // limit.
                body = map(
                    "user_info", map("username", a[0], "password", a[1], "message", "", "auth", 1,
                        "status", status(a), "exp_date", exp == null ? null : String.valueOf(exp), "is_trial", "0",
                        "active_cons", "0", "max_connections", a[4], "allowed_output_formats", List.of("m3u8", "ts")),
                    "server_info", map("url", host.substring(0, host.lastIndexOf(':')),
                        "port", host.substring(host.lastIndexOf(':') + 1), "https_port", "443",
                        "server_protocol", "http", "timezone", "UTC", "timestamp_now", now));
            }
            case "get_live_categories", "get_vod_categories", "get_series_categories" -> {
                String kind = action.substring(4, action.indexOf("_categories"));
                kind = kind.equals("vod") ? "movie" : kind;
                List<Object> out = new ArrayList<>();
                for (String[] c : StubHttp.rows(data, "categories.tsv")) {
                    if (c[0].equals(kind)) out.add(map("category_id", c[1], "category_name", c[2], "parent_id", 0));
                }
                body = out;
            }
            case "get_live_streams", "get_vod_streams", "get_series" -> {
                String kind = action.equals("get_live_streams") ? "live" : action.equals("get_vod_streams") ? "movie" : "series";
                String only = q.getOrDefault("stream_id", "0");
                List<Object> out = new ArrayList<>();
                for (String[] s : streams(kind)) {
                    if (category != null && !category.equals(s[2])) continue;
                    if (!only.equals("0") && !only.equals(s[1])) continue;
                    out.add(listing(s, out.size() + 1));
                }
                int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
                int limit = Integer.parseInt(q.getOrDefault("limit", String.valueOf(out.size())));
                body = out.subList(Math.min(offset, out.size()), Math.min(out.size(), offset + limit));
            }
            case "get_vod_info" -> {
                String[] s = stream("movie", q.getOrDefault("vod_id", ""));
                body = s == null ? List.of() : map("info", info(s),
                    "movie_data", map("stream_id", s[1], "name", s[3], "category_id", s[2], "container_extension", s[5]));
            }
            case "get_series_info" -> {
                String[] s = stream("series", q.getOrDefault("series_id", ""));
                if (s == null) { body = List.of(); break; }
                Map<String, List<Object>> episodes = new LinkedHashMap<>();
                for (String[] e : StubHttp.rows(data, "episodes.tsv")) {
                    if (!e[0].equals(s[1])) continue;
                    episodes.computeIfAbsent(e[1], k -> new ArrayList<>()).add(map("id", e[3], "episode_num", e[2],
                        "title", e[4], "container_extension", e[5], "season", e[1], "info", map("plot", e[4])));
                }
                List<Object> seasons = new ArrayList<>();
                for (String n : episodes.keySet()) seasons.add(map("season_number", n, "name", "Season " + n));
                body = map("seasons", seasons, "info", info(s), "episodes", episodes);
            }
            case "get_short_epg", "get_simple_data_table" -> {
                String id = q.getOrDefault("stream_id", "");
                String[] s = stream("live", id);
                boolean table = action.equals("get_simple_data_table");
                int archive = s == null ? 0 : Integer.parseInt(s[6]);
                int limit = Integer.parseInt(q.getOrDefault("limit", table ? "100000" : "4"));
                long now = System.currentTimeMillis() / 1000;
                List<String[]> texts = new ArrayList<>();
                List<long[]> times = s == null ? List.of() : programmes(id, table ? -archive : 0, 1, texts);
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < times.size() && out.size() < limit; i++) {
                    long[] t = times.get(i);
                    if (!table && t[1] <= now) continue;
                    out.add(map("id", id + "_" + t[0], "epg_id", id, "channel_id", id,
                        "title", b64(texts.get(i)[3]), "description", b64(texts.get(i)[4]),
                        "start", date(t[0]), "end", date(t[1]),
                        "start_timestamp", String.valueOf(t[0]), "stop_timestamp", String.valueOf(t[1]),
                        "now_playing", t[0] <= now && now < t[1] ? 1 : 0,
                        "has_archive", archive > 0 && t[1] <= now && t[0] >= now - archive * 86_400L ? 1 : 0));
                }
                body = map("epg_listings", out);
            }
            default -> body = List.of();
        }
        StubHttp.send(ex, 200, "application/json", json(body));
    }

    private static Map<String, Object> listing(String[] s, int num) {
        if (s[0].equals("series")) {
            return map("num", num, "name", s[3], "series_id", s[1], "cover", s[4], "plot", s[7],
                "releaseDate", s[8], "rating", s[9], "genre", s[10], "category_id", s[2]);
        }
        Map<String, Object> m = map("num", num, "name", s[3], "stream_type", s[0], "stream_id", s[1],
            "stream_icon", s[4], "category_id", s[2], "added", "0");
        if (s[0].equals("live")) {
            m.put("epg_channel_id", "ch" + s[1]);
            m.put("tv_archive", Integer.parseInt(s[6]) > 0 ? 1 : 0);
            m.put("tv_archive_duration", s[6]);
        } else {
            m.put("container_extension", s[5]);
            m.put("rating", s[9]);
        }
        return m;
    }

    private static Map<String, Object> info(String[] s) {
        // duration_secs is a fixed 5400 for every movie and 0 for series; it is not read from the
        // data.
        return map("name", s[3], "movie_image", s[4], "cover_big", s[4], "plot", s[7], "releasedate", s[8],
            "rating", s[9], "genre", s[10], "duration_secs", s[0].equals("movie") ? 5400 : 0);
    }

    private void playlist(HttpExchange ex, Map<String, String> q) throws IOException {
        String user = q.getOrDefault("username", ""), pass = q.getOrDefault("password", "");
        String[] a = account(user, pass);
        if (a == null || !status(a).equals("Active")) { StubHttp.send(ex, a == null ? 401 : 403, "text/plain", ""); return; }
        String base = StubHttp.origin(ex), u = enc(user), p = enc(pass);
        String output = q.getOrDefault("output", "ts");
        Map<String, String> groups = new LinkedHashMap<>();
        for (String[] c : StubHttp.rows(data, "categories.tsv")) groups.put(c[0] + c[1], c[2]);
        StringBuilder m3u = new StringBuilder("#EXTM3U url-tvg=\"" + base + "/xmltv.php?username=" + u + "&password=" + p + "\"\n");
        for (String[] s : StubHttp.rows(data, "streams.tsv")) {
            String group = groups.getOrDefault(s[0] + s[2], "");
            if (s[0].equals("series")) {
                for (String[] e : StubHttp.rows(data, "episodes.tsv")) {
                    if (!e[0].equals(s[1])) continue;
                    String name = String.format("%s S%02dE%02d", s[3], Integer.parseInt(e[1]), Integer.parseInt(e[2]));
                    m3u.append(extinf(s, group, name, "")).append(base).append("/series/").append(u).append('/').append(p)
                        .append('/').append(e[3]).append('.').append(e[5]).append('\n');
                }
                continue;
            }
            boolean live = s[0].equals("live");
            String extra = live && Integer.parseInt(s[6]) > 0 ? " catchup=\"xc\" catchup-days=\"" + s[6] + "\"" : "";
            m3u.append(extinf(s, group, s[3], extra)).append(base).append('/').append(s[0]).append('/').append(u).append('/')
                .append(p).append('/').append(s[1]).append('.').append(live ? output : s[5]).append('\n');
        }
        StubHttp.send(ex, 200, "audio/x-mpegurl", m3u.toString());
    }

    private static String extinf(String[] s, String group, String name, String extra) {
        return "#EXTINF:-1 tvg-id=\"" + (s[0].equals("live") ? "ch" + s[1] : "") + "\" tvg-name=\"" + name + "\" tvg-logo=\""
            + s[4] + "\" group-title=\"" + group + "\"" + extra + "," + name + "\n";
    }

    private void xmltv(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] a = account(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
        if (a == null) { StubHttp.send(ex, 401, "text/plain", ""); return; }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String[] s : streams("live")) x.append("<channel id=\"ch").append(s[1]).append("\"><display-name>")
            .append(xml(s[3])).append("</display-name></channel>\n");
        for (String[] s : streams("live")) {
            List<String[]> texts = new ArrayList<>();
            List<long[]> times = programmes(s[1], -Integer.parseInt(s[6]), 1, texts);
            for (int i = 0; i < times.size(); i++) {
                x.append("<programme start=\"").append(f.format(new Date(times.get(i)[0] * 1000)))
                    .append("\" stop=\"").append(f.format(new Date(times.get(i)[1] * 1000))).append("\" channel=\"ch")
                    .append(s[1]).append("\"><title>").append(xml(texts.get(i)[3])).append("</title><desc>")
                    .append(xml(texts.get(i)[4])).append("</desc></programme>\n");
            }
        }
        StubHttp.send(ex, 200, "application/xml", x.append("</tv>\n").toString());
    }

    /**
     * /live|movie|series/user/pass/id.ext, /user/pass/id (short live form) and
     * /timeshift/user/pass/minutes/yyyy-MM-dd:HH-mm/id: the account must be active, the id listed,
     * and a timeshift start inside the channel's archive window.
     */
    private void media(HttpExchange ex, String[] parts) throws IOException {
        boolean shift = parts.length == 6 && parts[0].equals("timeshift");
        boolean typed = parts.length == 4 && List.of("live", "movie", "series").contains(parts[0]);
        if (!shift && !typed && parts.length != 3) { StubHttp.send(ex, 404, "text/plain", ""); return; }
        int at = shift || typed ? 1 : 0;
        String[] a = account(parts[at], parts[at + 1]);
        if (a == null || !status(a).equals("Active")) { StubHttp.send(ex, a == null ? 401 : 403, "text/plain", ""); return; }
        String file = parts[parts.length - 1];
        String id = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        String kind = typed ? parts[0] : "live";
        boolean known = false;
        if (kind.equals("series")) {
            for (String[] e : StubHttp.rows(data, "episodes.tsv")) known |= e[3].equals(id);
        } else {
            String[] s = stream(kind, id);
            known = s != null;
            if (known && shift) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The minutes segment of a timeshift path (parts[3]) is never read, so a request
                // is accepted on its start time alone, whatever length it asks for.
                long start = f.parse(parts[4], new java.text.ParsePosition(0)).getTime() / 1000;
                long now = System.currentTimeMillis() / 1000;
                known = start < now && start >= now - Integer.parseInt(s[6]) * 86_400L;
            }
        }
        if (!known) { StubHttp.send(ex, 404, "text/plain", ""); return; }
        // The playlist is built from the clock and not from any media, so it lists three
        // four-second segments numbered from the current time divided by 4000. For example, at
        // 8000 seconds past the epoch it gives sequence 2000 with segments 2000 to 2002, and each
        // segment's seq parameter is ignored by the .ts path.
        if (file.endsWith(".m3u8")) {
            String seg = ex.getRequestURI().getPath().replace(".m3u8", ".ts");
            long seq = System.currentTimeMillis() / 4000;
            StringBuilder hls = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
            for (int i = 0; i < 3; i++) hls.append("#EXTINF:4.0,\n").append(seg).append("?seq=").append(seq + i).append('\n');
            StubHttp.send(ex, 200, "application/vnd.apple.mpegurl", hls.toString());
            return;
        }
        // Every accepted .ts or typed media request gets StubHttp.transportStream(64), whatever
        // its kind, id, extension or timeshift start, rather than the content of the listed item.
        StubHttp.send(ex, 200, "video/mp2t", StubHttp.transportStream(64));
    }

    private static String date(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
