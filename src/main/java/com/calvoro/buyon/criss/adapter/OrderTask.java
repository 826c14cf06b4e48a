/*
 * Marks one product sub-category as unavailable on the server, then updates the category list to
 * match. The posting code builds it with the adapter, the tapped chip's view and position, its
 * Notice and a progress dialog, and runs it off the main thread because run() blocks on an HTTP
 * POST. The reply must be a JSON object with an "effect_count" field. All UI work is posted back
 * through G.mainHandler: it dismisses the dialog, shows a toast, marks the chip as selected and
 * reloads products or categories the same way the adapter's click handler does.
 */
package com.calvoro.buyon.criss.adapter;

import android.app.Dialog;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.activity.ActivityCategory;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.model.Notice;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public final class OrderTask implements Runnable {

    /**
     * Sent as categorysub_id, so this is the id of the sub-category to mark unavailable.
     */
    final String categoryId;
    /**
     * Progress dialog shown by the caller; only the success path dismisses it.
     */
    final Dialog dialog;
    final ProductCategoryAdapter productAdapter;
    final Notice notice;
    /**
     * Must be a TextView, because the success path casts it to set the text colour.
     */
    final View view;
    /**
     * Adapter index that becomes selectedPosition after a successful reply.
     */
    final int position;

    public OrderTask(ProductCategoryAdapter adapter, String categoryId, Dialog progress, Notice item, View textView, int i) {
        productAdapter = adapter;
        this.categoryId = categoryId;
        dialog = progress;
        notice = item;
        view = textView;
        position = i;
    }

    @Override
    public final void run() {
        try {
            // Blocking POST with a 30 s timeout. vCode is sent in plain form and also inside the
            // encrypted "wtf" payload. store_id is the int under prefs key "6" turned into text,
            // so a missing key is sent as "-1"; a missing city_id is sent as "0".
            Document responseDoc = Jsoup.connect(ApiUrls.apiUrl)
                    .method(Connection.Method.POST)
                    .validateTLSCertificates(true)
                    .timeout(30000)
                    .followRedirects(true)
                    .data("vCode", Utils.getVersionCodeString())
                    .data("wtf",
                            new RequestBuilder()
                                    .addRandomKeyAndTimestamp()
                                    .putString("vCode", Utils.getVersionCodeString())
                                    .putString("action", "set_product_unavailable")
                                    .putString("city_id",
                                            G.prefs
                                                    .getString("11", "0"))
                                    .putString("store_id",
                                            "" + G.prefs.getInt("6", -1))
                                    .putString("categorysub_id", categoryId)
                                    .toEncryptedString())
                    .execute()
                    .parse();
            // The body's text content is parsed as JSON on the next line, so any HTML wrapper
            // around the reply is dropped.
            String responseString = responseDoc.body().text();

            // getString throws JSONException when the field is absent; the catch below handles it.
            // The count stays a string so the toast can compare it to "0".
            final String effectCount = new JSONObject(responseString)
                    .getString("effect_count");
            // Views may only be touched on the main thread, so everything after the network call
            // is posted to the main handler.
            G.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    dialog.dismiss();
                    // With effect_count "0" the toast shows no_change. With "4" it shows the count
                    // in Persian digits, then a space, then the product_set_unavailable text.
                    G
                            .showToast(
                                    effectCount.equals("0") ? ProductCategoryAdapter.activity.getString(R.string.no_change)
                                            : Utils.toPersianDigits(effectCount)
                                            + " " + ProductCategoryAdapter.activity.getString(R.string.product_set_unavailable),
                                    true);
                    ((ActivityCategory) ProductCategoryAdapter.activity).selectedIds[1] = notice.body;
                    // Combined with notifyDataSetChanged below, this makes onBindViewHolder paint
                    // this position filled and every other chip outlined.
                    productAdapter.selectedPosition = position;
                    ((TextView) view)
                            .setTextColor(Color.WHITE);
                    // Paints the tapped chip filled right away, matching the selected style in
                    // onBindViewHolder.
                    Utils.setBackground(view,
                            Utils.createRoundedDrawable(ProductCategoryAdapter.activity.getResources()
                                            .getColor(R.color.colorPrimary),
                                    ProductCategoryAdapter.activity.getResources()
                                            .getColor(R.color.colorPrimary)));
                    new StringBuilder()
                            .append(G.prefs
                                    .contains("6"));

                    // Rebinds every row so the previously selected chip goes back to the outlined
                    // style.
                    productAdapter.notifyDataSetChanged();
                    // Slot 1 of selectedIds was just set to notice.body, so the category reload
                    // runs only when notice.body itself is "-1". Otherwise products are reloaded
                    // for the current selection.
                    if (productAdapter.storeMode) {
                        if (((ActivityCategory) ProductCategoryAdapter.activity).selectedIds[1].equals("-1")) {
                            // The activity's launch extras must be present, or getExtras() returns
                            // null and this line throws on the main thread, outside the try below.
                            String store = ProductCategoryAdapter.activity.getIntent().getExtras().getString("103");
                            String city = ProductCategoryAdapter.activity.getIntent().getExtras().getString("110");
                            String category = ProductCategoryAdapter.activity.getIntent().getExtras().getString("107");

                            ((ActivityCategory) ProductCategoryAdapter.activity).loadCategory(new String[]{store, city, category, notice.body});
                        }
                        else {
                            productAdapter.loadProducts(((ActivityCategory) ProductCategoryAdapter.activity).selectedIds);
                        }
                    }
                    else {
                        productAdapter.loadProducts(((ActivityCategory) ProductCategoryAdapter.activity).selectedIds);
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures in the request, the parsing and the JSON read only. The posted
            // Runnable runs later on the main thread, so exceptions thrown inside it are not
            // caught here.
            Log.getStackTraceString(e);
            G.showShortToast(R.string.connection_error);
        }
    }
}
