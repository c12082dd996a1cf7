package com.galteren.app;

import java.util.HashMap;
import java.util.Map;

public abstract class AppConfig {
    /**
     * Only the "prod" key exists, so lookups with any other key return null.
     */
    public static final Map<String, String> baseUrls = new HashMap<String, String>() {{
        put("prod", "https://forum.example/");
    }};

    public static final Map<String, String> apiPaths = new HashMap<String, String>() {{
        put("prod", "api_v2/");
    }};

    public static final Boolean debugEnabled = false;

    /**
     * Each flag copies the one before it, so all four always equal debugEnabled.
     */
    public static final Boolean releaseEnabled = debugEnabled;
    public static final Boolean betaEnabled = releaseEnabled;
    public static final Boolean internalEnabled = betaEnabled;
}
