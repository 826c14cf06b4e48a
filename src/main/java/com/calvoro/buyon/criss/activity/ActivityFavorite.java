/*
 * Lists the user's favourite products in a grid, or shows a centred grey message when the stored
 * favourites are exactly "[]". With favourites, it inflates the category layout, starts the
 * refresh spinner and calls fetchFavorites. That method posts an encrypted request on a new thread
 * and hands the reply to G.mainHandler, where the JSON array becomes an adapter for the GridView.
 * A network failure schedules another fetch five seconds later, repeating until the activity is
 * finishing. A child result of 300 is passed on upward and closes this screen.
 */
package com.calvoro.buyon.criss.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.adapter.ProductListAdapter;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.DialogHelper;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class ActivityFavorite extends ActivityBase {
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 300 is forwarded with an empty Intent to whichever activity started this one, and
        // this one finishes; other result codes are ignored.
        if (resultCode == 300) {
            setResult(300, new Intent());
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The test is plain string equality: a missing key also defaults to "[]" and counts as
        // empty, while any other text, even "[ ]", takes the fetch path.
        if (G.prefs.getString("2", "[]").equals("[]")) {

            final TextView textView = new TextView(this);
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            textView.setTypeface(textView.getTypeface(),
                    Typeface.BOLD);

            textView.setText(R.string.empty_fav_list);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.GRAY);

            this.setContentView(textView);

            setupFab();
        } else {

            this.setContentView(R.layout.activity_category);

            setupFab();

            SwipeRefreshLayout mSwipeRefreshLayout = ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout));

            mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_blue,
                    R.color.swipe_green, R.color.swipe_orange);

            // The spinner is shown before the first request and is cleared only when a response
            // arrives; during failed attempts and their retries it keeps spinning.
            mSwipeRefreshLayout.setRefreshing(true);

            // Pull-to-refresh refetches, but the layout is disabled after the first response, so
            // it only matters before then.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    fetchFavorites();
                }
            });

            fetchFavorites();
        }
    }

    /**
     * Each call starts its own thread. The favourites JSON from pref "2" is sent together with the
     * city id from pref "11" (default "0") and is_store, which is "true" or "false" depending on
     * whether pref "6" exists. These go inside the encrypted "wtf" field, and vCode is sent both
     * in plain form and inside it. Jsoup parses the reply as HTML and keeps only the body text, so
     * the server's JSON must come through as that text.
     */
    void fetchFavorites() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = Jsoup
                            .connect(ApiUrls.apiUrl)
                            .method(Connection.Method.POST)
                            .validateTLSCertificates(true)
                            .timeout(30000)
                            .followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString())
                            .data("wtf", new RequestBuilder().addRandomKeyAndTimestamp()
                                    .putString("vCode", Utils.getVersionCodeString())
                                    .putString("action", "fav_product_list")
                                    .putString("city_id", G.prefs.getString("11", "0"))
                                    .putString("id", G.prefs.getString("2", "[]"))
                                    .putString("is_store", G.prefs.contains("6") + "")
                                    .toEncryptedString())
                            .execute()
                            .parse()
                            .body()
                            .text();
                    // Everything touching views runs inside this posted runnable rather than on
                    // the worker thread.
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // The sort button appears only once a response has arrived, so its
                            // click listener below exists before it can be pressed.
                            findViewById(R.id.ImgSortView).setVisibility(View.VISIBLE);

                            ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout))
                                    .setRefreshing(false);

                            ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout)).setEnabled(false);

                            try {
                                final JSONArray jsonArray = new JSONArray(response);
                                final ArrayList<UserSettings> arrayList = new ArrayList<>();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each element is read as a string and parsed again, so the
                                    // array may hold objects or strings that contain JSON objects.
                                    arrayList.add(DialogHelper.parseProduct(new JSONObject(jsonArray.getString(i)), false));
                                }
                                final GridView categoryList = (GridView) findViewById(R.id.gridViewProduct);
                                // mode is the current column count. The sort button below
                                // flips it between 3 and 2.
                                categoryList.setNumColumns(mode);
                                // A fresh adapter is built on every successful response, replacing
                                // the earlier one.
                                final ProductListAdapter adapter = new ProductListAdapter(ActivityFavorite.this, arrayList);
                                categoryList.setAdapter(adapter);
                                adapter.notifyDataSetChanged();

                                // The icon is chosen from mode before the flip: with mode 3 the
                                // button shows ic_apps_black_24dp, mode becomes 2 and the grid
                                // shows 2 columns; the next tap shows ic_my_grid_black_24dp and
                                // returns to 3.
                                findViewById(R.id.ImgSortView).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((ImageView) v).setImageResource(mode == 3 ? R.drawable.ic_apps_black_24dp : R.drawable.ic_my_grid_black_24dp);
                                        mode = mode == 3 ? 2 : 3;
                                        categoryList.setNumColumns(mode);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            } catch (final JSONException e) {
                                // A JSON error ends here with the grid left empty; unlike network
                                // errors it schedules no retry.
                                Log.getStackTraceString(e);
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Any failure of the request (timeout, HTTP error, I/O) lands here and asks
                    // for a new fetch in 5000 ms, which starts another thread; the isFinishing
                    // check ends the loop once the screen is closing.
                    Log.getStackTraceString(e);
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                fetchFavorites();
                            }
                        }
                    }, 5000);
                }
            }
        }).start();
    }
}
