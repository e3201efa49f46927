/*
 * Keeps a local diagnostic text log in a "diagnostics" folder under the app's private files
 * directory. It writes one file per day, adds timed overflow files when that file is full, and
 * after each append keeps only the four most recently modified files. init stores the application
 * context, chains a default uncaught-exception handler that records crashes, and logs a startup
 * line; later, null contexts and the context-free error overload fall back to that stored context.
 * Every entry goes through write, which sanitizes, formats a pipe-separated line and appends it
 * under a shared lock before rotating. files, status, export and clear all work on the same set of
 * prefixed files.
 */
package com.jaltebex.mikecelular;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/** Registro local, rotativo e redigido de componentes, fluxo e falhas. */
public final class MikeDiagnosticsLog {
    private static final String PREFIX = "mike-diagnostics-";
    private static final String SUFFIX = ".log";
    /**
     * Rotation keeps this many files, ranked by modification time, and deletes the rest after
     * every append.
     */
    private static final int MAX_FILES = 4;
    /**
     * 524288 bytes; size is checked only before an append, so a file can end up one line past this
     * limit.
     */
    private static final long MAX_FILE_BYTES = 512L * 1024L;
    /**
     * Caps each sanitized text (plus a trailing "…") and is also the soft stop for collecting
     * stack frames.
     */
    private static final int MAX_DETAIL_CHARS = 1600;
    /**
     * Serializes crash-handler installation, appends with their rotation, and the deletions in
     * clear, for the whole process.
     */
    private static final Object LOCK = new Object();

    /**
     * Set by init and used whenever a caller passes a null context, including inside the crash
     * handler; volatile so other threads see it.
     */
    private static volatile Context application;
    /**
     * Read and set only under LOCK, so repeated init calls never wrap the handler around itself.
     */
    private static volatile boolean crashHandlerInstalled;

    private MikeDiagnosticsLog() {
    }

    /**
     * A null context is ignored entirely; a second call replaces the stored context and logs
     * another startup line but installs nothing new.
     */
    public static void init(Context context) {
        if (context == null) return;
        application = context.getApplicationContext();
        installCrashHandler();
        info(application, "diagnostics", "startup", runtimeSummary());
    }

    private static void installCrashHandler() {
        synchronized (LOCK) {
            if (crashHandlerInstalled) return;
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            // The previous handler runs in finally, so the platform's normal crash behaviour still
            // follows even if logging throws.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                try {
                    error(application, "crash", "uncaught_exception",
                            "thread=" + (thread == null ? "-" : thread.getName()), throwable);
                } finally {
                    if (previous != null) previous.uncaughtException(thread, throwable);
                }
            });
            crashHandlerInstalled = true;
        }
    }

    public static void info(Context context, String component, String operation, String detail) {
        write(context, "INFO", component, operation, detail, null);
    }

    public static void warn(Context context, String component, String operation, String detail) {
        write(context, "WARN", component, operation, detail, null);
    }

    public static void error(Context context, String component, String operation, String detail, Throwable failure) {
        write(context, "ERROR", component, operation, detail, failure);
    }

    /**
     * Relies on the context stored by init; before init this silently records nothing, because
     * write finds no context.
     */
    public static void error(String component, String operation, String detail, Throwable failure) {
        write(application, "ERROR", component, operation, detail, failure);
    }

    /**
     * Name order is day order, but within one day the "-HHmmss" overflow files sort before the
     * plain dated file, because '-' precedes '.'.
     */
    public static File[] files(Context context) {
        File directory = directory(context);
        File[] result = directory == null ? new File[0]
                : directory.listFiles((dir, name) -> name.startsWith(PREFIX) && name.endsWith(SUFFIX));
        // listFiles returns null when the folder does not exist or cannot be read, so callers get
        // an empty array instead.
        if (result == null) return new File[0];
        Arrays.sort(result, Comparator.comparing(File::getName));
        return result;
    }

    public static String status(Context context) {
        File[] files = files(context);
        long bytes = 0L;
        for (File file : files) bytes += file.length();
        return files.length + " arquivo(s), " + bytes + " bytes; somente armazenamento privado do app.";
    }

    /**
     * Redaction happens only when lines are written, so export copies file contents unchanged,
     * after a header, in the name order from files.
     */
    public static void export(Context context, Uri destination) throws IOException {
        if (context == null || destination == null) throw new IOException("destino de diagnóstico ausente");
        File[] files = files(context);
        // openOutputStream may return null; try-with-resources skips closing null resources, and
        // the next check turns that case into an IOException.
        try (OutputStream rawOutput = context.getContentResolver().openOutputStream(destination);
             BufferedWriter output = rawOutput == null ? null
                     : new BufferedWriter(new OutputStreamWriter(rawOutput, StandardCharsets.UTF_8))) {
            if (output == null) throw new IOException("não foi possível abrir o destino");
            output.write("Mike Diagnostics Export\n");
            output.write("Exportado em: " + now() + "\n");
            output.write("Política: conteúdo de usuário, notificações e segredos são removidos antes do registro.\n\n");
            for (File file : files) {
                output.write("===== " + file.getName() + " =====\n");
                // A read failure propagates and aborts the export, while the outer try still
                // closes the destination.
                try (BufferedReader input = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = input.readLine()) != null) {
                        output.write(line);
                        output.write('\n');
                    }
                }
            }
        }
    }

    /**
     * A null context resolves to no folder and deletes nothing; failed deletions are ignored.
     */
    public static void clear(Context context) {
        synchronized (LOCK) {
            for (File file : files(context)) {
                try {
                    file.delete();
                } catch (Exception ignored) {
                }
            }
        }
        // Logged after the lock is released, so the emptied folder normally starts again with a
        // record of the clear.
        info(context, "diagnostics", "cleared", "logs apagados pelo usuário");
    }

    private static void write(Context context, String level, String component,
                              String operation, String detail, Throwable failure) {
        // A supplied context is reduced to its application context; with neither that nor init's
        // context, the entry is dropped.
        Context resolved = context == null ? application : context.getApplicationContext();
        if (resolved == null) return;
        // Detail and stack are sanitized separately, each capped at 1600 characters plus "…", so
        // one detail field can reach about 3200 characters.
        String safeDetail = sanitize(detail);
        if (failure != null) {
            safeDetail = safeDetail + " exception=" + sanitize(stack(failure));
        }
        // safe() replaces '|' only in level, component and operation; the detail is not passed
        // through it and may still contain '|'.
        String line = now() + " | " + safe(level) + " | " + safe(component)
                + " | " + safe(operation) + " | " + safeDetail;
        synchronized (LOCK) {
            try {
                File directory = directory(resolved);
                // && binds tighter than ||, so this returns when there is no folder, or when it is
                // missing and cannot be created.
                if (directory == null || !directory.exists() && !directory.mkdirs()) return;
                File target = activeFile(directory);
                // Opened in append mode; closing the writer also closes the stream.
                try (FileOutputStream stream = new FileOutputStream(target, true);
                     OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
                    writer.write(line);
                    writer.write('\n');
                    writer.flush();
                }
                rotate(directory);
            } catch (Exception ignored) {
            }
        }
    }

    private static File directory(Context context) {
        return context == null ? null : new File(context.getFilesDir(), "diagnostics");
    }

    private static File activeFile(File directory) {
        // Uses the device's default time zone for the day; Locale.ROOT keeps the digits ASCII.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        File dated = new File(directory, PREFIX + day + SUFFIX);
        // Once today's file reaches 524288 bytes, the next lines go to today's latest overflow file,
        // whose name also carries the time down to the second, until it is full in turn.
        if (!dated.exists() || dated.length() < MAX_FILE_BYTES) return dated;
        File[] overflow = directory.listFiles((dir, name) ->
                name.startsWith(PREFIX + day + "-") && name.endsWith(SUFFIX));
        if (overflow != null && overflow.length > 0) {
            Arrays.sort(overflow, Comparator.comparing(File::getName));
            // Only the overflow file that sorts last by name is reused; within one day, that name
            // order is also time order.
            if (overflow[overflow.length - 1].length() < MAX_FILE_BYTES) return overflow[overflow.length - 1];
        }
        return new File(directory, PREFIX
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + SUFFIX);
    }

    /**
     * Example: with six matching files, the two least recently modified are deleted.
     */
    private static void rotate(File directory) {
        File[] files = directory.listFiles((dir, name) -> name.startsWith(PREFIX) && name.endsWith(SUFFIX));
        if (files == null || files.length <= MAX_FILES) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        for (int index = MAX_FILES; index < files.length; index++) {
            try {
                files[index].delete();
            } catch (Exception ignored) {
            }
        }
    }

    private static String runtimeSummary() {
        // Reports only the first supported ABI, or "-" when the list is empty.
        return "sdk=" + Build.VERSION.SDK_INT + ",release=" + safe(Build.VERSION.RELEASE)
                + ",abis=" + safe(Build.SUPPORTED_ABIS.length == 0 ? "" : Build.SUPPORTED_ABIS[0]);
    }

    /**
     * Records the exception's simple class name and frames, but not its message or causes; frames
     * are joined by a literal backslash-n, so the entry stays on one line.
     */
    private static String stack(Throwable failure) {
        if (failure == null) return "";
        StringBuilder builder = new StringBuilder(failure.getClass().getSimpleName());
        for (StackTraceElement element : failure.getStackTrace()) {
            // Checked before each append, so the text can run one frame past the cap; sanitize
            // trims it afterwards.
            if (builder.length() > MAX_DETAIL_CHARS) break;
            builder.append("\\n at ").append(element.toString());
        }
        return builder.toString();
    }

    public static String sanitize(String value) {
        if (value == null) return "";
        String sanitized = value.replace('\r', ' ').replace('\n', ' ')
                .replaceAll("(?i)bearer\\s+[^,; ]+", "Bearer [REDACTED]")
                .replaceAll("(?i)(authorization|bearer|token|password|secret|api[_-]?key|private[_-]?key)"
                        + "\\s*[:=]\\s*[^,; ]+", "$1=[REDACTED]")
                .replaceAll("(?i)(https?://[^ ?]+)\\?[^ ]*", "$1?[REDACTED_QUERY]");
        return sanitized.length() > MAX_DETAIL_CHARS
                ? sanitized.substring(0, MAX_DETAIL_CHARS) + "…" : sanitized;
    }

    private static String safe(String value) {
        // Null or empty values become "-", so no column of the line is ever blank.
        return value == null || value.isEmpty() ? "-" : value.replace('|', '/');
    }

    private static String now() {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe; the output
        // includes milliseconds and the numeric zone offset.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date());
    }
}
