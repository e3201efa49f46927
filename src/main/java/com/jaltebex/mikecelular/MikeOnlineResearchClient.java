/*
 * Looks up a short, sourced answer online for a query, off the caller's thread. search queues
 * perform on one background thread, which asks the DuckDuckGo instant-answer API. When that yields
 * no text with an https source, it falls back to a Portuguese Wikipedia search followed by a
 * page-summary request. Network and parsing errors are caught and returned as a failed Result
 * rather than thrown. close stops the worker thread.
 */
package com.jaltebex.mikecelular;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MikeOnlineResearchClient implements AutoCloseable {
    /**
     * On success, ok is true, error is null, and answer and sourceUrl are non-empty; a failure
     * leaves the text fields empty and puts a Portuguese message in error.
     */
    public static final class Result {
        public final boolean ok;
        public final String answer;
        public final String sourceTitle;
        public final String sourceUrl;
        public final String error;

        Result(boolean ok, String answer, String sourceTitle,
               String sourceUrl, String error) {
            this.ok = ok;
            this.answer = answer;
            this.sourceTitle = sourceTitle;
            this.sourceUrl = sourceUrl;
            this.error = error;
        }

        static Result failure(String message) {
            return new Result(false, "", "", "", message);
        }

        /**
         * Stamps the entry with the current local time formatted as yyyy-MM-dd HH:mm, using a new
         * formatter on each call.
         */
        public MikeKnowledgeStore.Entry toEntry(String query) {
            return new MikeKnowledgeStore.Entry(query, answer,
                    sourceTitle, sourceUrl,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm",
                            Locale.ROOT).format(new Date()));
        }
    }

    private final Context context;
    /**
     * A single thread, so concurrent search calls run one after another in submission order.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    public MikeOnlineResearchClient(Context context) {
        // Keeps the application context rather than the caller's, so a long-lived client does not
        // hold on to a shorter-lived one.
        this.context = context.getApplicationContext();
    }

    public boolean hasInternet() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkCapabilities capabilities =
                manager.getNetworkCapabilities(manager.getActiveNetwork());
        // The device counts as online only when the active network both offers internet and has
        // been validated by the system.
        boolean online = capabilities != null
                && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        MikeDiagnosticsLog.info(context, "research",
                "network_check", "validated=" + online);
        return online;
    }

    public CompletableFuture<Result> search(String query) {
        // The query is processed later on the executor, and the future completes with the Result
        // that perform returns.
        return CompletableFuture.supplyAsync(
                () -> perform(query), executor);
    }

    private Result perform(String query) {
        HttpURLConnection connection = null;
        try {
            MikeDiagnosticsLog.info(context, "research",
                    "provider_started", "provider=duckduckgo,chars="
                            + (query == null ? 0 : query.length()));
            // A null query is sent as an empty string; the query is trimmed and URL-encoded, so
            // spaces become "+".
            String encoded = URLEncoder.encode(
                    query == null ? "" : query.trim(), "UTF-8");
            URL url = new URL(
                    "https://api.duckduckgo.com/?q=" + encoded
                            + "&format=json&no_html=1&skip_disambig=1");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent",
                    "Mike-Mobile/1 online-research");
            int status = connection.getResponseCode();
            // Any non-2xx status fails without trying the Wikipedia fallback; for example, 503
            // gives "pesquisa HTTP 503".
            if (status < 200 || status >= 300) {
                return Result.failure("pesquisa HTTP " + status);
            }
            JSONObject json = new JSONObject(read(connection.getInputStream()));
            String answer = clean(json.optString("AbstractText"));
            String title = clean(json.optString("Heading"));
            String sourceUrl = safeUrl(json.optString("AbstractURL"));
            // The abstract is used only when both its text and an https URL are present. Otherwise
            // related topics are scanned for the first entry that has both, and that entry gets a
            // generic title.
            if (answer.isEmpty() || sourceUrl.isEmpty()) {
                JSONArray topics = json.optJSONArray("RelatedTopics");
                if (topics != null) {
                    for (int i = 0; i < topics.length(); i++) {
                        JSONObject topic = topics.optJSONObject(i);
                        if (topic == null) continue;
                        answer = clean(topic.optString("Text"));
                        sourceUrl = safeUrl(topic.optString("FirstURL"));
                        if (!answer.isEmpty() && !sourceUrl.isEmpty()) {
                            title = "Resultado relacionado";
                            break;
                        }
                    }
                }
            }
            // If either part is still missing, the Wikipedia lookup decides the result, and its
            // own failure message is replaced by a single generic one.
            if (answer.isEmpty() || sourceUrl.isEmpty()) {
                MikeDiagnosticsLog.info(context, "research",
                        "provider_fallback", "provider=wikipedia");
                Result fallback = wikipedia(query);
                if (fallback.ok) return fallback;
                return Result.failure("não encontrei um resumo confiável "
                        + "para esta busca");
            }
            return new Result(true, answer,
                    title.isEmpty() ? "Pesquisa online" : title,
                    sourceUrl, null);
        } catch (Exception error) {
            MikeDiagnosticsLog.error(context, "research",
                    "provider_error", "provider=duckduckgo", error);
            return Result.failure(
                    error.getMessage() == null
                            ? "falha de rede" : error.getMessage());
        } finally {
            // Released on every exit path; the fallback opens and releases its own connections.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Makes two requests: a full-text search limited to one hit supplies a page title, then the
     * REST summary for that title supplies the extract. Example: the title "Rio de Janeiro"
     * becomes the slug "Rio_de_Janeiro".
     */
    private Result wikipedia(String query) {
        HttpURLConnection connection = null;
        try {
            String encoded = URLEncoder.encode(
                    query == null ? "" : query.trim(), "UTF-8");
            URL searchUrl = new URL("https://pt.wikipedia.org/w/api.php"
                    + "?action=query&list=search&srsearch=" + encoded
                    + "&srlimit=1&format=json&utf8=1");
            connection = (HttpURLConnection) searchUrl.openConnection();
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent",
                    "Mike-Mobile/1 online-research");
            if (connection.getResponseCode() < 200
                    || connection.getResponseCode() >= 300) {
                return Result.failure("Wikipédia indisponível");
            }
            JSONObject root =
                    new JSONObject(read(connection.getInputStream()));
            JSONObject searchRoot = root.optJSONObject("query");
            JSONArray results = searchRoot == null
                    ? null : searchRoot.optJSONArray("search");
            if (results == null || results.length() == 0) {
                return Result.failure("Wikipédia sem resultado");
            }
            String pageTitle = results.optJSONObject(0).optString("title");
            // Spaces become underscores before encoding, and any "+" left by form encoding is
            // turned into %20 for use in a URL path.
            String slug = URLEncoder.encode(
                    pageTitle.replace(" ", "_"), "UTF-8")
                    .replace("+", "%20");
            // The search connection is closed before the variable is reused, since the finally
            // block only sees the latest connection.
            connection.disconnect();
            connection = (HttpURLConnection) new URL(
                    "https://pt.wikipedia.org/api/rest_v1/page/summary/"
                            + slug).openConnection();
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent",
                    "Mike-Mobile/1 online-research");
            if (connection.getResponseCode() < 200
                    || connection.getResponseCode() >= 300) {
                return Result.failure("resumo da Wikipédia indisponível");
            }
            JSONObject page =
                    new JSONObject(read(connection.getInputStream()));
            String answer = clean(page.optString("extract"));
            // Falls back to the search-result title when the summary has no title object or its
            // display text is empty.
            String title = clean(page.optJSONObject("title") == null
                    ? pageTitle
                    : page.optJSONObject("title").optString("display"));
            // The source link is built from the slug rather than taken from the response.
            String source = safeUrl(
                    "https://pt.wikipedia.org/wiki/" + slug);
            return answer.isEmpty()
                    ? Result.failure("Wikipédia sem resumo")
                    : new Result(true, answer, title.isEmpty()
                    ? pageTitle : title, source, null);
        } catch (Exception error) {
            MikeDiagnosticsLog.error(context, "research",
                    "fallback_error", "provider=wikipedia", error);
            return Result.failure("fallback Wikipédia: "
                    + (error.getMessage() == null
                    ? "falha" : error.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Lines are concatenated without separators, which JSON tolerates. Reading stops after the
     * line that brings the total to 120,000 characters or more.
     */
    private static String read(InputStream input) throws Exception {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null
                    && text.length() < 120_000) {
                text.append(line);
            }
        }
        return text.toString();
    }

    /**
     * Collapses every run of whitespace, including newlines, to one space; null becomes empty.
     */
    private static String clean(String value) {
        return value == null
                ? "" : value.replaceAll("\\s+", " ").trim();
    }

    /**
     * Only https links are kept; anything else becomes empty and counts as having no source.
     */
    private static String safeUrl(String value) {
        return value != null && value.startsWith("https://")
                ? value : "";
    }

    @Override
    public void close() {
        // Interrupts a running search, and the executor rejects any search submitted afterwards.
        executor.shutdownNow();
    }
}
