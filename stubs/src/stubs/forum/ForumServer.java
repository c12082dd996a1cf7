package stubs.forum;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubs.forum.ForumData.User;
import stubs.forum.ForumState.Auth;
import stubs.forum.Json.ApiError;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stubs.forum.Json.obj;

/**
 * Stand-in for the forum server that cannot be had here. A real HTTP server on loopback
 * (127.0.0.1) that keeps members, sessions, categories, threads, posts, votes, bookmarks,
 * notifications and filters in memory and answers the app's API under /api_v2/ from that state,
 * in the JSON shapes of the app's obj/json classes. It also plays the outside hosts the app
 * reaches: the image upload hosts (a multipart POST to a path ending in /upload or /api.php,
 * stored and served back) and the file downloads (asset patch zip, WhatsApp sticker pack zip,
 * wallpapers, built here at start, or whatever {@link #putFile} put there).
 */
public final class ForumServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final ForumState state;
    private int nextUpload = 1;

    private ForumServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
        this.state = new ForumState("http://127.0.0.1:" + http.getAddress().getPort() + "/");
        buildFiles();
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static ForumServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "forum-stand-in");
                t.setDaemon(true);
                return t;
            });
            ForumServer server = new ForumServer(http, pool);
            http.createContext("/", server::handle);
            http.setExecutor(pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/"; the app's API URL is this plus "api_v2/". */
    public String baseUrl() {
        return state.baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Runs the server on args[0] (default 8080) until killed, with a little content to look at. */
    public static void main(String[] args) throws InterruptedException {
        ForumServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        int user = server.addUser("demo@example.com", "demo1234", "示範用戶");
        int other = server.addUser("friend@example.com", "friend1234", "朋友");
        int talk = server.addCategory("吹水");
        server.addSubCategory(talk, "日常");
        int tech = server.addCategory("科技");
        int t = server.addThread(other, talk, "大家好", "第一個主題，歡迎回覆。");
        server.addReply(t, user, "你好！");
        server.addThread(user, tech, "新手機推介", "[b]預算五千[/b]，有冇推介？");
        System.out.println(server.baseUrl());
        System.out.println("members: demo@example.com / demo1234, friend@example.com / friend1234");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- seeding (for tests)

    public int addUser(String email, String password, String name) {
        synchronized (state) {
            return state.addUser(email, password, name);
        }
    }

    /** Turns the e-mail step of login on or off for a member. */
    public void setTwoFactor(int userId, boolean on) {
        synchronized (state) {
            state.user(userId).twoFactor = on;
        }
    }

    /** The code last "e-mailed" by auth/send-2fa-email to this address, or null. */
    public String twoFactorCode(String email) {
        synchronized (state) {
            for (User u : state.users.values()) if (u.email.equalsIgnoreCase(email)) return u.emailCode;
            return null;
        }
    }

    public int addCategory(String name) {
        synchronized (state) {
            return state.addCategory(name);
        }
    }

    public int addSubCategory(int catId, String name) {
        synchronized (state) {
            return state.addSubCategory(catId, name);
        }
    }

    /** Returns the thread id. */
    public int addThread(int userId, int catId, String title, String content) {
        synchronized (state) {
            return state.addThread(userId, catId, title, content);
        }
    }

    /** Returns the post id. */
    public String addReply(int threadId, int userId, String content) {
        synchronized (state) {
            return state.addReply(threadId, userId, content, null);
        }
    }

    /** A reply quoting the post quotedId; returns the post id. */
    public String addReply(int threadId, int userId, String content, String quotedId) {
        synchronized (state) {
            return state.addReply(threadId, userId, content, quotedId);
        }
    }

    /** Returns the notice id. */
    public String addNotice(String title, String content) {
        synchronized (state) {
            return state.addNotice(title, content);
        }
    }

    /** Apps whose User-Agent version is older are asked to update (required: no "not now"). */
    public void setLatestVersion(String version, boolean required) {
        synchronized (state) {
            state.latestVersion = version;
            state.versionRequired = required;
        }
    }

    /** The ad_config system/property sends (creatives, delivery); null: the empty one again. */
    public void setAdConfig(String json) {
        synchronized (state) {
            state.adConfig = json == null ? null : JsonParser.parseString(json).getAsJsonObject();
        }
    }

    /** A member's level (2: not yet verified). */
    public void setLevel(int userId, int level) {
        synchronized (state) {
            state.user(userId).level = level;
        }
    }

    /** Serves bytes at this path (e.g. "files/wallpaper/a.png"), replacing what was there. */
    public void putFile(String path, byte[] bytes) {
        synchronized (state) {
            state.files.put(path.replaceFirst("^/+", ""), bytes);
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** One request as the state sees it. */
    private static final class HttpCall implements ForumState.Call {
        final HttpExchange ex;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();

        HttpCall(HttpExchange ex, byte[] body) {
            this.ex = ex;
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                ForumContent.multipart(body, type).forEach((k, p) -> {
                    if (p.fileName == null) params.put(k, new String(p.data, StandardCharsets.UTF_8));
                });
            }
            List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) {
                for (String h : cookieHeaders) {
                    for (String pair : h.split(";")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }

        private static void parseForm(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(decode(k), decode(v));
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        public String cookie(String name) {
            return cookies.get(name);
        }

        public void setCookie(String name, String value) {
            ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/; HttpOnly");
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/api_v2/")) {
                api(ex, path.substring("/api_v2/".length()), body);
            } else if ("POST".equals(ex.getRequestMethod()) && (path.endsWith("/upload") || path.endsWith("/api.php"))) {
                upload(ex, path, body);
            } else {
                file(ex, decode(path).replaceFirst("^/+", ""));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String rest, byte[] body) throws IOException {
        HttpCall call = new HttpCall(ex, body);
        List<String> seg = new ArrayList<>();
        for (String s : rest.split("/")) if (!s.isEmpty()) seg.add(decode(s));
        JsonObject answer;
        int status = 200;
        synchronized (state) {
            try {
                answer = route(seg, call, state.auth(call));
                if (answer == null) {
                    status = 404;
                    answer = Json.error(404, "沒有這個 API: " + rest);
                }
            } catch (ApiError e) {
                answer = Json.error(e.code, e.getMessage());
            }
        }
        send(ex, status, "application/json; charset=utf-8", Json.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean is(List<String> seg, String... parts) {
        return seg.equals(Arrays.asList(parts));
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ApiError(ForumState.NOT_FOUND, "找不到: " + s);
        }
    }

    /** The API table; null for a path it does not serve. */
    private JsonObject route(List<String> s, HttpCall c, Auth a) {
        ForumState st = state;
        int n = s.size();
        if (n == 0) return null;
        switch (s.get(0)) {
            case "system":
                if (is(s, "system", "property")) return st.property(c, a);
                if (is(s, "system", "support-code")) return st.supportCode(a);
                return null;
            case "auth":
                if (is(s, "auth", "login")) return st.login(c);
                if (is(s, "auth", "send-2fa-email")) return st.sendTwoFactorEmail(c);
                if (is(s, "auth", "logout")) return st.logout(a);
                return null;
            case "notification":
                if (is(s, "notification", "subscribe")) return st.topicSubscription(c, true);
                if (is(s, "notification", "unsubscribe")) return st.topicSubscription(c, false);
                return null;
            case "post":
                return is(s, "post", "embedframe", "get-preview-url") ? st.embedPreview(c) : null;
            case "thread":
                return thread(s, c, a);
            case "user":
                return n >= 3 ? user(num(s.get(1)), String.join("/", s.subList(2, n)), c, a) : null;
            case "me":
                return me(String.join("/", s.subList(1, n)), s, c, a);
            default:
                return null;
        }
    }

    private JsonObject thread(List<String> s, HttpCall c, Auth a) {
        ForumState st = state;
        int n = s.size();
        if (n == 1) return st.byIds(c, a);
        if (n == 2) {
            switch (s.get(1)) {
                case "latest": return st.latest(c, a);
                case "hot": return st.hot(c, a);
                case "news": return st.news(c, a);
                case "custom": return st.custom(c, a);
                case "following": return st.following(c, a);
                case "bookmark": return st.bookmarks(c, a);
                case "history": return st.history(c, a);
                case "category": return st.categoryList(c, a);
                case "search": return st.search(c, a);
                case "create": return st.createThread(c, a);
                case "reply": return st.reply(c, a);
                default: return null;
            }
        }
        if (is(s, "thread", "search", "similar")) return st.similar(c, a);
        int t = num(s.get(1));
        if (n == 3) {
            switch (s.get(2)) {
                case "like": return st.voteThread(a, t, 1);
                case "dislike": return st.voteThread(a, t, -1);
                case "bookmark": return st.bookmark(a, t, true);
                case "unbookmark": return st.bookmark(a, t, false);
                case "bookmark-last-read": return st.bookmarkLastRead(c, a, t);
                case "media": return st.media(c, a, t);
                case "report": return st.report(c, a, t);
                case "create-child": return st.createChild(c, a, t);
                case "remove-pin": return st.removePin(a, t);
                default: return st.singlePost(a, t, s.get(2));
            }
        }
        if (n == 4 && s.get(2).equals("page")) return st.page(c, a, t, num(s.get(3)));
        if (n == 4) {
            switch (s.get(3)) {
                case "like": return st.votePost(a, t, s.get(2), 1);
                case "dislike": return st.votePost(a, t, s.get(2), -1);
                case "bbcode": return st.bbcode(a, t, s.get(2));
                case "pin": return st.pin(a, t, s.get(2));
                default: return null;
            }
        }
        if (n == 6 && s.get(3).equals("quotes") && s.get(4).equals("page")) return st.quotes(a, t, s.get(2), num(s.get(5)));
        return null;
    }

    private JsonObject user(int id, String rest, HttpCall c, Auth a) {
        ForumState st = state;
        switch (rest) {
            case "thread": return st.userThreads(c, a, id);
            case "thread/reply": return st.userReplies(c, a, id);
            case "profile": return st.profile(a, id);
            case "follow": return st.follow(a, id, true);
            case "unfollow": return st.follow(a, id, false);
            case "block": case "unblock": case "disappear": case "remove-disappear": return st.block(c, a, id, rest);
            case "block/update-reason": return st.block(c, a, id, "update-reason");
            case "notification/unsubscribe": return st.userUnsubscribe(c, id);
            default: return null;
        }
    }

    private JsonObject me(String rest, List<String> s, HttpCall c, Auth a) {
        ForumState st = state;
        switch (rest) {
            case "bookmark-category": case "update-category-list": case "update-custom-category":
            case "update-subcategory-list": case "update-subcategory-filter":
                return st.categorySetting(c, a, rest);
            case "clear-all-bookmark": return st.clearBookmarks(c, a);
            case "remove-history": return st.removeHistory(c, a);
            case "session/list": return st.sessions(c, a);
            case "session/logout": return st.logoutSession(c, a);
            case "session/logout-all-other": return st.logoutOthers(a);
            case "logout": return st.logout(a);
            case "blocked-user": return st.blockedUsers(a);
            case "following-user": return st.followingUsers(a);
            case "2fa/totp/remove": return st.removeTwoFactor(a);
            case "game-token": return st.gameToken(a);
            case "update-push-setting": return st.pushSetting(c, a);
            case "filter-keyword": return st.filterKeywords(c, a, "list");
            case "filter-keyword/add": return st.filterKeywords(c, a, "add");
            case "filter-keyword/remove": return st.filterKeywords(c, a, "remove");
            case "notification": return st.notifications(c, a);
            case "notification/subscribe": return st.pushToken(c, a, true);
            case "notification/unsubscribe": return st.pushToken(c, a, false);
            case "notification/read": case "notification/read-all": case "notification/clear": case "notification/delete":
                return st.notificationAction(c, a, rest.substring("notification/".length()));
            default: break;
        }
        if (s.size() == 4 && s.get(1).equals("notice") && s.get(3).equals("read")) return st.noticeRead(a, s.get(2));
        if (s.size() == 5 && rest.startsWith("notification/thread/") && s.get(4).equals("quote")) {
            return st.quoteNotifications(c, a, num(s.get(3)));
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    // ---------------------------------------------------------------- outside hosts

    /**
     * An image host: takes the first file part, stores it under files/upload/ and answers its
     * address as the app parses it ({"status":"ok"} for a path ending in api.php, else 200).
     */
    private void upload(HttpExchange ex, String path, byte[] body) throws IOException {
        boolean okStyle = path.endsWith("/api.php");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        ForumContent.Part file = null;
        if (type != null && type.startsWith("multipart/form-data")) {
            for (ForumContent.Part p : ForumContent.multipart(body, type).values()) if (file == null && p.fileName != null) file = p;
        }
        JsonObject answer;
        if (file == null || file.data.length == 0) {
            answer = obj("status", okStyle ? "error" : 400, "message", "沒有檔案");
        } else {
            String name = file.fileName.toLowerCase(Locale.ROOT);
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "jpg";
            if (!ext.matches("[a-z0-9]{1,5}")) ext = "jpg";
            String key;
            synchronized (state) {
                key = "files/upload/" + nextUpload++ + "." + ext;
                state.files.put(key, file.data);
            }
            answer = obj("status", okStyle ? "ok" : 200, "url", state.baseUrl + key);
        }
        send(ex, 200, "application/json; charset=utf-8", Json.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** Downloads: a path is looked up as given, then with or without a leading "files/". */
    private void file(HttpExchange ex, String key) throws IOException {
        byte[] data;
        synchronized (state) {
            data = state.files.get(key);
            if (data == null) data = state.files.get("files/" + key);
            if (data == null && key.startsWith("files/")) data = state.files.get(key.substring(6));
        }
        if (data == null) {
            send(ex, 404, "text/plain; charset=utf-8", ("not found: " + key).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String ext = key.contains(".") ? key.substring(key.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        Map<String, String> types = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "webp", "image/webp", "zip", "application/zip", "json", "application/json; charset=utf-8",
                "html", "text/html; charset=utf-8");
        send(ex, 200, types.getOrDefault(ext, "application/octet-stream"), data);
    }

    /**
     * The files the app downloads, built at start: wallpapers, editor stickers, one WhatsApp
     * sticker pack, and the asset patch zip whose config.json and sticker lists point at them
     * (it also holds the composer's emoji list, limoji.json, and its icons).
     */
    private void buildFiles() {
        String base = state.baseUrl;
        Map<String, byte[]> f = state.files;
        List<JsonObject> wallpapers = new ArrayList<>();
        int[] colours = {0x2E4057, 0x8E3B46, 0x3C6E47};
        for (int i = 0; i < colours.length; i++) {
            String name = "wp" + (i + 1) + ".png";
            f.put("files/wallpaper/" + name, ForumContent.png(540, 960, colours[i]));
            f.put("files/wallpaper/thumb/" + name, ForumContent.png(90, 160, colours[i]));
            wallpapers.add(obj("thumbnail", base + "files/wallpaper/thumb/" + name, "origin", base + "files/wallpaper/" + name,
                    "preset_blur", 0, "preset_brightness", 0));
        }
        List<String> editorStickers = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            f.put("files/sticker/editor/" + i + ".png", ForumContent.png(128, 128, 0x404040 * i));
            editorStickers.add(base + "files/sticker/editor/" + i + ".png");
        }

        Map<String, byte[]> pack = new LinkedHashMap<>();
        List<JsonObject> stickers = new ArrayList<>();
        String[] emoji = {"😀", "😢", "👍"};
        for (int i = 0; i < emoji.length; i++) {
            String name = "0" + (i + 1) + ".png";
            pack.put(name, ForumContent.png(512, 512, 0x205080 + 0x300000 * i));
            stickers.add(obj("image_file", name, "emoji", List.of(emoji[i]), "is_animated_sticker", false));
        }
        pack.put("tray.png", ForumContent.png(96, 96, 0x205080));
        JsonObject packJson = obj("identifier_escaped", "pack1", "name", "基本貼圖", "publisher", "Forum",
                "publisher_email", "", "publisher_website", base, "privacy_policy_website", base,
                "license_agreement_website", base, "tray_image_file", "tray.png", "animated_sticker_pack", false,
                "download_url", base + "files/stickers/whatsapp/pack1.zip", "size", stickers.size(), "stickers", stickers);
        pack.put("pack1.json", Json.GSON.toJson(packJson).getBytes(StandardCharsets.UTF_8));
        f.put("files/stickers/whatsapp/pack1.zip", ForumContent.zip(pack));
        JsonObject legacy = packJson.deepCopy();
        legacy.addProperty("identifier", "pack1");

        Map<String, byte[]> patch = new LinkedHashMap<>();
        patch.put("editor-stickers.json", Json.GSON.toJson(obj("version", state.assetVersion, "items",
                List.of(obj("name", "基本", "thumbnail", editorStickers.get(0), "stickers", editorStickers))))
                .getBytes(StandardCharsets.UTF_8));
        patch.put("config.json", Json.GSON.toJson(obj("wp", wallpapers, "pattern", List.of(),
                "post_loading", obj("default", null, "special", null))).getBytes(StandardCharsets.UTF_8));
        // The full-screen ad page: it asks the app for displayAds' options, shows the creative the
        // targeting names and reports whether one was shown; a tap on it dismisses the ad.
        patch.put("ads_loader.html", ("<!doctype html><html><body style=\"margin:0\"><div id=\"ad\"></div><script>"
                + "function go(a){location.href='galteren://'+a}"
                + "function displayAds(o){var c=(o.targeting||{}).creative;if(c){var d=document.getElementById('ad');"
                + "d.textContent=c;d.onclick=function(){go('dismiss')}}go('slotRenderEnded?success='+(c?1:0))}"
                + "go('documentFinishLoad?callback=displayAds')</script></body></html>").getBytes(StandardCharsets.UTF_8));
        patch.put("assets/wasticker/contents.json", Json.GSON.toJson(obj("sticker_packs", List.of(legacy)))
                .getBytes(StandardCharsets.UTF_8));
        // The composer's emoji panel (limoji.json; icon paths are relative to the patch root, each
        // with a static copy under faces_png/): "faces" is always offered, "xmas" only for a title
        // with its keyword, "spring" (show_on only, its season over) never.
        String[][] limoji = {{"faces", "smile", "cry"}, {"xmas", "tree"}, {"spring", "lantern"}};
        List<JsonObject> emojis = new ArrayList<>();
        for (String[] cat : limoji) {
            List<List<String>> icons = new ArrayList<>();
            for (int i = 1; i < cat.length; i++) {
                icons.add(List.of("#" + cat[i] + "#", "faces/" + cat[i] + ".png", "faces_png/" + cat[i] + ".png"));
                patch.put("faces/" + cat[i] + ".png", ForumContent.png(32, 32, 0xF0C020 + 0x2000 * i));
                patch.put("faces_png/" + cat[i] + ".png", ForumContent.png(32, 32, 0xF0C020 + 0x2000 * i));
            }
            emojis.add(obj("cat", cat[0], "icons", icons,
                    "show_on", cat[0].equals("spring") ? obj("start_time", 0, "end_time", 1) : null,
                    "show_on_2", cat[0].equals("xmas") ? List.of(obj("keywords", List.of("聖誕"))) : null));
        }
        patch.put("limoji.json", Json.GSON.toJson(obj("emojis", emojis)).getBytes(StandardCharsets.UTF_8));
        f.put("files/asset/patch-" + state.assetVersion + ".zip", ForumContent.zip(patch));
    }
}
