// Stand-in for the PersistentCookieJar library (com.franmontiel.persistentcookiejar), which is not served here: only the members this app calls.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

/**
 * The cookies held in memory, one per name, domain, path, secure flag and host-only flag: a newer
 * cookie with the same identity replaces the older one.
 */
public class SetCookieCache implements Iterable<Cookie> {
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public synchronized void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.put(identity(cookie), cookie);
        }
    }

    public synchronized void clear() {
        cookies.clear();
    }

    /** Iterates over the cookies held; the iterator's remove() drops one from the cache. */
    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }

    static String identity(Cookie cookie) {
        return cookie.name() + '\n' + cookie.domain() + '\n' + cookie.path() + '\n'
                + cookie.secure() + '\n' + cookie.hostOnly();
    }
}
