/*
 * Rewrites a slash-separated link: segment 1 gains a trailing dot, segment 2 is placed under a
 * fixed file path, segment 3 follows, and the string resource p goes in front. Fewer than four
 * segments throw inside the try, returning the input unchanged.
 */
package com.calvoro.buyon.criss.util;

import android.util.Log;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;

public final class UrlUtils {
    public static String convertPicofileLink(String picofileLink) {
        try {
            String[] arrayOfPicofileDomains = picofileLink.split("/");
            arrayOfPicofileDomains[2] = "picofile.com/file/" + arrayOfPicofileDomains[2] + "/";
            arrayOfPicofileDomains[1] = arrayOfPicofileDomains[1] + ".";
            return G.appContext.getResources().getString(R.string.p) + arrayOfPicofileDomains[1] + arrayOfPicofileDomains[2] + arrayOfPicofileDomains[3];
        } catch (Exception e) {
            Log.getStackTraceString(e);
            return picofileLink;
        }
    }
}
