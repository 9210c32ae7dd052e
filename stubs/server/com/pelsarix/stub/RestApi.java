// Part of the stand-in for the app's backend (test class path only): the REST endpoints of the app's
// api/PagerApi (paths under api/, header x-access-token, JSON as Gson reads it, lists under "data") and the
// public files under public/avatar/ and public/media/ (UserConfig.AVATAR_URL, MEDIA_URL).
package com.pelsarix.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.pelsarix.stub.Http.ApiError;
import static com.pelsarix.stub.Http.Reply;
import static com.pelsarix.stub.Http.empty;
import static com.pelsarix.stub.Http.json;
import static com.pelsarix.stub.Http.map;
import static com.pelsarix.stub.Store.str;

class RestApi {

    private final Store store;

    /** Every request as "METHOD path body", in the order received. */
    final List<String> requests = new CopyOnWriteArrayList<>();

    RestApi(Store store) {
        this.store = store;
    }

    /** One request: method, path without the leading "/", query, body, and the groups of the last match. */
    private static class Req {
        String method, path, contentType, userId;
        Map<String, String> query;
        byte[] body;
        Matcher match;

        boolean is(String method, String pathPattern) {
            if (!this.method.equals(method)) return false;
            Matcher m = Pattern.compile(pathPattern).matcher(path);
            if (!m.matches()) return false;
            match = m;
            return true;
        }

        String g(int i) {
            return match.group(i);
        }

        JsonObject json() {
            return Http.object(body);
        }

        JsonArray array(String key) {
            JsonObject o = json();
            if (!o.has(key) || !o.get(key).isJsonArray()) throw new ApiError(400, key + "Required");
            return o.getAsJsonArray(key);
        }

        int page() {
            String p = query.get("page");
            return p == null ? 1 : Integer.parseInt(p);
        }
    }

    void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        // The path is the decoded URI path without its first "/", so the route patterns below
        // match strings such as "api/group/abc"; the query string is parsed on its own.
        r.path = ex.getRequestURI().getPath().substring(1);
        r.query = Http.query(ex.getRequestURI().getRawQuery());
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        r.body = Http.body(ex);
        requests.add(r.method + " " + r.path + " " + new String(r.body, java.nio.charset.StandardCharsets.UTF_8));
        Reply reply;
        try {
            if (r.path.startsWith("public/")) {
                reply = publicFile(r.path.substring(7));
            } else if (r.path.startsWith("api/auth/")) {
                reply = auth(r);
            } else {
                // Any path outside public/ and api/auth/ needs an x-access-token that the store
                // knows; a missing or unknown token gives 401 "invalidToken" before any route is
                // tried.
                r.userId = store.userForToken(ex.getRequestHeaders().getFirst("x-access-token"));
                if (r.userId == null) throw new ApiError(401, "invalidToken");
                reply = route(r);
            }
        } catch (ApiError e) {
            reply = json(e.code, map("reason", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Any other runtime failure in a handler, such as a non-numeric page that
            // Integer.parseInt rejects, becomes a 500 with the exception text as the reason.
            reply = json(500, map("reason", String.valueOf(e)));
        }
        Http.send(ex, reply);
    }

    private Reply publicFile(String name) {
        byte[] data = store.file(name);
        if (data == null) throw new ApiError(404, "fileNotFound");
        // The content type depends only on the name: ".png" gives image/png and any other name
        // gives image/jpeg.
        return Http.bytes(data, name.endsWith(".png") ? "image/png" : "image/jpeg");
    }

    private Reply auth(Req r) {
        Store.Session s;
        if (r.is("POST", "api/auth/login")) {
            s = store.login(str(r.json(), "firebaseIdToken"));
        } else if (r.is("POST", "api/auth/updateToken")) {
            s = store.refresh(str(r.json(), "refreshToken"));
        } else {
            throw new ApiError(404, "notFound");
        }
        return json(s.created ? 201 : 200, map("_id", s.userId, "authToken", s.authToken, "refreshToken", s.refreshToken));
    }

    /**
     * Routes are tried in order, and the first one whose method and whole path match wins; an
     * unmatched path, or a known path with another method, ends in 404 "notFound". The id group
     * excludes "/", and the pair group also excludes ".", so "api/company/join/a.b" gives the
     * groups "a" and "b".
     */
    private Reply route(Req r) {
        String me = r.userId;
        String id = "([^/]+)";
        String pair = "([^/.]+)\\.([^/.]+)";
        String bot = "api/company/" + id + "/reviewBot/" + id + "/reviews";

        // user
        if (r.is("PUT", "api/user/self/edit")) {
            JsonObject body = new JsonObject();
            // A multipart edit becomes a JSON object with one text property per part name, and the
            // bytes of a file part are also read as UTF-8 text.
            if (r.contentType != null && r.contentType.startsWith("multipart/")) {
                for (Http.Part p : Http.multipart(r.contentType, r.body)) {
                    body.addProperty(p.name, p.text());
                }
            } else {
                body = r.json();
            }
            store.editUser(me, body);
            return empty(200);
        }
        if (r.is("POST", "api/user/self/contacts")) return data(store.uploadContacts(me, r.array("contacts")));
        if (r.is("GET", "api/user/id/" + id)) return json(200, store.userJson(r.g(1)));
        if (r.is("POST", "api/user/self/fcmToken")) {
            store.setFcmToken(me, str(r.json(), "fcmToken"));
            return empty(200);
        }
        if (r.is("DELETE", "api/user/self/avatar")) {
            store.deleteAvatar(me);
            return empty(200);
        }

        // groups
        if (r.is("POST", "api/group")) {
            JsonObject b = r.json();
            return json(201, map("_id", store.createGroup(me, str(b, "name"), str(b, "avatar"), Store.strings(r.array("members")))));
        }
        if (r.is("GET", "api/group")) return data(store.myGroups(me));
        if (r.is("GET", "api/group/" + id)) return json(200, store.groupInfo(r.g(1)));
        if (r.is("POST", "api/group/" + id + "/message")) {
            List<Map<String, Object>> reviews = store.sendGroupMessage(me, r.g(1), r.json());
            // A null from the store gives 201 with no body, an empty review list gives 204, and a
            // non-empty list gives 200 with the bare list, not wrapped under "data".
            if (reviews == null) return empty(201);
            return reviews.isEmpty() ? empty(204) : json(200, reviews);
        }
        if (r.is("POST", "api/group/" + id + "/message/status")) {
            return json(200, store.groupMessageStatus(me, r.g(1), r.array("uuids")));
        }
        if (r.is("PUT", "api/group/" + id + "/message/setRead")) {
            store.groupMessageState(me, r.g(1), r.array("uuids"), "read");
            return empty(200);
        }
        if (r.is("PUT", "api/group/" + id + "/message/setDelivered")) {
            store.groupMessageState(me, r.g(1), r.array("uuids"), "delivered");
            return empty(200);
        }
        if (r.is("PUT", "api/group/" + id + "/notification/delivered")) {
            store.groupNotificationsDelivered(me, r.g(1), r.array("ids"));
            return empty(200);
        }
        if (r.is("POST", "api/group/" + id + "/message/like")) {
            store.likeGroupMessage(me, r.g(1), str(r.json(), "uuid"));
            return empty(200);
        }
        if (r.is("DELETE", "api/group/" + id + "/leave")) {
            store.leaveGroup(me, r.g(1));
            return empty(200);
        }
        if (r.is("DELETE", "api/group/" + id + "/user/" + id)) {
            store.deleteMember(me, r.g(1), r.g(2));
            return empty(200);
        }
        if (r.is("PUT", "api/group/" + id)) {
            store.renameGroup(me, r.g(1), r.json());
            return empty(200);
        }
        if (r.is("PUT", "api/group/" + id + "/members")) {
            store.addMembers(me, r.g(1), r.array("members"));
            return empty(200);
        }
        if (r.is("PUT", "api/group/" + id + "/user/" + id + "/admin")) {
            store.setAdmin(me, r.g(1), r.g(2));
            return empty(200);
        }
        if (r.is("POST", "api/group/" + id + "/reviewBot")) {
            store.addBot(me, r.g(1), str(r.json(), "botId"));
            return empty(201);
        }

        // company, membership and mentorship
        if (r.is("GET", "api/company")) return data(store.companies());
        if (r.is("GET", "api/company/ranks/" + id)) {
            List<JsonObject> ranks = store.ranks(r.g(1));
            return ranks.isEmpty() ? empty(204) : data(ranks);
        }
        if (r.is("PUT", "api/company/join/" + pair)) {
            store.join(me, r.g(1), r.g(2));
            return empty(200);
        }
        if (r.is("GET", "api/company/membership")) {
            Store.Membership ms = store.membership(me);
            return ms == null ? empty(204) : data(java.util.Collections.singletonList(store.membershipView(ms)));
        }
        if (r.is("GET", "api/company/membership/children/" + id)) return data(store.children(r.g(1)));
        if (r.is("GET", "api/company/membership/case/unresolved")) return data(store.requests(me));
        if (r.is("PUT", "api/company/membership/case/resolve/" + id)) {
            store.resolveCase(me, r.g(1), true);
            return empty(200);
        }
        if (r.is("PUT", "api/company/membership/case/reject/" + id)) {
            store.resolveCase(me, r.g(1), false);
            return empty(200);
        }
        if (r.is("POST", "api/company/membership/" + id + "/invite/" + id)) {
            store.invite(me, r.g(1), r.g(2));
            return empty(200);
        }
        if (r.is("GET", "api/company/membership/mentor/" + id)) return json(200, store.mentorStatus(me, r.g(1)));
        if (r.is("PUT", "api/company/membership/mentor/" + pair)) {
            store.setMentor(me, r.g(1), r.g(2));
            return empty(200);
        }
        if (r.is("DELETE", "api/company/membership/mentor/" + id)) {
            store.deleteMentor(me, r.g(1));
            return empty(200);
        }
        if (r.is("PUT", "api/company/membership/rank/" + pair)) {
            store.setRank(me, r.g(1), r.g(2));
            return empty(200);
        }
        if (r.is("GET", "api/company/" + id)) return json(200, store.company(r.g(1)));
        if (r.is("GET", "api/company/" + id + "/bots")) return data(store.bots(r.g(1)));
        if (r.is("GET", "api/company/" + id + "/sheets")) return data(store.sheets(me, r.g(1)));
        if (r.is("GET", "api/company/" + id + "/sheets/" + id)) {
            return json(200, map("data", store.recipients(me, r.g(1), r.g(2))));
        }

        // review bots
        if (r.is("POST", bot)) return json(201, map("_id", store.addReview(me, r.g(1), r.g(2), r.json())));
        if (r.is("GET", bot)) {
            return list(store.searchReviews(me, r.g(1), r.g(2), r.query.get("title"), r.page()));
        }
        if (r.is("GET", bot + "/all")) return list(store.reviewsPage(me, r.g(1), r.g(2), r.page(), false));
        if (r.is("GET", bot + "/self")) return list(store.reviewsPage(me, r.g(1), r.g(2), r.page(), true));
        if (r.is("GET", bot + "/count")) return json(200, map("reviewsCount", store.reviewsCount(me, r.g(1), r.g(2))));
        if (r.is("GET", bot + "/" + id)) return json(200, store.reviewJson(me, r.g(1), r.g(2), r.g(3)));
        if (r.is("PUT", bot + "/" + id)) {
            store.editReview(me, r.g(1), r.g(2), r.g(3), r.json());
            return empty(200);
        }
        if (r.is("DELETE", bot + "/" + id)) {
            store.deleteReview(me, r.g(1), r.g(2), r.g(3));
            return empty(200);
        }
        if (r.is("PUT", bot + "/" + id + "/like")) {
            store.likeReview(me, r.g(1), r.g(2), r.g(3));
            return empty(200);
        }

        // media and photobank
        if (r.is("POST", "api/media/file")) {
            List<Http.Part> parts = Http.multipart(r.contentType, r.body);
            if (parts.isEmpty()) throw new ApiError(400, "fileRequired");
            String name = store.saveMedia(parts.get(0).filename, parts.get(0).data);
            return json(200, map("uploadedFileName", name, "success", true));
        }
        if (r.is("POST", "api/photobank/album")) {
            JsonObject b = r.json();
            return json(201, map("_id", store.createAlbum(me, str(b, "title"), str(b, "description"))));
        }
        if (r.is("GET", "api/photobank/feed")) return body(store.feed(me, r.query.get("page")));
        if (r.is("GET", "api/photobank/album/" + id + "/photo")) {
            return body(store.albumItems(me, r.g(1), r.query.get("page")));
        }
        if (r.is("POST", "api/photobank/album/" + id + "/member/" + id)) {
            store.addAlbumMember(me, r.g(1), r.g(2));
            return empty(201);
        }
        if (r.is("DELETE", "api/photobank/album/" + id + "/photo/" + id)) {
            store.deleteAlbumItem(me, r.g(1), r.g(2));
            return empty(200);
        }
        if (r.is("DELETE", "api/photobank/album/" + id + "/leave")) {
            store.leaveAlbum(me, r.g(1));
            return empty(200);
        }
        if (r.is("GET", "api/photobank/album/" + id + "/info")) return json(200, store.albumInfo(me, r.g(1)));
        if (r.is("POST", "api/photobank/album/" + id + "/photo")) {
            String link = null;
            byte[] preview = null;
            for (Http.Part p : Http.multipart(r.contentType, r.body)) {
                if ("link".equals(p.name)) link = p.text();
                if (p.filename != null) preview = p.data;
            }
            return json(201, map("_id", store.addImage(me, r.g(1), link, preview)));
        }
        throw new ApiError(404, "notFound");
    }

    /** A list under "data" (model/*List, retrofit wrappers). */
    private static Reply data(List<?> list) {
        return json(200, map("data", list));
    }

    /** A list under "body" (AlbumList, AlbumItemList). */
    private static Reply body(List<?> list) {
        return json(200, map("body", list));
    }

    /** Review pages: an empty page is 204, as the review screens expect. */
    private static Reply list(List<?> list) {
        return list.isEmpty() ? empty(204) : data(list);
    }
}
