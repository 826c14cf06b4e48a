package com.calvoro.buyon.criss.model;

/**
 * Process-wide mutable switches. useStaging starts false because it parses the literal "false".
 */
public final class AppConfig {

    public static boolean verboseLog = false;
    public static boolean useTls = true;
    public static String BASE_URL_LIVE = "http://store.example";
    public static boolean useStaging = Boolean.parseBoolean("false");
}
