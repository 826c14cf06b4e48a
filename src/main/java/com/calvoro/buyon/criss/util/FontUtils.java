/*
 * Keeps one Typeface per asset path so a font file is read from assets only on its first
 * successful load.
 */
package com.calvoro.buyon.criss.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public final class FontUtils {
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    public static Typeface getTypeface(Context c, String assetPath) {
        // Check, load and store all run under the cache lock, so two threads can't both load one
        // path; a failed load returns null without caching, so the next call retries.
        synchronized (typefaceCache) {
            if (!typefaceCache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                    typefaceCache.put(assetPath, t);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Could not get typeface '");
                    sb.append(assetPath);
                    sb.append("' because ");
                    sb.append(e.getMessage());
                    return null;
                }
            }
            Typeface typeface = typefaceCache.get(assetPath);
            return typeface;
        }
    }
}
