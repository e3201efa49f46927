/*
 * Manages one catalog model's file in the app's private mike-models directory. It checks an
 * installed file by exact size and SHA-256, downloads the file over HTTP with resume support, or
 * copies it from a content Uri the user picked. Download and import both write to the same .part
 * file and rename it to the final name only after size and hash match. All background work runs on
 * one single-thread executor, so these steps never overlap on the shared .part file. Download and
 * import futures always complete with a Result, never exceptionally.
 */
package com.jaltebex.mikecelular;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Verifies, downloads and imports local models into private app storage. */
public final class LocalModelManager {
    // Aliases for the default Qwen model.
    public static final String MODEL_ID = LocalModelCatalog.QWEN_05B.id;
    public static final String MODEL_URL = LocalModelCatalog.QWEN_05B.url;
    public static final String MODEL_SHA256 = LocalModelCatalog.QWEN_05B.sha256;
    public static final long MODEL_SIZE = LocalModelCatalog.QWEN_05B.sizeBytes;

    /**
     * Called on the executor thread after each chunk of up to 64 KiB. totalBytes can be an
     * estimate taken from headers, the file descriptor or the catalog size.
     */
    public interface ProgressListener { void onProgress(long downloadedBytes, long totalBytes); }

    /**
     * On success ok is true, file is the activated model and error is null. On failure file is
     * null and error holds the exception message, or the exception's simple class name when there
     * is no message.
     */
    public static final class Result {
        public final boolean ok;
        public final File file;
        public final String error;
        Result(boolean ok, File file, String error) { this.ok = ok; this.file = file; this.error = error; }
    }

    private final Context context;
    private final LocalModelCatalog.Model model;
    private final File modelsDir;
    /**
     * A single worker thread runs verify, download and import tasks in submission order, so two of
     * them never touch the .part or target file at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public LocalModelManager(Context context) { this(context, LocalModelCatalog.QWEN_05B); }

    public LocalModelManager(Context context, LocalModelCatalog.Model model) {
        // Holds the application context so the manager does not keep a reference to the Activity
        // or Service that created it.
        this.context = context.getApplicationContext();
        // A null model falls back to the default Qwen entry, so model is never null.
        this.model = model == null ? LocalModelCatalog.QWEN_05B : model;
        this.modelsDir = new File(this.context.getFilesDir(), "mike-models");
    }

    public File modelFile() { return new File(modelsDir, model.fileName()); }
    /**
     * Checks the byte count only, without hashing, so it is cheap enough to call from the UI
     * thread but does not prove the content is correct.
     */
    public boolean hasCandidateFile() { File file = modelFile(); return file.isFile() && file.length() == model.sizeBytes; }
    public boolean isVerified() {
        File file = modelFile();
        // Reads and hashes the whole file on the calling thread. Use verifyAsync to keep this off
        // the UI thread.
        return file.isFile() && file.length() == model.sizeBytes && model.sha256.equalsIgnoreCase(sha256(file));
    }
    /**
     * The start is logged on the caller's thread, while the hash and the result log run on the
     * executor.
     */
    public CompletableFuture<Boolean> verifyAsync() {
        MikeDiagnosticsLog.info(context, "local_model", "verify_started", "model=" + model.id + ",bytes=" + model.sizeBytes);
        return CompletableFuture.supplyAsync(() -> {
            boolean ok = isVerified();
            MikeDiagnosticsLog.info(context, "local_model", ok ? "verify_success" : "verify_failed", "model=" + model.id);
            return ok;
        }, executor);
    }

    public CompletableFuture<Result> download(ProgressListener listener) {
        CompletableFuture<Result> result = new CompletableFuture<>();
        executor.execute(() -> {
            File part = new File(modelsDir, model.fileName() + ".part");
            try {
                MikeDiagnosticsLog.info(context, "local_model", "download_started", "model=" + model.id + ",expected_bytes=" + model.sizeBytes);
                if (!modelsDir.exists() && !modelsDir.mkdirs()) throw new Exception("não foi possível criar armazenamento privado");
                // A leftover .part file means an earlier download stopped partway, so its length
                // becomes the resume offset. A .part already at full size or larger cannot be
                // resumed and is deleted.
                long resumeAt = part.isFile() ? part.length() : 0L;
                if (resumeAt >= model.sizeBytes) {
                    if (!part.delete()) throw new Exception("não foi possível reiniciar download incompleto");
                    resumeAt = 0L;
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(model.url).openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", "Mike-Mobile/1 local-model-installer");
                // Asks only for the bytes after the existing partial, for example bytes=1048576-
                // when 1 MiB is already on disk.
                if (resumeAt > 0L) connection.setRequestProperty("Range", "bytes=" + resumeAt + "-");
                int code = connection.getResponseCode();
                MikeDiagnosticsLog.info(context, "local_model", "download_response", "model=" + model.id + ",http=" + code + ",resumed=" + (resumeAt > 0L));
                if (code < 200 || code >= 300) {
                    connection.disconnect();
                    throw new Exception("download HTTP " + code);
                }
                // Appending is safe only when the server answers 206 Partial Content. A plain 200
                // sends the whole file, so the stale partial is deleted and the count restarts at
                // zero.
                boolean append = resumeAt > 0L && code == HttpURLConnection.HTTP_PARTIAL;
                if (resumeAt > 0L && !append) {
                    if (part.exists() && !part.delete()) throw new Exception("não foi possível reiniciar download");
                    resumeAt = 0L;
                }
                long total = connection.getContentLengthLong();
                // With a 206 reply the Content-Length covers only the remainder. For example,
                // resumeAt 1000 plus a length of 9000 gives a total of 10000. An unknown length
                // (-1) falls back to the catalog size.
                if (append && total > 0L) total += resumeAt; else if (total <= 0L) total = model.sizeBytes;
                long downloaded = resumeAt;
                try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                     BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(part, append))) {
                    byte[] buffer = new byte[64 * 1024]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read); downloaded += read;
                        if (listener != null) listener.onProgress(downloaded, total);
                    }
                } finally { connection.disconnect(); }
                // The exact byte count is checked first, so a short or overlong file fails before
                // it is hashed. A mismatch throws, and the catch below decides whether the partial
                // is kept.
                if (downloaded != model.sizeBytes || !model.sha256.equalsIgnoreCase(sha256(part))) {
                    throw new Exception("hash/tamanho do modelo não confere");
                }
                File target = modelFile();
                // The old model is deleted before the rename, so a verified .part file can replace
                // it.
                if (target.exists() && !target.delete()) throw new Exception("não foi possível substituir modelo antigo");
                if (!part.renameTo(target)) throw new Exception("não foi possível ativar modelo verificado");
                MikeDiagnosticsLog.info(context, "local_model", "download_success", "model=" + model.id + ",bytes=" + downloaded);
                result.complete(new Result(true, target, null));
            } catch (Throwable error) {
                // Keep a shorter partial for resuming; drop one that already reached the expected size.
                if (part.exists() && part.length() >= model.sizeBytes) part.delete();
                // Logs how many partial bytes remain on disk, which is the offset the next
                // download will resume from.
                MikeDiagnosticsLog.error(context, "local_model", "download_failed", "model=" + model.id + ",part_bytes=" + (part.exists() ? part.length() : 0L), error);
                // The future completes normally even on failure, so callers check ok rather than
                // handling an exceptional completion.
                result.complete(new Result(false, null, error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
            }
        });
        return result;
    }

    /**
     * Copies a user-selected model from a content Uri, then verifies size and SHA-256 before activation.
     */
    public CompletableFuture<Result> importModel(Uri uri, ProgressListener listener) {
        CompletableFuture<Result> result = new CompletableFuture<>();
        executor.execute(() -> {
            File part = new File(modelsDir, model.fileName() + ".part");
            try {
                MikeDiagnosticsLog.info(context, "local_model", "import_started", "model=" + model.id);
                if (uri == null) throw new Exception("arquivo de modelo ausente");
                if (!modelsDir.exists() && !modelsDir.mkdirs()) throw new Exception("não foi possível criar armazenamento privado");
                // This total only scales the progress reports. If the provider does not report a
                // length, the catalog size is used instead.
                long total = model.sizeBytes;
                long copied = 0L;
                try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                    if (descriptor != null && descriptor.getLength() > 0L) total = descriptor.getLength();
                } catch (Exception ignored) {
                    // The provider may hide length; the exact SHA-256 still gates activation.
                }
                // Opens the Uri a second time for reading, because the descriptor above was used
                // only to get the length.
                InputStream raw = context.getContentResolver().openInputStream(uri);
                if (raw == null) throw new Exception("não foi possível abrir o arquivo selecionado");
                try (BufferedInputStream input = new BufferedInputStream(raw);
                     BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(part, false))) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        copied += read;
                        if (listener != null) listener.onProgress(copied, total);
                    }
                }
                if (copied != model.sizeBytes || !model.sha256.equalsIgnoreCase(sha256(part))) {
                    throw new Exception("hash/tamanho do modelo não confere");
                }
                File target = modelFile();
                if (target.exists() && !target.delete()) throw new Exception("não foi possível substituir modelo antigo");
                if (!part.renameTo(target)) throw new Exception("não foi possível ativar modelo verificado");
                MikeDiagnosticsLog.info(context, "local_model", "import_success", "model=" + model.id + ",bytes=" + copied);
                result.complete(new Result(true, target, null));
            } catch (Throwable error) {
                // Any failure deletes the .part file. Because download uses the same path, this
                // also removes a partial download that was waiting to be resumed.
                if (part.exists()) part.delete();
                MikeDiagnosticsLog.error(context, "local_model", "import_failed", "model=" + model.id, error);
                result.complete(new Result(false, null, error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
            }
        });
        return result;
    }
    /**
     * Interrupts the running task and drops queued ones. After this call the manager cannot run
     * new tasks.
     */
    public void close() { executor.shutdownNow(); }

    /**
     * Streams the file through SHA-256 and returns 64 uppercase hex characters. Callers compare
     * with equalsIgnoreCase, so the catalog hash can use either case. Any exception returns an
     * empty string instead of throwing.
     */
    private static String sha256(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[64 * 1024]; int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            StringBuilder out = new StringBuilder(64);
            for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02X", b));
            return out.toString();
        } catch (Exception error) { return ""; }
    }
}
