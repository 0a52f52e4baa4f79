/*
 * Stand-in for the sermon catalogue server, which can't be had here: a small HTTP server on this
 * machine that answers the app's catalogue requests from its own data file, <bucket>.tsv beside
 * this file (title, file name, HH:MM:SS duration and comma-separated topics, one sermon a line,
 * in catalogue order). Its port, path and bucket are the app's bucketurl and bucket string
 * resources. The tests start and stop it; by hand, from the project's root:
 *     java stubs/server/catalogue/CatalogueServer.java
 */
package catalogue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatalogueServer {

    private static final Path HOME = Path.of("stubs", "server", "catalogue");
    private static final Path STRINGS = Path.of("src", "main", "res", "values", "strings.xml");

    public static void main(String[] args) throws IOException {
        HttpServer server = start();
        System.out.println("Serving the catalogue at http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on the port of bucketurl; the caller stops it. */
    public static HttpServer start() throws IOException {
        String strings = Files.readString(STRINGS);
        URI bucketUrl = URI.create(resource(strings, "bucketurl"));
        String bucket = resource(strings, "bucket");
        List<String[]> sermons = new ArrayList<>();
        for (String line : Files.readAllLines(HOME.resolve(bucket + ".tsv"))) {
            if (!line.isBlank()) {
                sermons.add(line.split("\t"));
            }
        }
        String audioUrl = bucketUrl.resolve("/audio/").toString();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", bucketUrl.getPort()), 0);
        server.createContext(bucketUrl.getPath(), exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String answer = bucket.equals(query.get("bucket"))
                    ? page(sermons, audioUrl, query.getOrDefault("filter", ""),
                            Integer.parseInt(query.getOrDefault("offset", "0")),
                            Integer.parseInt(query.getOrDefault("limit", "15")))
                    : "{\"success\":0}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The sermons that carry the topic (all for an empty filter), limit of them from offset on. */
    static String page(List<String[]> sermons, String audioUrl, String filter, int offset, int limit) {
        List<Integer> matching = new ArrayList<>();
        for (int i = 0; i < sermons.size(); i++) {
            if (filter.isEmpty() || Arrays.asList(sermons.get(i)[3].split(",")).contains(filter)) {
                matching.add(i);
            }
        }
        StringBuilder data = new StringBuilder();
        for (int i = offset; i < Math.min(offset + limit, matching.size()); i++) {
            String[] sermon = sermons.get(matching.get(i));
            data.append(data.length() == 0 ? "" : ",")
                    .append("{\"id\":\"").append(matching.get(i) + 1)
                    .append("\",\"title\":").append(text(sermon[0]))
                    .append(",\"filename\":").append(text(sermon[1]))
                    .append(",\"duration\":").append(text(sermon[2])).append('}');
        }
        return "{\"success\":1,\"data\":[" + data + "],\"url\":" + text(audioUrl)
                + ",\"rows\":" + matching.size() + ",\"total_rows\":" + sermons.size() + "}";
    }

    private static String text(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String resource(String strings, String name) {
        Matcher matcher = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(strings);
        if (!matcher.find()) {
            throw new IllegalStateException("no string resource " + name + " in " + STRINGS);
        }
        return matcher.group(1);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
