/*
 * Stand-in server (test/dev only) for the servers the app calls that can't be had here: the
 * schedule service at api.schedule-service.example (ScheduleWidget.resolveGroupId and fetch) and
 * the download hosts of Perms.install and MediaService's cover art. JDK only; serves HTTPS with the
 * certificate in stubs/stub.p12, whose names stubs/hosts points at this machine.
 *
 *   GET /schedule_api/tyumen/colleges/1/campuses             the campuses with their groups, from schedule.json
 *   GET /schedule_api/tyumen/groups/{id}/schedules?week=current
 *                                                            that group's days of this week, dated; 404 if unknown
 *   GET /anything/else                                       that file from the files folder; 404 if missing
 *
 * Run from the project's root: java stubs/StubServer.java [port, default 443] [files folder, default stubs/files]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String API = "/schedule_api/tyumen";
    static final Pattern SCHEDULES = Pattern.compile(API + "/groups/(\\d+)/schedules");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Path files = Paths.get(args.length > 1 ? args[1] : "stubs/files").toAbsolutePath();
        String data = Files.readString(Paths.get("stubs/schedule.json"));

        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stub.p12")) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            try {
                handle(ex, data, files);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("stub server on https://127.0.0.1:" + port + ", files from " + files);
    }

    static void handle(HttpExchange ex, String data, Path files) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals(API + "/colleges/1/campuses")) {
            send(ex, 200, "application/json", section(data, "campuses").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher m = SCHEDULES.matcher(path);
        if (m.matches()) {
            String week = week(section(data, "timetable"), m.group(1));
            if (week == null) send(ex, 404, "application/json", "{\"error\":\"unknown group\"}".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json", week.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = files.resolve(path.substring(1)).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(file.toString()), Files.readAllBytes(file));
    }

    /** The days of the current week (Monday first) for that group, each dated and with its lessons. */
    static String week(String timetable, String groupId) {
        String days = section(timetable, groupId);
        if (days == null) return null;
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        StringBuilder out = new StringBuilder("[");
        for (DayOfWeek d : DayOfWeek.values()) {
            String lessons = section(days, d.name());
            if (lessons == null) continue;
            if (out.length() > 1) out.append(',');
            out.append("{\"date\":\"").append(monday.plusDays(d.ordinal())).append("\",\"lessons\":").append(lessons).append('}');
        }
        return out.append(']').toString();
    }

    /** The JSON value (object or array) under a top-level key of a JSON object, as text; null if absent. */
    static String section(String json, String key) {
        String k = "\"" + key + "\"";
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                int end = json.indexOf('"', i + 1);
                if (depth == 1 && json.startsWith(k, i)) {
                    int start = json.indexOf(':', end) + 1;
                    while (Character.isWhitespace(json.charAt(start))) start++;
                    return json.substring(start, matching(json, start) + 1);
                }
                i = end;
            } else if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
        }
        return null;
    }

    static int matching(String json, int start) {
        int depth = 0;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') i = json.indexOf('"', i + 1);
            else if (c == '{' || c == '[') depth++;
            else if ((c == '}' || c == ']') && --depth == 0) return i;
        }
        throw new IllegalArgumentException("unbalanced JSON");
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".html")) return "text/html";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
