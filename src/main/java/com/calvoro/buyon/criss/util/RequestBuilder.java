/*
 * Collects request fields in a JSONObject through chained put calls and turns them into an
 * encrypted hex string: the JSON text is URL-encoded, encrypted by AesCipher and hex-encoded. Put
 * failures are printed and the builder is returned unchanged.
 */
package com.calvoro.buyon.criss.util;

import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RequestBuilder {
    private JSONObject params = new JSONObject();

    public final RequestBuilder putString(String key, String value) {
        try {
            this.params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public final RequestBuilder putArray(String key, JSONArray value) {
        try {
            this.params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public final RequestBuilder putObject(String key, JSONObject object) {
        try {
            this.params.put(key, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public final String toEncryptedString() throws Exception {
        this.params.toString();
        URLEncoder.encode(this.params.toString());
        // Size example: URL-encoded JSON of 40 characters pads to 48 bytes, encrypts to 48 bytes
        // and becomes 96 hex characters.
        return AesCipher.toHex(new AesCipher().encrypt(URLEncoder.encode(this.params.toString())));
    }

    public final RequestBuilder addRandomKeyAndTimestamp() {
        try {
            // Builds four digits from 1 to 9, never zero, e.g. "3817", and stores it as both key
            // and value; an existing key with that name is overwritten. time_stamp is milliseconds
            // since the epoch.
            int[] array = {1, 2, 3, 4, 5, 6, 7, 8, 9};
            String string = "";
            for (int i = 0; i < 4; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append(string);
                Random random = new Random();
                int nextInt = random.nextInt(9);
                sb.append(array[nextInt]);
                string = sb.toString();
            }
            this.params.put(string, string);
            this.params.put("time_stamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
