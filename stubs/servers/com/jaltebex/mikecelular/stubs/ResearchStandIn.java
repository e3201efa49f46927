/*
 * Stand-in for the online research servers that MikeOnlineResearchClient reads, which tests and
 * runs may not reach: DuckDuckGo's instant-answer API (GET /?q=) and Portuguese Wikipedia's search
 * (GET /w/api.php?srsearch=) and page summary (GET /api/rest_v1/page/summary/<slug>). It serves the
 * articles of research-articles.json on 127.0.0.1, and install() sends the clients' fixed https
 * addresses to it, inside the test JVM only.
 */
package com.jaltebex.mikecelular.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the articles of a bundled JSON array from a loopback HTTP server, answering the three
 * paths with JSON bodies shaped like the named services' replies. install() sends https requests
 * for two hosts to it through a URL handler factory that covers the whole JVM. Matching uses
 * shared accentless words of four or more letters rather than the services' own search.
 */
public final class ResearchStandIn implements AutoCloseable {
    private static final String PORT_PROPERTY = "mike.research.port";
    private static final Set<String> STOP = new HashSet<>(Arrays.asList(
            "para", "como", "qual", "quais", "sobre", "onde", "quando", "isso", "esta", "este", "pelo", "pela"));
    private final List<JSONObject> articles = new ArrayList<>();
    private final HttpServer server;

    public ResearchStandIn() throws Exception {
        try (InputStream input = ResearchStandIn.class.getResourceAsStream("research-articles.json")) {
            JSONArray data = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            for (int index = 0; index < data.length(); index++) articles.add(data.getJSONObject(index));
        }
        server = serve("/", this::handle);
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** A server on 127.0.0.1 at a free port. */
    static HttpServer serve(String path, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception error) {
                throw new IOException(error);
            }
        });
        server.start();
        return server;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Sends https://api.duckduckgo.com/… and https://pt.wikipedia.org/… to this server; any other
     * https host is refused. The JVM takes one handler factory, so the port is kept in a property.
     */
    public ResearchStandIn install() {
        System.setProperty(PORT_PROPERTY, String.valueOf(port()));
        synchronized (System.class) {
            if (System.getProperty(PORT_PROPERTY + ".installed") == null) {
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        if (!"api.duckduckgo.com".equals(url.getHost()) && !"pt.wikipedia.org".equals(url.getHost())) {
                            throw new IOException("rede externa fora do alcance dos testes: " + url.getHost());
                        }
                        return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), url.getFile())
                                .openConnection();
                    }
                } : null);
                System.setProperty(PORT_PROPERTY + ".installed", "true");
            }
        }
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Articles whose title or summary shares a word with the text. */
    List<JSONObject> related(String text) {
        List<JSONObject> found = new ArrayList<>();
        Set<String> asked = words(text);
        for (JSONObject article : articles) {
            if (!Collections.disjoint(asked, words(article.optString("title") + " " + article.optString("summary")))) {
                found.add(article);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        JSONObject body = new JSONObject();
        int status = 200;
        if ("/".equals(path)) {
            // DuckDuckGo: the article whose title the query names, else topics sharing a title word.
            String asked = plain(query.getOrDefault("q", ""));
            Set<String> askedWords = words(asked);
            JSONObject named = null;
            JSONArray topics = new JSONArray();
            for (JSONObject article : articles) {
                String title = article.optString("title");
                if (named == null && asked.contains(plain(title))) named = article;
                else if (!Collections.disjoint(askedWords, words(title))) {
                    topics.put(new JSONObject().put("Text", article.optString("summary"))
                            .put("FirstURL", article.optString("url")));
                }
            }
            // Only these four fields are sent, far fewer than the DuckDuckGo API returns.
            // RelatedTopics is empty whenever a title is named.
            body.put("Heading", named == null ? "" : named.optString("title"))
                    .put("AbstractText", named == null ? "" : named.optString("summary"))
                    .put("AbstractURL", named == null ? "" : named.optString("url"))
                    .put("RelatedTopics", named == null ? topics : new JSONArray());
        } else if ("/w/api.php".equals(path)) {
            JSONArray hits = new JSONArray();
            // Unlike Wikipedia's ranked full-text search, every article sharing a qualifying word
            // is a hit, in file order. Each hit carries only its title.
            for (JSONObject article : related(query.getOrDefault("srsearch", ""))) {
                hits.put(new JSONObject().put("title", article.optString("title")));
            }
            body.put("query", new JSONObject().put("search", hits));
        } else if (path.startsWith("/api/rest_v1/page/summary/")) {
            String title = path.substring("/api/rest_v1/page/summary/".length()).replace('_', ' ');
            status = 404;
            for (JSONObject article : articles) {
                // Only title and extract are returned, and only on an exact title match after
                // underscores become spaces. Otherwise the reply is a 404 with an empty body.
                if (article.optString("title").equals(title)) {
                    body.put("title", title).put("extract", article.optString("summary"));
                    status = 200;
                }
            }
        } else {
            status = 404;
        }
        respond(exchange, status, body);
    }

    static void respond(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** Accentless, lower-case words of four letters or more, without common question words. */
    static Set<String> words(String text) {
        Set<String> result = new HashSet<>();
        for (String word : plain(text).split("[^a-z0-9]+")) {
            if (word.length() >= 4 && !STOP.contains(word)) result.add(word);
        }
        return result;
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }
}
