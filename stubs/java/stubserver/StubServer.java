/*
 * Stand-in for the TV portal's guide/API server and its sign-in (token) endpoint: JDK httpserver on
 * 127.0.0.1, data from /stubdata/guide.json (stubs/data), every answer computed from the request.
 * Times are laid on the requested days (wall clock, Europe/Warsaw) from the data's day-relative slots.
 * Days: from/to = epoch seconds, inclusive; from = today, to = from.
 *
 * GET /api/channels               {"channels":[{id,name,logo,cat,lang,hd}]}
 * GET /api/groups                 {"groups":[{id,name,channels:[id]}]}
 * GET /api/genres                 {"genres":[{id,name,color}]}
 * GET /api/rubrics                {"rubrics":[{id,name,genres:[genreId]}]}
 * GET /api/rubrics/counters?from&to         {"counters":[{rubric,date,count}]} per rubric and day
 * GET /api/emissions?from&to&channels=1,2   {"emissions":[E],"programs":[P]} (no channels: all)
 * GET /api/search?q&from&to                 same; titles containing q, case/accents ignored (q < 2 chars: none)
 * GET /api/programs/{id}/emissions?from&to  same; the airings of programme id
 * GET /api/programs/{id}/{episode}/{season}/   {"program":{..,photo,people:{act:[{id,character}],dub|dir|wrt:[{id}]}},
 *     "episode"? (episode > 0),"review"?,"photos":{key:{url,source}},"people":{id:{name}}}; /api/programs/{id}/ = 0/0
 * GET /api/programs/{id}/{episode}/{season}/multimedia/{page}/  {"multimedia":{"1":{url,source},..}}
 * GET /api/hits?from&to           {"hits":[{id,emission,photo}],"photos":{key:{url}},"emissions":[E],"programs":[P]}
 * GET /api/articles               {"articles":[A]};  GET /api/articles/{id}  A
 *     A = {"article":{id,author,category,title,lead,text,dateTS,photo},"photos":[{id,url,source}]}
 * GET /api/images/logo/{channelId}.png (64 px), /api/images/photo/{key}/{size}.png: one-colour PNG per id
 * POST /api/oauth/token  form grant_type=password&username&password
 *     -> {access_token,refresh_token,token_type,expires_in}; else 401
 * GET /api/favourites (Authorization: Bearer T) -> {"success":true,"info","favouriteChannels":[{id}]}
 *     none kept: {"success":false,"info":"Favourite channels not found.","favouriteChannels":[]}
 * PUT|POST /api/favourites  body {"favouriteChannels":[{id}]} -> the same shape, kept per account
 * E = {id,channel,program,fromTS,toTS,episode?,season?,options?:[live|prem|hd]}, P = {id,title,genre,subtype}.
 * Logo/photo URLs are "//host/api/images/..."; programme photo URLs hold "$size$".
 * Errors: 400 (bad parameter), 401, 404 with {"success":false,"error":code}.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {

    private final HttpServer server;
    private final JSONObject data;
    private final JSONObject programs;
    private final JSONArray chs;
    private final ZoneId zone;
    /** access token -> account e-mail; account e-mail -> [{id}] */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> favourites = new ConcurrentHashMap<>();

    /** An answer other than 200: its status and error code. */
    private static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String error) { super(error); this.status = status; }
    }

    private StubServer(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubdata/guide.json")) {
            data = new JSONObject(new String(in.readAllBytes(), UTF_8));
            programs = data.getJSONObject("programs");
            chs = data.getJSONArray("channels");
            zone = ZoneId.of(data.getString("zone"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        SdkHandlers.register(server);
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            List<String> path = new ArrayList<>();
            for (String s : ex.getRequestURI().getPath().substring(5).split("/"))
                if (!s.isEmpty())
                    path.add(URLDecoder.decode(s, UTF_8));
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (!new String(body, UTF_8).startsWith("{"))
                q.putAll(params(new String(body, UTF_8)));
            String host = ex.getRequestHeaders().getFirst("Host");
            answer = route(ex, path, q, body, host != null ? host : "127.0.0.1:" + port());
        } catch (Fail f) {
            status = f.status;
            answer = "{\"success\":false,\"error\":\"" + f.getMessage() + "\"}";
        } catch (IllegalArgumentException | DateTimeException | JSONException e) {
            status = 400;
            answer = "{\"success\":false,\"error\":\"bad_request\",\"info\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex, List<String> p, Map<String, String> q, byte[] body, String host) throws IOException, JSONException {
        LocalDate from = day(q.get("from"), today()), to = day(q.get("to"), from);
        switch (p.isEmpty() ? "" : p.get(0)) {
            case "channels":
                return new JSONObject().put("channels", channels(host));
            case "groups":
                return new JSONObject().put("groups", groups());
            case "genres":
                return new JSONObject().put("genres", data.getJSONArray("genres"));
            case "rubrics":
                if (p.size() > 1 && p.get(1).equals("counters"))
                    return new JSONObject().put("counters", counters(from, to));
                return new JSONObject().put("rubrics", data.getJSONArray("rubrics"));
            case "emissions": {
                String chans = q.get("channels");
                return guide(airings(from, to, chans == null || chans.isEmpty() ? null : Arrays.asList(chans.split(",")), null, null));
            }
            case "search": {
                String phrase = fold(q.getOrDefault("q", "").trim());
                return guide(phrase.length() < 2 ? new ArrayList<>() : airings(from, to, null, null, phrase));
            }
            case "programs": {
                if (p.size() < 2 || !programs.has(p.get(1)))
                    throw new Fail(404, "not_found");
                String id = p.get(1);
                if (p.size() == 3 && p.get(2).equals("emissions"))
                    return guide(airings(from, to, null, id, null));
                JSONObject detail = detail(id, p.size() > 3 ? Integer.parseInt(p.get(2)) : 0, p.size() > 3 ? Integer.parseInt(p.get(3)) : 0, host);
                if (p.size() <= 4)
                    return detail;
                if (p.size() == 6 && p.get(4).equals("multimedia"))
                    return multimedia(detail, Integer.parseInt(p.get(5)));
                break;
            }
            case "hits":
                return hits(from, to, host);
            case "articles":
                if (p.size() == 1)
                    return new JSONObject().put("articles", articles(-1, host));
                JSONArray one = articles(Integer.parseInt(p.get(1)), host);
                if (one.length() == 0)
                    throw new Fail(404, "not_found");
                return one.get(0);
            case "images":
                String last = p.get(p.size() - 1).replace(".png", "");
                int size = p.size() == 3 ? 64 : Integer.parseInt(last);
                if (p.size() == 3 && p.get(1).equals("logo"))
                    return png("logo" + last, size, size);
                if (p.size() == 4 && p.get(1).equals("photo"))
                    return png(p.get(2), size, size * 9 / 16);
                break;
            case "oauth":
                if (p.size() == 2 && p.get(1).equals("token") && ex.getRequestMethod().equals("POST"))
                    return token(q);
                break;
            case "favourites":
                return favourites(ex, body);
        }
        throw new Fail(404, "not_found");
    }

    private LocalDate today() {
        return LocalDate.now(zone);
    }

    private LocalDate day(String s, LocalDate dflt) {
        if (s == null || s.isEmpty())
            return dflt;
        return Instant.ofEpochSecond(Long.parseLong(s)).atZone(zone).toLocalDate();
    }

    private String groupName(int id) throws JSONException {
        JSONArray gs = data.getJSONArray("groups");
        for (int i = 0; i < gs.length(); i++)
            if (gs.getJSONObject(i).getInt("id") == id)
                return gs.getJSONObject(i).getString("name");
        return "";
    }

    private JSONArray channels(String host) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < chs.length(); i++) {
            JSONObject c = chs.getJSONObject(i);
            out.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
                    .put("logo", "//" + host + "/api/images/logo/" + c.getInt("id") + ".png")
                    .put("cat", groupName(c.getInt("group")))
                    .put("lang", c.getString("lang")).put("hd", c.getBoolean("hd")));
        }
        return out;
    }

    private JSONArray groups() throws JSONException {
        JSONArray out = new JSONArray(data.getJSONArray("groups").toString());
        for (int i = 0; i < out.length(); i++) {
            JSONArray ids = new JSONArray();
            for (int j = 0; j < chs.length(); j++)
                if (chs.getJSONObject(j).getInt("group") == out.getJSONObject(i).getInt("id"))
                    ids.put(chs.getJSONObject(j).getInt("id"));
            out.getJSONObject(i).put("channels", ids);
        }
        return out;
    }

    /** Lowercase, without accents, for phrase matching. */
    private static String fold(String s) {
        return Normalizer.normalize(s.toLowerCase(new Locale("pl")).replace('ł', 'l'), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** The airings on days from..to, limited to the channels, programme id or title phrase given. */
    private List<JSONObject> airings(LocalDate from, LocalDate to, List<String> chans, String programId, String phrase) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            for (int c = 0; c < chs.length(); c++) {
                JSONObject ch = chs.getJSONObject(c);
                int chId = ch.getInt("id");
                if (chans != null && !chans.contains(Integer.toString(chId)))
                    continue;
                JSONArray slots = ch.getJSONArray("slots");
                for (int i = 0; i < slots.length(); i++) {
                    JSONArray slot = slots.getJSONArray(i);
                    String id = slot.getString(2);
                    JSONObject pr = programs.getJSONObject(id);
                    if (programId != null && !programId.equals(id) || phrase != null && !fold(pr.getString("title")).contains(phrase))
                        continue;
                    LocalDateTime start = d.atStartOfDay().plusMinutes(slot.getInt(0));
                    JSONObject e = new JSONObject().put("id", chId + "-" + d.format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + i)
                            .put("channel", chId).put("program", id)
                            .put("fromTS", start.atZone(zone).toEpochSecond())
                            .put("toTS", start.plusMinutes(slot.getInt(1)).atZone(zone).toEpochSecond());
                    if (pr.has("season"))
                        e.put("season", pr.getInt("season")).put("episode", pr.getInt("episode") + (int) (d.toEpochDay() % 20));
                    JSONArray opts = slot.length() > 3 ? new JSONArray(slot.getJSONArray(3).toString()) : new JSONArray();
                    if (ch.getBoolean("hd"))
                        opts.put("hd");
                    if (opts.length() > 0)
                        e.put("options", opts);
                    out.add(e);
                }
            }
        }
        out.sort(Comparator.comparingLong(e -> e.optLong("fromTS")));
        return out;
    }

    /** The emissions with the programmes they name. */
    private JSONObject guide(List<JSONObject> emissions) throws JSONException {
        JSONArray progs = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (JSONObject e : emissions) {
            String id = e.getString("program");
            if (seen.add(id)) {
                JSONObject pr = programs.getJSONObject(id);
                progs.put(new JSONObject().put("id", id).put("title", pr.getString("title"))
                        .put("genre", pr.getString("genre")).put("subtype", pr.getString("subtype")));
            }
        }
        return new JSONObject().put("emissions", new JSONArray(emissions)).put("programs", progs);
    }

    private JSONArray counters(LocalDate from, LocalDate to) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray rubrics = data.getJSONArray("rubrics");
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            List<JSONObject> list = airings(d, d, null, null, null);
            for (int r = 0; r < rubrics.length(); r++) {
                String genres = rubrics.getJSONObject(r).getJSONArray("genres").toString();
                int count = 0;
                for (JSONObject e : list)
                    count += genres.contains('"' + programs.getJSONObject(e.getString("program")).getString("genre") + '"') ? 1 : 0;
                out.put(new JSONObject().put("rubric", rubrics.getJSONObject(r).getInt("id"))
                        .put("date", d.toString()).put("count", count));
            }
        }
        return out;
    }

    private static JSONObject photo(String host, String key) throws JSONException {
        return new JSONObject().put("url", "//" + host + "/api/images/photo/" + key + "/$size$.png").put("source", "Materiały prasowe");
    }

    /** Each day's first airing of every hit programme. */
    private JSONObject hits(LocalDate from, LocalDate to, String host) throws JSONException {
        JSONArray hits = new JSONArray();
        JSONObject photos = new JSONObject();
        List<JSONObject> emissions = new ArrayList<>();
        JSONArray ids = data.getJSONArray("hits");
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            for (int i = 0; i < ids.length(); i++) {
                List<JSONObject> a = airings(d, d, null, ids.getString(i), null);
                if (a.isEmpty())
                    continue;
                JSONObject e = a.get(0);
                emissions.add(e);
                hits.put(new JSONObject().put("id", "h" + e.getString("id")).put("emission", e.getString("id"))
                        .put("photo", ids.getString(i)));
                photos.put(ids.getString(i), photo(host, ids.getString(i)));
            }
        }
        return guide(emissions).put("hits", hits).put("photos", photos);
    }

    private JSONObject detail(String id, int episode, int season, String host) throws JSONException {
        JSONObject pr = programs.getJSONObject(id);
        JSONObject d = data.getJSONObject("details").has(id) ? data.getJSONObject("details").getJSONObject(id) : new JSONObject();
        String genre = pr.getString("genre");
        JSONObject program = new JSONObject().put("id", id).put("title", pr.getString("title")).put("genre", genre)
                .put("subtype", pr.getString("subtype")).put("photo", id)
                .put("url", "http://" + host + "/api/programs/" + id + "/");
        for (String k : Arrays.asList("originalTitle", "country", "year", "age", "rating", "shortText", "mediumText", "longText"))
            if (d.has(k))
                program.put(k, d.get(k));
        if (!d.has("shortText"))
            program.put("shortText", pr.getString("title") + " – " + pr.getString("subtype") + ".");
        JSONObject out = new JSONObject().put("program", program);

        JSONObject photos = new JSONObject().put(id, photo(host, id));
        JSONArray extra = d.optJSONArray("photos");
        for (int i = 0; extra != null && i < extra.length(); i++)
            photos.put(extra.getString(i), photo(host, extra.getString(i)));
        if (episode > 0) {
            String key = id + "-s" + season + "e" + episode;
            out.put("episode", new JSONObject().put("originalTitle", "Episode " + episode)
                    .put("shortText", pr.getString("title") + ", sezon " + season + ", odcinek " + episode + ".").put("photo", key));
            photos.put(key, photo(host, key));
        }
        if (d.has("review"))
            out.put("review", new JSONObject().put("rating", d.getInt("review")));
        out.put("photos", photos);

        JSONObject roles = new JSONObject();
        JSONObject people = new JSONObject();
        JSONObject src = d.optJSONObject("people");
        for (String role : Arrays.asList("act", "dub", "dir", "wrt")) {
            JSONArray list = src == null ? null : src.optJSONArray(role);
            if (list == null)
                continue;
            JSONArray entries = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONArray person = list.getJSONArray(i);
                JSONObject entry = new JSONObject().put("id", person.getString(0));
                if (person.length() > 2)
                    entry.put("character", person.getString(2));
                entries.put(entry);
                people.put(person.getString(0), new JSONObject().put("name", person.getString(1)));
            }
            roles.put(role, entries);
        }
        program.put("people", roles);
        return out.put("people", people);
    }

    private static JSONObject multimedia(JSONObject detail, int page) throws JSONException {
        JSONObject items = new JSONObject();
        JSONObject photos = detail.getJSONObject("photos");
        int n = 0;
        for (Iterator<String> it = photos.keys(); page == 1 && it.hasNext(); )
            items.put(Integer.toString(++n), photos.getJSONObject(it.next()));
        return new JSONObject().put("multimedia", items);
    }

    /** All articles (id < 0), newest first, or the one with that id. */
    private JSONArray articles(int id, String host) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = data.getJSONArray("articles");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (id >= 0 && a.getInt("id") != id)
                continue;
            JSONArray keys = a.getJSONArray("photos");
            JSONArray photos = new JSONArray();
            for (int k = 0; k < keys.length(); k++) {
                JSONObject ph = photo(host, keys.getString(k));
                photos.put(ph.put("id", keys.getString(k)).put("url", ph.getString("url").replace("$size$", "360")));
            }
            JSONObject article = new JSONObject().put("id", a.getInt("id")).put("author", a.getString("author"))
                    .put("category", a.getString("category")).put("title", a.getString("title"))
                    .put("lead", a.getString("lead")).put("text", a.getString("text")).put("photo", keys.getString(0))
                    .put("dateTS", today().minusDays(a.getInt("days")).atTime(9, 0).atZone(zone).toEpochSecond());
            out.put(new JSONObject().put("article", article).put("photos", photos));
        }
        return out;
    }

    /** A plain PNG of one colour, picked from the id. */
    private static byte[] png(String id, int w, int h) throws IOException {
        w = Math.min(w, 1024);
        h = Math.min(h, 1024);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, Color.HSBtoRGB((id.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f));
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private JSONObject token(Map<String, String> q) throws JSONException {
        String user = String.valueOf(q.get("username")).trim();
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if ("password".equals(q.get("grant_type")) && a.getString("email").equalsIgnoreCase(user)
                    && a.getString("password").equals(q.get("password"))) {
                String access = UUID.randomUUID().toString().replace("-", "");
                tokens.put(access, a.getString("email"));
                return new JSONObject().put("access_token", access).put("refresh_token", UUID.randomUUID().toString().replace("-", ""))
                        .put("token_type", "bearer").put("expires_in", 3600);
            }
        }
        throw new Fail(401, "invalid_grant");
    }

    private JSONObject favourites(HttpExchange ex, byte[] body) throws JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        String account = token == null ? null : tokens.get(token);
        if (account == null)
            throw new Fail(401, "invalid_token");
        boolean get = ex.getRequestMethod().equals("GET");
        JSONArray list = favourites.getOrDefault(account, new JSONArray());
        if (!get) {
            JSONArray sent = new JSONObject(new String(body, UTF_8)).getJSONArray("favouriteChannels");
            list = new JSONArray();
            for (int i = 0; i < sent.length(); i++)
                list.put(new JSONObject().put("id", sent.getJSONObject(i).getInt("id")));
            favourites.put(account, list);
        }
        return new JSONObject().put("success", !get || list.length() > 0).put("favouriteChannels", list).put("info",
                !get ? "Favourite channels saved." : list.length() == 0 ? "Favourite channels not found." : "OK");
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    out.put(URLDecoder.decode(pair.substring(0, eq), UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        return out;
    }
}
