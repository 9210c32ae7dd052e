// Stands in for the Google Drive v3 API as drive/DriveManager and its callers use it (test class path only):
// files list with q, folder create, resumable media upload (MediaHttpUploader), get metadata, get with alt=media
// (also under download/drive/v3/, with Range for MediaHttpDownloader), delete and permissions create; plus the
// thumbnail address of UserConfig.DRIVE_URL ("thumbnail?id=<fileId>") and the webContentLink address ("uc?id=<fileId>").
// Files belong to the Authorization header that made them; others reach them only after an "anyone" permission.
package com.pelsarix.stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.pelsarix.stub.Http.Reply;
import static com.pelsarix.stub.Http.json;
import static com.pelsarix.stub.Http.map;
import static com.pelsarix.stub.Store.str;

class DriveApi {

    /**
     * Only name =, mimeType =, 'id' in parents and trashed = are read, every match must hold, and
     * other clauses are skipped, although Drive's query language also has or, not, contains and
     * !=.
     */
    private static final Pattern CONDITION = Pattern.compile(
            "(name|mimeType)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|trashed\\s*=\\s*(true|false)");

    private static class DFile {
        String id, name, mimeType, owner;
        List<String> parents = new ArrayList<>();
        boolean anyone;
        byte[] data = new byte[0];
    }

    private static class Upload {
        DFile file;
        long total = -1;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private final Map<String, DFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final String rootUrl;

    DriveApi(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = answer(ex.getRequestMethod(), ex.getRequestURI().getPath().substring(1),
                    Http.query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders(), Http.body(ex));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
        }
        Http.send(ex, reply);
    }

    private synchronized Reply answer(String method, String path, Map<String, String> q, Headers headers, byte[] body) {
        String owner = headers.getFirst("Authorization");
        if (owner == null) owner = "anonymous";
        Reply reply;
        Matcher m;
        // Drive's thumbnail address gives a scaled image, but here both addresses send the whole
        // stored file.
        if (path.equals("thumbnail") || path.equals("uc")) {
            DFile f = files.get(q.get("id"));
            reply = f == null || !f.anyone ? error(404, "notFound") : Http.bytes(f.data, f.mimeType);
        } else if (path.equals("drive/v3/files") && method.equals("GET")) {
            reply = list(owner, q.get("q"));
        } else if (path.equals("drive/v3/files") && method.equals("POST")) {
            DFile f = newFile(owner, Http.object(body), null);
            files.put(f.id, f);
            reply = json(200, view(f));
        } else if (path.equals("upload/drive/v3/files") && method.equals("POST")) {
            Upload u = new Upload();
            u.file = newFile(owner, Http.object(body), headers.getFirst("X-Upload-Content-Type"));
            String length = headers.getFirst("X-Upload-Content-Length");
            if (length != null) u.total = Long.parseLong(length);
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, u);
            reply = Http.empty(200).header("Location", rootUrl + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
        } else if (path.equals("upload/drive/v3/files") && method.equals("PUT")) {
            reply = chunk(q.get("upload_id"), headers.getFirst("Content-Range"), body);
        } else if ((m = Pattern.compile("(?:download/)?drive/v3/files/([^/]+)").matcher(path)).matches()) {
            DFile f = files.get(m.group(1));
            boolean mine = f != null && f.owner.equals(owner);
            if (f == null || (!mine && !f.anyone)) {
                reply = error(404, "File not found: " + m.group(1));
            } else if (method.equals("DELETE")) {
                if (mine) files.remove(f.id);
                reply = mine ? Http.empty(204) : error(403, "The user does not have sufficient permissions for this file.");
            } else if ("media".equals(q.get("alt"))) {
                reply = media(f, headers.getFirst("Range"));
            } else {
                reply = json(200, view(f));
            }
        } else if ((m = Pattern.compile("drive/v3/files/([^/]+)/permissions").matcher(path)).matches() && method.equals("POST")) {
            DFile f = files.get(m.group(1));
            JsonObject p = Http.object(body);
            if (f == null || !f.owner.equals(owner)) {
                reply = error(404, "File not found: " + m.group(1));
            } else {
                // Only an anyone permission changes access here, and it allows reading whatever
                // its role, whereas Drive also grants user, group and domain permissions.
                if ("anyone".equals(str(p, "type"))) f.anyone = true;
                reply = json(200, map("kind", "drive#permission", "id", "anyoneWithLink", "type", str(p, "type"),
                        "role", str(p, "role")));
            }
        } else {
            reply = error(404, "Not found: " + path);
        }
        return reply;
    }

    /** files.list: the caller's files matching every name / mimeType / parents / trashed condition of q. */
    private Reply list(String owner, String query) {
        // Drive pages files.list results with nextPageToken, but this stub sends every match in
        // one reply and ignores pageSize and pageToken.
        List<Object> found = new ArrayList<>();
        for (DFile f : files.values()) {
            if (!f.owner.equals(owner)) continue;
            boolean ok = true;
            Matcher c = CONDITION.matcher(query == null ? "" : query);
            while (c.find() && ok) {
                if ("name".equals(c.group(1))) ok = unquote(c.group(2)).equals(f.name);
                else if ("mimeType".equals(c.group(1))) ok = unquote(c.group(2)).equals(f.mimeType);
                else if (c.group(3) != null) ok = f.parents.contains(unquote(c.group(3)));
                else ok = "false".equals(c.group(4)); // nothing here is ever trashed
            }
            if (ok) found.add(view(f));
        }
        return json(200, map("kind", "drive#fileList", "incompleteSearch", false, "files", found));
    }

    /** A PUT of the resumable session: 308 with Range until every byte is there, then the file resource. */
    private Reply chunk(String uploadId, String contentRange, byte[] body) {
        Upload u = uploadId == null ? null : uploads.get(uploadId);
        if (u == null) return error(404, "No upload session");
        Matcher r = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)").matcher(contentRange == null ? "" : contentRange);
        if (r.matches()) {
            if (!"*".equals(r.group(3))) u.total = Long.parseLong(r.group(3));
            if (r.group(1) != null) {
                byte[] sofar = u.received.toByteArray();
                int start = (int) Long.parseLong(r.group(1));
                u.received.reset();
                u.received.write(sofar, 0, Math.min(start, sofar.length));
                u.received.write(body, 0, body.length);
            }
        } else {
            u.received.write(body, 0, body.length);
            u.total = u.received.size();
        }
        if (u.total < 0 || u.received.size() < u.total) {
            Reply more = Http.empty(308);
            if (u.received.size() > 0) more.header("Range", "bytes=0-" + (u.received.size() - 1));
            return more;
        }
        uploads.remove(uploadId);
        u.file.data = u.received.toByteArray();
        files.put(u.file.id, u.file);
        return json(200, view(u.file));
    }

    private Reply media(DFile f, String range) {
        Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (!r.matches()) return Http.bytes(f.data, f.mimeType);
        int start = Integer.parseInt(r.group(1));
        int end = r.group(2).isEmpty() ? f.data.length - 1 : Math.min(Integer.parseInt(r.group(2)), f.data.length - 1);
        if (start > end) return error(416, "Requested range not satisfiable");
        return new Reply(206, Arrays.copyOfRange(f.data, start, end + 1), f.mimeType)
                .header("Content-Range", "bytes " + start + "-" + end + "/" + f.data.length);
    }

    private DFile newFile(String owner, JsonObject meta, String uploadType) {
        DFile f = new DFile();
        f.id = "1" + UUID.randomUUID().toString().replace("-", "").substring(0, 27);
        f.owner = owner;
        f.name = str(meta, "name");
        f.mimeType = str(meta, "mimeType") != null ? str(meta, "mimeType")
                : uploadType != null ? uploadType : "application/octet-stream";
        // A file created without parents gets none here, whereas Drive puts it in the user's My
        // Drive root folder.
        f.parents = Store.strings(meta.has("parents") ? meta.getAsJsonArray("parents") : null);
        return f;
    }

    private Map<String, Object> view(DFile f) {
        // All of these fields are sent whatever the fields parameter asks for, whereas Drive v3 by
        // default answers with only kind, id, name and mimeType.
        return map("kind", "drive#file", "id", f.id, "name", f.name, "mimeType", f.mimeType, "parents", f.parents,
                "trashed", false, "webContentLink", rootUrl + "uc?id=" + f.id + "&export=download",
                "thumbnailLink", rootUrl + "thumbnail?id=" + f.id);
    }

    private static String unquote(String s) {
        return s.replace("\\'", "'").replace("\\\\", "\\");
    }

    private static Reply error(int code, String message) {
        return json(code, map("error", map("code", code, "message", message,
                "errors", java.util.Collections.singletonList(map("domain", "global", "message", message)))));
    }
}
