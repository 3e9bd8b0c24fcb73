// Stand-in for the three servers outside this project that the app asks over http: the registration
// server (registry.example, cmd=verifyIMI), the code-check server (codecheck.example, cmd=resendIMIpwd)
// and the tag image server (images.example/tags/images/...). It serves them on loopback from
// data/ids.tsv (the registered IDs) and data/tags/ (their tag images). The app's URLs stay as written:
// the JVM's proxy settings (http.proxyHost, http.proxyPort) send its requests here, so each request
// line names the host it is meant for.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StandInServers {
    public static final Path DATA = Paths.get("stubs/servers/data");
    /** The rows of ids.tsv by ID: ID, password, organization, tag file, e-mail. */
    private static final Map<String, String[]> REGISTERED = new HashMap<>();

    /** Serves on 127.0.0.1 at the port that http.proxyPort names. */
    public static HttpServer start() throws IOException {
        for (String row : Files.readAllLines(DATA.resolve("ids.tsv"))) {
            String[] fields = row.split("\t");
            if (!row.startsWith("#")) {
                REGISTERED.put(fields[0], fields);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/", StandInServers::answer);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in servers on 127.0.0.1:" + System.getProperty("http.proxyPort"));
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String where = uri.getHost() + uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        String[] id = REGISTERED.get(query.get("uid"));
        boolean known = id != null && id[1].equals(query.get("pwd"));
        Path tag = DATA.resolve("tags").resolve(where.replaceFirst("^images\\.example/tags/images/", ""));
        byte[] body;
        if (where.equals("registry.example/cgi-bin/service.cgi") && "verifyIMI".equals(query.get("cmd"))) {
            body = line(known ? id[2] + ":" + id[3]
                    : "Error: Invalid Mobile ID or password.");
        } else if (where.equals("codecheck.example/cgi-bin/codecheck.cgi") && "resendIMIpwd".equals(query.get("cmd"))) {
            body = line(known ? "Your password has been sent to " + id[4] + "."
                    : "Error: Invalid Mobile ID or password.");
        } else if (where.startsWith("images.example/tags/images/") && Files.isRegularFile(tag)) {
            body = Files.readAllBytes(tag);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static byte[] line(String text) {
        return (text + "\n").getBytes(StandardCharsets.UTF_8);
    }
}
