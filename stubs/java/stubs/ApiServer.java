package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.ralvenor.phashaudio.AudioHasher;

/**
 * Stand-in for the web API that the app talks to (productions, lists, search, account, package
 * downloads, posters) and for the log server that takes play logs. It listens on this machine only
 * and computes every answer from the data in stubs/data: productions.json, discover.json,
 * users.json (the users it starts with) and packages/<id>/, each zipped on request with the
 * .hash of every film variant's soundtrack (Soundtrack) made by AudioHasher.
 *
 * Run on its own: mvn -q test-compile exec:java -Dexec.mainClass=stubs.ApiServer -Dexec.classpathScope=test
 */
public class ApiServer {
    private static final Gson gson = new Gson();

    private final File data;
    private final String base;
    private final List<JsonObject> productions = new ArrayList<>();
    private final JsonArray discover;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** The play logs that were uploaded, in order. */
    public final List<String> logs = new CopyOnWriteArrayList<>();
    /** The address of the last request, for a run to see what the app asked. */
    public volatile String lastRequest;
    /** The addresses of the requests answered so far, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** While set, every connection is dropped unanswered, as when the phone has no network. */
    public volatile boolean offline;
    /** While set, packages are sent as a stream, with no Content-Length, as servers that zip them on the fly do. */
    public volatile boolean streamed;

    private static ApiServer running;

    /** Starts the stand-in on the port of the api.port setting, once per process. */
    public static synchronized ApiServer start() throws IOException {
        if (running == null) {
            running = new ApiServer(new File(System.getProperty("stubs.data", "stubs/data")),
                    Integer.parseInt(System.getProperty("api.port", "8642")));
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("API stand-in listening at " + running.base);
    }

    ApiServer(File data, int port) throws IOException {
        this.data = data;
        this.base = "http://127.0.0.1:" + port;
        for (JsonElement p : read("productions.json").getAsJsonArray()) productions.add(p.getAsJsonObject());
        discover = read("discover.json").getAsJsonArray();
        for (JsonElement u : read("users.json").getAsJsonArray()) users.put(u.getAsJsonObject().get("email").getAsString(), u.getAsJsonObject());

        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            throw new IOException("Port " + port + " is taken: is the stand-in running already?", e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    private JsonElement read(String name) throws IOException {
        try (Reader reader = new FileReader(new File(data, name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        if (offline) {
            ex.close();
            return;
        }
        lastRequest = ex.getRequestURI().toString();
        requests.add(lastRequest);
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String[] parts = path.split("/");
            if (path.startsWith("/account/")) {
                account(ex, parts[2], multipart(ex));
            } else if (path.startsWith("/app-logs/upload_log/")) {
                logs.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 201, "text/plain", new byte[0]);
            } else if (path.equals("/production")) {
                JsonObject list = new JsonObject();
                list.add("all", array(productions, false));
                list.add("highlighted", array(productions.subList(0, 1), false));
                json(ex, 200, list);
            } else if (path.startsWith("/production/")) {
                JsonObject p = production(Long.parseLong(parts[2]));
                if (p == null) error(ex, 404, "No such production", "Onbekende productie");
                else ok(ex, withEpisodes(p));
            } else if (path.equals("/genres/")) {
                TreeSet<String> genres = new TreeSet<>();
                for (JsonObject p : productions) for (JsonElement g : p.getAsJsonArray("genres")) genres.add(g.getAsString());
                JsonObject list = new JsonObject();
                list.add("genres", gson.toJsonTree(genres));
                ok(ex, list);
            } else if (path.matches("/(home|cinema|theater)/")) {
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject p : productions) {
                    if (!p.get("category").getAsString().equals(parts[1]) || p.has("parent")) continue;
                    if (query.containsKey("genre") && !p.getAsJsonArray("genres").contains(gson.toJsonTree(query.get("genre")))) continue;
                    if (query.containsKey("type") && p.get("series").getAsBoolean() != query.get("type").equals("series")) continue;
                    found.add(p);
                }
                ok(ex, list(parts[1], path, found));
            } else if (path.equals("/discover/")) {
                JsonArray lists = new JsonArray();
                for (JsonElement l : discover) lists.add(discoverList(l.getAsJsonObject(), 3));
                JsonObject result = new JsonObject();
                result.add("lists", lists);
                ok(ex, result);
            } else if (path.startsWith("/discover/")) {
                for (JsonElement l : discover) {
                    if (l.getAsJsonObject().get("id").getAsString().equals(parts[2])) {
                        ok(ex, discoverList(l.getAsJsonObject(), Integer.MAX_VALUE));
                        return;
                    }
                }
                error(ex, 404, "No such list", "Onbekende lijst");
            } else if (path.equals("/search/")) {
                String text = multipart(ex).getOrDefault("query", "").toLowerCase(Locale.ROOT);
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject p : productions) {
                    if (p.get("title").getAsString().toLowerCase(Locale.ROOT).contains(text)) found.add(p);
                }
                ok(ex, array(found, true));
            } else if (path.startsWith("/download/")) {
                byte[] zip = zip(Long.parseLong(parts[2].replace(".zip", "")));
                if (zip == null) error(ex, 404, "No such package", "Onbekend pakket");
                else if (!streamed) send(ex, 200, "application/zip", zip);
                else {
                    ex.sendResponseHeaders(200, 0);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(zip);
                    }
                }
            } else if (path.startsWith("/poster/")) {
                send(ex, 200, "image/png", poster(parts[2].hashCode()));
            } else {
                error(ex, 404, "Not found", "Niet gevonden");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(ex, 500, "Server error", "Serverfout");
        }
    }

    private void account(HttpExchange ex, String call, Map<String, String> form) throws IOException {
        String email = form.get("email");
        JsonObject user = email == null ? null : users.get(email);
        boolean signedIn = user != null && email.equals(tokens.get(form.get("token")));
        switch (call) {
            case "register":
                if (email == null || email.isEmpty() || form.get("password") == null || form.get("password").isEmpty()) {
                    error(ex, 400, "Fill in an email address and a password", "Vul een e-mailadres en een wachtwoord in");
                    return;
                }
                if (user != null) {
                    error(ex, 409, "This email address already has an account", "Dit e-mailadres heeft al een account");
                    return;
                }
                user = new JsonObject();
                user.addProperty("email", email);
                user.addProperty("password", form.get("password"));
                user.add("data", JsonParser.parseString(form.get("data")));
                users.put(email, user);
                ok(ex, token(email));
                return;
            case "login":
                if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
                    error(ex, 403, "Wrong email address or password", "Onjuist e-mailadres of wachtwoord");
                } else {
                    ok(ex, token(email));
                }
                return;
            case "forgot":
                if (user == null) error(ex, 404, "Unknown email address", "Onbekend e-mailadres");
                else ok(ex, new JsonObject());
                return;
        }
        if (!signedIn) {
            error(ex, 403, "Your session has ended, log in again", "Je sessie is verlopen, log opnieuw in");
            return;
        }
        switch (call) {
            case "profile":
                JsonObject profile = new JsonObject();
                profile.addProperty("email", email);
                profile.add("data", user.get("data"));
                ok(ex, profile);
                break;
            case "logout":
                tokens.remove(form.get("token"));
                ok(ex, new JsonObject());
                break;
            case "update":
                if (!user.get("password").getAsString().equals(form.get("current_password"))) {
                    error(ex, 403, "The current password is wrong", "Het huidige wachtwoord klopt niet");
                } else {
                    user.addProperty("password", form.get("new_password"));
                    ok(ex, token(email));
                }
                break;
            default:
                error(ex, 404, "Not found", "Niet gevonden");
        }
    }

    private JsonObject token(String email) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        return result;
    }

    private JsonObject production(long id) {
        for (JsonObject p : productions) if (p.get("id").getAsLong() == id) return qualify(p.deepCopy());
        return null;
    }

    private JsonObject withEpisodes(JsonObject p) {
        List<JsonObject> episodes = new ArrayList<>();
        for (JsonObject e : productions) {
            if (e.has("parent") && e.get("parent").getAsLong() == p.get("id").getAsLong()) episodes.add(e);
        }
        if (!episodes.isEmpty()) p.add("episodes", array(episodes, true));
        return p;
    }

    /** Poster and media addresses in the data are paths on this stand-in. */
    private JsonObject qualify(JsonObject p) {
        if (p.has("poster")) qualify(p.getAsJsonObject("poster"), "image");
        if (p.has("media")) for (JsonElement m : p.getAsJsonArray("media")) {
            qualify(m.getAsJsonObject(), "thumb");
            qualify(m.getAsJsonObject(), "video");
        }
        return p;
    }

    private void qualify(JsonObject o, String field) {
        if (o.has(field) && o.get(field).getAsString().startsWith("/")) o.addProperty(field, base + o.get(field).getAsString());
    }

    /** Productions in full, or as the ProductionInfo that Production.getInfo makes. */
    private JsonArray array(List<JsonObject> list, boolean info) {
        JsonArray out = new JsonArray();
        for (JsonObject p : list) {
            JsonObject full = withEpisodes(production(p.get("id").getAsLong()));
            if (!info) {
                out.add(full);
                continue;
            }
            JsonObject i = new JsonObject();
            for (String field : new String[]{"title", "poster", "category", "series", "download", "episodes", "parent"}) {
                if (full.has(field)) i.add(field, full.get(field));
            }
            i.addProperty("more", "/production/" + p.get("id").getAsLong() + "/");
            out.add(i);
        }
        return out;
    }

    private JsonObject list(String title, String more, List<JsonObject> found) {
        JsonObject list = new JsonObject();
        list.addProperty("title", title);
        list.addProperty("more", more);
        list.add("productions", array(found, true));
        return list;
    }

    private JsonObject discoverList(JsonObject definition, int max) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement id : definition.getAsJsonArray("productions")) {
            if (found.size() < max) found.add(production(id.getAsLong()));
        }
        return list(definition.get("title").getAsString(), "/discover/" + definition.get("id").getAsString() + "/", found);
    }

    /** The package: the production's folder, and for a film the hash of each variant's soundtrack. */
    private byte[] zip(long id) throws IOException {
        File folder = new File(data, "packages/" + id);
        JsonObject p = production(id);
        if (p == null || !folder.isDirectory()) return null;
        boolean film = !p.get("category").getAsString().equals("theater");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File dir : new File[]{folder, new File(folder, "variants")}) {
                String prefix = dir == folder ? "" : "variants/";
                for (File f : dir.listFiles()) {
                    if (f.isDirectory()) continue;
                    zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                    zip.write(Files.readAllBytes(f.toPath()));
                    String name = f.getName();
                    if (film && !prefix.isEmpty() && name.endsWith(".json")) {
                        String variant = name.substring(0, name.length() - 5);
                        zip.putNextEntry(new ZipEntry(prefix + variant + ".hash"));
                        PrintWriter hash = new PrintWriter(zip);
                        int[] hashes = new AudioHasher(Soundtrack.SAMPLE_RATE).calc(Soundtrack.of(id, variant), 12).hasharray;
                        for (int h : hashes) hash.println(h & 0xffffffffL);
                        hash.flush();
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] poster(int seed) throws IOException {
        BufferedImage image = new BufferedImage(90, 128, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((seed & 0xff) / 255f, 0.6f, 0.7f));
        g.fillRect(0, 0, 90, 128);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    /** The parts of a multipart form, by name; Retrofit sends their text as it is. */
    private static Map<String, String> multipart(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return form;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4);
            form.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return form;
    }

    private static void ok(HttpExchange ex, JsonElement payload) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("status", "ok");
        result.add("data", payload);
        json(ex, 200, result);
    }

    private static void error(HttpExchange ex, int status, String en, String nl) throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("en", en);
        message.addProperty("nl", nl);
        JsonObject result = new JsonObject();
        result.addProperty("status", "error");
        result.add("message", message);
        json(ex, status, result);
    }

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
