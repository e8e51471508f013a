/*
 * Seeds in-memory tables from the class-path resource, then answers HTTP requests on loopback:
 * `start` binds the socket and runs an accept loop on a daemon pool thread, which hands each
 * connection to `serve` on another pool thread. `serve` reads the request line, headers and a body
 * (by Content-Length or chunked), splits path and query, and calls `route` while holding the
 * server's own lock, so the table map, its row lists and the file bytes change only one request at
 * a time. `route` picks a handler by the lower-cased path. A parse failure becomes a JSON 400 and
 * any other runtime failure a 500. Each reply is sent with Connection: close, and the socket is
 * then closed.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's monitoring backend (the alarm receiver's REST server), which can't be had
 * here. It listens on 127.0.0.1 only and keeps its tables in memory, seeded from
 * stubs/server/seed.json (on the class path as /server/seed.json): generic searches, inserts and
 * updates over those tables, the alarm handler (events and heartbeat configuration), file uploads
 * served back, login by name and phone, translations and the few HTML pages the app opens in a
 * WebView. The seed's texts "{base}", "{host}" and "{port}" become this server's address.
 *
 * HTTP/1.1 on a plain socket, one request per connection: the JDK's HttpServer refuses the raw
 * '[', '{' and '"' that the app's filters carry in some query strings.
 *
 * Start: {@code StubServer.start(0)} in tests, or {@code main} with the port as first argument.
 */
public class StubServer {

    private static final Set<String> RESERVED_PARAMETERS = Set.of(
            "filter", "limit", "page", "start", "sort", "_dc", "oauth_token", "Oauth_Token", "token");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final ServerSocket socket;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stub-server");
        thread.setDaemon(true);
        return thread;
    });

    private StubServer(ServerSocket socket) throws IOException {
        this.socket = socket;
        String host = "http://127.0.0.1";
        String port = String.valueOf(port());
        try (InputStream in = StubServer.class.getResourceAsStream("/server/seed.json")) {
            String seed = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{base}", host + ":" + port)
                    .replace("{host}", host)
                    .replace("{port}", port);
            for (Map.Entry<String, JsonElement> table : JsonParser.parseString(seed).getAsJsonObject().entrySet()) {
                List<JsonObject> rows = table(table.getKey());
                for (JsonElement row : table.getValue().getAsJsonArray()) {
                    rows.add(row.getAsJsonObject());
                }
            }
        }
        // Seeded files carry their bytes in "base64"; the table keeps only the description.
        for (JsonObject file : table("files")) {
            if (file.has("base64")) {
                files.put(file.get("name").getAsString(), Base64.getDecoder().decode(file.remove("base64").getAsString()));
            }
        }
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        server.executor.execute(() -> {
            while (!server.socket.isClosed()) {
                try {
                    Socket client = server.socket.accept();
                    server.executor.execute(() -> server.serve(client));
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        });
        return server;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // Already closed.
        }
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on http://127.0.0.1:" + server.port());
        // The accepting thread is a daemon: keep the process alive.
        Thread.currentThread().join();
    }

    private void serve(Socket client) {
        try (Socket connection = client) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            String[] requestLine = line(in).split(" ");
            if (requestLine.length < 2) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? chunked(in)
                    : in.readNBytes(number(headers.get("content-length"), 0));
            String target = requestLine[1];
            int question = target.indexOf('?');
            String path = decode(question < 0 ? target : target.substring(0, question), false);
            Map<String, String> query = parameters(question < 0 ? null : target.substring(question + 1));
            Reply reply;
            try {
                synchronized (this) {
                    reply = route(requestLine[0], path, path.toLowerCase(Locale.ROOT), query, headers, body);
                }
            } catch (JsonParseException | IllegalStateException e) {
                reply = json(400, error("malformed JSON: " + e.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = json(500, error(String.valueOf(e)));
            }
            out.write(("HTTP/1.1 " + reply.status() + " " + (reply.status() < 400 ? "OK" : "Error") + "\r\n"
                    + "Content-Type: " + reply.type() + "\r\n"
                    + "Content-Length: " + reply.content().length + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.content());
            out.flush();
        } catch (IOException e) {
            // The client went away; nothing to answer.
        }
    }

    private Reply route(String method, String path, String lower, Map<String, String> query,
                        Map<String, String> headers, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        if (lower.equals("/")) {
            return new Reply(200, "text/plain; charset=utf-8", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (lower.startsWith("/gallery/")) {
            return file(path.substring("/gallery/".length()));
        } else if (lower.equals("/handler/getimage")) {
            String u = query.getOrDefault("u", "");
            return file(u.substring(u.lastIndexOf('/') + 1));
        } else if (lower.equals("/handler/smartpanicsalarmhandler")) {
            return json(200, alarmHandler(query, text));
        } else if (lower.equals("/handler/encuestahtml")) {
            return pollPage(query);
        } else if (lower.equals("/handler/alertahtml")) {
            return alertPage(query);
        } else if (lower.equals("/rest/login")) {
            return json(200, login(JsonParser.parseString(text).getAsJsonObject()));
        } else if (lower.equals("/rest/login/auto")) {
            return json(200, autoLogin(JsonParser.parseString(text).getAsJsonObject()));
        } else if (lower.equals("/rest/translations")) {
            return json(200, translations("translations", query.get("token")));
        } else if (lower.equals("/rest/translations/secondary")) {
            return json(200, translations("translations_secondary", query.get("token")));
        } else if (lower.equals("/rest/upload/new")) {
            return upload(headers.get("content-type"), query, body);
        } else if (lower.equals("/rest/providers/countries")) {
            JsonObject countries = new JsonObject();
            countries.add("aplicacionPaises", select("aplicacionPaises", "idApp", query.get("appId")));
            return json(200, countries);
        } else if (lower.equals("/rest/providers")) {
            JsonArray providers = new JsonArray();
            for (JsonElement provider : select("proveedores", "idApp", query.get("appId"))) {
                if (same(text(provider.getAsJsonObject().get("idPais")), query.getOrDefault("countryId", ""))) {
                    providers.add(provider);
                }
            }
            return json(200, providers);
        } else if (lower.startsWith("/rest/search/")) {
            return json(200, search(segments(path, 2)[0], query));
        } else if (lower.startsWith("/rest/")) {
            String[] segments = segments(path, 1);
            String table = segments[0];
            String id = segments.length > 1 ? segments[1] : null;
            if (method.equals("GET")) {
                return json(200, search(table, query));
            } else if (id == null && method.equals("POST")) {
                return json(200, insert(table, JsonParser.parseString(text).getAsJsonObject()));
            } else if (id != null && (method.equals("PUT") || method.equals("POST"))) {
                JsonObject row = update(table, id, JsonParser.parseString(text).getAsJsonObject());
                return row == null ? json(404, error("no row " + id)) : json(200, row);
            }
            return json(405, error(method + " " + path));
        }
        return json(404, error("not found: " + path));
    }

    // ---- tables ----

    private List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new ArrayList<>());
    }

    private JsonObject search(String table, Map<String, String> query) {
        List<JsonObject> rows = new ArrayList<>();
        JsonArray filter = query.containsKey("filter")
                ? JsonParser.parseString(query.get("filter")).getAsJsonArray() : new JsonArray();
        for (JsonObject row : table(table)) {
            boolean match = true;
            for (JsonElement condition : filter) {
                JsonObject c = condition.getAsJsonObject();
                match &= matches(row, text(c.get("property")), text(c.get("value")));
            }
            for (Map.Entry<String, String> parameter : query.entrySet()) {
                if (!RESERVED_PARAMETERS.contains(parameter.getKey()) && isColumn(table, parameter.getKey())) {
                    match &= same(text(row.get(parameter.getKey())), parameter.getValue());
                }
            }
            if (match) {
                rows.add(row);
            }
        }
        sort(rows, query.get("sort"));
        int limit = number(query.get("limit"), rows.size());
        int start = query.containsKey("start") ? number(query.get("start"), 0)
                : (number(query.get("page"), 1) - 1) * limit;
        JsonArray page = new JsonArray();
        for (int i = Math.max(start, 0); i < rows.size() && i < start + limit; i++) {
            page.add(rows.get(i));
        }
        JsonObject result = new JsonObject();
        result.addProperty("total", rows.size());
        result.add("rows", page);
        return result;
    }

    /**
     * A property may carry an alias prefix ("o2.rec_iidcuenta") and an operator suffix: ":NOT" and
     * ":NOTININT" keep the rows whose value is not in the comma-separated list.
     */
    private boolean matches(JsonObject row, String property, String value) {
        String operator = "";
        int colon = property.indexOf(':');
        if (colon >= 0) {
            operator = property.substring(colon + 1).toUpperCase(Locale.ROOT);
            property = property.substring(0, colon);
        }
        property = property.substring(property.lastIndexOf('.') + 1);
        JsonElement column = row.get(property);
        if (column == null && property.startsWith("_")) {
            column = row.get(property.replaceFirst("^_+", ""));
        }
        String actual = text(column);
        if (operator.startsWith("NOT")) {
            for (String excluded : value.split(",")) {
                if (same(actual, excluded.trim())) {
                    return false;
                }
            }
            return true;
        }
        return same(actual, value);
    }

    private boolean isColumn(String table, String name) {
        for (JsonObject row : table(table)) {
            if (row.has(name)) {
                return true;
            }
        }
        return false;
    }

    private void sort(List<JsonObject> rows, String sort) {
        if (sort == null || sort.indexOf('[') < 0) {
            return;
        }
        JsonArray orders = JsonParser.parseString(sort.substring(sort.indexOf('['))).getAsJsonArray();
        Comparator<JsonObject> comparator = (a, b) -> 0;
        for (JsonElement element : orders) {
            JsonObject order = element.getAsJsonObject();
            String property = text(order.get("property"));
            Comparator<JsonObject> byProperty = (a, b) -> compare(text(a.get(property)), text(b.get(property)));
            comparator = comparator.thenComparing("DESC".equalsIgnoreCase(text(order.get("direction")))
                    ? byProperty.reversed() : byProperty);
        }
        rows.sort(comparator);
    }

    private JsonObject insert(String table, JsonObject row) {
        List<JsonObject> rows = table(table);
        if (!row.has("Id")) {
            long max = 0;
            for (JsonObject existing : rows) {
                BigDecimal id = decimal(text(existing.get("Id")));
                if (id != null) {
                    max = Math.max(max, id.longValue());
                }
            }
            row.addProperty("Id", max + 1);
        }
        rows.add(row);
        return answer(row);
    }

    private JsonObject update(String table, String id, JsonObject fields) {
        for (JsonObject row : table(table)) {
            if (same(text(row.get("Id")), id)) {
                for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                    row.add(field.getKey(), field.getValue());
                }
                return answer(row);
            }
        }
        return null;
    }

    private JsonObject answer(JsonObject row) {
        JsonObject answer = row.deepCopy();
        answer.addProperty("success", true);
        return answer;
    }

    private JsonObject find(String table, String column, String value) {
        for (JsonObject row : table(table)) {
            if (value != null && same(text(row.get(column)), value)) {
                return row;
            }
        }
        return null;
    }

    /** The rows whose column has the value; all rows when the value is null. */
    private JsonArray select(String table, String column, String value) {
        JsonArray rows = new JsonArray();
        for (JsonObject row : table(table)) {
            if (value == null || same(text(row.get(column)), value)) {
                rows.add(row);
            }
        }
        return rows;
    }

    // ---- special endpoints ----

    /**
     * Stores the event. Its accountId names the device (IMEI): a position in it becomes the device's
     * last known position. A heartbeat (data=true) answers the configuration and geofences of the
     * account of the device named by imei.
     */
    private JsonObject alarmHandler(Map<String, String> query, String payload) {
        JsonObject event = JsonParser.parseString(payload).getAsJsonObject();
        insert("events", event);
        JsonObject device = find("smartpaniccuenta", "Imei", text(event.get("accountId")));
        JsonElement position = event.get("positioninfo");
        if (device != null && position != null && position.isJsonObject()) {
            String latitude = text(position.getAsJsonObject().get("latitude"));
            if (!latitude.isEmpty() && !same(latitude, "0")) {
                device.addProperty("gps_rLatitud", latitude);
                device.addProperty("gps_rLongitud", text(position.getAsJsonObject().get("longitude")));
                device.addProperty("rec_tfechahora", dateTime(text(event.get("eventDateTime"))));
            }
        }
        JsonObject answer = new JsonObject();
        if ("true".equals(query.get("data"))) {
            JsonObject user = find("smartpaniccuenta", "Imei", query.get("imei"));
            JsonObject account = user == null ? null : find("cuentas", "Id", text(user.get("CuentaId")));
            if (account != null) {
                JsonObject geofences = new JsonObject();
                geofences.add("rows", select("geocerca", "CuentaId", text(account.get("Id"))));
                answer.add("Config", account.get("Config"));
                answer.add("Geocercas", geofences);
                return answer;
            }
        }
        answer.addProperty("success", true);
        return answer;
    }

    /** "@yyyyMMddHHmmss" as "yyyy-MM-dd HH:mm:ss", the form of the seed's dates. */
    private String dateTime(String eventDateTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(
                    new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).parse(eventDateTime.replace("@", "")));
        } catch (ParseException e) {
            return eventDateTime;
        }
    }

    /** The account of the user row (smartpaniccuenta) with that name and phone; NAK otherwise. */
    private JsonObject login(JsonObject credentials) {
        String name = text(credentials.get("user")).trim();
        String phone = text(credentials.get("password")).trim();
        for (JsonObject user : table("smartpaniccuenta")) {
            if (text(user.get("tel_cnombre")).equalsIgnoreCase(name) && text(user.get("Telefono")).equals(phone)) {
                return loginResponse(user);
            }
        }
        return nak();
    }

    /** The account of the device that the body names by its IMEI, with the user's credentials. */
    private JsonObject autoLogin(JsonObject body) {
        for (String key : new String[]{"imei", "Imei", "deviceId"}) {
            JsonObject user = find("smartpaniccuenta", "Imei", body.has(key) ? text(body.get(key)) : null);
            if (user != null) {
                JsonObject response = loginResponse(user);
                if (response.has("SmartPanic")) {
                    JsonObject credentials = new JsonObject();
                    credentials.add("username", user.get("tel_cnombre"));
                    credentials.add("password", user.get("Telefono"));
                    response.add("account", credentials);
                }
                return response;
            }
        }
        // A device the central greets with its landing page (table landing: Imei, landingUrl).
        JsonObject landing = find("landing", "Imei", body.has("imei") ? text(body.get("imei")) : null);
        if (landing != null) {
            JsonObject config = new JsonObject();
            config.add("landingUrl", landing.get("landingUrl"));
            JsonObject response = new JsonObject();
            response.addProperty("STATUS", "LANDING");
            response.add("Config", config);
            return response;
        }
        return nak();
    }

    private JsonObject loginResponse(JsonObject user) {
        JsonObject account = find("cuentas", "Id", text(user.get("CuentaId")));
        if (account == null || same(text(account.get("enabled")), "0")) {
            return nak();
        }
        JsonObject smartPanic = new JsonObject();
        smartPanic.add("idcuenta", account.get("Id"));
        smartPanic.add("grupoid", account.get("grupoid"));
        smartPanic.add("awccusertoken", account.get("awccusertoken"));
        smartPanic.add("awccUserId", account.get("awccUserId"));
        smartPanic.add("cue_clinea", account.get("cue_clinea"));
        smartPanic.add("appVersions", account.get("appVersions"));
        smartPanic.add("nombre", user.get("tel_cnombre"));
        smartPanic.add("telefono", user.get("Telefono"));
        smartPanic.add("tel_idKey", user.get("tel_idKey"));
        JsonObject response = new JsonObject();
        response.addProperty("STATUS", "OK");
        response.add("SmartPanic", smartPanic);
        response.add("Config", account.get("Config"));
        return response;
    }

    private JsonObject nak() {
        JsonObject response = new JsonObject();
        response.addProperty("STATUS", "NAK");
        return response;
    }

    private JsonObject translations(String table, String token) {
        JsonObject texts = new JsonObject();
        for (JsonElement row : select(table, "token", token == null ? "" : token)) {
            texts.add(text(row.getAsJsonObject().get("key")), row.getAsJsonObject().get("text"));
        }
        return texts;
    }

    /** Multipart upload: each part with a file name is stored and listed in table "files". */
    private Reply upload(String contentType, Map<String, String> query, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return json(400, error("multipart body expected"));
        }
        byte[] boundary = ("--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        JsonArray stored = new JsonArray();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = headerValue(headers, "filename=\"");
            if (name != null && !name.isEmpty()) {
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                files.put(name, content);
                JsonObject file = new JsonObject();
                file.addProperty("name", name);
                file.addProperty("type", headerValue(headers, "Content-Type: "));
                file.addProperty("size", content.length);
                file.addProperty("path", query.getOrDefault("path", ""));
                table("files").removeIf(row -> text(row.get("name")).equals(file.get("name").getAsString()));
                insert("files", file);
                JsonObject answer = new JsonObject();
                answer.addProperty("success", true);
                answer.addProperty("name", name);
                answer.addProperty("url", "/gallery/" + name);
                stored.add(answer);
            }
            start = next;
        }
        return stored.isEmpty() ? json(400, error("no file part")) : json(200, stored);
    }

    private String headerValue(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            int at = line.toLowerCase(Locale.ROOT).indexOf(key.toLowerCase(Locale.ROOT));
            if (at >= 0) {
                String value = line.substring(at + key.length());
                return key.endsWith("\"") ? value.substring(0, value.indexOf('"')) : value.split(";")[0].trim();
            }
        }
        return null;
    }

    private Reply file(String name) {
        byte[] content = files.get(name);
        JsonObject row = find("files", "name", name);
        if (content == null) {
            return json(404, error("no file " + name));
        }
        String type = row == null ? "" : text(row.get("type"));
        return new Reply(200, type.isEmpty() ? "application/octet-stream" : type, content);
    }

    /**
     * The poll of table "encuestas" as a page: its question and one link per option. Following a
     * link (respuesta=...) records the answer and closes the poll (enr_estado "1").
     */
    private Reply pollPage(Map<String, String> query) {
        JsonObject poll = find("encuestas", "Id", query.get("Id"));
        StringBuilder page = new StringBuilder();
        if (poll == null) {
            return html(404, "<p>Encuesta no encontrada</p>");
        }
        page.append("<h1>").append(escape(text(poll.get("question")))).append("</h1>");
        String answer = query.get("respuesta");
        if (answer != null && poll.has("options") && poll.get("options").getAsJsonArray().contains(new JsonPrimitive(answer))) {
            poll.addProperty("respuesta", answer);
            poll.addProperty("enr_estado", "1");
        }
        if (same(text(poll.get("enr_estado")), "1")) {
            page.append("<p>Respuesta: ").append(escape(text(poll.get("respuesta")))).append("</p><p>Gracias por responder.</p>");
        } else if (poll.has("options")) {
            page.append("<ul>");
            for (JsonElement option : poll.get("options").getAsJsonArray()) {
                page.append("<li><a href=\"?Id=").append(encode(text(poll.get("Id"))))
                        .append("&imei=").append(encode(query.getOrDefault("imei", "")))
                        .append("&respuesta=").append(encode(option.getAsString())).append("\">")
                        .append(escape(option.getAsString())).append("</a></li>");
            }
            page.append("</ul>");
        }
        return html(200, page.toString());
    }

    /** An alert button's page: the name and description of its row in table "alertas". */
    private Reply alertPage(Map<String, String> query) {
        JsonObject alert = find("alertas", "Id", query.get("Id"));
        if (alert == null) {
            return html(404, "<p>Alerta no encontrada</p>");
        }
        return html(200, "<h1>" + escape(text(alert.get("nombre"))) + "</h1><p>"
                + escape(text(alert.get("descripcion"))) + "</p>");
    }

    // ---- helpers ----

    private static Map<String, String> parameters(String rawQuery) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (rawQuery == null) {
            return parameters;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            parameters.put(decode(key, true), decode(value, true));
        }
        return parameters;
    }

    /** Percent-decoding; '+' is a space only in a query. Text that isn't well encoded stays as it is. */
    private static String decode(String text, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? text : text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** The non-empty path segments after the first skip ones ("/rest/search/x" skip 2 → x). */
    private static String[] segments(String path, int skip) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        List<String> rest = segments.subList(Math.min(skip, segments.size()), segments.size());
        return rest.isEmpty() ? new String[]{""} : rest.toArray(new String[0]);
    }

    private static String text(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /** Values compare as text, numbers by value: 7 = "7" = 7.0. */
    private static boolean same(String a, String b) {
        if (a.equals(b)) {
            return true;
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        return x != null && y != null && x.compareTo(y) == 0;
    }

    private static int compare(String a, String b) {
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        return x != null && y != null ? x.compareTo(y) : a.compareToIgnoreCase(b);
    }

    private static BigDecimal decimal(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String text, int fallback) {
        BigDecimal value = text == null ? null : decimal(text);
        return value == null ? fallback : value.intValue();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("error", message);
        return error;
    }

    private Reply html(int status, String content) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + content + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private Reply json(int status, JsonElement content) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(content).getBytes(StandardCharsets.UTF_8));
    }

    /** A header or chunk-size line, without its line end. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
             size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
            body.write(in.readNBytes(size));
            line(in);
        }
        for (String trailer = line(in); !trailer.isEmpty(); trailer = line(in)) {
            // Trailers are not used.
        }
        return body.toByteArray();
    }

    private record Reply(int status, String type, byte[] content) {
    }
}
