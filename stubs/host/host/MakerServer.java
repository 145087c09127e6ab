package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the maker's server (upgrades, device reports, ADAS activation codes), a small HTTP
 * server on 127.0.0.1 with a free port. The app finds it through the system property
 * camera.server.url = baseUrl(). It speaks HttpRequest's form: form-encoded POST values, JSON
 * answers {code, msg, ...}, code 0 meaning success.
 * - POST /upgrade/check (type app|dev|ar, version_code): offers the file put in for that type when
 *   its version code is higher, else answers code 1 "no update".
 * - GET /files/{type}/{name}: the file's bytes, at about 1 MB/s.
 * - POST /device/report: records the values; reports() reads them.
 * - POST /adas/code: always refuses with a reason (code 2); this server makes no licence key.
 */
public class MakerServer {
    /** Files go out at a mobile network's pace, so that a download takes a while. */
    private static final int BYTES_PER_SECOND = 1024 * 1024;
    private static final int CHUNK = 16 * 1024;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Upgrade> upgrades = new HashMap<String, Upgrade>();
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();

    private static class Upgrade {
        String fileName;
        int versionCode;
        String versionName;
        byte[] data;
    }

    private MakerServer(HttpServer server) {
        this.server = server;
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "maker-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static MakerServer start() {
        try {
            return new MakerServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Holds a file for a type ("app", "dev" firmware, "ar"), replacing the one before.
     */
    public synchronized void putFile(String type, String fileName, int versionCode, String versionName, byte[] data) {
        Upgrade u = new Upgrade();
        u.fileName = fileName;
        u.versionCode = versionCode;
        u.versionName = versionName;
        u.data = data;
        upgrades.put(type, u);
    }

    /**
     * The device reports received so far, oldest first.
     */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<Map<String, String>>(reports);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            Upgrade u = upgradeForFile(path.substring("/files/".length()));
            if (u == null) {
                send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            } else {
                System.out.println("maker's server: sends " + path + " (" + u.data.length + " bytes)");
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, u.data.length);
                OutputStream out = exchange.getResponseBody();
                for (int at = 0; at < u.data.length; at += CHUNK) {
                    out.write(u.data, at, Math.min(CHUNK, u.data.length - at));
                    out.flush();
                    pause(CHUNK * 1000L / BYTES_PER_SECOND);
                }
                out.close();
            }
            return;
        }
        Map<String, String> form = readForm(exchange.getRequestBody());
        System.out.println("maker's server: " + path + " " + form);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if (path.equals("/upgrade/check")) {
            check(form, answer);
        } else if (path.equals("/device/report")) {
            synchronized (this) {
                reports.add(form);
            }
            answer.put("code", 0);
            answer.put("msg", "recorded");
        } else if (path.equals("/adas/code")) {
            answer.put("code", 2);
            answer.put("msg", "activation refused for sn " + form.get("sn") + ": this server issues no ADAS licence");
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, "application/json; charset=UTF-8", new JSONObject(answer).toString().getBytes("UTF-8"));
    }

    private synchronized void check(Map<String, String> form, Map<String, Object> answer) {
        Upgrade u = upgrades.get(form.get("type"));
        int current;
        try {
            current = Integer.parseInt(form.get("version_code"));
        } catch (NumberFormatException e) {
            current = 0;
        }
        if (u == null || u.versionCode <= current) {
            answer.put("code", 1);
            answer.put("msg", "no update");
            return;
        }
        answer.put("code", 0);
        answer.put("msg", "new version");
        answer.put("version_code", u.versionCode);
        answer.put("version_name", u.versionName);
        answer.put("url", baseUrl() + "/files/" + form.get("type") + "/" + u.fileName);
        answer.put("desc", u.fileName + " " + u.versionName);
        answer.put("file_size", u.data.length);
    }

    private synchronized Upgrade upgradeForFile(String typeAndName) {
        int slash = typeAndName.indexOf('/');
        if (slash < 0) {
            return null;
        }
        Upgrade u = upgrades.get(typeAndName.substring(0, slash));
        return u != null && u.fileName.equals(typeAndName.substring(slash + 1)) ? u : null;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(in.readAllBytes(), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
