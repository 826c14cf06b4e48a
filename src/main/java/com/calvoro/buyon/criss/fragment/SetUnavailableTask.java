/*
 * Runs on a background thread. It asks the server to mark a category's products unavailable for
 * the store saved in prefs, then reports the result. On success it dismisses the dialog on the
 * main thread and shows a toast with either no_change or the formatted count followed by
 * product_set_unavailable. On any failure it logs and shows a connection error toast, and the
 * dialog stays open.
 */
package com.calvoro.buyon.criss.fragment;

import android.app.Dialog;
import android.util.Log;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public final class SetUnavailableTask implements Runnable {
    final FragmentPartition partition;
    final String categoryId;
    final Dialog dialog;

    public SetUnavailableTask(FragmentPartition partition, String categoryId, Dialog dialog) {
        this.partition = partition;
        this.categoryId = categoryId;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        try {
            // Same request shape as the category fetch, with action set_product_unavailable.
            // store_id is read from prefs key "6" as an int and sent as "-1" when absent.
            final String s = Jsoup.connect(ApiUrls.apiUrl)
                    .method(Connection.Method.POST)
                    .validateTLSCertificates(true)
                    .timeout(30 * 1000)
                    .followRedirects(true)
                    .data("vCode", Utils.getVersionCodeString())
                    .data("wtf", new RequestBuilder().addRandomKeyAndTimestamp()
                            .putString("vCode", Utils.getVersionCodeString())
                            .putString("action", "set_product_unavailable")
                            .putString("city_id", G.prefs.getString("11", "0"))
                            .putString("store_id", G.prefs.getInt("6", -1) + "")
                            .putString("category_id", categoryId)
                            .toEncryptedString())
                    .execute()
                    .parse()
                    .body()
                    .text();

            JSONObject object = new JSONObject(s);
            // Read as a string; a numeric value is converted. A missing key throws, so the catch
            // runs and the dialog stays open.
            final String effectCount = object.getString("effect_count");
            G.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    // Only the exact string "0" counts as no change.
                    G.showToast(effectCount.equals("0") ? partition.getString(R.string.no_change) : Utils.formatDigitGroups(effectCount) + " " + partition.getString(R.string.product_set_unavailable), true);
                }
            });
        } catch (Exception e) {
            Log.getStackTraceString(e);
            G.showShortToast(R.string.connection_error);
        }
    }
}
