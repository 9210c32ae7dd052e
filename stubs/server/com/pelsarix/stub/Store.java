// Part of the stand-in for the app's backend (test class path only): the in-memory data of users, tokens,
// companies, mentorships, reviews, groups, messages and albums, and the work each request does on it.
// Socket pushes go out through a Pusher and are kept in per-user queues until the client acknowledges them.
package com.pelsarix.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelsarix.android.utils.Encoder;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.pelsarix.stub.Http.ApiError;
import static com.pelsarix.stub.Http.iso;
import static com.pelsarix.stub.Http.map;

public class Store {

    /** Delivers a socket event to every connected socket of a user. */
    interface Pusher {
        void push(String userId, String event, Map<String, Object> data);
    }

    /** What api/auth/login and api/auth/updateToken return. */
    public static class Session {
        public final String userId;
        public final String authToken;
        public final String refreshToken;
        final boolean created;

        Session(String userId, String authToken, String refreshToken, boolean created) {
            this.userId = userId;
            this.authToken = authToken;
            this.refreshToken = refreshToken;
            this.created = created;
        }
    }

    static class User {
        String id, login, name, avatar, fcmToken;
        Set<String> contacts = new LinkedHashSet<>();
        boolean online;
        long lastSeen = System.currentTimeMillis();
    }

    static class Membership {
        String id, userId, companyId, rankId, distrId, mentorId;
        String status = "null";
        long createdAt = System.currentTimeMillis();
    }

    static class Case {
        String id, userId, mentorId, companyId;
        String status = "unresolved";
    }

    static class Review {
        String id, botId, authorId, title, body;
        JsonArray media = new JsonArray();
        long createdAt = System.currentTimeMillis();
        Set<String> likes = new HashSet<>();
    }

    static class Group {
        String id, name, avatar, creator, reviewBot, companyId;
        List<String> members = new ArrayList<>();
        List<String> admins = new ArrayList<>();
    }

    static class GroupMessage {
        String uuid, groupId, senderId, type, body, replyOn;
        Map<String, Object> attachment;
        long createdAt = System.currentTimeMillis();
        Set<String> delivered = new LinkedHashSet<>(), read = new LinkedHashSet<>(), liked = new LinkedHashSet<>();
        Set<String> pending = new LinkedHashSet<>();
    }

    static class Message {
        String id, senderId, recipientId, type, body;
        Map<String, Object> attachment;
        long createdAt = System.currentTimeMillis();
        String status = "sent";
    }

    static class Album {
        String id, title, description, creator;
        List<String> members = new ArrayList<>();
        List<Item> items = new ArrayList<>(); // newest first
    }

    static class Item {
        String id, link, uploader;
    }

    private Pusher pusher = new Pusher() {
        @Override
        public void push(String userId, String event, Map<String, Object> data) {
        }
    };

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> authTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, JsonObject> companies = new LinkedHashMap<>();
    private final Map<String, JsonObject> ranks = new LinkedHashMap<>();
    private final Map<String, JsonObject> bots = new LinkedHashMap<>();
    private final Map<String, JsonObject> sheets = new LinkedHashMap<>();
    private final Map<String, Membership> memberships = new HashMap<>();
    private final Map<String, Case> cases = new LinkedHashMap<>();
    private final Map<String, Review> reviews = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, GroupMessage> groupMessages = new LinkedHashMap<>();
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final Map<String, Album> albums = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Set<String>> subscribers = new HashMap<>();
    // Per user: socket payloads kept until acknowledged, by their _id.
    private final Map<String, Map<String, Map<String, Object>>> systemQueue = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> groupNoteQueue = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> statusNoteQueue = new HashMap<>();
    private long counter = 0;
    private int nextDistrId = 700001;

    synchronized void setPusher(Pusher pusher) {
        this.pusher = pusher;
    }

    // ------------------------------------------------------------------ seed

    /** Reads the seed: companies (with ranks, bots and sheets), users (with memberships) and public files. */
    synchronized void loadSeed(String json) {
        JsonObject seed = new JsonParser().parse(json).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("companies")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            String companyId = c.get("_id").getAsString();
            for (JsonElement r : (JsonArray) c.remove("ranks")) {
                JsonObject rank = r.getAsJsonObject();
                rank.addProperty("companyId", companyId);
                ranks.put(rank.get("_id").getAsString(), rank);
            }
            for (JsonElement b : (JsonArray) c.remove("bots")) {
                JsonObject bot = b.getAsJsonObject();
                bot.addProperty("companyId", companyId);
                bots.put(bot.get("_id").getAsString(), bot);
            }
            for (JsonElement s : (JsonArray) c.remove("sheets")) {
                addSheetRow(companyId, s.getAsJsonObject());
            }
            companies.put(companyId, c);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("_id").getAsString();
            u.login = o.get("login").getAsString();
            u.name = str(o, "name");
            u.avatar = str(o, "avatar");
            users.put(u.id, u);
            if (o.has("membership")) {
                JsonObject m = o.getAsJsonObject("membership");
                Membership ms = new Membership();
                ms.id = newId();
                ms.userId = u.id;
                ms.companyId = str(m, "companyId");
                ms.rankId = str(m, "rankId");
                ms.distrId = str(m, "distrId");
                ms.mentorId = str(m, "mentorId");
                if (m.has("mentorshipStatus")) ms.status = str(m, "mentorshipStatus");
                memberships.put(u.id, ms);
            }
        }
        for (Map.Entry<String, JsonElement> f : seed.getAsJsonObject("files").entrySet()) {
            files.put(f.getKey(), Base64.getDecoder().decode(f.getValue().getAsString()));
        }
    }

    // ------------------------------------------------------------------ auth

    /** POST api/auth/login: the id token of the phone sign-in stand-in names the number ("phone:<number>"). */
    synchronized Session login(String firebaseIdToken) {
        String login = firebaseIdToken == null || !firebaseIdToken.startsWith("phone:") ? ""
                : firebaseIdToken.substring(6).replaceAll("[^0-9]", "");
        if (login.isEmpty()) throw new ApiError(401, "invalidFirebaseToken");
        User u = userByLogin(login);
        boolean created = u == null;
        if (created) {
            u = new User();
            u.id = newId();
            u.login = login;
            users.put(u.id, u);
            for (User other : knowers(u)) {
                system(other.id, "contactJoinedPager", map("userId", u.id));
            }
        }
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, u.id);
        return new Session(u.id, newAuthToken(u.id), refresh, created);
    }

    /** POST api/auth/updateToken. */
    synchronized Session refresh(String refreshToken) {
        String userId = refreshToken == null ? null : refreshTokens.get(refreshToken);
        if (userId == null) throw new ApiError(401, "invalidRefreshToken");
        return new Session(userId, newAuthToken(userId), refreshToken, false);
    }

    private String newAuthToken(String userId) {
        String token = UUID.randomUUID().toString();
        authTokens.put(token, userId);
        return token;
    }

    synchronized String userForToken(String token) {
        return token == null ? null : authTokens.get(token);
    }

    /** Every auth token of the user stops working; its refresh token still works. */
    synchronized void expireToken(String userId) {
        for (Iterator<String> it = authTokens.values().iterator(); it.hasNext(); ) {
            if (it.next().equals(userId)) it.remove();
        }
    }

    synchronized void setName(String userId, String name) {
        user(userId).name = name;
    }

    // ------------------------------------------------------------------ users

    synchronized Map<String, Object> userJson(String id) {
        User u = users.get(id);
        if (u == null) throw new ApiError(404, "userNotFound");
        return userView(u);
    }

    /** PUT api/user/self/edit: name and avatar (a Drive file id); a key that is absent leaves the value. */
    synchronized void editUser(String me, JsonObject body) {
        User u = user(me);
        if (body.has("name")) u.name = str(body, "name");
        if (body.has("avatar")) u.avatar = str(body, "avatar");
        profileChanged(u);
    }

    synchronized void deleteAvatar(String me) {
        User u = user(me);
        u.avatar = null;
        profileChanged(u);
    }

    private void profileChanged(User u) {
        for (User other : knowers(u)) {
            system(other.id, "userProfileChanged", map("userId", u.id));
        }
    }

    /** POST api/user/self/contacts: keeps the numbers and returns the registered users among them. */
    synchronized List<Map<String, Object>> uploadContacts(String me, JsonArray numbers) {
        User u = user(me);
        Set<String> batch = new HashSet<>();
        for (JsonElement n : numbers) {
            batch.add(n.getAsString());
            u.contacts.add(n.getAsString());
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (User other : users.values()) {
            if (!other.id.equals(me) && batch.contains(other.login)) found.add(userView(other));
        }
        return found;
    }

    synchronized void setFcmToken(String me, String token) {
        user(me).fcmToken = token;
    }

    private Map<String, Object> userView(User u) {
        Map<String, Object> m = map("_id", u.id, "login", u.login, "name", u.name, "avatar", u.avatar);
        Membership ms = memberships.get(u.id);
        if (ms != null) {
            m.put("distrId", ms.distrId);
            if ("accepted".equals(ms.status)) m.put("mentorId", ms.mentorId);
            m.put("strCount", teamCount(u.id, new HashSet<String>()));
            m.put("company", companies.get(ms.companyId));
            m.put("rank", ranks.get(ms.rankId));
        }
        return m;
    }

    private List<User> knowers(User u) {
        List<User> list = new ArrayList<>();
        for (User other : users.values()) {
            if (!other.id.equals(u.id) && other.contacts.contains(u.login)) list.add(other);
        }
        return list;
    }

    private User userByLogin(String login) {
        for (User u : users.values()) {
            if (u.login.equals(login)) return u;
        }
        return null;
    }

    private User user(String id) {
        User u = users.get(id);
        if (u == null) throw new ApiError(404, "userNotFound");
        return u;
    }

    // ------------------------------------------------------------------ companies and mentorship

    synchronized List<JsonObject> companies() {
        return new ArrayList<>(companies.values());
    }

    synchronized JsonObject company(String id) {
        JsonObject c = companies.get(id);
        if (c == null) throw new ApiError(404, "companyNotFound");
        return c;
    }

    synchronized List<JsonObject> ranks(String companyId) {
        company(companyId);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : ranks.values()) {
            if (companyId.equals(str(r, "companyId"))) list.add(r);
        }
        return list;
    }

    synchronized List<JsonObject> bots(String companyId) {
        company(companyId);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : bots.values()) {
            if (companyId.equals(str(b, "companyId"))) list.add(b);
        }
        return list;
    }

    /** PUT api/company/join/{companyId}.{rankId}: one membership per user; joining another company replaces it. */
    synchronized void join(String me, String companyId, String rankId) {
        company(companyId);
        rank(companyId, rankId);
        Membership old = memberships.get(me);
        if (old != null && old.companyId.equals(companyId)) throw new ApiError(400, "alreadyMember");
        Membership ms = new Membership();
        ms.id = newId();
        ms.userId = me;
        ms.companyId = companyId;
        ms.rankId = rankId;
        ms.distrId = String.valueOf(nextDistrId++);
        memberships.put(me, ms);
    }

    synchronized Membership membership(String me) {
        return memberships.get(me);
    }

    synchronized Map<String, Object> membershipView(Membership ms) {
        Map<String, Object> m = map("_id", ms.id, "company", companies.get(ms.companyId), "userId", ms.userId,
                "distrId", ms.distrId);
        if (ms.mentorId != null && users.containsKey(ms.mentorId)) m.put("mentor", userView(users.get(ms.mentorId)));
        m.put("mentorshipStatus", ms.status);
        m.put("teamCount", teamCount(ms.userId, new HashSet<String>()));
        m.put("rank", ranks.get(ms.rankId));
        m.put("createdAt", iso(ms.createdAt));
        return m;
    }

    synchronized Map<String, Object> mentorStatus(String me, String companyId) {
        return membershipView(member(me, companyId));
    }

    synchronized void setRank(String me, String companyId, String rankId) {
        Membership ms = member(me, companyId);
        rank(companyId, rankId);
        ms.rankId = rankId;
    }

    /** The users whose accepted mentor is userId. */
    synchronized List<Map<String, Object>> children(String userId) {
        user(userId);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Membership ms : memberships.values()) {
            if (userId.equals(ms.mentorId) && "accepted".equals(ms.status)) list.add(userView(users.get(ms.userId)));
        }
        return list;
    }

    private int teamCount(String userId, Set<String> seen) {
        int count = 0;
        for (Membership ms : memberships.values()) {
            if (userId.equals(ms.mentorId) && "accepted".equals(ms.status) && seen.add(ms.userId)) {
                count += 1 + teamCount(ms.userId, seen);
            }
        }
        return count;
    }

    /** PUT api/company/membership/mentor/{companyId}.{mentorUserId}: opens a case for the mentor to resolve. */
    synchronized void setMentor(String me, String companyId, String mentorId) {
        Membership ms = member(me, companyId);
        Membership mentor = memberships.get(mentorId);
        if (mentorId.equals(me)) throw new ApiError(400, "selfMentor");
        if (mentor == null || !mentor.companyId.equals(companyId)) throw new ApiError(400, "mentorNotMember");
        closeOpenCases(me);
        Case c = new Case();
        c.id = newId();
        c.userId = me;
        c.mentorId = mentorId;
        c.companyId = companyId;
        cases.put(c.id, c);
        ms.mentorId = mentorId;
        ms.status = "pending";
        system(mentorId, "mentorshipRequest", map("caseId", c.id, "userId", me));
    }

    synchronized void deleteMentor(String me, String companyId) {
        Membership ms = member(me, companyId);
        closeOpenCases(me);
        ms.mentorId = null;
        ms.status = "null";
    }

    private void closeOpenCases(String userId) {
        for (Case c : cases.values()) {
            if (c.userId.equals(userId) && "unresolved".equals(c.status)) c.status = "cancelled";
        }
    }

    /** GET api/company/membership/case/unresolved: the open requests addressed to me as mentor. */
    synchronized List<Map<String, Object>> requests(String me) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Case c : cases.values()) {
            if (c.mentorId.equals(me) && "unresolved".equals(c.status)) {
                Membership ms = memberships.get(c.userId);
                list.add(map("_id", c.id, "user", userView(users.get(c.userId)), "company", companies.get(c.companyId),
                        "rank", ms == null ? null : ranks.get(ms.rankId)));
            }
        }
        return list;
    }

    synchronized void resolveCase(String me, String caseId, boolean accept) {
        Case c = cases.get(caseId);
        if (c == null || !c.mentorId.equals(me) || !"unresolved".equals(c.status)) throw new ApiError(404, "caseNotFound");
        c.status = accept ? "resolved" : "rejected";
        Membership ms = memberships.get(c.userId);
        String status = accept ? "accepted" : "rejected";
        if (ms != null && me.equals(ms.mentorId)) {
            ms.status = status;
            if (!accept) ms.mentorId = null;
        }
        system(c.userId, "mentorshipUpdated", map("caseId", c.id, "mentorId", me, "mentorshipStatus", status));
    }

    synchronized void invite(String me, String companyId, String userId) {
        member(me, companyId);
        user(userId);
        system(userId, "companyInvitation", map("companyId", companyId, "userId", me));
    }

    private Membership member(String me, String companyId) {
        company(companyId);
        Membership ms = memberships.get(me);
        if (ms == null || !ms.companyId.equals(companyId)) throw new ApiError(403, "notMember");
        return ms;
    }

    private JsonObject rank(String companyId, String rankId) {
        JsonObject r = ranks.get(rankId);
        if (r == null || !companyId.equals(str(r, "companyId"))) throw new ApiError(400, "rankNotFound");
        return r;
    }

    // ------------------------------------------------------------------ sheets

    synchronized List<JsonObject> sheets(String me, String companyId) {
        member(me, companyId);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : sheets.values()) {
            if (companyId.equals(str(s, "companyId"))) {
                JsonObject copy = s.deepCopy();
                copy.remove("recipients");
                copy.remove("companyId");
                list.add(copy);
            }
        }
        return list;
    }

    synchronized JsonArray recipients(String me, String companyId, String sheetId) {
        member(me, companyId);
        JsonObject s = sheets.get(sheetId);
        if (s == null || !companyId.equals(str(s, "companyId"))) throw new ApiError(404, "sheetNotFound");
        return s.getAsJsonArray("recipients");
    }

    /** A new sheet (fields as in the seed, with "recipients"); every member of the company gets "newSheet". */
    synchronized String addSheet(String companyId, JsonObject sheet) {
        company(companyId);
        String id = addSheetRow(companyId, sheet.deepCopy());
        for (Membership ms : memberships.values()) {
            if (ms.companyId.equals(companyId)) system(ms.userId, "newSheet", map("sheetId", id));
        }
        return id;
    }

    private String addSheetRow(String companyId, JsonObject sheet) {
        if (!sheet.has("_id")) sheet.addProperty("_id", newId());
        if (!sheet.has("recipients")) sheet.add("recipients", new JsonArray());
        sheet.addProperty("companyId", companyId);
        sheets.put(sheet.get("_id").getAsString(), sheet);
        return sheet.get("_id").getAsString();
    }

    // ------------------------------------------------------------------ review bots

    private JsonObject bot(String companyId, String botId) {
        JsonObject b = bots.get(botId);
        if (b == null || !companyId.equals(str(b, "companyId"))) throw new ApiError(404, "botNotFound");
        return b;
    }

    private Review review(String me, String companyId, String botId, String reviewId) {
        member(me, companyId);
        bot(companyId, botId);
        Review r = reviews.get(reviewId);
        if (r == null || !r.botId.equals(botId)) throw new ApiError(404, "reviewNotFound");
        return r;
    }

    synchronized String addReview(String me, String companyId, String botId, JsonObject body) {
        member(me, companyId);
        bot(companyId, botId);
        if (str(body, "title") == null) throw new ApiError(400, "titleRequired");
        Review r = new Review();
        r.id = newId();
        r.botId = botId;
        r.authorId = me;
        r.title = str(body, "title");
        r.body = str(body, "body");
        if (body.has("media") && body.get("media").isJsonArray()) r.media = body.getAsJsonArray("media");
        reviews.put(r.id, r);
        return r.id;
    }

    synchronized void editReview(String me, String companyId, String botId, String reviewId, JsonObject body) {
        Review r = review(me, companyId, botId, reviewId);
        if (!r.authorId.equals(me)) throw new ApiError(403, "notAuthor");
        if (body.has("title")) r.title = str(body, "title");
        if (body.has("body")) r.body = str(body, "body");
        if (body.has("media") && body.get("media").isJsonArray()) r.media = body.getAsJsonArray("media");
    }

    synchronized void deleteReview(String me, String companyId, String botId, String reviewId) {
        Review r = review(me, companyId, botId, reviewId);
        if (!r.authorId.equals(me)) throw new ApiError(403, "notAuthor");
        reviews.remove(reviewId);
    }

    synchronized Map<String, Object> reviewJson(String me, String companyId, String botId, String reviewId) {
        return reviewView(review(me, companyId, botId, reviewId), me);
    }

    synchronized void likeReview(String me, String companyId, String botId, String reviewId) {
        review(me, companyId, botId, reviewId).likes.add(me);
    }

    /** Pages of 5, newest first: all reviews of the bot, or mine only. */
    synchronized List<Map<String, Object>> reviewsPage(String me, String companyId, String botId, int page, boolean mine) {
        member(me, companyId);
        bot(companyId, botId);
        List<Review> list = new ArrayList<>();
        for (Review r : newestReviews(botId)) {
            if (!mine || r.authorId.equals(me)) list.add(r);
        }
        return page(list, page, me);
    }

    synchronized int reviewsCount(String me, String companyId, String botId) {
        member(me, companyId);
        bot(companyId, botId);
        return newestReviews(botId).size();
    }

    /** GET .../reviews?title=&page=: reviews whose title contains the words, pages of 5. */
    synchronized List<Map<String, Object>> searchReviews(String me, String companyId, String botId, String title, int page) {
        member(me, companyId);
        bot(companyId, botId);
        return page(matching(botId, title), page, me);
    }

    private List<Review> matching(String botId, String text) {
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        List<Review> list = new ArrayList<>();
        for (Review r : newestReviews(botId)) {
            if (!needle.isEmpty() && r.title != null && r.title.toLowerCase(Locale.ROOT).contains(needle)) list.add(r);
        }
        return list;
    }

    private List<Review> newestReviews(String botId) {
        List<Review> list = new ArrayList<>();
        for (Review r : reviews.values()) {
            if (r.botId.equals(botId)) list.add(0, r);
        }
        return list;
    }

    private List<Map<String, Object>> page(List<Review> list, int page, String viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        int from = (Math.max(page, 1) - 1) * 5;
        for (int i = from; i < Math.min(from + 5, list.size()); i++) {
            out.add(reviewView(list.get(i), viewer));
        }
        return out;
    }

    private Map<String, Object> reviewView(Review r, String viewer) {
        User author = users.get(r.authorId);
        return map("_id", r.id, "authorId", r.authorId, "authorName", author == null ? null : author.name,
                "authorAvatar", author == null ? null : author.avatar, "title", r.title, "body", r.body,
                "createdAt", iso(r.createdAt), "like", r.likes.contains(viewer), "likeCount", r.likes.size(),
                "media", r.media);
    }

    // ------------------------------------------------------------------ groups

    synchronized String createGroup(String me, String name, String avatar, List<String> members) {
        Group g = new Group();
        g.id = newId();
        g.name = name;
        g.avatar = avatar;
        g.creator = me;
        g.members.add(me);
        for (String id : members) {
            user(id);
            if (!g.members.contains(id)) g.members.add(id);
        }
        g.admins.add(me);
        groups.put(g.id, g);
        manipulation(g, me, me, "groupCreated", null);
        return g.id;
    }

    synchronized List<Map<String, Object>> myGroups(String me) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.members.contains(me)) list.add(groupView(g));
        }
        return list;
    }

    synchronized Map<String, Object> groupInfo(String groupId) {
        return groupView(group(groupId));
    }

    private Map<String, Object> groupView(Group g) {
        return map("_id", g.id, "name", g.name, "avatar", g.avatar, "members", g.members, "admins", g.admins,
                "reviewBot", g.reviewBot, "companyId", g.companyId, "creator", g.creator);
    }

    /**
     * POST api/group/{groupId}/message: stores the message and sends it to the other members. With a review bot in
     * the group a text message is also a search: the found reviews are returned (empty: none found) and sent to the
     * other members as "review" messages, each with its author as sender. Null when no search was made.
     */
    synchronized List<Map<String, Object>> sendGroupMessage(String me, String groupId, JsonObject body) {
        Group g = memberGroup(me, groupId);
        String uuid = str(body, "uuid");
        if (uuid == null) throw new ApiError(400, "uuidRequired");
        if (groupMessages.containsKey(uuid)) return null;
        GroupMessage m = new GroupMessage();
        m.uuid = uuid;
        m.groupId = groupId;
        m.senderId = me;
        m.type = str(body, "type");
        m.body = str(body, "body") == null ? "" : str(body, "body");
        m.replyOn = str(body, "replyOn");
        m.attachment = attachment(body.get("attachment"));
        fanOut(g, m, null);
        if (g.reviewBot == null || !"text".equals(m.type) || !bots.containsKey(g.reviewBot)) return null;
        List<Map<String, Object>> found = new ArrayList<>();
        List<Review> hits = matching(g.reviewBot, Encoder.decode(m.body));
        for (Review r : hits.subList(0, Math.min(5, hits.size()))) {
            found.add(reviewView(r, me));
            GroupMessage answer = new GroupMessage();
            answer.uuid = UUID.randomUUID().toString();
            answer.groupId = groupId;
            answer.senderId = r.authorId;
            answer.type = "review";
            answer.body = Encoder.encode(r.id);
            fanOut(g, answer, me); // the asker has it from the reply
        }
        return found;
    }

    /** Stores the message and sends it to every member but the sender and skip; each keeps it until delivered. */
    private void fanOut(Group g, GroupMessage m, String skip) {
        groupMessages.put(m.uuid, m);
        for (String member : g.members) {
            if (member.equals(m.senderId) || member.equals(skip)) continue;
            m.pending.add(member);
            pusher.push(member, "groupMessage", groupMessageView(m));
        }
    }

    private Map<String, Object> groupMessageView(GroupMessage m) {
        return map("uuid", m.uuid, "groupId", m.groupId, "senderId", m.senderId, "type", m.type, "body", m.body,
                "createdAt", iso(m.createdAt), "replyOn", m.replyOn, "attachment", m.attachment);
    }

    synchronized List<Map<String, Object>> groupMessageStatus(String me, String groupId, JsonArray uuids) {
        memberGroup(me, groupId);
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement e : uuids) {
            GroupMessage m = groupMessages.get(e.getAsString());
            if (m == null || !m.groupId.equals(groupId)) continue;
            list.add(map("uuid", m.uuid, "deliveredCount", m.delivered.size(), "readCount", m.read.size(),
                    "likeCount", m.liked.size(), "usersLiked", new ArrayList<>(m.liked)));
        }
        return list;
    }

    /** PUT .../message/setDelivered and setRead: the sender gets a "messageStatus" group notification. */
    synchronized void groupMessageState(String me, String groupId, JsonArray uuids, String status) {
        memberGroup(me, groupId);
        for (JsonElement e : uuids) {
            GroupMessage m = groupMessages.get(e.getAsString());
            if (m == null || !m.groupId.equals(groupId) || m.senderId.equals(me)) continue;
            m.pending.remove(me);
            boolean changed = m.delivered.add(me);
            if ("read".equals(status)) changed = m.read.add(me);
            if (changed && users.containsKey(m.senderId)) {
                groupNote(m.senderId, groupId, "messageStatus", map("uuid", m.uuid, "userId", me, "status", status));
            }
        }
    }

    synchronized void groupNotificationsDelivered(String me, String groupId, JsonArray ids) {
        Map<String, Map<String, Object>> queue = queue(groupNoteQueue, me);
        for (JsonElement e : ids) {
            Map<String, Object> note = queue.get(e.getAsString());
            if (note != null && groupId.equals(note.get("groupId"))) queue.remove(e.getAsString());
        }
    }

    synchronized void likeGroupMessage(String me, String groupId, String uuid) {
        memberGroup(me, groupId);
        GroupMessage m = uuid == null ? null : groupMessages.get(uuid);
        if (m == null || !m.groupId.equals(groupId)) throw new ApiError(404, "messageNotFound");
        m.liked.add(me);
    }

    synchronized void leaveGroup(String me, String groupId) {
        Group g = memberGroup(me, groupId);
        g.members.remove(me);
        g.admins.remove(me);
        manipulation(g, me, me, "userLeaved", null);
    }

    synchronized void deleteMember(String me, String groupId, String userId) {
        Group g = adminGroup(me, groupId);
        if (!g.members.remove(userId)) throw new ApiError(404, "userNotMember");
        g.admins.remove(userId);
        manipulation(g, me, userId, "userRemoved", userId);
    }

    synchronized void renameGroup(String me, String groupId, JsonObject body) {
        Group g = memberGroup(me, groupId);
        if (body.has("name")) g.name = str(body, "name");
        if (body.has("avatar")) g.avatar = str(body, "avatar");
        for (String member : g.members) {
            if (!member.equals(me)) system(member, "groupUpdated", map("groupId", g.id));
        }
    }

    synchronized void addMembers(String me, String groupId, JsonArray ids) {
        Group g = memberGroup(me, groupId);
        List<String> added = new ArrayList<>();
        for (JsonElement e : ids) {
            String id = e.getAsString();
            user(id);
            if (!g.members.contains(id)) {
                g.members.add(id);
                added.add(id);
            }
        }
        for (String id : added) {
            manipulation(g, me, id, "userAdded", null);
        }
    }

    synchronized void setAdmin(String me, String groupId, String userId) {
        Group g = adminGroup(me, groupId);
        if (!g.members.contains(userId)) throw new ApiError(404, "userNotMember");
        if (!g.admins.contains(userId)) g.admins.add(userId);
        manipulation(g, me, userId, "userAdmin", null);
    }

    synchronized void addBot(String me, String groupId, String botId) {
        Group g = memberGroup(me, groupId);
        JsonObject bot = botId == null ? null : bots.get(botId);
        if (bot == null) throw new ApiError(404, "botNotFound");
        g.reviewBot = botId;
        g.companyId = str(bot, "companyId");
        manipulation(g, me, botId, "reviewBotAdded", null);
    }

    /** A "manipulation" group notification to every member (and to one more user, e.g. the removed one). */
    private void manipulation(Group g, String master, String slave, String type, String alsoTo) {
        Set<String> to = new LinkedHashSet<>(g.members);
        if (alsoTo != null) to.add(alsoTo);
        for (String userId : to) {
            groupNote(userId, g.id, "manipulation", map("master", master, "slave", slave, "type", type));
        }
    }

    private void groupNote(String userId, String groupId, String type, Map<String, Object> payload) {
        Map<String, Object> note = map("_id", newId(), "type", type, "groupId", groupId,
                "createdAt", iso(System.currentTimeMillis()), "payload", payload);
        queue(groupNoteQueue, userId).put((String) note.get("_id"), note);
        pusher.push(userId, "groupNotification", note);
    }

    private Group group(String groupId) {
        Group g = groups.get(groupId);
        if (g == null) throw new ApiError(404, "groupNotFound");
        return g;
    }

    private Group memberGroup(String me, String groupId) {
        Group g = group(groupId);
        if (!g.members.contains(me)) throw new ApiError(403, "notMember");
        return g;
    }

    private Group adminGroup(String me, String groupId) {
        Group g = memberGroup(me, groupId);
        if (!g.admins.contains(me)) throw new ApiError(403, "notAdmin");
        return g;
    }

    // ------------------------------------------------------------------ private messages and presence (socket)

    /** Socket "message": stored once by messageId and sent to the recipient until it reports delivery. */
    synchronized Map<String, Object> privateMessage(String me, Map<String, Object> data) {
        String id = (String) data.get("messageId");
        String to = (String) data.get("recipientId");
        if (id == null || to == null || !users.containsKey(to)) return map("success", false, "reason", "recipientNotFound");
        Message m = messages.get(id);
        if (m == null) {
            m = new Message();
            m.id = id;
            m.senderId = me;
            m.recipientId = to;
            m.type = (String) data.get("type");
            m.body = data.get("body") == null ? "" : (String) data.get("body");
            m.attachment = attachment(data.get("attachment"));
            messages.put(id, m);
        }
        if ("sent".equals(m.status)) pusher.push(to, "message", messageView(m));
        return map("success", true);
    }

    private Map<String, Object> messageView(Message m) {
        return map("senderId", m.senderId, "messageId", m.id, "body", m.body, "type", m.type,
                "createdAt", iso(m.createdAt), "attachment", m.attachment);
    }

    /** Socket "messageStatusChange" from the recipient; the sender gets "messageStatusChanged". */
    synchronized void messageStatus(String me, String status, List<?> ids) {
        if (!"delivered".equals(status) && !"read".equals(status)) return;
        for (Object o : ids) {
            Message m = messages.get(String.valueOf(o));
            if (m == null || !m.recipientId.equals(me) || m.status.equals(status) || "read".equals(m.status)) continue;
            m.status = status;
            Map<String, Object> note = map("_id", newId(), "messageId", m.id, "messageStatus", status,
                    "time", iso(System.currentTimeMillis()));
            queue(statusNoteQueue, m.senderId).put((String) note.get("_id"), note);
            pusher.push(m.senderId, "messageStatusChanged", note);
        }
    }

    synchronized void statusNotesDelivered(String me, List<?> ids) {
        for (Object id : ids) {
            queue(statusNoteQueue, me).remove(String.valueOf(id));
        }
    }

    synchronized void systemDelivered(String me, List<?> ids) {
        for (Object id : ids) {
            queue(systemQueue, me).remove(String.valueOf(id));
        }
    }

    synchronized void typing(String me, String to, boolean status) {
        if (to != null && users.containsKey(to)) pusher.push(to, "typing", map("_id", me, "status", status));
    }

    synchronized void setOnline(String me, boolean online) {
        User u = user(me);
        u.online = online;
        if (!online) u.lastSeen = System.currentTimeMillis();
        Set<String> subs = subscribers.get(me);
        if (subs == null) return;
        for (String s : subs) {
            pusher.push(s, "userStatusChanged", statusView(u));
        }
    }

    synchronized void subscribe(String me, String userId, boolean on) {
        if (userId == null || !users.containsKey(userId)) return;
        Set<String> subs = subscribers.get(userId);
        if (subs == null) subscribers.put(userId, subs = new LinkedHashSet<>());
        if (on) {
            subs.add(me);
            pusher.push(me, "userStatusChanged", statusView(users.get(userId)));
        } else {
            subs.remove(me);
        }
    }

    /** The user's last socket closed: its subscriptions end and it goes offline. */
    synchronized void disconnected(String me) {
        for (Set<String> subs : subscribers.values()) {
            subs.remove(me);
        }
        if (users.containsKey(me) && users.get(me).online) setOnline(me, false);
    }

    private Map<String, Object> statusView(User u) {
        return map("_id", u.id, "status", u.online, "lastSeen", iso(u.lastSeen));
    }

    /** Everything still unacknowledged for the user, as (event, payload) pairs, for a fresh connection. */
    synchronized List<Object[]> replay(String me) {
        List<Object[]> out = new ArrayList<>();
        for (Map<String, Object> note : queue(statusNoteQueue, me).values()) {
            out.add(new Object[]{"messageStatusChanged", note});
        }
        for (Message m : messages.values()) {
            if (m.recipientId.equals(me) && "sent".equals(m.status)) out.add(new Object[]{"message", messageView(m)});
        }
        for (GroupMessage m : groupMessages.values()) {
            if (m.pending.contains(me)) out.add(new Object[]{"groupMessage", groupMessageView(m)});
        }
        for (Map<String, Object> note : queue(groupNoteQueue, me).values()) {
            out.add(new Object[]{"groupNotification", note});
        }
        for (Map<String, Object> sys : queue(systemQueue, me).values()) {
            out.add(new Object[]{"systemMessage", sys});
        }
        return out;
    }

    private void system(String userId, String type, Map<String, Object> payload) {
        Map<String, Object> m = map("_id", newId(), "type", type, "payload", payload,
                "createdAt", iso(System.currentTimeMillis()));
        queue(systemQueue, userId).put((String) m.get("_id"), m);
        pusher.push(userId, "systemMessage", m);
    }

    private static Map<String, Map<String, Object>> queue(Map<String, Map<String, Map<String, Object>>> queues, String userId) {
        Map<String, Map<String, Object>> q = queues.get(userId);
        if (q == null) queues.put(userId, q = new LinkedHashMap<>());
        return q;
    }

    // ------------------------------------------------------------------ photobank

    synchronized String createAlbum(String me, String title, String description) {
        if (title == null) throw new ApiError(400, "titleRequired");
        Album a = new Album();
        a.id = newId();
        a.title = title;
        a.description = description;
        a.creator = me;
        a.members.add(me);
        albums.put(a.id, a);
        return a.id;
    }

    synchronized void addAlbumMember(String me, String albumId, String memberId) {
        Album a = memberAlbum(me, albumId);
        user(memberId);
        if (!a.members.contains(memberId)) {
            a.members.add(memberId);
            system(memberId, "newAlbum", map("albumId", a.id));
        }
    }

    /** GET api/photobank/feed[?page=<last album id>]: my albums, newest first, 10 a page. */
    synchronized List<Map<String, Object>> feed(String me, String after) {
        List<Album> mine = new ArrayList<>();
        for (Album a : albums.values()) {
            if (a.members.contains(me)) mine.add(0, a);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        int from = 0;
        if (after != null) {
            from = mine.size();
            for (int i = 0; i < mine.size(); i++) {
                if (mine.get(i).id.equals(after)) from = i + 1;
            }
        }
        for (int i = from; i < Math.min(from + 10, mine.size()); i++) {
            out.add(albumView(mine.get(i)));
        }
        return out;
    }

    synchronized Map<String, Object> albumInfo(String me, String albumId) {
        return albumView(memberAlbum(me, albumId));
    }

    private Map<String, Object> albumView(Album a) {
        List<Map<String, Object>> latest = new ArrayList<>();
        for (Item item : a.items.subList(0, Math.min(8, a.items.size()))) {
            latest.add(map("_id", item.id, "link", item.link));
        }
        return map("_id", a.id, "title", a.title, "description", a.description, "photosCount", a.items.size(),
                "membersIds", a.members, "albumItems", latest);
    }

    /** GET api/photobank/album/{albumId}/photo[?page=<last item id>]: newest first, 20 a page. */
    synchronized List<Map<String, Object>> albumItems(String me, String albumId, String after) {
        Album a = memberAlbum(me, albumId);
        int from = 0;
        if (after != null) {
            from = a.items.size();
            for (int i = 0; i < a.items.size(); i++) {
                if (a.items.get(i).id.equals(after)) from = i + 1;
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = from; i < Math.min(from + 20, a.items.size()); i++) {
            out.add(map("_id", a.items.get(i).id, "link", a.items.get(i).link));
        }
        return out;
    }

    /** POST .../photo: link is the Drive file id; the small preview is kept under the media path. */
    synchronized String addImage(String me, String albumId, String link, byte[] preview) {
        Album a = memberAlbum(me, albumId);
        if (link == null || link.isEmpty()) throw new ApiError(400, "linkRequired");
        Item item = new Item();
        item.id = newId();
        item.link = link;
        item.uploader = me;
        a.items.add(0, item);
        if (preview != null) files.put("media/" + item.id + ".jpg", preview);
        for (String member : a.members) {
            if (!member.equals(me)) system(member, "newPhoto", map("albumId", a.id));
        }
        return item.id;
    }

    synchronized void deleteAlbumItem(String me, String albumId, String itemId) {
        Album a = memberAlbum(me, albumId);
        for (Iterator<Item> it = a.items.iterator(); it.hasNext(); ) {
            Item item = it.next();
            if (item.id.equals(itemId)) {
                if (!item.uploader.equals(me) && !a.creator.equals(me)) throw new ApiError(403, "notAllowed");
                it.remove();
                return;
            }
        }
        throw new ApiError(404, "photoNotFound");
    }

    synchronized void leaveAlbum(String me, String albumId) {
        memberAlbum(me, albumId).members.remove(me);
    }

    private Album memberAlbum(String me, String albumId) {
        Album a = albums.get(albumId);
        if (a == null) throw new ApiError(404, "albumNotFound");
        if (!a.members.contains(me)) throw new ApiError(403, "notMember");
        return a;
    }

    // ------------------------------------------------------------------ public files (avatar/ and media/)

    synchronized byte[] file(String path) {
        return files.get(path);
    }

    synchronized String saveMedia(String fileName, byte[] data) {
        String ext = fileName != null && fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.')) : "";
        String name = newId() + ext;
        files.put("media/" + name, data);
        return name;
    }

    // ------------------------------------------------------------------ helpers

    /** The attachment as the clients read it: always the keys url, preview and size. */
    private static Map<String, Object> attachment(Object value) {
        if (value instanceof JsonElement) {
            JsonElement e = (JsonElement) value;
            if (!e.isJsonObject()) return null;
            JsonObject o = e.getAsJsonObject();
            return map("url", str(o, "url"), "preview", str(o, "preview"),
                    "size", o.has("size") && !o.get("size").isJsonNull() ? o.get("size").getAsInt() : 0);
        }
        if (!(value instanceof Map)) return null;
        Map<?, ?> o = (Map<?, ?>) value;
        Object size = o.get("size");
        return map("url", o.get("url"), "preview", o.get("preview"), "size", size instanceof Number ? ((Number) size).intValue() : 0);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
    }

    static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                list.add(e.getAsString());
            }
        }
        return list;
    }
}
