package com.calvoro.buyon.criss.model;

/**
 * Process-wide mutable switches. calculateShippingCost starts false because it parses the literal "false".
 */
public final class AppConfig {

    public static boolean shareApk = false;
    public static boolean secureScreen = true;
    public static String shareUrl = "http://store.example";
    public static boolean calculateShippingCost = Boolean.parseBoolean("false");
}
