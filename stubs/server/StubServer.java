/*
 * Stand-in for the app's two servers, run as its own process: the API at HttpParams.BASE_URL and
 * Drive's download URL of PathUtil.generateDownloadUrl, both over TLS on one port. It answers from
 * a catalogue folder:
 *   classes.tsv        id, name, has_sub_category: one class a line, tab-separated
 *   books.tsv          id, class id, name, drive_id: one book a line (its class_name is its class's)
 *   pdf/<drive_id>.pdf the file that the download URL streams
 * Usage: java StubServer.java <catalogue folder> <PKCS12 key store> <password> [port, default 443]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static Path catalogue;

    public static void main(String[] args) throws Exception {
        catalogue = Path.of(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/nctb-teachers-guide/class/list.php", StubServer::classes);
        server.createContext("/nctb-teachers-guide/books/list.php", StubServer::books);
        server.createContext("/uc", StubServer::download);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server listening on 127.0.0.1:" + port);
    }

    private static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(catalogue.resolve(file))) {
            if (!line.isBlank()) rows.add(line.split("\t"));
        }
        return rows;
    }

    private static void classes(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, new byte[0], "text/plain");
            return;
        }
        List<String> items = new ArrayList<>();
        for (String[] c : rows("classes.tsv")) {
            items.add(object("id", c[0], "name", c[1], "has_sub_category", c[2]));
        }
        sendJson(exchange, items);
    }

    private static void books(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, new byte[0], "text/plain");
            return;
        }
        String classId = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("class_id");
        Map<String, String> classNames = new HashMap<>();
        for (String[] c : rows("classes.tsv")) classNames.put(c[0], c[1]);
        List<String> items = new ArrayList<>();
        for (String[] b : rows("books.tsv")) {
            if (b[1].equals(classId)) {
                items.add(object("id", b[0], "name", b[2], "class_name", classNames.get(b[1]), "drive_id", b[3]));
            }
        }
        sendJson(exchange, items);
    }

    private static void download(HttpExchange exchange) throws IOException {
        String id = form(exchange.getRequestURI().getRawQuery()).get("id");
        Path pdf = id == null || id.contains("/") ? null : catalogue.resolve("pdf").resolve(id + ".pdf");
        if (pdf == null || !Files.isRegularFile(pdf)) {
            send(exchange, 404, "no such file".getBytes(StandardCharsets.UTF_8), "text/plain");
        } else {
            send(exchange, 200, Files.readAllBytes(pdf), "application/pdf");
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String object(String... keysAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) json.append(',');
            json.append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
        }
        return json.append('}').toString();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendJson(HttpExchange exchange, List<String> items) throws IOException {
        send(exchange, 200, ("[" + String.join(",", items) + "]").getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
