/*
 * Both URLs are built once, when the class first loads, from G.combinedText, G.scriptText and
 * string resources, so G.appContext must be set before any access.
 */
package com.calvoro.buyon.criss.model;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;

public final class ApiUrls {

    private static final String baseHost = G.combinedText;

    public static final String apiUrl = baseHost + G.appContext.getResources().getString(R.string.application) + "/" + G.appContext.getResources().getString(R.string.base) + G.scriptText;
    public static final String gatewayUrl = baseHost + G.appContext.getResources().getString(R.string.application) + "/gateway" + G.scriptText;

}
