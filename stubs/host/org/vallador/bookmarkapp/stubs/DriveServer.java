// Stand-in for the Google Drive v3 service: an in-memory HTTP server on 127.0.0.1 serving what the
// Drive client sends for GoogleDrive: files list (paged), resumable create and update, get alt=media.
package org.vallador.bookmarkapp.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Start with {@code DriveServer drive = new DriveServer().start();}, point the app at {@link #getRootUrl()}
 * through the setting Const.PREFKEY_DRIVE_ROOT_URL, and {@link #stop()} it when done.
 */
public class DriveServer {
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";
    private static final String DOWNLOAD = "/download/drive/v3/files";
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

    /** A stored file: metadata and content. */
    private static final class StoredFile {
        final String id;
        String name;
        String mimeType = "application/octet-stream";
        byte[] content = new byte[0];

        StoredFile(String id) {
            this.id = id;
        }
    }

    /** An upload in progress: its metadata, the file it updates (null for a create), the bytes so far. */
    private static final class Upload {
        final JsonObject metadata;
        final String fileId;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Upload(JsonObject metadata, String fileId) {
            this.metadata = metadata;
            this.fileId = fileId;
        }
    }

    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private HttpServer server;

    public synchronized DriveServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The root URL for Drive.Builder.setRootUrl, e.g. "http://127.0.0.1:PORT/". */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The content of the last-stored file of that name, or null. */
    public synchronized byte[] getContent(String name) {
        byte[] found = null;
        for (StoredFile f : files.values()) {
            if (name.equals(f.name)) {
                found = f.content.clone();
            }
        }
        return found;
    }

    /**
     * No request's Authorization header is checked here, whereas Drive answers 401 to a request
     * without a valid token.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) {
                method = override.toUpperCase();
            }
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readBody(ex);

            // files.list here ignores q, orderBy and spaces, so every stored file is listed in
            // insertion order, unlike Drive, which filters by q.
            if (path.equals(FILES) && method.equals("GET")) {
                list(ex, query);
            } else if ((path.startsWith(FILES + "/") || path.startsWith(DOWNLOAD + "/")) && method.equals("GET")) {
                // files.get: metadata, or with alt=media the content (the client asks /download/... for that)
                String id = path.substring(path.lastIndexOf('/') + 1);
                StoredFile f = files.get(id);
                if (f == null) {
                    error(ex, 404, "notFound", "File not found: " + id);
                } else if ("media".equals(query.get("alt"))) {
                    send(ex, 200, f.mimeType, f.content);
                } else {
                    // Always the four properties from toJson, whatever the fields parameter asks;
                    // Drive returns the requested fields, such as size or modifiedTime.
                    sendJson(ex, 200, toJson(f));
                }
            } else if (path.startsWith(UPLOAD) && "resumable".equals(query.get("uploadType"))) {
                if (query.containsKey("upload_id") && method.equals("PUT")) {
                    uploadBytes(ex, query.get("upload_id"), body);
                } else if (path.equals(UPLOAD) && method.equals("POST")) {
                    startUpload(ex, body, null);
                } else if (path.startsWith(UPLOAD + "/") && method.equals("PATCH")) {
                    startUpload(ex, body, path.substring(UPLOAD.length() + 1));
                } else {
                    error(ex, 400, "badRequest", "Unsupported upload request " + method + " " + path);
                }
            } else {
                // DELETE, and a metadata-only PATCH on files/{id}, end here with 404, while Drive
                // serves them as files.delete and files.update.
                error(ex, 404, "notFound", "No such endpoint: " + method + " " + path);
            }
        } finally {
            ex.close();
        }
    }

    /** One page of pageSize files (100 unless asked); nextPageToken, where there are more, is where the next starts. */
    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        List<StoredFile> all = new ArrayList<>(files.values());
        JsonArray out = new JsonArray();
        for (StoredFile f : all.subList(start, Math.min(start + size, all.size()))) {
            out.add(toJson(f));
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.addProperty("incompleteSearch", false);
        result.add("files", out);
        if (start + size < all.size()) {
            result.addProperty("nextPageToken", String.valueOf(start + size));
        }
        sendJson(ex, 200, result);
    }

    private void startUpload(HttpExchange ex, byte[] body, String fileId) throws IOException {
        if (fileId != null && !files.containsKey(fileId)) {
            error(ex, 404, "notFound", "File not found: " + fileId);
            return;
        }
        JsonObject metadata = body.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        uploads.put(uploadId, new Upload(metadata, fileId));
        ex.getResponseHeaders().set("Location", getRootUrl() + UPLOAD.substring(1)
                + (fileId == null ? "" : "/" + fileId) + "?uploadType=resumable&upload_id=" + uploadId);
        send(ex, 200, null, new byte[0]);
    }

    /** Takes one chunk (Content-Range "bytes a-b/total"); the last one stores the file. */
    private void uploadBytes(HttpExchange ex, String uploadId, byte[] body) throws IOException {
        Upload up = uploads.get(uploadId);
        if (up == null) {
            error(ex, 404, "notFound", "No such upload: " + uploadId);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String total = null;
        if (range != null) {
            Matcher m = CONTENT_RANGE.matcher(range.trim());
            if (!m.matches() || (m.group(1) != null && Long.parseLong(m.group(1)) != up.received.size())) {
                error(ex, 400, "badRequest", "Bad Content-Range: " + range);
                return;
            }
            total = m.group(3);
        }
        up.received.write(body);
        if (range != null && (total.equals("*") || Long.parseLong(total) > up.received.size())) {
            if (up.received.size() > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (up.received.size() - 1));
            }
            send(ex, 308, null, new byte[0]);
            return;
        }
        uploads.remove(uploadId);
        StoredFile f = up.fileId == null ? newFile() : files.get(up.fileId);
        if (f == null) {
            error(ex, 404, "notFound", "File not found: " + up.fileId);
            return;
        }
        JsonElement name = up.metadata.get("name");
        JsonElement mimeType = up.metadata.get("mimeType");
        if (name != null) {
            f.name = name.getAsString();
        }
        if (mimeType != null) {
            // With no mimeType in the metadata, a file keeps application/octet-stream here; Drive
            // instead tries to detect a type from the uploaded content.
            f.mimeType = mimeType.getAsString();
        }
        f.content = up.received.toByteArray();
        sendJson(ex, 200, toJson(f));
    }

    private StoredFile newFile() {
        StoredFile f = new StoredFile(UUID.randomUUID().toString().replace("-", ""));
        f.name = "Untitled";
        files.put(f.id, f);
        return f;
    }

    private static JsonObject toJson(StoredFile f) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", f.id);
        o.addProperty("name", f.name);
        o.addProperty("mimeType", f.mimeType);
        return o;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject o = new JsonObject();
        o.add("error", error);
        sendJson(ex, code, o);
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
