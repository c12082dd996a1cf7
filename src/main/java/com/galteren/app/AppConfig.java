package com.galteren.app;

import java.util.HashMap;
import java.util.Map;

public abstract class AppConfig {
    /**
     * Only "prod" (and "local", see LOCAL_SERVER) exist, so lookups with any other key return null.
     */
    public static final Map<String, String> baseUrls = new HashMap<String, String>() {{
        put("prod", "https://forum.example/");
    }};

    public static final Map<String, String> apiPaths = new HashMap<String, String>() {{
        put("prod", "api_v2/");
    }};

    /**
     * Base URL of a forum server to use instead of "prod" (e.g. the stand-in in stubs/ on
     * loopback), from the system property galteren.server. When it is set, the app runs as a
     * develop build and AppController points Utils.API_URL at it through the "local" key.
     */
    public static final String LOCAL_SERVER = System.getProperty("galteren.server");
    public static final Boolean DEVELOP = LOCAL_SERVER != null;

    static {
        if (DEVELOP) baseUrls.put("local", LOCAL_SERVER);
    }

    public static final Boolean debugEnabled = false;

    /**
     * Each flag copies the one before it, so all four always equal debugEnabled.
     */
    public static final Boolean releaseEnabled = debugEnabled;
    public static final Boolean betaEnabled = releaseEnabled;
    public static final Boolean internalEnabled = betaEnabled;
}
