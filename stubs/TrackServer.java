// Stand-in for the track server that the app uploads to (gps.php) and shows tracks from (gpsget.php),
// which can't be had here. It keeps the posted points in memory, on 127.0.0.1.
// Start: java stubs/TrackServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackServer {
    static final Map<String, List<String>> tracks = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // POST /gps.php: a multipart form with coord1, coord2, datetime and trackMarker.
        server.createContext("/gps.php", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
                int name = part.indexOf("name=\""), value = part.indexOf("\r\n\r\n");
                if (name >= 0 && value >= 0) {
                    form.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                            part.substring(value + 4, part.length() - 2));
                }
            }
            tracks.computeIfAbsent(form.get("trackMarker"), k -> new ArrayList<>())
                    .add(form.get("coord1") + ", " + form.get("coord2") + ", " + form.get("datetime"));
            answer(exchange, "OK");
        });
        // GET /gpsget.php?track=NAME: the track's points in the order they came, one a line.
        server.createContext("/gpsget.php", exchange -> {
            String track = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(6), StandardCharsets.UTF_8);
            answer(exchange, String.join("\n", tracks.getOrDefault(track, List.of())) + "\n");
        });
        server.start();
        System.out.println("Track server on http://127.0.0.1:" + args[0]);
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
