/* Part of the school server stand-in: the in-memory state (users, groups, org tree, messages, posts,
   files, tokens) seeded from data.json, and the operations the API and hub perform on it. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Store {
    /** An API failure answered as {"Message": message} with the given status. */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Msg {
        int id;
        String sid, uid, c = "", cid, type = "0", time, media = "", d = "", mt = "000", mf = "0";
        JsonObject app;
        Set<String> to = new HashSet<String>();
    }

    static class Post {
        int id, mtype, scope, state;
        String uid, t, c, media, ut;
        List<String> tags = new ArrayList<String>();
        Set<String> praises = new LinkedHashSet<String>();
        List<String[]> comments = new ArrayList<String[]>(); // {cid, uid, text, time}, oldest first
    }

    static class StoredFile {
        byte[] data;
        String type, name, owner;
    }

    final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> groups = new LinkedHashMap<String, JsonObject>();
    final JsonArray org;
    final JsonObject version;
    private final List<Msg> msgs = new ArrayList<Msg>();
    private final List<Post> posts = new ArrayList<Post>();
    private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    private final Map<String, String> fileTokens = new HashMap<String, String>();
    private final Map<String, Map<String, Integer>> unread = new HashMap<String, Map<String, Integer>>();
    private final Map<String, Map<String, Integer>> deleted = new HashMap<String, Map<String, Integer>>();
    private final Map<String, Set<String>> pushClients = new HashMap<String, Set<String>>();
    private int nextId = 1;
    Hub hub;

    Store(String json) {
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        for (JsonElement u : data.getAsJsonArray("users")) {
            users.put(str(u.getAsJsonObject(), "id"), u.getAsJsonObject());
        }
        for (JsonElement g : data.getAsJsonArray("groups")) {
            groups.put(str(g.getAsJsonObject(), "no"), g.getAsJsonObject());
        }
        org = data.getAsJsonArray("org");
        version = data.getAsJsonObject("version");
        for (JsonElement e : data.getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject();
            addPost(str(p, "uid"), p).ut = str(p, "ut");
        }
        for (JsonElement e : data.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            Msg msg = newMsg(str(m, "sid"), str(m, "uid"), str(m, "mt"), m);
            msg.time = str(m, "time");
            if (m.has("to")) {
                for (JsonElement to : m.getAsJsonArray("to")) {
                    msg.to.add(to.getAsString());
                }
            }
            Set<String> readers = participants(msg.sid, msg);
            readers.remove(msg.uid);
            deliver(msg, readers);
        }
    }

    // ---- helpers ----

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean
                    ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static int count(Map<String, Map<String, Integer>> map, String user, String sid) {
        Map<String, Integer> m = map.get(user);
        Integer n = m == null ? null : m.get(sid);
        return n == null ? 0 : n;
    }

    private static void put(Map<String, Map<String, Integer>> map, String user, String sid, int n) {
        Map<String, Integer> m = map.get(user);
        if (m == null) {
            map.put(user, m = new HashMap<String, Integer>());
        }
        m.put(sid, n);
    }

    JsonObject user(String id) {
        JsonObject u = users.get(id);
        if (u == null) {
            throw new ApiError(404, "用户不存在");
        }
        return u;
    }

    JsonObject group(String no) {
        JsonObject g = groups.get(no);
        if (g == null) {
            throw new ApiError(404, "群组不存在");
        }
        return g;
    }

    boolean isMember(JsonObject group, String uid) {
        for (JsonElement m : group.getAsJsonArray("members")) {
            if (m.getAsString().equals(uid)) {
                return true;
            }
        }
        return false;
    }

    /** ChildItemEntity shape: {id, name, gender, avatar, online}. */
    JsonObject userJson(String id) {
        JsonObject u = users.get(id);
        return obj("id", id, "name", str(u, "name"), "gender", str(u, "gender"), "avatar", str(u, "avatar"),
                "online", hub != null && hub.isOnline(id));
    }

    JsonObject groupJson(JsonObject g) {
        return obj("no", str(g, "no"), "name", str(g, "name"), "avatar", str(g, "avatar"));
    }

    /** CircleEntity user / comment user: {gender (int), avatar, id (int), name, rname}. */
    private JsonObject circleUser(String id) {
        JsonObject u = users.get(id);
        return obj("gender", Integer.valueOf(str(u, "gender")), "avatar", str(u, "avatar"), "id", Long.valueOf(id),
                "name", str(u, "name"), "rname", str(u, "name"));
    }

    // ---- tokens ----

    synchronized JsonObject login(String userName, String password) {
        for (JsonObject u : users.values()) {
            if (str(u, "userName").equals(userName) && str(u, "password").equals(password)) {
                return issueTokens(str(u, "id"));
            }
        }
        throw new ApiError(400, "用户名或密码错误");
    }

    synchronized JsonObject refresh(String refreshToken) {
        String uid = refreshTokens.remove(refreshToken == null ? "" : refreshToken);
        if (uid == null) {
            throw new ApiError(400, "refresh_token无效");
        }
        return issueTokens(uid);
    }

    private JsonObject issueTokens(String uid) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, uid);
        refreshTokens.put(refresh, uid);
        return obj("access_token", access, "refresh_token", refresh, "token_type", "bearer", "expires_in", 86400);
    }

    synchronized String userOfToken(String accessToken) {
        return accessToken == null ? null : accessTokens.get(accessToken);
    }

    synchronized String fileToken(String uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        fileTokens.put(token, uid);
        return token;
    }

    /** A file token (quoted as the app stores it, or bare) or an access token names the uploader. */
    synchronized String userOfUploadToken(String token) {
        String t = token == null ? "" : token.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            t = t.substring(1, t.length() - 1);
        }
        return fileTokens.containsKey(t) ? fileTokens.get(t) : accessTokens.get(t);
    }

    synchronized void addPushClient(String uid, String clientId) {
        if (!pushClients.containsKey(uid)) {
            pushClients.put(uid, new HashSet<String>());
        }
        pushClients.get(uid).add(clientId);
    }

    synchronized boolean removePushClient(String uid, String clientId) {
        return pushClients.containsKey(uid) && pushClients.get(uid).remove(clientId);
    }

    synchronized boolean hasPushClient(String uid, String clientId) {
        return pushClients.containsKey(uid) && pushClients.get(uid).contains(clientId);
    }

    // ---- users ----

    /** UserInfoEntity (PascalCase). */
    synchronized JsonObject userInfo(String id) {
        JsonObject u = user(id);
        JsonObject o = u.getAsJsonObject("org");
        return obj("UserId", id, "UserName", str(u, "userName"), "Name", str(u, "name"), "UserType", str(u, "type"),
                "GenderCode", str(u, "gender"), "PhotoUrl", str(u, "avatar"), "Description", str(u, "description"),
                "Email", str(u, "email"), "Mobile", str(u, "mobile"),
                "Org", obj("OrgName", str(o, "OrgName"), "ClassName", str(o, "ClassName")));
    }

    synchronized JsonObject changePassword(String me, JsonObject body) {
        JsonObject u = user(me);
        boolean check = str(u, "password").equals(str(body, "oldpwd"));
        boolean change = check && str(body, "newpwd").length() > 0;
        if (change) {
            u.addProperty("password", str(body, "newpwd"));
        }
        return obj("Check", check, "ChangeState", change);
    }

    synchronized void setVersion(int latest, int min) {
        version.addProperty("Version", latest);
        version.addProperty("MinVersion", min);
    }

    synchronized JsonObject version() {
        return version.deepCopy();
    }

    // ---- messages ----

    private Msg newMsg(String sid, String uid, String mt, JsonObject fields) {
        Msg m = new Msg();
        m.id = nextId++;
        m.sid = sid;
        m.uid = uid;
        m.mt = mt;
        m.time = now();
        m.cid = String.valueOf(m.id);
        if (fields != null) {
            m.c = str(fields, "c");
            m.type = fields.has("type") ? str(fields, "type") : "0";
            m.media = str(fields, "media");
            m.d = str(fields, "d");
            m.mf = fields.has("mf") ? str(fields, "mf") : "0";
            m.app = fields.has("app") ? fields.getAsJsonObject("app") : null;
            if (fields.has("cid") && str(fields, "cid").length() > 0) {
                m.cid = str(fields, "cid");
            }
        }
        msgs.add(m);
        return m;
    }

    /** Who takes part in a thread: the two users of U/F, the group members of G, the recipients of an A message. */
    Set<String> participants(String sid, Msg msg) {
        Set<String> result = new LinkedHashSet<String>();
        if (sid.startsWith("U") || sid.startsWith("F")) {
            String[] ids = sid.substring(1).split(":");
            for (int i = 0; i < Math.min(2, ids.length); i++) {
                result.add(ids[i]);
            }
        } else if (sid.startsWith("G") && groups.containsKey(sid.substring(1))) {
            for (JsonElement m : groups.get(sid.substring(1)).getAsJsonArray("members")) {
                result.add(m.getAsString());
            }
        } else if (sid.startsWith("A") && msg != null) {
            result.addAll(msg.to);
        }
        return result;
    }

    private boolean canSee(String me, Msg m) {
        return participants(m.sid, m).contains(me);
    }

    private boolean shown(String me, Msg m) {
        return canSee(me, m) && m.id > count(deleted, me, m.sid);
    }

    /** MsgEntity (camelCase). */
    JsonObject msgJson(Msg m) {
        JsonObject o = obj("sid", m.sid, "uid", m.uid, "c", m.c, "cid", m.cid, "type", m.type, "time", m.time,
                "media", m.media, "d", m.d, "mt", m.mt, "mf", m.mf, "user", userJson(m.uid));
        if (m.sid.startsWith("G") && groups.containsKey(m.sid.substring(1))) {
            o.add("group", groupJson(groups.get(m.sid.substring(1))));
        }
        if (m.app != null) {
            o.add("app", m.app);
        }
        return o;
    }

    /** The thread's other party for U, nobody for G, else the sender (the notice sender for F). */
    private JsonObject suser(String me, String sid, Msg newest) {
        if (sid.startsWith("U")) {
            for (String id : participants(sid, null)) {
                if (!id.equals(me) && users.containsKey(id)) {
                    return userJson(id);
                }
            }
            return null;
        }
        if (sid.startsWith("F")) {
            return userJson(sid.substring(1).split(":")[0]);
        }
        return newest == null || !users.containsKey(newest.uid) ? null : userJson(newest.uid);
    }

    /** Counts the message as unread for each reader and pushes sr_Receive to their hub connections. */
    private void deliver(Msg m, Set<String> readers) {
        for (String u : readers) {
            int n = count(unread, u, m.sid) + 1;
            put(unread, u, m.sid, n);
            if (hub != null) {
                JsonArray args = new JsonArray();
                args.add(obj("id", String.valueOf(m.id), "sid", m.sid, "num", String.valueOf(n), "msg", msgJson(m),
                        "suser", userJson(m.uid)));
                hub.push(u, "sr_Receive", args);
            }
        }
    }

    private static <T> List<T> page(List<T> list, int offset, int count) {
        int from = Math.min(Math.max(offset, 0), list.size());
        int to = count <= 0 ? list.size() : Math.min(list.size(), from + count);
        return list.subList(from, to);
    }

    private List<Msg> newestFirst(List<Msg> list) {
        Collections.sort(list, new Comparator<Msg>() {
            @Override
            public int compare(Msg a, Msg b) {
                int byTime = b.time.compareTo(a.time);
                return byTime != 0 ? byTime : b.id - a.id;
            }
        });
        return list;
    }

    /** One MessageEntity per thread I see and haven't deleted, newest first. */
    synchronized JsonArray latest(String me, int offset, int count) {
        Map<String, Msg> newest = new LinkedHashMap<String, Msg>();
        for (Msg m : newestFirst(new ArrayList<Msg>(msgs))) {
            if (!newest.containsKey(m.sid) && shown(me, m)) {
                newest.put(m.sid, m);
            }
        }
        JsonArray result = new JsonArray();
        for (Msg m : page(new ArrayList<Msg>(newest.values()), offset, count)) {
            result.add(obj("id", String.valueOf(m.id), "sid", m.sid, "num", String.valueOf(count(unread, me, m.sid)),
                    "msg", msgJson(m), "suser", suser(me, m.sid, m)));
        }
        return result;
    }

    /** MessageListEntity {msgs (newest first), suser}; marks the thread read for me. */
    synchronized JsonObject chatList(String me, String sid, String msgType, int offset, int count) {
        if (!participants(sid, null).contains(me) && !sid.startsWith("A")) {
            throw new ApiError(403, "无权查看该会话");
        }
        boolean byType = sid.startsWith("A") && msgType != null && msgType.length() > 0;
        List<Msg> list = new ArrayList<Msg>();
        for (Msg m : msgs) {
            if (m.sid.equals(sid) && shown(me, m) && (!byType || m.mt.equals(msgType))) {
                list.add(m);
            }
        }
        newestFirst(list);
        JsonArray array = new JsonArray();
        for (Msg m : page(list, offset, count)) {
            array.add(msgJson(m));
        }
        put(unread, me, sid, 0);
        return obj("msgs", array, "suser", sid.startsWith("G") ? null : suser(me, sid, list.isEmpty() ? null : list.get(0)));
    }

    synchronized void markRead(String me, String sid) {
        put(unread, me, sid, 0);
    }

    /** Hides the thread's messages so far for me. */
    synchronized void delete(String me, String sid) {
        int last = 0;
        for (Msg m : msgs) {
            if (m.sid.equals(sid)) {
                last = Math.max(last, m.id);
            }
        }
        put(deleted, me, sid, last);
        put(unread, me, sid, 0);
    }

    /** Hub Send(MessageSend): a chat message from me into a U or G thread. */
    synchronized void sendChat(String me, JsonObject send) {
        String sid = str(send, "sid"), bid = str(send, "bid");
        boolean isGroup = send.has("group") && send.get("group").getAsBoolean();
        if (sid.length() == 0) {
            sid = isGroup ? "G" + bid : "U" + Math.max(Long.parseLong(me), Long.parseLong(bid)) + ":"
                    + Math.min(Long.parseLong(me), Long.parseLong(bid));
        }
        Set<String> readers = participants(sid, null);
        if (sid.startsWith("A") || !readers.contains(me) || sid.startsWith("F") && !sid.startsWith("F" + me + ":")) {
            throw new ApiError(400, "无法发送到该会话");
        }
        for (String r : readers) {
            user(r);
        }
        readers.remove(me);
        Msg m = newMsg(sid, me, "000", send);
        m.mf = "0";
        deliver(m, readers);
    }

    /** POST /Notice/Send {mt, c, d, group}: one notice to each other member, each in its own thread
     *  F{me}:{member}:{noticeNo}, noticeNo being the id of the notice's first message. */
    synchronized JsonObject sendNotice(String me, JsonObject body) {
        String type = str(user(me), "type");
        if (!type.equals("4") && !type.equals("5") && !type.equals("20")) {
            throw new ApiError(403, "只有教师可以发送通知");
        }
        JsonObject g = group(str(body, "group"));
        int n = 0, noticeNo = nextId;
        for (JsonElement member : g.getAsJsonArray("members")) {
            String to = member.getAsString();
            if (!to.equals(me)) {
                Msg m = newMsg("F" + me + ":" + to + ":" + noticeNo, me,
                        str(body, "mt").length() > 0 ? str(body, "mt") : "001", body);
                m.type = "0";
                m.mf = "1";
                m.media = "";
                deliver(m, Collections.singleton(to));
                n++;
            }
        }
        return obj("result", true, "count", n);
    }

    // ---- contacts ----

    /** ContactsEntity {recents, groups, parents}. */
    synchronized JsonObject contacts(String me) {
        JsonArray recents = new JsonArray(), myGroups = new JsonArray(), parents = new JsonArray();
        Set<String> seen = new HashSet<String>();
        for (Msg m : newestFirst(new ArrayList<Msg>(msgs))) {
            if (!seen.add(m.sid) || !canSee(me, m)) {
                continue;
            }
            if (m.sid.startsWith("U")) {
                JsonObject other = suser(me, m.sid, m);
                if (other != null) {
                    other.addProperty("isgroup", false);
                    recents.add(other);
                }
            } else if (m.sid.startsWith("G") && groups.containsKey(m.sid.substring(1))) {
                JsonObject g = groups.get(m.sid.substring(1));
                recents.add(obj("id", str(g, "no"), "name", str(g, "name"), "isgroup", true, "online", false,
                        "group", groupJson(g)));
            }
        }
        for (JsonObject g : groups.values()) {
            if (isMember(g, me)) {
                myGroups.add(groupJson(g));
            }
        }
        for (JsonElement dept : org) {
            JsonArray childs = new JsonArray();
            for (JsonElement sub : dept.getAsJsonObject().getAsJsonArray("childs")) {
                JsonArray people = new JsonArray();
                for (JsonElement id : sub.getAsJsonObject().getAsJsonArray("members")) {
                    people.add(userJson(id.getAsString()));
                }
                childs.add(obj("name", str(sub.getAsJsonObject(), "name"), "childNames", people));
            }
            parents.add(obj("name", str(dept.getAsJsonObject(), "name"), "childs", childs));
        }
        return obj("recents", recents, "groups", myGroups, "parents", parents);
    }

    // ---- circle ----

    private Post addPost(String uid, JsonObject p) {
        Post post = new Post();
        post.id = nextId++;
        post.uid = uid;
        post.t = str(p, "t");
        post.c = str(p, "c");
        post.media = str(p, "media");
        post.mtype = p.has("mtype") ? p.get("mtype").getAsInt() : 1;
        post.scope = p.has("scope") ? p.get("scope").getAsInt() : 0;
        post.state = p.has("state") ? p.get("state").getAsInt() : 1;
        post.ut = now();
        if (p.has("tags") && p.get("tags").isJsonArray()) {
            for (JsonElement tag : p.getAsJsonArray("tags")) {
                post.tags.add(tag.getAsString());
            }
        }
        posts.add(post);
        return post;
    }

    private boolean visible(String me, Post p) {
        return p.scope != 1 || p.uid.equals(me);
    }

    private Post post(String me, String id) {
        for (Post p : posts) {
            if (String.valueOf(p.id).equals(id) && visible(me, p)) {
                return p;
            }
        }
        throw new ApiError(404, "动态不存在");
    }

    /** CircleEntity (camelCase). */
    private JsonObject postJson(String me, Post p) {
        JsonArray tags = new JsonArray(), comm = new JsonArray();
        for (String tag : p.tags) {
            tags.add(tag);
        }
        for (int i = p.comments.size() - 1; i >= 0; i--) {
            String[] c = p.comments.get(i);
            comm.add(obj("cuser", circleUser(c[1]), "ctime", c[3], "c", c[2], "cid", Integer.valueOf(c[0])));
        }
        return obj("id", p.id, "mtype", p.mtype, "album", "", "scope", p.scope, "state", p.state,
                "cc", p.comments.size(), "pc", p.praises.size(), "pid", p.praises.contains(me) ? 1 : 0, "t", p.t,
                "ut", p.ut, "c", p.c, "tags", tags, "media", p.media, "user", circleUser(p.uid), "comm", comm);
    }

    /** Posts I can see (all, or one user's), newest first. */
    private List<Post> visiblePosts(String me, String uid) {
        List<Post> list = new ArrayList<Post>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post p = posts.get(i);
            if (visible(me, p) && (uid == null || uid.length() == 0 || p.uid.equals(uid))) {
                list.add(p);
            }
        }
        return list;
    }

    synchronized JsonArray blogList(String me, String uid, int start) {
        JsonArray result = new JsonArray();
        for (Post p : page(visiblePosts(me, uid), start, 20)) {
            result.add(postJson(me, p));
        }
        return result;
    }

    synchronized JsonObject blogDetail(String me, String id) {
        return postJson(me, post(me, id));
    }

    synchronized JsonArray hotTags() {
        final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (Post p : posts) {
            if (p.scope != 1) {
                for (String tag : p.tags) {
                    counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
                }
            }
        }
        List<String> tags = new ArrayList<String>(counts.keySet());
        Collections.sort(tags, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return counts.get(b) - counts.get(a);
            }
        });
        JsonArray result = new JsonArray();
        for (String tag : page(tags, 0, 10)) {
            result.add(tag);
        }
        return result;
    }

    synchronized JsonObject publish(String me, JsonObject body) {
        return obj("id", addPost(me, body).id);
    }

    synchronized JsonObject praise(String me, String id) {
        post(me, id).praises.add(me);
        return obj("pid", 1);
    }

    synchronized JsonObject deletePraise(String me, String id) {
        post(me, id).praises.remove(me);
        return obj("result", true);
    }

    synchronized JsonObject comment(String me, String id, String content) {
        Post p = post(me, id);
        int cid = nextId++;
        p.comments.add(new String[] {String.valueOf(cid), me, content == null ? "" : content, now()});
        return obj("cid", cid);
    }

    /** PhotoWallEntity (PascalCase): that user's posts with pictures, 20 a page, pageIndex from 1. */
    synchronized JsonObject photoWall(String me, String uid, int pageIndex) {
        List<Post> withPictures = new ArrayList<Post>();
        for (Post p : visiblePosts(me, uid)) {
            if (p.mtype == 2 && p.media.length() > 0) {
                withPictures.add(p);
            }
        }
        int index = Math.max(pageIndex, 1), total = withPictures.size();
        JsonArray data = new JsonArray();
        for (Post p : page(withPictures, (index - 1) * 20, 20)) {
            String[] ids = p.media.split(",");
            data.add(obj("PhotoId", Long.valueOf(ids[0].trim()), "UserName", str(users.get(p.uid), "name"), "InfoId", p.id,
                    "UpdateTime", p.ut, "PhotoNum", ids.length, "PraiseCount", p.praises.size(),
                    "CommentCount", p.comments.size(), "ForwardingCount", 0));
        }
        return obj("PageIndex", index, "PageSize", 20, "TotalItemCount", total, "TotalPageCount", (total + 19) / 20,
                "StartRecordIndex", Math.min((index - 1) * 20 + 1, total), "EndRecordIndex", Math.min(index * 20, total),
                "PageData", data);
    }

    // ---- files ----

    synchronized String saveFile(byte[] data, String type, String name, String owner) {
        StoredFile f = new StoredFile();
        f.data = data;
        f.type = type;
        f.name = name;
        f.owner = owner;
        String id = String.valueOf(nextId++);
        files.put(id, f);
        return id;
    }

    synchronized StoredFile file(String id) {
        return files.get(id);
    }
}
