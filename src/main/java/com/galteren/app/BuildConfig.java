package com.galteren.app;

/**
 * Build constants a Gradle build would generate; only the field the code reads.
 */
public final class BuildConfig {
    public static final boolean SHOW_BETA_LABEL = false;
}
