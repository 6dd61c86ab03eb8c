/*
 * Stand-in for the comic-info server that the app's RatingLoader asks for a comic's title, rating
 * and info. It is no part of the app (the build leaves stubs/server out of the app's sources).
 *
 * Start:  java stubs/server/ComicInfoServer.java [port] [datafile]
 *         (port 8765 and stubs/server/comic-info.tsv when left out; listens on this machine only)
 * Asks:   GET /search?q=<comic title, spaces as +>
 * Answer: 200 with one line "title TAB rating TAB info" for the best match in the data file,
 *         404 when no title of the data file is in the search term.
 * Data:   one comic a line, "title TAB rating TAB info"; lines starting with # are skipped.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ComicInfoServer {

    public static void main(String[] args) throws IOException {

        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String dataFile = args.length > 1 ? args[1] : "stubs/server/comic-info.tsv";

        HttpServer server = start(port, dataFile);
        System.out.println("Comic info server on http://" + server.getAddress().getAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + " answering from " + dataFile);
    }

    /**
     * Reads the data file and serves it on the loopback address; port 0 takes a free port.
     */
    public static HttpServer start(int port, String dataFile) throws IOException {

        final List<String[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", 3);
            if (!line.startsWith("#") && fields.length == 3) entries.add(fields);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/search", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {

                String term = "";
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null) {
                    for (String param : query.split("&")) {
                        if (param.startsWith("q=")) term = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
                    }
                }

                String[] found = lookup(entries, term);
                System.out.println("search \"" + term + "\": " + (found == null ? "not found" : found[0]));

                byte[] body = (found == null ? "not found" : String.join("\t", found)).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(found == null ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    /**
     * The entry whose title stands in the term as whole words, case, punctuation and the file
     * extension aside ("little_nemo_in_slumberland_03.cbz" finds "Little Nemo in Slumberland");
     * the longest such title when several do.
     */
    static String[] lookup(List<String[]> entries, String term) {

        String words = " " + normalize(term) + " ";
        String[] best = null;
        for (String[] entry : entries) {
            String title = normalize(entry[0]);
            if (!title.isEmpty() && words.contains(" " + title + " ")
                    && (best == null || title.length() > normalize(best[0]).length())) {
                best = entry;
            }
        }
        return best;
    }

    static String normalize(String text) {
        return text.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }
}
