/*
 * Loads a font from the app's assets and writes it by reflection into the static Typeface field
 * named fieldName, so code that later reads that field gets the asset font; errors such as an
 * unknown field name are printed and ignored.
 */
package com.calvoro.buyon.criss.util;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public final class FontLoader {
    public static void overrideTypefaceField(Context context, String fieldName, String assetPath) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        try {
            Field field = Typeface.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
