/*
 * Stand-in for the private PC worker that PcWorkerClient calls, which tests and runs cannot have:
 * POST /ui/chat on 127.0.0.1. A plain stand-in for the PC's model: it restates the question found
 * inside <untrusted_user_data>, with its word count, and cites the research stand-in's articles
 * that share words with it. Started with a token, it answers 401 unless "Bearer <token>" is sent.
 */
package com.jaltebex.mikecelular.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PcWorkerStandIn implements AutoCloseable {
    private final String token;
    private final ResearchStandIn research;
    private final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public PcWorkerStandIn(String token, ResearchStandIn research) throws IOException {
        this.token = token;
        this.research = research;
        server = ResearchStandIn.serve("/ui/chat", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Requests received, answered or refused. */
    public int requests() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        requests.incrementAndGet();
        if (!"POST".equals(exchange.getRequestMethod())) {
            ResearchStandIn.respond(exchange, 405, new JSONObject().put("error", "use POST"));
            return;
        }
        if (!token.isEmpty() && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            ResearchStandIn.respond(exchange, 401, new JSONObject().put("error", "token inválido"));
            return;
        }
        String message = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .optString("message");
        int start = message.indexOf("<untrusted_user_data>");
        int end = message.lastIndexOf("</untrusted_user_data>");
        String question = start < 0 || end < start ? message.trim()
                : message.substring(start + "<untrusted_user_data>".length(), end).trim();
        JSONArray sources = new JSONArray();
        for (JSONObject article : research.related(question)) {
            sources.put(new JSONObject().put("title", article.optString("title")).put("url", article.optString("url")));
        }
        int count = question.isEmpty() ? 0 : question.split("\\s+").length;
        ResearchStandIn.respond(exchange, 200, new JSONObject()
                .put("answer", "O PC recebeu seu pedido (" + count + " palavras): " + question)
                .put("answered_by", new JSONObject().put("peer", "pc-local"))
                .put("sources", sources));
    }
}
