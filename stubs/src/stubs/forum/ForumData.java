package stubs.forum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The records the forum-server stand-in ({@link ForumServer}) keeps in memory: members and their
 * sessions, categories, threads, posts and notifications. Plain holders; the rules are in
 * {@link ForumState}.
 */
final class ForumData {
    private ForumData() {
    }

    static final class User {
        int id;
        String email, password, nickname, gender = "M";
        int level = 1, status = 1;
        long createTime, lastLoginTime;
        boolean plus, twoFactor;
        String emailCode;
        long emailCodeExpiry;
        String gameToken;
        final Set<Integer> following = new LinkedHashSet<>();
        final Map<Integer, Block> blocked = new LinkedHashMap<>();
        final List<Filter> filters = new ArrayList<>();
        final Map<String, Boolean> push = new LinkedHashMap<>();
        final Set<String> pushTokens = new LinkedHashSet<>();
        final List<Integer> customCats = new ArrayList<>();
        final List<Integer> categoryOrder = new ArrayList<>();
        final List<Integer> pinnedCats = new ArrayList<>();
        final Map<Integer, List<Integer>> subOrder = new HashMap<>();
        final Map<Integer, List<Integer>> subFilter = new HashMap<>();
        final Set<String> noticesRead = new LinkedHashSet<>();
        final Set<Long> loginDays = new LinkedHashSet<>();
        final Map<Integer, Mark> bookmarks = new LinkedHashMap<>();
        final Map<Integer, Mark> history = new LinkedHashMap<>();
        final List<Notif> notifications = new ArrayList<>();
    }

    /** A block of another member, with what the blocker saw at that time. */
    static final class Block {
        long time;
        String nickname, reason = "";
        boolean disappear;
    }

    static final class Filter {
        String id, keyword;
        long time;
    }

    /** A reading position: a bookmark or a history entry. */
    static final class Mark {
        long time;
        int page = 1, replies;
        String postId;
    }

    static final class Session {
        String id, token, deviceId, os, osVersion, model, browser;
        int userId;
        long created, lastActive;
    }

    static final class Category {
        int id;
        String name, group;
        boolean postable;
        final List<SubCat> subs = new ArrayList<>();
    }

    static final class SubCat {
        int catId, id;
        String name;
    }

    /** A thread (named Topic to keep clear of java.lang.Thread). */
    static final class Topic {
        int id, catId, subCatId, userId, parentId, lastReplyUserId, status = 1;
        String title, pinnedPostId;
        long createTime, lastReplyTime;
        final List<Post> posts = new ArrayList<>();
        final Map<Integer, Integer> votes = new LinkedHashMap<>();
        final List<Integer> children = new ArrayList<>();
    }

    static final class Post {
        String id, bbcode, quoteId = "";
        int threadId, userId, msgNum, status = 1;
        long time;
        final Map<Integer, Integer> votes = new LinkedHashMap<>();
    }

    /** One notification line; a new event of the same type and ref_id moves it to the top. */
    static final class Notif {
        String type, refId, postId;
        int threadId, voteOver;
        long lastAdd, lastRead;
    }

    static final class Notice {
        String id, title, content;
    }

    static final class Report {
        int threadId, reporterId, targetUserId, page;
        String postId, contact, reason;
        long time;
    }
}
