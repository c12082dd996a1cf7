/*
 * Keeps the whole forum in memory (members, sessions, categories, threads, posts, notices,
 * reports, subscriptions and generated files) and answers API calls by reading or changing that
 * state and returning JSON built with the Json helpers, while failures are thrown as ApiError with
 * one of the numeric codes declared below. A call is first resolved by auth into an Auth, and
 * methods that need a member pass it through require. Seeding methods such as addUser and
 * addThread build data before calls arrive, through the same createTopic and addPost path that new
 * threads and replies use, which keeps each thread's post list, the posts map, reply numbering and
 * notifications in step. Thread lists go through select, which applies the reader's blocks and
 * keyword filters, then a sort, then slicing into pages.
 */
package stubs.forum;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubs.forum.ForumData.Block;
import stubs.forum.ForumData.Category;
import stubs.forum.ForumData.Filter;
import stubs.forum.ForumData.Mark;
import stubs.forum.ForumData.Notice;
import stubs.forum.ForumData.Notif;
import stubs.forum.ForumData.Post;
import stubs.forum.ForumData.Report;
import stubs.forum.ForumData.Session;
import stubs.forum.ForumData.SubCat;
import stubs.forum.ForumData.Topic;
import stubs.forum.ForumData.User;
import stubs.forum.Json.ApiError;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static stubs.forum.Json.arr;
import static stubs.forum.Json.now;
import static stubs.forum.Json.obj;
import static stubs.forum.Json.ok;

/**
 * The data and rules of the forum-server stand-in ({@link ForumServer}), which replaces the forum
 * server that cannot be had here. Every API call of the app lands in one method here; callers
 * hold the lock of this object. Answers are built from the state, in the JSON shapes the app's
 * obj/json classes read.
 */
final class ForumState {
    static final int POSTS_PER_PAGE = 25, THREADS_PER_PAGE = 30, LIST_PAGE = 20, MAX_POSTS = 1001;
    static final int END = 100, NOT_FOUND = 101, BAD_INPUT = 102, SESSION_INVALID = 995, LOGIN_REQUIRED = 1000,
            BAD_LOGIN = 1001, TWO_FACTOR_REQUIRED = 1002, BAD_CODE = 1003, VOTED = 1101, NOT_ALLOWED = 1102,
            DUPLICATE = 1103, THREAD_FULL = 1104;
    static final int LATEST = 1, HOT = 2, NEWS = 3, CUSTOM = 999;
    static final String SESSION_COOKIE = "li_sid";

    /** What the HTTP side gives a call: its fields (query and form), headers and cookies. */
    interface Call {
        String param(String name);

        String header(String name);

        String cookie(String name);

        void setCookie(String name, String value);
    }

    /** Who is calling: the member and session when the credentials are live. */
    static final class Auth {
        User user;
        Session session;
        boolean tried;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<Integer, Category> categories = new LinkedHashMap<>();
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final Map<String, Post> posts = new HashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final List<Report> reports = new ArrayList<>();
    final Map<String, Set<String>> topicSubscribers = new LinkedHashMap<>();
    final Map<String, Integer> supportCodes = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final String baseUrl;
    final int assetVersion = 1;
    String latestVersion;
    boolean versionRequired;
    JsonObject adConfig;
    private final SecureRandom random = new SecureRandom();
    private int nextUser = 1, nextCategory = 4, nextSub = 1, nextTopic = 1, nextPost = 1, nextFilter = 1, nextNotice = 1;

    ForumState(String baseUrl) {
        this.baseUrl = baseUrl;
        category(LATEST, "最新", "精選", false);
        category(HOT, "熱門", "精選", false);
        category(NEWS, "新聞", "精選", true);
        category(CUSTOM, "自訂", "精選", false);
    }

    // ---------------------------------------------------------------- seeding

    int addUser(String email, String password, String nickname) {
        User u = new User();
        u.id = nextUser++;
        u.email = email;
        u.password = password;
        u.nickname = nickname;
        u.createTime = now();
        for (String k : new String[]{"all", "following_new_thread", "new_reply", "quote", "show_preview"}) u.push.put(k, true);
        users.put(u.id, u);
        return u.id;
    }

    int addCategory(String name) {
        return category(nextCategory++, name, "討論區", true).id;
    }

    int addSubCategory(int catId, String name) {
        SubCat s = new SubCat();
        s.catId = category(catId).id;
        s.id = nextSub++;
        s.name = name;
        categories.get(catId).subs.add(s);
        return s.id;
    }

    int addThread(int userId, int catId, String title, String content) {
        return createTopic(user(userId), catId, 0, title, content, 0).id;
    }

    String addReply(int threadId, int userId, String content, String quotedId) {
        return addPost(topic(threadId), user(userId), content.trim(), quotedId == null ? null : posts.get(quotedId)).id;
    }

    String addNotice(String title, String content) {
        Notice n = new Notice();
        n.id = String.valueOf(nextNotice++);
        n.title = title;
        n.content = content;
        notices.add(n);
        return n.id;
    }

    private Category category(int id, String name, String group, boolean postable) {
        Category c = new Category();
        c.id = id;
        c.name = name;
        c.group = group;
        c.postable = postable;
        categories.put(id, c);
        return c;
    }

    // ---------------------------------------------------------------- look-ups and helpers

    User user(int id) {
        User u = users.get(id);
        if (u == null) throw new ApiError(NOT_FOUND, "用戶不存在");
        return u;
    }

    Topic topic(int id) {
        Topic t = topics.get(id);
        if (t == null) throw new ApiError(NOT_FOUND, "主題不存在");
        return t;
    }

    private Category category(int id) {
        Category c = categories.get(id);
        if (c == null) throw new ApiError(NOT_FOUND, "分區不存在");
        return c;
    }

    private Post post(Topic t, String postId) {
        Post p = posts.get(postId);
        if (p == null || p.threadId != t.id) throw new ApiError(NOT_FOUND, "回覆不存在");
        return p;
    }

    static User require(Auth a) {
        if (a.user == null) {
            throw a.tried ? new ApiError(SESSION_INVALID, "登入已失效，請重新登入") : new ApiError(LOGIN_REQUIRED, "請先登入");
        }
        return a.user;
    }

    static int intParam(Call c, String name, int def) {
        try {
            String v = c.param(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(BAD_INPUT, "參數錯誤: " + name);
        }
    }

    static int page(Call c) {
        return Math.max(1, intParam(c, "page", 1));
    }

    static String text(Call c, String name) {
        String v = c.param(name);
        return v == null ? "" : v.trim();
    }

    /** Every whole number in a list like "[3,7]" or "3,7". */
    static List<Integer> ids(String s) {
        List<Integer> out = new ArrayList<>();
        if (s == null) return out;
        Matcher m = Pattern.compile("-?\\d+").matcher(s);
        while (m.find()) out.add(Integer.parseInt(m.group()));
        return out;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static <T> List<T> slice(List<T> all, int page, int size) {
        int from = (page - 1) * size;
        if (from >= all.size()) throw new ApiError(END, "沒有更多內容");
        return all.subList(from, Math.min(all.size(), from + size));
    }

    static int pages(int count, int size) {
        return Math.max(1, (count + size - 1) / size);
    }

    static int pageOf(Post p) {
        return (p.msgNum - 1) / POSTS_PER_PAGE + 1;
    }

    static int[] votes(Map<Integer, Integer> votes) {
        int like = 0, dislike = 0;
        for (int v : votes.values()) if (v > 0) like++; else dislike++;
        return new int[]{like, dislike};
    }

    // ---------------------------------------------------------------- authentication

    /**
     * A request is a member's when X-LI-USER (with a digest) names a member with a live session,
     * or when user_id and token fields match one, or when the session cookie does. Of a member's
     * sessions the one named by the cookie is taken first, then the one of this device
     * (X-LI-DEVICE), then the most recently used (not when all of them belong to other devices).
     */
    Auth auth(Call c) {
        Auth a = new Auth();
        String cookie = c.cookie(SESSION_COOKIE);
        String uid = c.header("X-LI-USER");
        if (uid != null && !uid.isEmpty()) {
            a.tried = true;
            String digest = c.header("X-LI-DIGEST");
            User u = uid.matches("\\d+") ? users.get(Integer.parseInt(uid)) : null;
            if (u != null && digest != null && !digest.isEmpty()) a.session = pickSession(u.id, cookie, c.header("X-LI-DEVICE"));
        } else if (c.param("user_id") != null && c.param("token") != null) {
            a.tried = true;
            for (Session s : sessions.values()) {
                if (String.valueOf(s.userId).equals(c.param("user_id")) && s.token.equals(c.param("token"))) a.session = s;
            }
        } else if (cookie != null) {
            a.session = sessions.get(cookie);
        }
        if (a.session != null) {
            a.session.lastActive = now();
            a.user = users.get(a.session.userId);
        }
        return a;
    }

    private Session pickSession(int userId, String cookie, String device) {
        boolean hasDevice = device != null && !device.isEmpty(), otherDevicesOnly = hasDevice;
        Session byDevice = null, recent = null;
        for (Session s : sessions.values()) {
            if (s.userId != userId) continue;
            if (s.id.equals(cookie)) return s;
            if (hasDevice && device.equals(s.deviceId)) byDevice = s;
            if (s.deviceId == null || s.deviceId.isEmpty()) otherDevicesOnly = false;
            if (recent == null || s.lastActive >= recent.lastActive) recent = s;
        }
        // A device whose own session was signed out does not borrow another device's session.
        return byDevice != null ? byDevice : otherDevicesOnly ? null : recent;
    }

    JsonObject login(Call c) {
        User u = checkPassword(c);
        if (u.twoFactor) {
            String code = text(c, "code");
            for (String k : new String[]{"2fa_code", "email_code", "twofa_code", "otp"}) if (code.isEmpty()) code = text(c, k);
            if (code.isEmpty()) {
                JsonObject e = Json.error(TWO_FACTOR_REQUIRED, "請輸入電郵驗證碼");
                e.add("response", obj("two_factor", true, "methods", List.of("email"), "email", masked(u.email)));
                return e;
            }
            if (u.emailCode == null || u.emailCodeExpiry < now() || !u.emailCode.equals(code)) {
                throw new ApiError(BAD_CODE, "驗證碼錯誤或已過期");
            }
            u.emailCode = null;
        }
        Session s = new Session();
        s.id = randomHex(16);
        s.token = randomHex(32);
        s.userId = u.id;
        s.created = s.lastActive = now();
        describeDevice(s, c);
        sessions.put(s.id, s);
        u.lastLoginTime = now();
        u.loginDays.add(now() / 86400);
        c.setCookie(SESSION_COOKIE, s.id);
        return ok(obj("token", s.token, "user", me(u), "keyword_filter_list", filtersJson(u)));
    }

    JsonObject sendTwoFactorEmail(Call c) {
        User u = checkPassword(c);
        u.emailCode = String.format("%06d", random.nextInt(1_000_000));
        u.emailCodeExpiry = now() + 600;
        return ok(obj("email", masked(u.email)));
    }

    private User checkPassword(Call c) {
        String email = text(c, "email");
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email) && u.password.equals(c.param("password"))) return u;
        }
        throw new ApiError(BAD_LOGIN, "電郵或密碼錯誤");
    }

    private static String masked(String email) {
        int at = email.indexOf('@');
        return at <= 1 ? email : email.charAt(0) + "***" + email.substring(at);
    }

    private static void describeDevice(Session s, Call c) {
        String ua = c.header("User-Agent") == null ? "" : c.header("User-Agent");
        s.deviceId = c.header("X-LI-DEVICE");
        boolean app = "android".equalsIgnoreCase(c.header("X-LI-DEVICE-TYPE")) || ua.startsWith("GALTEREN/");
        s.os = ua.contains("Android") ? "{ANDROID}" : ua.contains("iPhone") || ua.contains("iPad") ? "{IOS}"
                : ua.contains("Windows") ? "{WINDOWS}" : ua.contains("Mac OS") ? "{MACOS}" : ua.contains("Linux") ? "{LINUX}" : "{UNKNOWN}";
        Matcher v = Pattern.compile("(?:Android|Windows NT|iPhone OS|Mac OS X)[/ ]([\\d._]+)").matcher(ua);
        s.osVersion = v.find() ? v.group(1).replace('_', '.') : "{UNKNOWN}";
        String[] words = ua.trim().split(" ");
        s.model = app && words.length >= 3 ? words[words.length - 1].replace('/', ' ') : "{UNKNOWN}";
        s.browser = app ? "{GALTEREN}" : ua.contains("Edg/") ? "{EDGE}" : ua.contains("Firefox/") ? "{FIREFOX}"
                : ua.contains("Chrome/") ? "{CHROME}" : ua.contains("Safari/") ? "{SAFARI}" : "{UNKNOWN}";
    }

    JsonObject logout(Auth a) {
        require(a);
        sessions.remove(a.session.id);
        return ok(null);
    }

    // ---------------------------------------------------------------- JSON views of the records

    static String levelName(int level) {
        switch (level) {
            case 2: return "未驗證會員";
            case 5: return "新會員";
            case 999: return "管理員";
            default: return "普通會員";
        }
    }

    JsonObject user(User x, User viewer) {
        Block b = viewer == null ? null : viewer.blocked.get(x.id);
        return obj("user_id", x.id, "nickname", x.nickname, "level", x.level, "level_name", levelName(x.level),
                "gender", x.gender, "status", x.status, "create_time", x.createTime, "is_plus_user", x.plus,
                "is_following", viewer != null && viewer.following.contains(x.id), "is_blocked", b != null,
                "is_disappear", b != null && b.disappear, "blocked_time", b == null ? 0 : b.time,
                "block_remark", b == null ? null : obj("nickname", b.nickname, "reason", b.reason));
    }

    JsonObject me(User u) {
        if (u == null) return null;
        JsonObject meta = obj("custom_cat", u.customCats, "push_setting", u.push, "notify_count", unread(u),
                "login_count", u.loginDays.size(), "twofa_setting", obj("totp", u.twoFactor),
                "auto_logout", obj("enabled", false, "type", "unknown", "auto_logout_time", 0),
                "keyword_filter", filterHash(u));
        return obj("user_id", u.id, "nickname", u.nickname, "email", u.email, "level", u.level, "gender", u.gender,
                "status", u.status, "create_time", u.createTime, "last_login_time", u.lastLoginTime,
                "level_name", levelName(u.level), "meta_data", meta, "is_plus_user", u.plus, "plus_expiry_time", 0);
    }

    private static int unread(User u) {
        int n = 0;
        for (Notif x : u.notifications) if (x.lastAdd > x.lastRead) n++;
        return n;
    }

    /** A category with its tabs: "latest" (0), "hot" (-2, or -3 in the custom list), then its own. */
    JsonObject category(Category c, User viewer) {
        List<JsonObject> subs = new ArrayList<>();
        subs.add(sub(c.id, 0, c.id < 4 ? c.name : "最新", false, false, false));
        if (c.id >= 4) subs.add(sub(c.id, c.id == CUSTOM ? -3 : -2, "熱門", false, false, false));
        List<Integer> order = viewer == null ? List.of() : viewer.subOrder.getOrDefault(c.id, List.of());
        List<Integer> filter = viewer == null ? List.of() : viewer.subFilter.getOrDefault(c.id, List.of());
        List<SubCat> own = new ArrayList<>(c.subs);
        own.sort(Comparator.comparingInt(s -> order.contains(s.id) ? order.indexOf(s.id) : order.size() + s.id));
        for (SubCat s : own) subs.add(sub(c.id, s.id, s.name, c.postable, true, filter.contains(s.id)));
        return obj("cat_id", c.id, "name", c.name, "postable", c.postable, "type", null, "url", null, "sub_category", subs);
    }

    private static JsonObject sub(int catId, int id, String name, boolean postable, boolean orderable, boolean filtered) {
        return obj("cat_id", catId, "sub_cat_id", id, "name", name, "postable", postable, "orderable", orderable, "is_filter", filtered);
    }

    private JsonObject subOf(Topic t) {
        for (SubCat s : categories.get(t.catId).subs) {
            if (s.id == t.subCatId) return sub(t.catId, s.id, s.name, true, true, false);
        }
        return null;
    }

    private static JsonObject mark(Mark m) {
        return m == null ? null : obj("page", m.page, "post_id", m.postId, "no_of_reply", m.replies);
    }

    JsonObject thread(Topic t, User v) {
        User author = users.get(t.userId);
        Post first = t.posts.get(0), last = t.posts.get(t.posts.size() - 1);
        int[] lk = votes(t.votes);
        Mark read = v == null ? null : v.bookmarks.containsKey(t.id) ? v.bookmarks.get(t.id) : v.history.get(t.id);
        Post mine = null;
        for (Post p : t.posts) if (v != null && p.userId == v.id && p.msgNum > 1) mine = p;
        return obj("thread_id", t.id, "cat_id", t.catId, "sub_cat_id", t.subCatId, "title", t.title,
                "user_id", String.valueOf(t.userId), "user_nickname", author.nickname, "user_gender", author.gender,
                "no_of_reply", t.posts.size(), "like_count", lk[0], "dislike_count", lk[1],
                "create_time", t.createTime, "last_reply_time", t.lastReplyTime, "status", t.status,
                "last_reply_user_id", t.lastReplyUserId, "first_post_id", first.id, "last_post_id", last.id,
                "total_page", pages(t.posts.size(), POSTS_PER_PAGE), "is_adu", false,
                "category", category(categories.get(t.catId), v), "sub_category", subOf(t),
                "is_bookmarked", v != null && v.bookmarks.containsKey(t.id), "last_read", mark(read),
                "user", user(author, v), "is_hot", t.posts.size() - 1 + lk[0] >= 20, "is_growth", false,
                "is_highlight_sub_cat", false, "timeString", null, "readLater", false, "remark", null,
                "is_replied", mine != null, "last_replied", mine == null ? null : obj("page", pageOf(mine), "post_id", mine.id, "no_of_reply", mine.msgNum),
                "adv_index", 0, "unread_count", read == null ? 0 : Math.max(0, t.posts.size() - read.replies),
                "display_vote", true, "vote_status", v == null ? 0 : t.votes.getOrDefault(v.id, 0),
                "allow_create_child_thread", v != null && v.id == t.userId, "parent_thread_id", t.parentId);
    }

    /** A post; quoteDepth levels of the quoted chain are nested under "quote". */
    JsonObject post(Post p, User v, int quoteDepth) {
        User author = users.get(p.userId);
        int[] lk = votes(p.votes);
        int quotes = 0;
        for (Post o : topics.get(p.threadId).posts) if (o.quoteId.equals(p.id)) quotes++;
        Post q = posts.get(p.quoteId);
        return obj("post_id", p.id, "quote_post_id", p.quoteId, "thread_id", p.threadId,
                "user_nickname", author.nickname, "user_gender", author.gender, "like_count", lk[0],
                "dislike_count", lk[1], "vote_score", lk[0] - lk[1], "no_of_quote", quotes, "status", p.status,
                "reply_time", p.time, "msg", ForumContent.html(p.bbcode), "user", user(author, v), "page", pageOf(p),
                "msg_num", p.msgNum, "quote", q != null && quoteDepth > 0 ? post(q, v, quoteDepth - 1) : null,
                "bbcode", null, "vote_status", v == null ? 0 : p.votes.getOrDefault(v.id, 0));
    }

    private static JsonElement filtersJson(User u) {
        return arr(u.filters.stream().map(f -> obj("filter_id", f.id, "keyword", f.keyword, "create_time", f.time))
                .collect(Collectors.toList()));
    }

    private static String filterHash(User u) {
        if (u.filters.isEmpty()) return "";
        return ForumContent.sha1(u.filters.stream().map(f -> f.keyword).collect(Collectors.joining("\n")));
    }

    // ---------------------------------------------------------------- system

    JsonObject property(Call c, Auth a) {
        User u = a.user;
        if (a.tried && u == null) require(a);
        int assetV = intParam(c, "asset_v", 0);
        List<JsonObject> patches = new ArrayList<>();
        if (assetV < assetVersion) {
            patches.add(obj("asset_version", assetVersion, "url", baseUrl + "files/asset/patch-" + assetVersion + ".zip"));
        }
        List<Category> ordered = orderedCategories(u);
        JsonObject adConfig = this.adConfig != null ? this.adConfig.deepCopy()
                : obj("available_types", List.of(), "creatives", new JsonObject(), "delivery", new JsonObject(), "condition", null);
        JsonObject android = obj("dv", false, "maxpin", 10, "pri", 5, "remote_wasticker", false, "ins_stc", 0,
                "ins_itc", 0, "ad_config", adConfig, "galteren", false, "nc", false);
        JsonObject config = obj("uploader", List.of("nacx", "eservice"), "ap", List.of(), "android", android,
                "lant", 0, "is_gm", false, "sticker_version", 1, "game_version", 1, "pub", "", "dsp", false);
        boolean sendFilters = u != null && !filterHash(u).equals(text(c, "keyword_filter"));
        List<JsonObject> unreadNotices = new ArrayList<>();
        for (Notice n : notices) {
            if (u != null && u.noticesRead.contains(n.id)) continue;
            List<JsonObject> buttons = List.of(obj("text", "稍後", "action", obj("type", "cancel", "url", null)),
                    obj("text", "知道了", "action", obj("type", "close", "url", null)));
            unreadNotices.add(obj("notice_id", n.id, "title", n.title, "content", n.content, "button", buttons));
        }
        return ok(obj("asset", obj("version", assetVersion, "patch", patches), "alert", List.of(),
                "version", version(c.header("User-Agent")), "category_order", ordered.stream().map(x -> x.id).collect(Collectors.toList()),
                "galteren", false, "category_list", ordered.stream().map(x -> category(x, u)).collect(Collectors.toList()),
                "fixed_category_list", fixedCategories(u), "me", me(u), "config", config,
                "keyword_filter_list", sendFilters ? filtersJson(u) : null, "notices", unreadNotices));
    }

    /** The update prompt, when the app's version (from its User-Agent) is older than the latest. */
    private JsonObject version(String userAgent) {
        if (latestVersion == null) return null;
        Matcher m = Pattern.compile("^\\S+?/([\\d.]+)").matcher(userAgent == null ? "" : userAgent);
        if (m.find() && compareVersions(m.group(1), latestVersion) >= 0) return null;
        return obj("title", "有新版本", "content", "版本 " + latestVersion + " 已推出，請更新。", "button", List.of("立即更新"),
                "download", null, "is_need_update", versionRequired, "version", latestVersion);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private List<Category> orderedCategories(User u) {
        List<Category> all = new ArrayList<>(categories.values());
        List<Integer> order = u == null ? List.of() : u.categoryOrder;
        all.sort(Comparator.comparingInt(c -> order.contains(c.id) ? order.indexOf(c.id) : order.size() + c.id));
        return all;
    }

    /** The member's pinned categories (group with no name), then every category by its group. */
    private List<JsonObject> fixedCategories(User u) {
        List<JsonObject> groups = new ArrayList<>();
        List<JsonObject> pinned = new ArrayList<>();
        if (u != null) for (int id : u.pinnedCats) if (categories.containsKey(id)) pinned.add(category(categories.get(id), u));
        groups.add(obj("name", "", "cat_list", pinned));
        Map<String, List<JsonObject>> byGroup = new LinkedHashMap<>();
        for (Category c : orderedCategories(u)) byGroup.computeIfAbsent(c.group, k -> new ArrayList<>()).add(category(c, u));
        byGroup.forEach((name, list) -> groups.add(obj("name", name, "cat_list", list)));
        return groups;
    }

    JsonObject supportCode(Auth a) {
        String code;
        do {
            code = randomHex(4).toUpperCase();
        } while (supportCodes.containsKey(code));
        supportCodes.put(code, a.user == null ? 0 : a.user.id);
        return ok(obj("code", code));
    }

    JsonObject topicSubscription(Call c, boolean subscribe) {
        String token = text(c, "token"), topic = text(c, "topic");
        if (token.isEmpty() || topic.isEmpty()) throw new ApiError(BAD_INPUT, "缺少 token 或 topic");
        Set<String> set = topicSubscribers.computeIfAbsent(topic, k -> new LinkedHashSet<>());
        if (subscribe) set.add(token); else set.remove(token);
        return ok(null);
    }

    /** Makes a page that embeds the given link and answers its address. */
    JsonObject embedPreview(Call c) {
        String url = text(c, "url");
        if (!url.matches("https?://\\S+")) throw new ApiError(BAD_INPUT, "網址無效");
        List<String[]> media = ForumContent.media(url, true);
        String safe = ForumContent.escape(url);
        String body = !media.isEmpty() && "youtube".equals(media.get(0)[0])
                ? "<iframe src=\"https://www.youtube.com/embed/" + media.get(0)[2] + "\" allowfullscreen></iframe>"
                : "<a href=\"" + safe + "\">" + safe + "</a>";
        String path = "files/embed/" + ForumContent.sha1(url).substring(0, 16) + ".html";
        files.put(path, ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
        return ok(obj("url", baseUrl + path));
    }

    // ---------------------------------------------------------------- thread lists

    /** Whether a thread shows in this reader's lists: not by a member they block, no filtered word. */
    private boolean shown(Topic t, User v) {
        if (t.status != 1) return false;
        if (v == null) return true;
        if (v.blocked.containsKey(t.userId)) return false;
        String title = t.title.toLowerCase();
        for (Filter f : v.filters) if (title.contains(f.keyword.toLowerCase())) return false;
        return true;
    }

    private List<Topic> select(User v, Predicate<Topic> which, Comparator<Topic> order) {
        List<Topic> out = new ArrayList<>();
        for (Topic t : topics.values()) if (shown(t, v) && which.test(t)) out.add(t);
        out.sort(order);
        return out;
    }

    private static final Comparator<Topic> BY_REPLY = Comparator.comparingLong((Topic t) -> t.lastReplyTime).thenComparingInt(t -> t.id).reversed();
    private static final Comparator<Topic> BY_CREATE = Comparator.comparingLong((Topic t) -> t.createTime).thenComparingInt(t -> t.id).reversed();

    /** Hot: replies and net likes, worn down by the hours since the last reply. */
    private static Comparator<Topic> byHot() {
        long now = now();
        return Comparator.comparingDouble((Topic t) -> {
            int[] lk = votes(t.votes);
            double hours = Math.max(0, now - t.lastReplyTime) / 3600.0;
            return (t.posts.size() + 2.0 * (lk[0] - lk[1])) / Math.pow(hours + 2, 1.5);
        }).reversed().thenComparing(BY_REPLY);
    }

    /** Most active first: replies and likes within the window. */
    private static Comparator<Topic> byActivity() {
        return Comparator.comparingInt((Topic t) -> t.posts.size() + votes(t.votes)[0]).reversed().thenComparing(BY_REPLY);
    }

    private JsonObject list(Auth a, JsonObject category, List<Topic> all, int page) {
        List<JsonObject> items = new ArrayList<>();
        for (Topic t : slice(all, page, THREADS_PER_PAGE)) items.add(thread(t, a.user));
        JsonObject meta = obj("viewing_author", 0, "current_page", page, "total_page", pages(all.size(), THREADS_PER_PAGE),
                "like_count", 0, "dislike_count", 0, "no_of_reply", 0);
        return ok(obj("category", category, "is_pagination", true, "items", items, "me", me(a.user), "meta_data", meta));
    }

    private JsonObject listOf(Auth a, int catId, Predicate<Topic> which, Comparator<Topic> order, int page) {
        return list(a, category(category(catId), a.user), select(a.user, which, order), page);
    }

    JsonObject latest(Call c, Auth a) {
        return listOf(a, LATEST, t -> true, "hot".equals(c.param("order")) ? byHot() : BY_REPLY, page(c));
    }

    /** type now (default), daily (created in the last day) or weekly (the last seven days). */
    JsonObject hot(Call c, Auth a) {
        String type = text(c, "type");
        long since = "daily".equals(type) ? now() - 86400 : "weekly".equals(type) ? now() - 7 * 86400 : 0;
        return listOf(a, HOT, t -> t.createTime >= since, since == 0 ? byHot() : byActivity(), page(c));
    }

    JsonObject news(Call c, Auth a) {
        return listOf(a, NEWS, t -> t.catId == NEWS, "hot".equals(c.param("order")) ? byHot() : BY_REPLY, page(c));
    }

    /** The chosen categories: cat_ids when given, else the member's own choice. */
    JsonObject custom(Call c, Auth a) {
        List<Integer> cats = c.param("cat_ids") != null ? ids(c.param("cat_ids")) : require(a).customCats;
        return listOf(a, CUSTOM, t -> cats.contains(t.catId), "hot".equals(c.param("order")) ? byHot() : BY_REPLY, page(c));
    }

    JsonObject categoryList(Call c, Auth a) {
        String cat = text(c, "cat_id");
        switch (cat) {
            case "1": return latest(c, a);
            case "2": return hot(c, a);
            case "3": return news(c, a);
            case "999": return custom(c, a);
            case "bookmark": return bookmarks(c, a);
            case "following": return following(c, a);
            default: break;
        }
        Category category = category(intParam(c, "cat_id", 0));
        int sub = intParam(c, "sub_cat_id", 0);
        List<Integer> hidden = a.user == null ? List.of() : a.user.subFilter.getOrDefault(category.id, List.of());
        Predicate<Topic> which = sub > 0 ? t -> t.catId == category.id && t.subCatId == sub
                : t -> t.catId == category.id && !hidden.contains(t.subCatId);
        boolean hotOrder = "hot".equals(c.param("order")) || sub == -2;
        return list(a, category(category, a.user), select(a.user, which, hotOrder ? byHot() : BY_REPLY), page(c));
    }

    JsonObject following(Call c, Auth a) {
        User u = require(a);
        return listOf(a, LATEST, t -> u.following.contains(t.userId), BY_CREATE, page(c));
    }

    /** sort: bookmark_time_desc, bookmark_time_asc, or by last reply (default). */
    JsonObject bookmarks(Call c, Auth a) {
        User u = require(a);
        String sort = text(c, "sort");
        Comparator<Topic> byMark = Comparator.comparingLong(t -> u.bookmarks.get(t.id).time);
        Comparator<Topic> order = "bookmark_time_asc".equals(sort) ? byMark
                : "bookmark_time_desc".equals(sort) ? byMark.reversed() : BY_REPLY;
        return listOf(a, LATEST, t -> u.bookmarks.containsKey(t.id), order, page(c));
    }

    JsonObject history(Call c, Auth a) {
        User u = require(a);
        return listOf(a, LATEST, t -> u.history.containsKey(t.id),
                Comparator.comparingLong((Topic t) -> u.history.get(t.id).time).reversed(), page(c));
    }

    JsonObject byIds(Call c, Auth a) {
        List<Topic> found = new ArrayList<>();
        for (int id : ids(c.param("thread_ids"))) {
            Topic t = topics.get(id);
            if (t != null && shown(t, a.user)) found.add(t);
        }
        return list(a, category(categories.get(LATEST), a.user), found, 1);
    }

    /**
     * type "thread" matches the title and first post, "user" the author's name. sort "score" puts
     * the closest matches first; desc_create_time and desc_reply_time sort by time.
     */
    JsonObject search(Call c, Auth a) {
        String q = text(c, "q").toLowerCase();
        if (q.isEmpty()) throw new ApiError(BAD_INPUT, "請輸入關鍵字");
        boolean byUser = "user".equals(c.param("type"));
        int cat = intParam(c, "cat_id", -1), sub = intParam(c, "sub_cat_id", -1);
        Set<String> words = ForumContent.words(q);
        Map<Topic, Integer> score = new HashMap<>();
        for (Topic t : topics.values()) {
            if (!shown(t, a.user) || (cat != -1 && t.catId != cat) || (sub != -1 && t.subCatId != sub)) continue;
            int s;
            if (byUser) {
                s = users.get(t.userId).nickname.toLowerCase().contains(q) ? 1 : 0;
            } else {
                String title = t.title.toLowerCase(), body = t.posts.get(0).bbcode.toLowerCase();
                Set<String> titleWords = ForumContent.words(title), bodyWords = ForumContent.words(body);
                boolean all = !words.isEmpty() && words.stream().allMatch(w -> titleWords.contains(w) || bodyWords.contains(w));
                s = (title.contains(q) ? 10 : 0) + (body.contains(q) ? 3 : 0) + (all ? 1 : 0);
                if (s > 0) s += (int) words.stream().filter(titleWords::contains).count();
            }
            if (s > 0) score.put(t, s);
        }
        String sort = text(c, "sort");
        Comparator<Topic> order = "desc_create_time".equals(sort) ? BY_CREATE : "desc_reply_time".equals(sort) ? BY_REPLY
                : Comparator.comparingInt((Topic t) -> score.get(t)).reversed().thenComparing(BY_REPLY);
        List<Topic> found = new ArrayList<>(score.keySet());
        found.sort(order);
        return list(a, category(categories.get(LATEST), a.user), found, page(c));
    }

    /** Titles sharing the most words (or character pairs) with q; at most ten. */
    JsonObject similar(Call c, Auth a) {
        Set<String> words = ForumContent.words(text(c, "q"));
        Map<Topic, Long> shared = new HashMap<>();
        for (Topic t : topics.values()) {
            if (!shown(t, a.user)) continue;
            long n = ForumContent.words(t.title).stream().filter(words::contains).count();
            if (n > 0) shared.put(t, n);
        }
        List<Topic> found = new ArrayList<>(shared.keySet());
        found.sort(Comparator.comparingLong((Topic t) -> shared.get(t)).reversed().thenComparing(BY_REPLY));
        return list(a, category(categories.get(LATEST), a.user), found.subList(0, Math.min(10, found.size())), 1);
    }

    /** sort create_time (default) or reply_time. */
    JsonObject userThreads(Call c, Auth a, int userId) {
        user(userId);
        Comparator<Topic> order = "reply_time".equals(c.param("sort")) ? BY_REPLY : BY_CREATE;
        return listOf(a, LATEST, t -> t.userId == userId, order, page(c));
    }

    /** Threads the member replied in (not their own first posts), by their latest reply there. */
    JsonObject userReplies(Call c, Auth a, int userId) {
        user(userId);
        Map<Integer, Long> lastReply = new HashMap<>();
        for (Topic t : topics.values()) {
            for (Post p : t.posts) if (p.userId == userId && p.msgNum > 1) lastReply.merge(t.id, p.time, Math::max);
        }
        Comparator<Topic> order = "create_time".equals(c.param("sort")) ? BY_CREATE
                : Comparator.comparingLong((Topic t) -> lastReply.get(t.id)).reversed().thenComparing(BY_REPLY);
        return listOf(a, LATEST, t -> lastReply.containsKey(t.id), order, page(c));
    }

    // ---------------------------------------------------------------- reading a thread

    /** A page of posts (order reply_time or score); the reader's history records the page. */
    JsonObject page(Call c, Auth a, int threadId, int page) {
        Topic t = topic(threadId);
        User v = a.user;
        List<Post> visible = new ArrayList<>();
        for (Post p : t.posts) {
            Block b = v == null ? null : v.blocked.get(p.userId);
            if (b == null || !b.disappear) visible.add(p);
        }
        int total = pages(t.posts.size(), POSTS_PER_PAGE);
        if (page < 1 || page > total) throw new ApiError(END, "沒有更多內容");
        List<Post> items;
        if ("score".equals(c.param("order"))) {
            visible.sort(Comparator.comparingInt((Post p) -> -(votes(p.votes)[0] - votes(p.votes)[1])).thenComparingInt(p -> p.msgNum));
            int from = (page - 1) * POSTS_PER_PAGE;
            items = from >= visible.size() ? List.of() : visible.subList(from, Math.min(visible.size(), from + POSTS_PER_PAGE));
        } else {
            items = visible.stream().filter(p -> pageOf(p) == page).collect(Collectors.toList());
        }
        int depth = "1".equals(c.param("quote_lv")) ? 1 : 3;
        JsonObject r = thread(t, v);
        r.add("item_data", arr(items.stream().map(p -> post(p, v, depth)).collect(Collectors.toList())));
        r.addProperty("is_pagination", true);
        r.addProperty("page", page);
        r.add("child_threads", arr(t.children.stream().map(id -> thread(topics.get(id), v)).collect(Collectors.toList())));
        r.add("parent_thread", Json.of(t.parentId == 0 ? null : thread(topics.get(t.parentId), v)));
        r.add("pinned_post", Json.of(t.pinnedPostId == null ? null : post(posts.get(t.pinnedPostId), v, 1)));
        r.add("me", Json.of(me(v)));
        if (v != null) {
            Mark m = v.history.computeIfAbsent(t.id, k -> new Mark());
            m.time = now();
            m.page = page;
            m.postId = items.isEmpty() ? m.postId : items.get(items.size() - 1).id;
            m.replies = t.posts.size();
        }
        return ok(r);
    }

    JsonObject singlePost(Auth a, int threadId, String postId) {
        Topic t = topic(threadId);
        return ok(obj("post", post(post(t, postId), a.user, 3), "thread", thread(t, a.user), "me", me(a.user)));
    }

    JsonObject bbcode(Auth a, int threadId, String postId) {
        Topic t = topic(threadId);
        Post p = post(t, postId);
        JsonObject pj = post(p, a.user, 1);
        pj.addProperty("bbcode", p.bbcode);
        return ok(obj("post", pj, "thread", thread(t, a.user), "me", me(a.user)));
    }

    /** The replies that quote one post, in order. */
    JsonObject quotes(Auth a, int threadId, String postId, int page) {
        Topic t = topic(threadId);
        post(t, postId);
        List<Post> quoting = t.posts.stream().filter(p -> p.quoteId.equals(postId)).collect(Collectors.toList());
        List<Post> items = page == 1 && quoting.isEmpty() ? quoting : slice(quoting, page, POSTS_PER_PAGE);
        return ok(obj("items", items.stream().map(p -> post(p, a.user, 1)).collect(Collectors.toList()),
                "thread", thread(t, a.user), "current_page", page, "total_page", pages(quoting.size(), POSTS_PER_PAGE),
                "me", me(a.user)));
    }

    JsonObject media(Call c, Auth a, int threadId) {
        Topic t = topic(threadId);
        boolean links = "1".equals(c.param("include_link"));
        List<JsonObject> images = new ArrayList<>();
        for (Post p : t.posts) {
            for (String[] m : ForumContent.media(p.bbcode, links)) {
                images.add(obj("page", pageOf(p), "post_id", p.id, "type", m[0], "url", m[1], "youtube_id", m[2],
                        "thumbnail_url", m[2] == null ? null : "https://img.youtube.com/vi/" + m[2] + "/hqdefault.jpg",
                        "in_spoiler", false));
            }
        }
        return ok(obj("thread_id", t.id, "title", t.title, "images", images, "me", me(a.user)));
    }

    // ---------------------------------------------------------------- writing

    private Topic createTopic(User u, int catId, int subCatId, String title, String content, int parentId) {
        Category cat = category(catId);
        if (!cat.postable) throw new ApiError(NOT_ALLOWED, "不能在此分區發表主題");
        if (subCatId > 0 && cat.subs.stream().noneMatch(s -> s.id == subCatId)) throw new ApiError(BAD_INPUT, "子分區不存在");
        if (title.isEmpty()) throw new ApiError(BAD_INPUT, "標題不能留空");
        if (content.isEmpty()) throw new ApiError(BAD_INPUT, "內容不能留空");
        Topic t = new Topic();
        t.id = nextTopic++;
        t.catId = catId;
        t.subCatId = Math.max(0, subCatId); // the "latest" and "hot" tabs (0, -2) are no sub-category
        t.title = title;
        t.userId = u.id;
        t.parentId = parentId;
        t.createTime = now();
        topics.put(t.id, t);
        addPost(t, u, content, null);
        for (User f : users.values()) {
            if (f.following.contains(u.id)) notify(f, "following_new_thread", String.valueOf(t.id), t.id, null, 0);
        }
        return t;
    }

    private Post addPost(Topic t, User u, String content, Post quoted) {
        if (content.isEmpty()) throw new ApiError(BAD_INPUT, "內容不能留空");
        if (t.posts.size() >= MAX_POSTS) throw new ApiError(THREAD_FULL, "主題回覆已滿，請開新主題");
        Post p = new Post();
        p.id = ForumContent.sha1(t.id + ":" + nextPost++ + ":" + randomHex(4));
        p.threadId = t.id;
        p.userId = u.id;
        p.msgNum = t.posts.size() + 1;
        p.bbcode = content;
        p.time = now();
        if (quoted != null) p.quoteId = quoted.id;
        t.posts.add(p);
        posts.put(p.id, p);
        t.lastReplyTime = p.time;
        t.lastReplyUserId = u.id;
        if (p.msgNum > 1 && t.userId != u.id) notify(users.get(t.userId), "reply", String.valueOf(t.id), t.id, null, 0);
        if (quoted != null && quoted.userId != u.id) notify(users.get(quoted.userId), "quote", String.valueOf(t.id), t.id, null, 0);
        return p;
    }

    JsonObject createThread(Call c, Auth a) {
        Topic t = createTopic(require(a), intParam(c, "cat_id", 0), intParam(c, "sub_cat_id", 0), text(c, "title"), text(c, "content"), 0);
        return ok(obj("thread_id", t.id));
    }

    /** A continuation thread, by the first thread's author; a title already in use asks first. */
    JsonObject createChild(Call c, Auth a, int threadId) {
        User u = require(a);
        Topic parent = topic(threadId);
        if (parent.userId != u.id) throw new ApiError(NOT_ALLOWED, "只有樓主可以開設續篇");
        String title = text(c, "title");
        if (!"1".equals(c.param("confirm_duplicate"))) {
            for (Topic t : topics.values()) {
                if (t.title.equalsIgnoreCase(title)) {
                    return ok(obj("thread_id", String.valueOf(t.id), "type", "duplicate", "message", "已有相同標題的主題，確定要發表嗎？"));
                }
            }
        }
        Topic t = createTopic(u, intParam(c, "cat_id", parent.catId), intParam(c, "sub_cat_id", 0), title, text(c, "content"), parent.id);
        parent.children.add(t.id);
        return ok(obj("thread_id", String.valueOf(t.id), "type", "success", "message", ""));
    }

    JsonObject reply(Call c, Auth a) {
        User u = require(a);
        Topic t = topic(intParam(c, "thread_id", 0));
        Post quoted = posts.get(text(c, "quote_post_id"));
        if (quoted != null && quoted.threadId != t.id) quoted = null;
        Post p = addPost(t, u, text(c, "content"), quoted);
        return ok(obj("thread_id", t.id, "post_id", p.id, "msg_num", p.msgNum, "page", pageOf(p)));
    }

    /** One like or dislike per member and thread; a second answers VOTED. */
    JsonObject voteThread(Auth a, int threadId, int value) {
        User u = require(a);
        Topic t = topic(threadId);
        if (t.votes.containsKey(u.id)) throw new ApiError(VOTED, "你已經評分過此主題");
        t.votes.put(u.id, value);
        if (t.userId != u.id) notify(users.get(t.userId), "vote_thread", String.valueOf(t.id), t.id, null, t.votes.size());
        return ok(obj("thread", thread(t, u), "me", me(u)));
    }

    JsonObject votePost(Auth a, int threadId, String postId, int value) {
        User u = require(a);
        Post p = post(topic(threadId), postId);
        if (p.votes.containsKey(u.id)) throw new ApiError(VOTED, "你已經評分過此回覆");
        p.votes.put(u.id, value);
        if (p.userId != u.id) notify(users.get(p.userId), "vote_reply", p.id, p.threadId, p.id, p.votes.size());
        return ok(obj("post", post(p, u, 1), "me", me(u)));
    }

    JsonObject bookmark(Auth a, int threadId, boolean add) {
        User u = require(a);
        Topic t = topic(threadId);
        if (!add) {
            u.bookmarks.remove(t.id);
        } else if (!u.bookmarks.containsKey(t.id)) {
            Mark seen = u.history.get(t.id), m = new Mark();
            m.time = now();
            if (seen != null) {
                m.page = seen.page;
                m.postId = seen.postId;
                m.replies = seen.replies;
            }
            u.bookmarks.put(t.id, m);
        }
        return ok(null);
    }

    JsonObject bookmarkLastRead(Call c, Auth a, int threadId) {
        User u = require(a);
        Topic t = topic(threadId);
        for (Mark m : new Mark[]{u.bookmarks.get(t.id), u.history.computeIfAbsent(t.id, k -> new Mark())}) {
            if (m == null) continue;
            if (m.time == 0) m.time = now();
            m.page = Math.max(1, intParam(c, "page", 1));
            m.postId = text(c, "post_id");
            m.replies = intParam(c, "no_of_reply", t.posts.size());
        }
        return ok(null);
    }

    /** The thread's author pins one reply; the page shows it above the others. */
    JsonObject pin(Auth a, int threadId, String postId) {
        User u = require(a);
        Topic t = topic(threadId);
        Post p = post(t, postId);
        if (t.userId != u.id) throw new ApiError(NOT_ALLOWED, "只有樓主可以置頂回覆");
        t.pinnedPostId = p.id;
        return ok(obj("user", user(users.get(t.userId), u), "me", user(u, u), "pinned_post", post(p, u, 1)));
    }

    JsonObject removePin(Auth a, int threadId) {
        User u = require(a);
        Topic t = topic(threadId);
        if (t.userId != u.id) throw new ApiError(NOT_ALLOWED, "只有樓主可以取消置頂");
        if (t.pinnedPostId == null) throw new ApiError(NOT_FOUND, "沒有置頂回覆");
        t.pinnedPostId = null;
        return ok(null);
    }

    JsonObject report(Call c, Auth a, int threadId) {
        User u = require(a);
        Topic t = topic(threadId);
        String reason = text(c, "reason");
        if (reason.isEmpty()) throw new ApiError(BAD_INPUT, "請填寫原因");
        Report r = new Report();
        r.threadId = t.id;
        r.reporterId = u.id;
        r.targetUserId = intParam(c, "target_user_id", t.userId);
        r.postId = text(c, "post_id");
        r.page = intParam(c, "page", 1);
        r.contact = text(c, "contact");
        r.reason = reason;
        r.time = now();
        reports.add(r);
        return ok(null);
    }

    // ---------------------------------------------------------------- members

    JsonObject profile(Auth a, int userId) {
        User x = user(userId);
        return ok(obj("user", user(x, a.user), "me", me(a.user), "username", x.nickname));
    }

    JsonObject follow(Auth a, int userId, boolean on) {
        User u = require(a);
        User x = user(userId);
        if (x.id == u.id) throw new ApiError(BAD_INPUT, "不能追蹤自己");
        if (on) u.following.add(x.id); else u.following.remove(x.id);
        return ok(null);
    }

    /** block (with reason), update-reason, unblock, disappear and remove-disappear. */
    JsonObject block(Call c, Auth a, int userId, String action) {
        User u = require(a);
        User x = user(userId);
        if (x.id == u.id) throw new ApiError(BAD_INPUT, "不能封鎖自己");
        Block b = u.blocked.get(x.id);
        switch (action) {
            case "unblock":
                u.blocked.remove(x.id);
                break;
            case "remove-disappear":
                if (b != null) b.disappear = false;
                break;
            case "update-reason":
                if (b == null) throw new ApiError(NOT_FOUND, "未有封鎖此用戶");
                b.reason = text(c, "reason");
                break;
            default: // block, disappear
                if (b == null) {
                    b = new Block();
                    b.time = now();
                    b.nickname = x.nickname;
                    u.blocked.put(x.id, b);
                }
                if (c.param("reason") != null) b.reason = text(c, "reason");
                if (action.equals("disappear")) b.disappear = true;
        }
        return ok(null);
    }

    JsonObject blockedUsers(Auth a) {
        User u = require(a);
        return ok(obj("blocked_user_list", u.blocked.keySet().stream().map(id -> user(users.get(id), u)).collect(Collectors.toList()), "me", me(u)));
    }

    JsonObject followingUsers(Auth a) {
        User u = require(a);
        return ok(obj("following_user_list", u.following.stream().map(id -> user(users.get(id), u)).collect(Collectors.toList()), "me", me(u)));
    }

    JsonObject userUnsubscribe(Call c, int userId) {
        user(userId).pushTokens.remove(text(c, "token"));
        return ok(null);
    }

    // ---------------------------------------------------------------- me

    JsonObject sessions(Call c, Auth a) {
        User u = require(a);
        List<Session> mine = new ArrayList<>();
        for (Session s : sessions.values()) if (s.userId == u.id) mine.add(s);
        mine.sort(Comparator.comparing((Session s) -> s != a.session).thenComparing(s -> -s.lastActive));
        SimpleDateFormat when = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        List<JsonObject> items = new ArrayList<>();
        for (Session s : slice(mine, page(c), LIST_PAGE)) {
            items.add(obj("is_current_device", s == a.session, "last_active_time_string", when.format(new Date(s.lastActive * 1000)),
                    "device", obj("os", s.os, "os_version", s.osVersion, "device_model", s.model, "browser", s.browser),
                    "session_id", s.id));
        }
        return ok(obj("item_list", items, "me", me(u)));
    }

    JsonObject logoutSession(Call c, Auth a) {
        User u = require(a);
        Session s = sessions.get(text(c, "id"));
        if (s == null || s.userId != u.id) throw new ApiError(NOT_FOUND, "裝置不存在");
        sessions.remove(s.id);
        return ok(null);
    }

    JsonObject logoutOthers(Auth a) {
        User u = require(a);
        sessions.values().removeIf(s -> s.userId == u.id && s != a.session);
        return ok(null);
    }

    JsonObject removeTwoFactor(Auth a) {
        User u = require(a);
        if (!u.twoFactor) throw new ApiError(BAD_INPUT, "未有啟用雙重認證");
        u.twoFactor = false;
        return ok(null);
    }

    JsonObject gameToken(Auth a) {
        User u = require(a);
        u.gameToken = randomHex(24);
        return ok(obj("token", u.gameToken));
    }

    JsonObject noticeRead(Auth a, String noticeId) {
        User u = require(a);
        if (notices.stream().noneMatch(n -> n.id.equals(noticeId))) throw new ApiError(NOT_FOUND, "公告不存在");
        u.noticesRead.add(noticeId);
        return ok(null);
    }

    /** Given thread_ids, those bookmarks go; with none, all of them. */
    JsonObject clearBookmarks(Call c, Auth a) {
        User u = require(a);
        if (c.param("thread_ids") == null) u.bookmarks.clear();
        else u.bookmarks.keySet().removeAll(ids(c.param("thread_ids")));
        return ok(null);
    }

    JsonObject removeHistory(Call c, Auth a) {
        User u = require(a);
        if ("all".equals(c.param("type"))) u.history.clear();
        else u.history.keySet().removeAll(ids(c.param("thread_ids")));
        return ok(null);
    }

    private List<Integer> existingCategories(String list) {
        return ids(list).stream().filter(categories::containsKey).distinct().collect(Collectors.toList());
    }

    JsonObject categorySetting(Call c, Auth a, String which) {
        User u = require(a);
        List<Integer> target;
        switch (which) {
            case "update-category-list": target = u.categoryOrder; break;
            case "update-custom-category": target = u.customCats; break;
            case "bookmark-category": target = u.pinnedCats; break;
            default:
                Category cat = category(intParam(c, "cat_id", 0));
                Map<Integer, List<Integer>> map = which.equals("update-subcategory-list") ? u.subOrder : u.subFilter;
                List<Integer> subs = ids(c.param("sub_cat_ids")).stream()
                        .filter(id -> cat.subs.stream().anyMatch(s -> s.id == id)).collect(Collectors.toList());
                map.put(cat.id, subs);
                return ok(obj("fixed_category_list", fixedCategories(u)));
        }
        target.clear();
        target.addAll(existingCategories(c.param("cat_ids")));
        return ok(obj("fixed_category_list", fixedCategories(u)));
    }

    /** setting is the PushSetting JSON; the answer carries the member also at its top level. */
    JsonObject pushSetting(Call c, Auth a) {
        User u = require(a);
        JsonObject s;
        try {
            s = JsonParser.parseString(text(c, "setting")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(BAD_INPUT, "設定格式錯誤");
        }
        for (String k : u.push.keySet()) if (s.has(k)) u.push.put(k, s.get(k).getAsBoolean());
        JsonObject out = ok(obj("me", me(u)));
        me(u).entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        return out;
    }

    JsonObject pushToken(Call c, Auth a, boolean subscribe) {
        User u = require(a);
        String token = text(c, "token");
        if (token.isEmpty()) throw new ApiError(BAD_INPUT, "缺少 token");
        if (subscribe) u.pushTokens.add(token); else u.pushTokens.remove(token);
        return ok(null);
    }

    JsonObject filterKeywords(Call c, Auth a, String action) {
        User u = require(a);
        if ("add".equals(action)) {
            String keyword = text(c, "keyword");
            if (keyword.isEmpty()) throw new ApiError(BAD_INPUT, "請輸入關鍵字");
            if (u.filters.stream().anyMatch(f -> f.keyword.equalsIgnoreCase(keyword))) throw new ApiError(DUPLICATE, "關鍵字已存在");
            Filter f = new Filter();
            f.id = String.valueOf(nextFilter++);
            f.keyword = keyword;
            f.time = now();
            u.filters.add(f);
        } else if ("remove".equals(action)) {
            if (!u.filters.removeIf(f -> f.id.equals(text(c, "filter_id")))) throw new ApiError(NOT_FOUND, "關鍵字不存在");
        }
        return ok(obj("keyword_filter_list", filtersJson(u), "me", me(u)));
    }

    // ---------------------------------------------------------------- notifications

    private void notify(User to, String type, String refId, int threadId, String postId, int voteOver) {
        Notif n = null;
        for (Iterator<Notif> it = to.notifications.iterator(); it.hasNext(); ) {
            Notif x = it.next();
            if (x.type.equals(type) && x.refId.equals(refId)) {
                n = x;
                it.remove();
            }
        }
        if (n == null) {
            n = new Notif();
            n.type = type;
            n.refId = refId;
        }
        n.threadId = threadId;
        n.postId = postId;
        n.voteOver = voteOver;
        n.lastAdd = Math.max(now(), n.lastRead + 1);
        to.notifications.add(0, n);
    }

    JsonObject notifications(Call c, Auth a) {
        User u = require(a);
        int from = (page(c) - 1) * LIST_PAGE;
        List<Notif> slice = from >= u.notifications.size() ? List.of()
                : u.notifications.subList(from, Math.min(u.notifications.size(), from + LIST_PAGE));
        List<JsonObject> items = new ArrayList<>();
        for (Notif n : slice) {
            Topic t = topics.get(n.threadId);
            Post p = n.postId == null ? null : posts.get(n.postId);
            items.add(obj("type", n.type, "ref_id", n.refId, "title", null, "subtitle", null,
                    "thread", t == null ? null : thread(t, u), "post", p == null ? null : post(p, u, 0),
                    "vote_over", n.voteOver, "last_add_time", n.lastAdd, "last_read_time", n.lastRead, "source", null));
        }
        return ok(obj("notifications", items, "me", me(u)));
    }

    /** read, read-all, clear (all, or one by type and ref_id) and delete (one). */
    JsonObject notificationAction(Call c, Auth a, String action) {
        User u = require(a);
        String type = text(c, "type"), ref = text(c, "ref_id");
        boolean one = !type.isEmpty() && !ref.isEmpty();
        Predicate<Notif> match = n -> n.type.equals(type) && n.refId.equals(ref);
        switch (action) {
            case "read-all":
                u.notifications.forEach(n -> n.lastRead = now());
                break;
            case "read":
                if (!one) throw new ApiError(BAD_INPUT, "缺少 type 或 ref_id");
                u.notifications.stream().filter(match).forEach(n -> n.lastRead = Math.max(now(), n.lastAdd));
                break;
            case "delete":
                if (!one) throw new ApiError(BAD_INPUT, "缺少 type 或 ref_id");
                u.notifications.removeIf(match);
                break;
            default: // clear
                if (one) u.notifications.removeIf(match); else u.notifications.clear();
        }
        return ok(obj("me", me(u)));
    }

    /** Replies in one thread that quote the member's posts, newest first. */
    JsonObject quoteNotifications(Call c, Auth a, int threadId) {
        User u = require(a);
        Topic t = topic(threadId);
        List<Post> quoting = new ArrayList<>();
        for (Post p : t.posts) {
            Post q = posts.get(p.quoteId);
            if (q != null && q.userId == u.id && p.userId != u.id) quoting.add(0, p);
        }
        int from = (page(c) - 1) * LIST_PAGE;
        List<JsonObject> items = new ArrayList<>();
        for (Post p : quoting.subList(Math.min(from, quoting.size()), Math.min(quoting.size(), from + LIST_PAGE))) {
            items.add(obj("quote_post", post(posts.get(p.quoteId), u, 0), "reply_post", post(p, u, 0)));
        }
        return ok(obj("thread", thread(t, u), "items", items, "me", me(u)));
    }
}
