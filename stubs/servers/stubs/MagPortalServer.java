/*
 * Keeps handshake and play tokens in memory only, for as long as the server runs, and reads the
 * data files afresh on each request. Each call passes through path routing, then the handshake,
 * then the bearer token matched against the MAC cookie, and then the device's status before any
 * catalogue action.
 */
package stubs;

import static stubs.StubHttp.json;
import static stubs.StubHttp.map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a MAG (Stalker-style) middleware portal, the outside server MagPortalClient talks
 * to: portal.php / server/load.php with type and action (stb handshake, do_auth, get_profile;
 * account_info; itv, vod and series genres, categories and ordered lists; get_all_channels;
 * create_link; epg get_simple_data_table and itv get_short_epg), and the media its links point at.
 * The MAC cookie and bearer token are checked on every call. Answers from a data folder (default
 * stubs/mag/data): devices, genres, items, seasons and a daily guide. Media is generated MPEG-TS.
 * Start in-process with {@code new MagPortalServer(dir).start(0)} (returns the port), or alone with
 * {@code java stubs.MagPortalServer [port] [dataDir]}.
 */
public final class MagPortalServer {
    private static final int PAGE = 14;
    private final Path data;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> playTokens = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public MagPortalServer(Path data) { this.data = data; }

    public int start(int port) throws IOException {
        server = StubHttp.serve(port, this::handle);
        return server.getAddress().getPort();
    }

    public void stop() { if (server != null) server.stop(0); }

    public static void main(String[] args) throws IOException {
        MagPortalServer s = new MagPortalServer(Path.of(args.length > 1 ? args[1] : "stubs/mag/data"));
        System.out.println("MAG portal stand-in on port " + s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8081));
    }

    /** devices.tsv: MAC, login, password, status (0 active), blocked (0/1). */
    private String[] device(String mac) throws IOException {
        for (String[] d : StubHttp.rows(data, "devices.tsv")) if (d[0].equalsIgnoreCase(mac)) return d;
        return null;
    }

    /** items.tsv: type (itv, vod, series), id, genre id, name, logo, archive days, year, director, actors, description. */
    private List<String[]> items(String type) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String[] i : StubHttp.rows(data, "items.tsv")) if (i[0].equals(type)) out.add(i);
        return out;
    }

    private String[] item(String type, String id) throws IOException {
        for (String[] i : items(type)) if (i[1].equals(id)) return i;
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/play/")) { media(ex, path); return; }
        if (!path.endsWith("/portal.php") && !path.endsWith("/load.php")) { StubHttp.send(ex, 404, "text/plain", ""); return; }
        Map<String, String> q = StubHttp.query(ex);
        String type = q.getOrDefault("type", ""), action = q.getOrDefault("action", "");
        String mac = cookie(ex, "mac");
        if (type.equals("stb") && action.equals("handshake")) {
            String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            tokens.put(token, mac);
            reply(ex, map("token", token));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String owner = auth == null ? null : tokens.get(auth.replace("Bearer ", ""));
        if (owner == null || !owner.equals(mac)) { StubHttp.send(ex, 401, "text/plain", ""); return; }
        String[] d = device(mac);
        if (type.equals("stb") && action.equals("do_auth")) {
            reply(ex, d != null && d[1].equals(q.get("login")) && d[2].equals(q.get("password")));
            return;
        }
        if (type.equals("stb") && action.equals("get_profile") || type.equals("account_info")) {
            reply(ex, d == null ? map("status", 2, "blocked", 0)
                : map("status", Integer.parseInt(d[3]), "blocked", Integer.parseInt(d[4]), "mac", d[0]));
            return;
        }
        if (d == null || !d[3].equals("0") || !d[4].equals("0")) { StubHttp.send(ex, 403, "text/plain", ""); return; }
        switch (action) {
            case "get_genres", "get_categories" -> {
                List<Object> out = new ArrayList<>();
                for (String[] g : StubHttp.rows(data, "genres.tsv")) if (g[0].equals(type)) out.add(map("id", g[1], "title", g[2]));
                reply(ex, out);
            }
            case "get_all_channels" -> {
                List<Object> out = new ArrayList<>();
                for (String[] i : items("itv")) out.add(row(i));
                reply(ex, map("total_items", out.size(), "data", out));
            }
            case "get_ordered_list" -> {
                List<Object> out = new ArrayList<>();
                String seriesId = q.get("movie_id");
                if (seriesId != null) {
                    for (String[] s : StubHttp.rows(data, "seasons.tsv")) {
                        if (!s[0].equals(seriesId)) continue;
                        List<Integer> episodes = new ArrayList<>();
                        for (int e = 1; e <= Integer.parseInt(s[2]); e++) episodes.add(e);
                        out.add(map("id", s[0] + ":" + s[1], "name", "Season " + s[1], "is_season", 1,
                            "series", episodes, "cmd", "series " + s[0] + " " + s[1]));
                    }
                } else {
                    String genre = q.getOrDefault(type.equals("itv") ? "genre" : "category", "*");
                    for (String[] i : items(type)) if (genre.equals("*") || genre.equals(i[2])) out.add(row(i));
                }
                reply(ex, page(out, q));
            }
            case "create_link" -> link(ex, type, q);
            case "get_simple_data_table" -> {
                List<Object> out = new ArrayList<>();
                String date = q.getOrDefault("date", "");
                for (Map<String, Object> p : guide(q.getOrDefault("ch_id", ""))) {
                    if (String.valueOf(p.get("time")).startsWith(date)) out.add(p);
                }
                reply(ex, page(out, q));
            }
            case "get_short_epg" -> {
                List<Object> out = new ArrayList<>();
                long now = System.currentTimeMillis() / 1000;
                int size = Integer.parseInt(q.getOrDefault("size", "4"));
                for (Map<String, Object> p : guide(q.getOrDefault("ch_id", ""))) {
                    if ((Long) p.get("stop_timestamp") > now && out.size() < size) out.add(p);
                }
                reply(ex, out);
            }
            default -> reply(ex, List.of());
        }
    }

    private static Map<String, Object> row(String[] i) {
        Map<String, Object> m = map("id", i[1], "name", i[3], "logo", i[4], "screenshot_uri", i[4],
            "year", i[6], "director", i[7], "actors", i[8], "description", i[9]);
        switch (i[0]) {
            case "itv" -> {
                m.put("cmd", "ffmpeg http://localhost/ch/" + i[1]);
                m.put("tv_genre_id", i[2]);
                m.put("tv_archive_duration", Integer.parseInt(i[5]));
            }
            case "vod" -> { m.put("cmd", "vod " + i[1]); m.put("category_id", i[2]); }
            default -> { m.put("cmd", "series " + i[1]); m.put("category_id", i[2]); m.put("is_series", 1); }
        }
        return m;
    }

    private static Map<String, Object> page(List<Object> rows, Map<String, String> q) {
        int p = Math.max(1, Integer.parseInt(q.getOrDefault("p", "1")));
        int from = Math.min(rows.size(), (p - 1) * PAGE);
        return map("total_items", rows.size(), "max_page_items", PAGE, "cur_page", p,
            "data", rows.subList(from, Math.min(rows.size(), from + PAGE)));
    }

    /** Programmes of a channel for the archive days before today to tomorrow, from guide.tsv (channel, HH:MM, minutes, title, description). */
    private List<Map<String, Object>> guide(String channel) throws IOException {
        String[] ch = item("itv", channel);
        List<Map<String, Object>> out = new ArrayList<>();
        if (ch == null) return out;
        int archive = Integer.parseInt(ch[5]);
        long now = System.currentTimeMillis() / 1000;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int day = -archive; day <= 1; day++) {
            for (String[] g : StubHttp.rows(data, "guide.tsv")) {
                if (!g[0].equals(channel)) continue;
                String[] hm = g[1].split(":");
                long start = StubHttp.dayStart(day) + Integer.parseInt(hm[0]) * 3600L + Integer.parseInt(hm[1]) * 60L;
                long stop = start + Long.parseLong(g[2]) * 60;
                boolean archived = archive > 0 && stop <= now && start >= now - archive * 86_400L;
                out.add(map("id", channel + "_" + start, "ch_id", channel, "name", g[3], "descr", g[4],
                    "time", f.format(new Date(start * 1000)), "time_to", f.format(new Date(stop * 1000)),
                    "duration", stop - start, "start_timestamp", start, "stop_timestamp", stop, "mark_archive", archived ? 1 : 0));
            }
        }
        return out;
    }

    /** create_link: the command must name a listed item (or a recorded programme for tv_archive); the link carries a one-off play token. */
    private void link(HttpExchange ex, String type, Map<String, String> q) throws IOException {
        String[] cmd = q.getOrDefault("cmd", "").trim().split("\\s+");
        String target = null;
        switch (type) {
            case "itv" -> {
                String id = cmd[cmd.length - 1].substring(cmd[cmd.length - 1].lastIndexOf('/') + 1);
                if (item("itv", id) != null) target = "itv/" + id;
            }
            case "vod" -> { if (cmd.length == 2 && item("vod", cmd[1]) != null) target = "vod/" + cmd[1]; }
            case "series" -> {
                int episode = Integer.parseInt(q.getOrDefault("series", "0"));
                for (String[] s : StubHttp.rows(data, "seasons.tsv")) {
                    if (cmd.length == 3 && s[0].equals(cmd[1]) && s[1].equals(cmd[2]) && episode >= 1 && episode <= Integer.parseInt(s[2])) {
                        target = "series/" + s[0] + "/" + s[1] + "/" + episode;
                    }
                }
            }
            case "tv_archive" -> {
                String program = cmd[cmd.length - 1].replace("/media/", "").replace(".mpg", "");
                for (Map<String, Object> p : guide(program.split("_")[0])) {
                    if (p.get("id").equals(program) && p.get("mark_archive").equals(1)) target = "archive/" + program;
                }
            }
            default -> { }
        }
        if (target == null) { reply(ex, map("cmd", "", "error", "nothing_to_play")); return; }
        String token = UUID.randomUUID().toString();
        playTokens.add(token);
        reply(ex, map("cmd", "ffmpeg " + StubHttp.origin(ex) + "/play/" + target + ".ts?play_token=" + token));
    }

    private void media(HttpExchange ex, String path) throws IOException {
        String token = StubHttp.query(ex).get("play_token");
        if (token == null || !playTokens.contains(token)) { StubHttp.send(ex, 403, "text/plain", ""); return; }
        // Every valid play link, whatever item it names, gets the same generated transport stream
        // rather than that programme's content.
        StubHttp.send(ex, 200, "video/mp2t", StubHttp.transportStream(64));
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return "";
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void reply(HttpExchange ex, Object js) throws IOException {
        StubHttp.send(ex, 200, "application/json", json(map("js", js)));
    }
}
