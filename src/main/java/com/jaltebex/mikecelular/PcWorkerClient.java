/*
 * Sends one question to a worker on a private-network PC and turns its JSON reply into a Reply.
 * ask checks the address through MikePrivateAddressPolicy and the question for blankness, and it
 * returns an already-completed failed Reply if either check fails. Otherwise request runs on
 * supplyAsync's default executor: it POSTs the wrapped question to /ui/chat over plain HTTP with
 * an optional bearer token, then extracts the answer, the answering peer or route, and source
 * links. Exceptions inside request become a failed Reply, and each step is logged through
 * MikeDiagnosticsLog.
 */
package com.jaltebex.mikecelular;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PcWorkerClient {
    /**
     * ok is true only when a non-empty answer came back; otherwise error holds a user-facing
     * message. The constructor turns a null sources into "".
     */
    public static final class Reply {
        public final boolean ok; public final String answer, origin, error, sources;
        Reply(boolean ok, String answer, String origin, String error) { this(ok, answer, origin, error, ""); }
        Reply(boolean ok, String answer, String origin, String error, String sources) { this.ok=ok; this.answer=answer; this.origin=origin; this.error=error; this.sources=sources == null ? "" : sources; }
    }

    public CompletableFuture<Reply> ask(String address, String question) { return ask(address, question, ""); }

    public CompletableFuture<Reply> ask(String address, String question, String token) {
        String base = normalize(address);
        // A null from normalize means the address failed the private-address check.
        if (base == null) {
            MikeDiagnosticsLog.warn(null, "pc_worker", "address_rejected",
                "private_address_policy=false");
            return CompletableFuture.completedFuture(new Reply(false,"","","Endereço PC não permitido."));
        }
        if (question == null || question.trim().isEmpty()) {
            MikeDiagnosticsLog.warn(null, "pc_worker", "question_rejected", "empty=true");
            return CompletableFuture.completedFuture(new Reply(false,"","","Pergunta vazia."));
        }
        // The log records only the address, the question length and whether a token is present,
        // never the question or token text.
        MikeDiagnosticsLog.info(null, "pc_worker", "request_queued",
            "address=" + base + ",question_chars=" + question.trim().length()
                + ",token_present=" + (token != null && !token.trim().isEmpty()));
        // The question and token are trimmed once here, so request always gets a non-null token.
        return CompletableFuture.supplyAsync(() -> request(base, question.trim(), token == null ? "" : token.trim()));
    }

    private Reply request(String base, String question, String token) {
        HttpURLConnection connection = null;
        try {
            MikeDiagnosticsLog.info(null, "pc_worker", "request_started", "address=" + base);
            // LAN HTTP is intentionally accepted only after private-address validation.
            connection = (HttpURLConnection) new URL("http://" + base + "/ui/chat").openConnection();
            connection.setRequestMethod("POST");
            // The connection attempt gives up after 4 s, while reading the answer may wait up to
            // 120 s.
            connection.setConnectTimeout(4000); connection.setReadTimeout(120000); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            // The body is built by hand, so the wrapped question must go through jsonEscape; every
            // request sends agent_mode false and response_mode fast.
            String body = "{\"message\":\"" + jsonEscape(MikePromptSafety.wrap(question)) + "\",\"agent_mode\":false,\"response_mode\":\"fast\"}";
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            int code = connection.getResponseCode();
            MikeDiagnosticsLog.info(null, "pc_worker", "response", "http=" + code);
            // For status 400 and above, the error stream is read and may be null; its text is read
            // but then discarded for a fixed HTTP-code message.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) return new Reply(false,"","","PC respondeu HTTP " + code);
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null;) text.append(line);
            }
            if (code >= 400) return new Reply(false,"","","PC respondeu HTTP " + code);
            JSONObject json = new JSONObject(text.toString());
            String answer = json.optString("answer", "");
            JSONObject answeredBy = json.optJSONObject("answered_by");
            // origin prefers answered_by.peer, then answered_by.route, then "PC/worker"; for
            // example {"route":"lan"} gives "lan".
            String origin = answeredBy != null ? answeredBy.optString("peer", answeredBy.optString("route", "PC/worker")) : "PC/worker";
            String sources = renderSources(json.optJSONArray("sources"));
            // citations are used only when sources yields no usable http(s) line.
            if (sources.isEmpty()) sources = renderSources(json.optJSONArray("citations"));
            MikeDiagnosticsLog.info(null, "pc_worker",
                answer.isEmpty() ? "empty_answer" : "success",
                "origin=" + origin + ",sources=" + !sources.isEmpty());
            // An empty answer still returns the origin and sources, but with ok false.
            return answer.isEmpty() ? new Reply(false,"",origin,"O PC não devolveu resposta.", sources) : new Reply(true,answer,origin,"",sources);
        } catch (Exception error) {
            MikeDiagnosticsLog.error("pc_worker", "request_exception",
                "exception=" + error.getClass().getSimpleName(), error);
            return new Reply(false,"","","Não foi possível falar com o PC: " + error.getMessage());
        } finally { if (connection != null) connection.disconnect(); }
    }

    private String normalize(String value) {
        return MikePrivateAddressPolicy.normalize(value);
    }

    /**
     * The backslash is escaped first, so the backslashes added for quotes and line breaks are not
     * doubled.
     */
    private String jsonEscape(String value) { return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n"); }

    /** Renders up to five http(s) sources as "- title — url" lines. */
    private String renderSources(JSONArray array) {
        if (array == null) return "";
        StringBuilder lines = new StringBuilder();
        // Only the first five entries are examined, so skipped non-http entries still count toward
        // the five.
        int count = Math.min(5, array.length());
        for (int i = 0; i < count; i++) {
            Object raw = array.opt(i); String url = "", title = "";
            if (raw instanceof JSONObject) {
                JSONObject item = (JSONObject) raw;
                // A missing title falls back to name, and a missing url falls back to link; a
                // plain string entry is taken as a URL with no title.
                title = item.optString("title", item.optString("name", "")).trim();
                url = item.optString("url", item.optString("link", "")).trim();
            } else if (raw != null) url = String.valueOf(raw).trim();
            if (!url.startsWith("https://") && !url.startsWith("http://")) continue;
            if (lines.length() > 0) lines.append("\n");
            // Without a title the line is just "- url".
            lines.append("- ").append(title.isEmpty() ? url : title + " — " + url);
        }
        return lines.toString();
    }
}
